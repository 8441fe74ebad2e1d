/*
 * Gives the string ids of the favorites, notes, highlight and share screens fixed Java names by
 * copying each value from R.string. Names shared with base.AppStrings, such as clipLabel, copied,
 * noteSaved and removeAdsProduct, copy the same R.string fields and hold equal ints. Editing one
 * of those resources changes the text on every screen that reads either class.
 */
package core;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class ResStrings {
    public static final int clipLabel = R.string.clipLabel;
    public static final int colorApplied = R.string.colorApplied;
    public static final int colorRemoved = R.string.colorRemoved;
    public static final int contactEmail = R.string.contactEmail;
    public static final int copied = R.string.copied;
    public static final int copyNote = R.string.copyNote;
    public static final int editNote = R.string.editNote;
    public static final int emptyNote = R.string.emptyNote;
    public static final int favoriteAdded = R.string.favoriteAdded;
    public static final int favoriteRemoved = R.string.favoriteRemoved;
    public static final int favoritesTitle = R.string.favoritesTitle;
    public static final int feedbackSubject = R.string.feedbackSubject;
    public static final int highlight = R.string.highlight;
    public static final int noFavorites = R.string.noFavorites;
    public static final int noteDeleted = R.string.noteDeleted;
    public static final int noteSaved = R.string.noteSaved;
    public static final int notesFilter = R.string.notesFilter;
    /**
     * notesFlag and notesFilter are two distinct string resources with different ids. Only the
     * text each one holds shows how it is used.
     */
    public static final int notesFlag = R.string.notesFlag;
    public static final int removeAdsProduct = R.string.removeAdsProduct;
    public static final int removeFavorite = R.string.removeFavorite;
    public static final int removeHighlight = R.string.removeHighlight;
    public static final int sendEmail = R.string.sendEmail;
    public static final int shareSubject = R.string.shareSubject;
    public static final int shareWith = R.string.shareWith;
}
