/*
 * Copies twelve R.string ids under the same names as their resources: ad request values, the
 * app-open ad unit, download states, rating replies, and title and type pairs for download versus
 * local.
 */
package app.res2;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class RString {
    public static final int ad_request_content = R.string.ad_request_content;
    public static final int ad_request_keyword = R.string.ad_request_keyword;
    /**
     * The app-open ad unit is a string resource, so it is set in resources rather than in code.
     */
    public static final int app_open_ad_unit_id = R.string.app_open_ad_unit_id;
    public static final int download_cancelled = R.string.download_cancelled;
    public static final int download_started = R.string.download_started;
    public static final int local_files_missing = R.string.local_files_missing;
    public static final int rate_declined = R.string.rate_declined;
    public static final int rate_thanks = R.string.rate_thanks;
    public static final int title_download = R.string.title_download;
    public static final int title_local = R.string.title_local;
    public static final int type_download = R.string.type_download;
    public static final int type_local = R.string.type_local;
}
