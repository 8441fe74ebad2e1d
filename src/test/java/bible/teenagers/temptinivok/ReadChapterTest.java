package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ads.MatchingTextParams;
import app.res2.ResIdsX;
import bible.teenagers.R;

/** From the home screen, a book opens its chapter grid and a chapter opens its verses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class ReadChapterTest {

    @Test
    public void aBookShowsItsChaptersAndAChapterItsVerses() throws Exception {
        HandsSurel grid = ReaderSteps.openBook(ReaderSteps.home(), 0);
        assertEquals("Genesis", String.valueOf(((TextView) grid.findViewById(ResIdsX.toolbarTitle)).getText()));
        assertEquals(3, ((RecyclerView) grid.findViewById(ResIdsX.chapter_list)).getAdapter().getItemCount());

        DecreeBroke reader = ReaderSteps.openChapter(grid, 2);
        assertEquals("Genesis 2", ReaderSteps.title(reader));
        // the chapter's title row, its three verses and the row of buttons below them
        assertEquals(5, ((RecyclerView) reader.findViewById(R.id.rvChapters)).getAdapter().getItemCount());
        assertEquals("Thus the heavens and the earth were finished, and all the host of them.",
                String.valueOf(((TextView) ReaderSteps.verseRow(reader, 1).findViewById(R.id.verseText)).getText()));
    }
}
