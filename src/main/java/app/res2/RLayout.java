package app.res2;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class RLayout {
    public static final int dialog_download = R.layout.dialog_download;
    public static final int dialog_rate = R.layout.dialog_rate;
}
