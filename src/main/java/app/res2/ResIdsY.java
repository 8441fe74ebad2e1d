/*
 * Gives the app's layout resource ids fixed Java names by copying each value from the generated
 * R.layout class. Code that inflates a layout through a field here gets the id of the file named
 * on the right of that field.
 */
package app.res2;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class ResIdsY {
    public static final int activityMain = R.layout.activity_main;
    public static final int activity_chapters = R.layout.activity_chapters;
    public static final int color_item = R.layout.color_item;
    public static final int dialogExit = R.layout.dialog_exit;
    public static final int list_item = R.layout.list_item;
    public static final int moduleItem = R.layout.module_item;
    public static final int notificationCollapsed = R.layout.notification_collapsed;
    public static final int notificationExpanded = R.layout.notification_expanded;
    public static final int notificationExpandedS = R.layout.notification_expanded_s;
    public static final int numberItem = R.layout.number_item;
    public static final int power_menu_item_icon = R.layout.power_menu_item_icon;
    /**
     * verseItem points at the verse_row layout, so the layout file to edit for this field is
     * verse_row, not a file named after the field.
     */
    public static final int verseItem = R.layout.verse_row;
    public static final int x = R.layout.x;
}
