/*
 * Types a word into the reader's toolbar search and checks that the chapter list shrinks to the
 * matching verses. Clearing the query brings back the whole chapter. A final case clears the query
 * straight after typing it and checks that the late search results do not replace the restored
 * chapter.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;

import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Set;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import bible.teenagers.R;

/** The search field of a chapter lists the verses holding the words, and clearing it the chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class ChapterSearchTest {

    @Test
    public void searchingShowsTheMatchingVersesOfTheChapterOnly() throws Exception {
        DecreeBroke reader = ReaderSteps.openChapter(ReaderSteps.openBook(ReaderSteps.home(), 0), 1);
        RecyclerView list = reader.findViewById(R.id.rvChapters);
        MenuItem search = ((Toolbar) reader.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        SearchView field = (SearchView) search.getActionView();

        field.setQuery("light", false);
        // For "light", Genesis 1 as stored here gives five adapter items, among them verses 3 and
        // 5. The full chapter gives seven.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 5);
        ReaderSteps.verseRow(reader, 3);
        ReaderSteps.verseRow(reader, 5);

        field.setQuery("", false);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 7);
        ReaderSteps.verseRow(reader, 1);

        // A search cleared before its results arrive leaves the chapter shown.
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        field.setQuery("light", false);
        field.setQuery("", false);
        for (Thread started : Thread.getAllStackTraces().keySet()) {
            // Each new thread is given up to 2000 ms to end, so a thread that never ends cannot
            // stall the test for long.
            if (!running.contains(started)) started.join(2000);
        }
        TestSupport.idle();
        // Seven items means the full chapter is still shown, so the finished "light" search did
        // not overwrite the empty query.
        assertEquals(7, list.getAdapter().getItemCount());
    }
}
