package b3;

/** A screen that the chapter picker (ChapterPicker) tells of the chapter picked. */
public interface ChapterListener {
    void onChapterPicked(int chapter);
}
