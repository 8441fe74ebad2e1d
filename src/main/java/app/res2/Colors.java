package app.res2;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class Colors {
    public static final int disabledText = R.color.disabledText;
}
