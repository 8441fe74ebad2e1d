package core;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class ColorIds {
    public static final int default_theme_color = R.color.default_theme_color;
}
