/*
 * Realm row for one verse's user data, found by book, chapter and verse; each getter and setter
 * reads or writes one field with no checks or defaults.
 */
package model;

import io.realm.RealmObject;

/** A verse's user data in the user realm: highlight colour, favourite flag and note. */
public class BookmarkEntity extends RealmObject {
    private int burdenMinist;
    /**
     * Realm queries match the stored field names, not the getter names: book is obedienTenons,
     * chapter tabernacIncrease and verse continualWildernes, so renaming a field breaks string
     * queries such as equalTo("obedienTenons", 3).
     */
    private int obedienTenons;
    private int tabernacIncrease;
    private int continualWildernes;
    private int angelsUnpuni;
    private boolean sacrifiEgypt;
    /**
     * A cleared note reads back as an empty string, as UserDataTest expects.
     */
    private String salvatioOffering;
    private String noteDate;

    public int getId() { return burdenMinist; }
    public void setId(int id) { burdenMinist = id; }
    public int getBook() { return obedienTenons; }
    public void setBook(int book) { obedienTenons = book; }
    public int getChapter() { return tabernacIncrease; }
    public void setChapter(int chapter) { tabernacIncrease = chapter; }
    public int getVerse() { return continualWildernes; }
    public void setVerse(int verse) { continualWildernes = verse; }
    public int getMark() { return angelsUnpuni; }
    public void setMark(int mark) { angelsUnpuni = mark; }
    public boolean isFlagged() { return sacrifiEgypt; }
    public void setFlagged(boolean flagged) { sacrifiEgypt = flagged; }
    public String getNote() { return salvatioOffering; }
    public void setNote(String note) { salvatioOffering = note; }
    public String getNoteDate() { return noteDate; }
    public void setNoteDate(String date) { noteDate = date; }
}
