package app.res2;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class ColorIds {
    public static final int accent = R.color.accent;
    public static final int background = R.color.background;
    public static final int primaryText = R.color.primaryText;
    public static final int secondaryText = R.color.secondaryText;
    public static final int tertiaryText = R.color.tertiaryText;
}
