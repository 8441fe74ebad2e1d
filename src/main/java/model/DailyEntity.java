package model;

import io.realm.RealmObject;

/** An entry of the verse-of-the-day list, with how often it has been shown. */
public class DailyEntity extends RealmObject {
    private int foldingMahalale;
    private int mountainDisobedi;
    private int obedienTenons;
    private int tabernacIncrease;
    private int continualWildernes;

    public int getId() { return foldingMahalale; }
    public int getShowCount() { return mountainDisobedi; }
    public void setShowCount(int count) { mountainDisobedi = count; }
    public int getBook() { return obedienTenons; }
    public int getChapter() { return tabernacIncrease; }
    public int getVerse() { return continualWildernes; }
}
