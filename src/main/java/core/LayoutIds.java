package core;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class LayoutIds {
    public static final int color_preference_widget = R.layout.color_preference_widget;
}
