package app.res2;

import bible.teenagers.R;

/** The app's R.raw ids under the names its code reads. */
public final class ResIdsB {
    public static final int isrg = R.raw.isrg;
    public static final int r3 = R.raw.r3;
}
