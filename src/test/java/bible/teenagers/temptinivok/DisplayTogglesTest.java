/*
 * Switches off, one at a time, the reader's comments, notes, verse numbers and second Bible
 * through menu positions. Each switch is checked on the views of a verse row and then in
 * preferences, where every flag is read with true as the default.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ads.AppUtils;
import app.ads.BibleRepository;
import app.ads.MatchingTextParams;
import bible.teenagers.R;

/** The menu's toggles for notes, verse numbers, comments and the second Bible change the chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class DisplayTogglesTest {
    // positions in the reader's menu: chapters, text size, mode, notes, numbers, comments, second Bible
    private static final int NOTES = 3, NUMBERS = 4, COMMENTS = 5, SECOND_BIBLE = 6;

    /**
     * Looks up the row for a verse afresh each time, so the visibility is read from the row as it
     * is bound now.
     */
    private static int shown(DecreeBroke reader, int verse, int view) {
        return ReaderSteps.verseRow(reader, verse).findViewById(view).getVisibility();
    }

    @Test
    public void eachToggleHidesItsPartOfTheChapterAndIsKept() throws Exception {
        HandsSurel grid = ReaderSteps.openBook(ReaderSteps.home(), 0);
        // A note on book 1, chapter 1, verse 1 is what makes the note line of Genesis 1:1 visible.
        BibleRepository.INSTANCE.saveNote(1, 1, 1, "Where it all begins", "");
        DecreeBroke reader = ReaderSteps.openChapter(grid, 1);
        // verse 1: the chapter's heading (a comment), the user's note, the number, the second Bible
        assertEquals(View.VISIBLE, shown(reader, 1, R.id.subtitleText));
        // The cross-reference is checked on verse 3 because the comment view checked here sits on
        // that verse.
        assertEquals(View.VISIBLE, shown(reader, 3, R.id.crossRef));
        assertEquals(View.VISIBLE, shown(reader, 1, R.id.subtitle));
        assertEquals(View.VISIBLE, shown(reader, 1, R.id.verseNumber));
        assertEquals(View.VISIBLE, shown(reader, 1, R.id.headingText));

        ReaderSteps.pickFromMenu(reader, COMMENTS);
        assertEquals(View.GONE, shown(reader, 1, R.id.subtitleText));
        assertEquals(View.GONE, shown(reader, 3, R.id.crossRef));
        ReaderSteps.pickFromMenu(reader, NOTES);
        assertEquals(View.GONE, shown(reader, 1, R.id.subtitle));
        ReaderSteps.pickFromMenu(reader, NUMBERS);
        // Verse numbers become INVISIBLE, not GONE, so the number still takes up its space in the
        // row. The other parts drop out of the layout.
        assertEquals(View.INVISIBLE, shown(reader, 1, R.id.verseNumber));
        ReaderSteps.pickFromMenu(reader, SECOND_BIBLE);
        assertEquals(View.GONE, shown(reader, 1, R.id.headingText));

        android.content.SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(reader);
        assertFalse(prefs.getBoolean("showComments", true));
        assertFalse(prefs.getBoolean("showNotes", true));
        assertFalse(prefs.getBoolean("showNumbers", true));
        // The second-Bible switch is stored under "yattainCease", and after the toggle it reads
        // false.
        assertFalse(prefs.getBoolean("yattainCease", true));
    }
}
