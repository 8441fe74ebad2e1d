/*
 * Gives the string ids used by the note, favorite, share and feedback screens fixed Java names,
 * each copied from R.string. Several of these names, such as clipLabel, copied, noteSaved and
 * shareSubject, are also copied from the same R.string fields by core.ResStrings. Those fields
 * therefore hold identical ints, and changing a resource affects every screen that reads either
 * class.
 */
package base;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class AppStrings {
    public static final int addFavorite = R.string.addFavorite;
    /**
     * clipLabel comes from R.string.clipLabel, the same source as core.ResStrings.clipLabel. Both
     * fields always hold one id.
     */
    public static final int clipLabel = R.string.clipLabel;
    public static final int colorApplied = R.string.colorApplied;
    public static final int colorRemoved = R.string.colorRemoved;
    public static final int copied = R.string.copied;
    public static final int copyNote = R.string.copyNote;
    public static final int editNote = R.string.editNote;
    public static final int favoriteAdded = R.string.favoriteAdded;
    public static final int favoriteRemoved = R.string.favoriteRemoved;
    public static final int feedbackEmail = R.string.feedbackEmail;
    public static final int feedbackSubject = R.string.feedbackSubject;
    public static final int markVerse = R.string.markVerse;
    public static final int noNotes = R.string.noNotes;
    public static final int noteDeleted = R.string.noteDeleted;
    public static final int noteSaved = R.string.noteSaved;
    public static final int notesEnabled = R.string.notesEnabled;
    public static final int notesFilter = R.string.notesFilter;
    public static final int notesTitle = R.string.notesTitle;
    public static final int removeAdsProduct = R.string.removeAdsProduct;
    public static final int removeFavorite = R.string.removeFavorite;
    public static final int sendFeedback = R.string.sendFeedback;
    public static final int shareSubject = R.string.shareSubject;
    public static final int shareVia = R.string.shareVia;
    public static final int unmarkVerse = R.string.unmarkVerse;
}
