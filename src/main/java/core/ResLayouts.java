package core;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class ResLayouts {
    public static final int activityFavorites = R.layout.activity_favorites;
    public static final int colorPickerSheet = R.layout.color_picker_sheet;
}
