package app.res2;

import bible.teenagers.R;

/** The app's R.dimen ids under the names its code reads. */
public final class ResIdsV {
    public static final int chapter_span_count = R.dimen.chapter_span_count;
    public static final int dialogTextSize = R.dimen.dialogTextSize;
}
