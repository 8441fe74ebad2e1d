/*
 * Drives the two pickers. Tapping the chapter grid's toolbar title opens a book list, and tapping
 * the reader's chapter label opens a chapter list. Each pick is checked on screen and in the
 * stored preferences.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ads.AppUtils;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.R;

/** The book picker of the chapter grid and the chapter picker of the chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class PickersTest {

    @Test
    public void theBookPickerChangesTheGridAndTheChapterPickerTheChapter() throws Exception {
        HandsSurel grid = ReaderSteps.openBook(ReaderSteps.home(), 0);
        TestSupport.idle();
        grid.findViewById(ResIdsX.toolbarTitle).performClick();
        // Row 1 of the book list is Ruth, which has two chapters in the test data.
        ReaderSteps.pickInDialog(R.id.bookList, 1);
        assertEquals("Ruth", String.valueOf(((TextView) grid.findViewById(ResIdsX.toolbarTitle)).getText()));
        assertEquals(2, ((RecyclerView) grid.findViewById(ResIdsX.chapter_list)).getAdapter().getItemCount());
        // Row 1 is stored as book 2, so stored book numbers are one higher than the picker's row
        // index.
        assertEquals(2, AppUtils.INSTANCE.getPreferences(grid).getInt("lastBook", 0));

        DecreeBroke reader = ReaderSteps.openChapter(grid, 1);
        assertEquals("Ruth 1", ReaderSteps.title(reader));
        reader.findViewById(R.id.lblVers).performClick();
        ReaderSteps.pickInDialog(R.id.chapterList, 1);
        ReaderSteps.waitForChapter(reader, "Ruth 2");
        // The last chapter is stored per book, under "last" plus the book name, as a string.
        assertEquals("2", AppUtils.INSTANCE.getPreferences(reader).getString("lastRuth", ""));
    }
}
