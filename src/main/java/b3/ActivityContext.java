package b3;

/** A screen that the note editor (VerseMenuDialog) opens over and tells of a changed note. */
public interface ActivityContext {
    void onNoteChanged(int verse, String note, String extra);
}
