/*
 * Gives the view and menu item ids of the verse, favorites and note screens fixed Java names by
 * copying each value from R.id. Fields that share a name with core.Ids or base.ViewIds, such as
 * copyButton, menuShare, noteText and toolbar, copy the same R.id field and hold the same int.
 * menuWhatsapp here copies R.id.menuWhatsapp, while base.ViewIds.menuWhatsApp copies
 * R.id.menuWhatsApp. Those two resource names differ in case and so are separate ids.
 */
package core;

import bible.teenagers.R;

/** The app's R.id ids under the names its code reads. */
public final class ResIds {
    public static final int appBar = R.id.appBar;
    public static final int chapterButton = R.id.chapterButton;
    public static final int chapterText = R.id.chapterText;
    public static final int coordinator = R.id.coordinator;
    public static final int copyButton = R.id.copyButton;
    public static final int copyText = R.id.copyText;
    public static final int favoriteButton = R.id.favoriteButton;
    public static final int favoriteText = R.id.favoriteText;
    public static final int favoritesList = R.id.favoritesList;
    /**
     * menuBeseechHonesty, menuCitieFlying, menuSilveExceed and menuTabealRefuge are used as they
     * stand. Each is just the id of the menu item whose resource bears that name.
     */
    public static final int menuBeseechHonesty = R.id.menuBeseechHonesty;
    public static final int menuCitieFlying = R.id.menuCitieFlying;
    public static final int menuContact = R.id.menuContact;
    public static final int menuCopy = R.id.menuCopy;
    public static final int menuDelete = R.id.menuDelete;
    public static final int menuFacebook = R.id.menuFacebook;
    public static final int menuHighlight = R.id.menuHighlight;
    public static final int menuNote = R.id.menuNote;
    public static final int menuNotes = R.id.menuNotes;
    public static final int menuOpenChapter = R.id.menuOpenChapter;
    public static final int menuRemoveAds = R.id.menuRemoveAds;
    public static final int menuShare = R.id.menuShare;
    public static final int menuShowText = R.id.menuShowText;
    public static final int menuSilveExceed = R.id.menuSilveExceed;
    public static final int menuSpeak = R.id.menuSpeak;
    public static final int menuStore = R.id.menuStore;
    public static final int menuTabealRefuge = R.id.menuTabealRefuge;
    public static final int menuVideo = R.id.menuVideo;
    /**
     * This copies R.id.menuWhatsapp with a lowercase a. It is not the same id as
     * base.ViewIds.menuWhatsApp.
     */
    public static final int menuWhatsapp = R.id.menuWhatsapp;
    public static final int noteButton = R.id.noteButton;
    public static final int noteText = R.id.noteText;
    public static final int searchButton = R.id.searchButton;
    public static final int searchInput = R.id.searchInput;
    public static final int shareButton = R.id.shareButton;
    public static final int shareText = R.id.shareText;
    public static final int toolbar = R.id.toolbar;
    public static final int toolbarTitle = R.id.toolbarTitle;
}
