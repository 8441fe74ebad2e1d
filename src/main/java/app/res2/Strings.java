package app.res2;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class Strings {
    public static final int base_url = R.string.base_url;
    public static final int errorMessage = R.string.errorMessage;
    public static final int shortcut_default = R.string.shortcut_default;
    public static final int shortcut_label = R.string.shortcut_label;
    public static final int shortcut_long_label = R.string.shortcut_long_label;
}
