package app.res2;

import bible.teenagers.R;

/** The app's R.array ids under the names its code reads. */
public final class ResIdsT {
    public static final int languageNames = R.array.languageNames;
    public static final int placeholderModules = R.array.placeholderModules;
    public static final int reminderMessages = R.array.reminderMessages;
    public static final int reminderTitlePrefixes = R.array.reminderTitlePrefixes;
    public static final int reminderTitleSuffixes = R.array.reminderTitleSuffixes;
}
