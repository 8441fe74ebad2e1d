/*
 * Gives view ids fixed Java names by copying each value from R.id. Many of them, including appBar,
 * coordinator, toolbar, toolbarTitle, searchButton, searchInput and menuRemoveAds, also appear in
 * core.ResIds and base.ViewIds, copied from the same R.id fields. Those duplicates are equal ints,
 * so either class's name can be used with findViewById or in a menu switch.
 */
package core;

import bible.teenagers.R;

/** The app's R.id ids under the names its code reads. */
public final class Ids {
    public static final int appBar = R.id.appBar;
    public static final int container = R.id.container;
    public static final int coordinator = R.id.coordinator;
    public static final int countText = R.id.countText;
    public static final int emptyIcon = R.id.emptyIcon;
    /**
     * footerNext, footerPrev and footerTop are ids of views inside a footer layout. They are found
     * in whatever view that footer was inflated into, not in the activity's main layout.
     */
    public static final int footerNext = R.id.footerNext;
    public static final int footerPrev = R.id.footerPrev;
    public static final int footerTop = R.id.footerTop;
    public static final int menuFavorites = R.id.menuFavorites;
    public static final int menuFeedback = R.id.menuFeedback;
    public static final int menuHome = R.id.menuHome;
    public static final int menuMarked = R.id.menuMarked;
    public static final int menuNotes = R.id.menuNotes;
    public static final int menuRemoveAds = R.id.menuRemoveAds;
    public static final int menuSearch = R.id.menuSearch;
    public static final int menuSettings = R.id.menuSettings;
    public static final int menuStore = R.id.menuStore;
    public static final int menuVideo = R.id.menuVideo;
    public static final int nextButton = R.id.nextButton;
    public static final int overlay = R.id.overlay;
    /**
     * phraseRadio and wordRadio are separate ids. A check on which one is selected compares the
     * checked id against these two values.
     */
    public static final int phraseRadio = R.id.phraseRadio;
    public static final int prevButton = R.id.prevButton;
    public static final int recyclerView = R.id.recyclerView;
    public static final int searchButton = R.id.searchButton;
    public static final int searchInput = R.id.searchInput;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbarTitle;
    public static final int wordRadio = R.id.wordRadio;
}
