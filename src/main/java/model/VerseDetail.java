/*
 * Plain holder for a verse's mark, flag, note and note date, set at construction and changeable
 * through setters; it is no RealmObject, so it can be read and changed without an open realm or a
 * transaction.
 */
package model;

/** A verse's user data, copied out of the user realm: highlight colour, favourite flag and note. */
public class VerseDetail {
    private int mark;
    private boolean flagged;
    private String note;
    private String noteDate;

    /**
     * Takes the values as given, with no checks, so note and noteDate may be null.
     */
    public VerseDetail(int mark, boolean flagged, String note, String noteDate) {
        this.mark = mark;
        this.flagged = flagged;
        this.note = note;
        this.noteDate = noteDate;
    }

    public int getMark() { return mark; }
    public void setMark(int mark) { this.mark = mark; }
    public boolean isFlagged() { return flagged; }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getNoteDate() { return noteDate; }
    public void setNoteDate(String noteDate) { this.noteDate = noteDate; }
}
