package app.res2;

import bible.teenagers.R;

/** The app's R.style ids under the names its code reads. */
public final class RStyle {
    public static final int dialog = R.style.dialog;
}
