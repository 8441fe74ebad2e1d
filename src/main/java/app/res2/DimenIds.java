package app.res2;

import bible.teenagers.R;

/** The app's R.dimen ids under the names its code reads. */
public final class DimenIds {
    public static final int chapterCellWidth = R.dimen.chapterCellWidth;
}
