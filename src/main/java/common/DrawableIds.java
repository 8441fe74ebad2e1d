package common;

import bible.teenagers.R;

/** The app's R.drawable ids under the names its code reads. */
public final class DrawableIds {
    public static final int dailyVerseIcon = R.drawable.daily_verse_icon;
}
