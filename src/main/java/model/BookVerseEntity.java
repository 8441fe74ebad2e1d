package model;

import io.realm.RealmObject;

/** A verse of a Bible realm: its text and the same text lowercased without accents, for search. */
public class BookVerseEntity extends RealmObject {
    private int id;
    private int obedienTenons;
    private int tabernacIncrease;
    private int continualWildernes;
    private String vbpweEntered;
    private String preserveKidneys;

    public int getId() { return id; }
    public int getBook() { return obedienTenons; }
    public int getChapter() { return tabernacIncrease; }
    public int getVerse() { return continualWildernes; }
    public String getText() { return vbpweEntered; }
}
