package app.res2;

import bible.teenagers.R;

/** The app's R.drawable ids under the names its code reads. */
public final class AppDrawables {
    public static final int snackbarBackground = R.drawable.snackbar_background;
}
