/*
 * Gives the string ids used by the daily-verse, permission and share screens fixed Java names by
 * copying each value from R.string. Every field is only an id.
 */
package common;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class StringIds {
    /**
     * adTapInterval is an R.string id, so reading it gives text. Any numeric use needs the reader
     * to parse that text.
     */
    public static final int adTapInterval = R.string.adTapInterval;
    public static final int dailyVerseLabel = R.string.dailyVerseLabel;
    public static final int permissionDeniedToast = R.string.permissionDeniedToast;
    public static final int permissionMessage = R.string.permissionMessage;
    public static final int permissionNegative = R.string.permissionNegative;
    public static final int permissionPositive = R.string.permissionPositive;
    public static final int shareChooserTitle = R.string.shareChooserTitle;
    public static final int shareSubject = R.string.shareSubject;
}
