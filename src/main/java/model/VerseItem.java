/*
 * Mutable holder for one verse on screen: its place (id, book, chapter, verse), plain and Spanned
 * text, the user's mark, flag and note, and optional extra and secondary text. Every accessor
 * reads or writes one field with no checks, so callers fill only what their list needs.
 */
package model;

import android.text.Spanned;

/** A verse as shown in a list: its place, text, user data and extras. */
public class VerseItem {
    private int id;
    private int book;
    private int chapter;
    private int verse;
    private String text;
    /**
     * A styled copy of text, set separately from it, so neither is derived from the other here.
     */
    private Spanned formattedText;
    private int mark;
    private boolean flagged;
    /**
     * Note and its date start empty rather than null, so a verse without user data can be shown as
     * is; extraText, its Spanned form and secondaryText stay null until set.
     */
    private String note = "";
    private String noteDate = "";
    private String extraText;
    private Spanned formattedExtraText;
    private String secondaryText;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getBook() { return book; }
    public void setBook(int book) { this.book = book; }
    public int getChapter() { return chapter; }
    public void setChapter(int chapter) { this.chapter = chapter; }
    public int getVerse() { return verse; }
    public void setVerse(int verse) { this.verse = verse; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Spanned getFormattedText() { return formattedText; }
    public void setFormattedText(Spanned formattedText) { this.formattedText = formattedText; }
    public int getMark() { return mark; }
    public void setMark(int mark) { this.mark = mark; }
    public boolean isFlagged() { return flagged; }
    public void setFlagged(boolean flagged) { this.flagged = flagged; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public String getNoteDate() { return noteDate; }
    public void setNoteDate(String noteDate) { this.noteDate = noteDate; }
    public String getExtraText() { return extraText; }
    public void setExtraText(String extraText) { this.extraText = extraText; }
    public Spanned getFormattedExtraText() { return formattedExtraText; }
    public void setFormattedExtraText(Spanned formattedExtraText) { this.formattedExtraText = formattedExtraText; }
    public String getSecondaryText() { return secondaryText; }
    public void setSecondaryText(String secondaryText) { this.secondaryText = secondaryText; }
}
