/*
 * Gives the ids of toolbar, menu, button and list views fixed Java names by copying each value
 * from R.id. Several fields, such as toolbar, coordinator, menuHome and searchInput, copy the same
 * R.id fields that core.Ids and core.ResIds copy. Those names in those classes are interchangeable
 * ints. A menu item id here matches whichever menu resource declares that id.
 */
package base;

import bible.teenagers.R;

/** The app's R.id ids under the names its code reads. */
public final class ViewIds {
    /**
     * appBar copies R.id.appBar, while base.Ids.app_bar copies R.id.app_bar. These are two
     * distinct resources with different ids, so swapping one for the other finds a different view
     * or none.
     */
    public static final int appBar = R.id.appBar;
    public static final int coordinator = R.id.coordinator;
    public static final int copyButton = R.id.copyButton;
    public static final int copyText = R.id.copyText;
    public static final int favoriteButton = R.id.favoriteButton;
    public static final int favoriteText = R.id.favoriteText;
    /**
     * The menu fields hold the ids that an options or context menu callback receives. A switch on
     * the selected item's id compares against these values.
     */
    public static final int menuBookmark = R.id.menuBookmark;
    public static final int menuCopy = R.id.menuCopy;
    public static final int menuExtra = R.id.menuExtra;
    public static final int menuFacebook = R.id.menuFacebook;
    public static final int menuFavorite = R.id.menuFavorite;
    public static final int menuFeedback = R.id.menuFeedback;
    public static final int menuHome = R.id.menuHome;
    public static final int menuMark = R.id.menuMark;
    public static final int menuMarkRead = R.id.menuMarkRead;
    public static final int menuNote = R.id.menuNote;
    public static final int menuOpenVerse = R.id.menuOpenVerse;
    public static final int menuRemoveAds = R.id.menuRemoveAds;
    public static final int menuSearch = R.id.menuSearch;
    public static final int menuSettings = R.id.menuSettings;
    public static final int menuShare = R.id.menuShare;
    public static final int menuShowText = R.id.menuShowText;
    public static final int menuStore = R.id.menuStore;
    public static final int menuVideo = R.id.menuVideo;
    public static final int menuWhatsApp = R.id.menuWhatsApp;
    public static final int noteButton = R.id.noteButton;
    public static final int noteText = R.id.noteText;
    public static final int notesList = R.id.notesList;
    public static final int readButton = R.id.readButton;
    public static final int readText = R.id.readText;
    public static final int searchButton = R.id.searchButton;
    public static final int searchInput = R.id.searchInput;
    public static final int shareButton = R.id.shareButton;
    public static final int shareText = R.id.shareText;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbarTitle;
}
