/*
 * Gives some of the app's string resource ids fixed Java names by copying each value from
 * R.string. A caller still needs a Context to turn an id into localized text.
 */
package app.res2;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class StringIds {
    public static final int downloadTimeout = R.string.downloadTimeout;
    public static final int extractCancelled = R.string.extractCancelled;
    public static final int extractError = R.string.extractError;
    public static final int extracting = R.string.extracting;
    public static final int showCrossRefs = R.string.showCrossRefs;
    public static final int showSubtitles = R.string.showSubtitles;
    public static final int showVerseNumbers = R.string.showVerseNumbers;
}
