/*
 * Gives subscription and upgrade string ids fixed Java names by copying each value from R.string.
 * Every field is only an id, so reading the text needs a Context.
 */
package base;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class Strings {
    public static final int price_format = R.string.price_format;
    public static final int purchase_error = R.string.purchase_error;
    public static final int status_prefix = R.string.status_prefix;
    public static final int subscription_product_id = R.string.subscription_product_id;
    public static final int subscription_title = R.string.subscription_title;
    public static final int upgrade_complete = R.string.upgrade_complete;
    public static final int upgrade_restart_note = R.string.upgrade_restart_note;
}
