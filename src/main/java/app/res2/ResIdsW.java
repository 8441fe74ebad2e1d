/*
 * Gives the app's drawable resource ids fixed Java names by copying each value from the generated
 * R.drawable class. Code that reads a field here gets exactly the id that R holds for that
 * drawable. Where a Java name differs from the resource name, such as notificationIcon for
 * notification_icon, the field on the right decides which image is meant.
 */
package app.res2;

import bible.teenagers.R;

/** The app's R.drawable ids under the names its code reads. */
public final class ResIdsW {
    public static final int bg_item = R.drawable.bg_item;
    public static final int bg_item_selected = R.drawable.bg_item_selected;
    public static final int book = R.drawable.book;
    /**
     * The numbered book drawables run from book_1 to book_20 as twenty separate constants. Nothing
     * here maps a number to its id, so a caller must pick the field by name. The lines are sorted
     * as text, which is why book_10 comes before book_2.
     */
    public static final int book_1 = R.drawable.book_1;
    public static final int book_10 = R.drawable.book_10;
    public static final int book_11 = R.drawable.book_11;
    public static final int book_12 = R.drawable.book_12;
    public static final int book_13 = R.drawable.book_13;
    public static final int book_14 = R.drawable.book_14;
    public static final int book_15 = R.drawable.book_15;
    public static final int book_16 = R.drawable.book_16;
    public static final int book_17 = R.drawable.book_17;
    public static final int book_18 = R.drawable.book_18;
    public static final int book_19 = R.drawable.book_19;
    public static final int book_2 = R.drawable.book_2;
    public static final int book_20 = R.drawable.book_20;
    public static final int book_3 = R.drawable.book_3;
    public static final int book_4 = R.drawable.book_4;
    public static final int book_5 = R.drawable.book_5;
    public static final int book_6 = R.drawable.book_6;
    public static final int book_7 = R.drawable.book_7;
    public static final int book_8 = R.drawable.book_8;
    public static final int book_9 = R.drawable.book_9;
    public static final int f_check = R.drawable.f_check;
    /**
     * From here on the Java names are camelCase while the resource names use underscores. Search
     * for the resource name on the right, not the field name, when tracing an image back to its
     * file.
     */
    public static final int notificationIcon = R.drawable.notification_icon;
    public static final int notificationLargeIcon = R.drawable.notification_large_icon;
    public static final int numberNormal = R.drawable.number_normal;
    public static final int numberSelected = R.drawable.number_selected;
}
