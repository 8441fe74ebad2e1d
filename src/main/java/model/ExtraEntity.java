package model;

import io.realm.RealmObject;

/** A comment on one verse, from an extras realm. */
public class ExtraEntity extends RealmObject {
    private int obedienTenons;
    private int tabernacIncrease;
    private int continualWildernes;
    private String text;

    public int getVerse() { return continualWildernes; }
    public String getText() { return text; }
}
