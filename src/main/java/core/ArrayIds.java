package core;

import bible.teenagers.R;

/** The app's R.array ids under the names its code reads. */
public final class ArrayIds {
    public static final int font_labels = R.array.font_labels;
    public static final int font_values = R.array.font_values;
    public static final int theme_colors = R.array.theme_colors;
}
