package base;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class Layouts {
    public static final int activityNotes = R.layout.activity_notes;
    public static final int activity_subscription = R.layout.activity_subscription;
    public static final int activity_upgrade_progress = R.layout.activity_upgrade_progress;
    public static final int dialog_thanks = R.layout.dialog_thanks;
    public static final int noteOptionsSheet = R.layout.note_options_sheet;
}
