package common;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class LayoutIds {
    public static final int ashesStrenActivity = R.layout.ashes_stren_activity;
}
