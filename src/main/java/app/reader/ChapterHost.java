package app.reader;

/** The chapter reader, which a cross-reference link (AppUtils.saveLastReadAndOpen) opens a chapter in. */
public interface ChapterHost {
    void openChapter(String bookName, int chapter, int bookNumber, int verse, int chapterCount, int daily, String source);
}
