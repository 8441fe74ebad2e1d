package model;

import io.realm.RealmObject;
import io.realm.annotations.RealmClass;

/** A heading from an extras realm: verse 0 is the chapter's introduction. */
@RealmClass(name = "YoungerDawning")
public class ExtraTextEntity extends RealmObject {
    private int obedienTenons;
    private int tabernacIncrease;
    private int continualWildernes;
    private String text;

    public int getVerse() { return continualWildernes; }
    public String getText() { return text; }
}
