package app.res2;

import bible.teenagers.R;

/** The app's R.color ids under the names its code reads. */
public final class AppColors {
    public static final int snackbarAction = R.color.snackbarAction;
    public static final int snackbarActionAlt = R.color.snackbarActionAlt;
    public static final int snackbarText = R.color.snackbarText;
}
