package app.res2;

import bible.teenagers.R;

/** The app's R.string ids under the names its code reads. */
public final class AppStrings {
    public static final int developerAction = R.string.developerAction;
    public static final int donateAction = R.string.donateAction;
    public static final int notificationSettings = R.string.notificationSettings;
    public static final int serverUrl = R.string.serverUrl;
    public static final int settingsAction = R.string.settingsAction;
}
