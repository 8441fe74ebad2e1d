package base;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class Colors {
    public static final int overlay_background = R.color.overlay_background;
    public static final int verseBackground = R.color.verseBackground;
}
