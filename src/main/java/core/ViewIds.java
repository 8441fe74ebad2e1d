package core;

import bible.teenagers.R;

/** The app's R.id ids under the names its code reads. */
public final class ViewIds {
    public static final int color_preview = R.id.color_preview;
}
