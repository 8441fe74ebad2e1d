package appres;

import bible.teenagers.R;

/** The app's R.drawable ids under the names its code reads. */
public final class Drawables {
    public static final int largeIcon = R.drawable.large_icon;
    public static final int smallIcon = R.drawable.small_icon;
}
