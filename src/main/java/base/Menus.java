package base;

import bible.teenagers.R;

/** The app's R.menu ids under the names its code reads. */
public final class Menus {
    public static final int noteContext = R.menu.note_context;
    public static final int notesOptions = R.menu.notes_options;
}
