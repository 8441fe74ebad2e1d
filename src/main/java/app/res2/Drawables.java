package app.res2;

import bible.teenagers.R;

/** The app's R.drawable ids under the names its code reads. */
public final class Drawables {
    public static final int shortcut_icon = R.drawable.shortcut_icon;
}
