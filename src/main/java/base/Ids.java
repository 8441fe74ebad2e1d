/*
 * Gives view ids fixed Java names by copying each value from R.id. Only the value on the right
 * matters to findViewById. The Java name is just how callers refer to it.
 */
package base;

import bible.teenagers.R;

/** The app's R.id ids under the names its code reads. */
public final class Ids {
    public static final int app_bar = R.id.app_bar;
    public static final int buy_button = R.id.buy_button;
    /**
     * coordinator copies R.id.coordinator, as do base.ViewIds.coordinator and core's Ids and
     * ResIds. All four fields are the same int.
     */
    public static final int coordinator = R.id.coordinator;
    public static final int dialog_ok_button = R.id.dialog_ok_button;
    public static final int info_text = R.id.info_text;
    public static final int manage_subscription = R.id.manage_subscription;
    public static final int percent_text = R.id.percent_text;
    public static final int price_text = R.id.price_text;
    public static final int progress_indicator = R.id.progress_indicator;
    public static final int status_text = R.id.status_text;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbar_title = R.id.toolbar_title;
}
