package model;

/** A book of the Bible as listed: its number in the list, its id in the realm, name and chapters. */
public class ChapterInfo {
    private int number;
    private int bookId;
    private String name;
    private int chapterCount;

    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }
    public int getBookId() { return bookId; }
    public void setBookId(int bookId) { this.bookId = bookId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getChapterCount() { return chapterCount; }
    public void setChapterCount(int chapterCount) { this.chapterCount = chapterCount; }
}
