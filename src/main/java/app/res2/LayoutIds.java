package app.res2;

import bible.teenagers.R;

/** The app's R.layout ids under the names its code reads. */
public final class LayoutIds {
    public static final int bookPickerDialog = R.layout.book_picker_dialog;
    public static final int chapterPickerDialog = R.layout.chapter_picker_dialog;
    public static final int downloadDialog = R.layout.download_dialog;
    public static final int singleChoiceItem = R.layout.single_choice_item;
    public static final int verseItem = R.layout.verse_item;
}
