package app.res2;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class RColor {
    public static final int button_enabled = R.color.button_enabled;
}
