/*
 * Gives the download-related string resource ids fixed Java names by copying each value from
 * R.string. Every field is only an id. Reading the text, including the channel id and the base
 * URL, needs a Context and follows the device's resource configuration.
 */
package appres;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class Strings {
    public static final int cancelAction = R.string.cancelAction;
    public static final int channelId = R.string.channelId;
    public static final int channelName = R.string.channelName;
    /**
     * downloadBaseUrl is a string resource, not a constant in code. Its text is whatever the
     * matching resource file holds for the current configuration.
     */
    public static final int downloadBaseUrl = R.string.downloadBaseUrl;
    public static final int downloadComplete = R.string.downloadComplete;
    public static final int downloadCompleteMessage = R.string.downloadCompleteMessage;
    public static final int downloadErrorTitle = R.string.downloadErrorTitle;
    public static final int downloadFailed = R.string.downloadFailed;
    public static final int downloadStopped = R.string.downloadStopped;
    public static final int downloading = R.string.downloading;
    public static final int downloadingMessage = R.string.downloadingMessage;
}
