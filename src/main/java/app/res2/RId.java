/*
 * Copies thirteen R.id view ids under the same names as their resources: seven buttons, a progress
 * bar, rating stars and text, and three text views.
 */
package app.res2;

import bible.teenagers.R;

/** The app's R.id ids under the names its code reads. */
public final class RId {
    /**
     * Each value is taken from R, so renaming the id in the layout XML also requires renaming it
     * here.
     */
    public static final int button_cancel = R.id.button_cancel;
    public static final int button_close = R.id.button_close;
    public static final int button_download = R.id.button_download;
    public static final int button_later = R.id.button_later;
    public static final int button_no = R.id.button_no;
    public static final int button_settings = R.id.button_settings;
    public static final int button_yes = R.id.button_yes;
    public static final int progress_bar = R.id.progress_bar;
    public static final int rate_stars = R.id.rate_stars;
    public static final int rate_text = R.id.rate_text;
    public static final int text_language = R.id.text_language;
    public static final int text_summary = R.id.text_summary;
    public static final int text_title = R.id.text_title;
}
