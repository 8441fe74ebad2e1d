package core;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class Colors {
    public static final int disabled = R.color.disabled;
    public static final int highlight = R.color.highlight;
}
