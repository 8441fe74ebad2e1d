package app.res2;

import bible.teenagers.R;

/** The app's R.array ids under the names its code reads. */
public final class RArray {
    public static final int language_names = R.array.language_names;
}
