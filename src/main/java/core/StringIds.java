package core;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class StringIds {
    public static final int cancel = R.string.cancel;
    public static final int default_language = R.string.default_language;
    public static final int font_dialog_title = R.string.font_dialog_title;
    public static final int language_changed = R.string.language_changed;
    public static final int please_wait = R.string.please_wait;
    public static final int secondary_version = R.string.secondary_version;
}
