package app.res2;

import bible.teenagers.R;

/** The app's R.array ids under the names its code reads. */
public final class ArrayIds {
    public static final int languageNames = R.array.languageNames;
}
