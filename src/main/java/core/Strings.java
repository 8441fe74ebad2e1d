/*
 * Gives the string ids of the search screen and app-wide texts fixed Java names by copying each
 * value from R.string. removeAdsProductId here copies R.string.removeAdsProductId, a different
 * resource from removeAdsProduct in core.ResStrings and base.AppStrings.
 */
package core;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class Strings {
    public static final int appName = R.string.appName;
    public static final int chooserTitle = R.string.chooserTitle;
    public static final int defaultVersion = R.string.defaultVersion;
    public static final int feedbackEmail = R.string.feedbackEmail;
    public static final int headerTextEnd = R.string.headerTextEnd;
    public static final int headerTextStart = R.string.headerTextStart;
    public static final int messageFailure = R.string.messageFailure;
    public static final int messageSuccess = R.string.messageSuccess;
    public static final int noResults = R.string.noResults;
    /**
     * queryTooShort and noResults are only message ids. Any minimum query length is decided by the
     * code that shows them, not here.
     */
    public static final int queryTooShort = R.string.queryTooShort;
    public static final int removeAdsProductId = R.string.removeAdsProductId;
    public static final int searchModePhrase = R.string.searchModePhrase;
    public static final int searchModeWord = R.string.searchModeWord;
    public static final int searchTitle = R.string.searchTitle;
    public static final int secondaryVersion = R.string.secondaryVersion;
}
