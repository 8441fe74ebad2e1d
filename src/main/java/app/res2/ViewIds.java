/*
 * Gives view ids fixed Java names by copying each value from the generated R.id class. An R.id
 * value is not tied to one layout. findViewById with one of these ints finds whichever view
 * carries that id in the hierarchy being searched. Where several layouts share a name, each of
 * them answers to the same int.
 */
package app.res2;

import bible.teenagers.R;

/** The app's R.id ids under the names its code reads. */
public final class ViewIds {
    public static final int banner_container = R.id.banner_container;
    public static final int bookList = R.id.bookList;
    public static final int bookName = R.id.bookName;
    public static final int cancelButton = R.id.cancelButton;
    public static final int chapter = R.id.chapter;
    public static final int chapterList = R.id.chapterList;
    public static final int closeButton = R.id.closeButton;
    public static final int crossRef = R.id.crossRef;
    public static final int deleteButton = R.id.deleteButton;
    public static final int dialogTitle = R.id.dialogTitle;
    public static final int fontLevel = R.id.fontLevel;
    public static final int fontSeekBar = R.id.fontSeekBar;
    public static final int heading = R.id.heading;
    public static final int headingText = R.id.headingText;
    public static final int languageName = R.id.languageName;
    public static final int marker = R.id.marker;
    public static final int note = R.id.note;
    public static final int noteCount = R.id.noteCount;
    public static final int noteInput = R.id.noteInput;
    public static final int okButton = R.id.okButton;
    public static final int previewText = R.id.previewText;
    public static final int progressBar = R.id.progressBar;
    public static final int progressText = R.id.progressText;
    public static final int resetButton = R.id.resetButton;
    public static final int subtitle = R.id.subtitle;
    public static final int subtitleText = R.id.subtitleText;
    /**
     * title and progressBar are ordinary R.id entries. Any other holder class that copies
     * R.id.progressBar holds this same int, so both names find the same view.
     */
    public static final int title = R.id.title;
    public static final int verseContent = R.id.verseContent;
    public static final int verseNumber = R.id.verseNumber;
    public static final int verseText = R.id.verseText;
}
