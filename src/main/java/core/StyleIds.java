package core;

import bible.teenagers.R;

/** The app's R.style ids under the names its code reads. */
public final class StyleIds {
    public static final int dialog_theme = R.style.dialog_theme;
}
