package base;

import bible.teenagers.R;

/** The app's R.style ids under the names its code reads. */
public final class Styles {
    public static final int dialog_theme = R.style.dialog_theme;
}
