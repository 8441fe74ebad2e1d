package core;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class ResColors {
    public static final int defaultBackground = R.color.defaultBackground;
}
