/*
 * Drives the home screen's testament tabs by reading the rows the book list has laid out. It then
 * reads a chapter and returns home to check which tab and book are restored. Each tap and each
 * return waits until the laid-out rows match the expected names, since the list may update after
 * the click.
 */
package bible.teenagers;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.ReaderSteps;

/** The home screen's tabs list the sample's books by testament, and the tab keeps the book read last marked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class HomeTabsTest {

    /**
     * Only child views attached to the RecyclerView are read, so rows not yet laid out are missing
     * from the result.
     */
    private static List<String> shown(CitieFlying home) {
        RecyclerView books = home.findViewById(ResIdsX.bookList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < books.getChildCount(); i++) {
            names.add(String.valueOf(((TextView) books.getChildAt(i).findViewById(ResIdsX.text_name)).getText()));
        }
        return names;
    }

    private static void tapTab(CitieFlying home, int index, String... books) throws InterruptedException {
        ((TabLayout) home.findViewById(ResIdsX.tabs)).getTabAt(index).view.performClick();
        // The wait compares the names in order, so the tab counts as switched only when the list
        // shows exactly the given books.
        TestSupport.waitFor(() -> shown(home).equals(Arrays.asList(books)));
    }

    @Test
    public void tabsSplitTheBooksAndTheNewTestamentTabMarksJohnAfterReadingIt() throws Exception {
        CitieFlying home = ReaderSteps.home();
        TestSupport.waitFor(() -> shown(home).equals(Arrays.asList("Genesis", "Ruth", "Psalms", "John")));
        tapTab(home, 1, "Genesis", "Ruth", "Psalms");
        tapTab(home, 2, "John");

        // After tab 2 is chosen, row 0 is John, and chapter 1 gives the title "John 1".
        DecreeBroke reader = ReaderSteps.openChapter(ReaderSteps.openBook(home, 0), 1);
        assertEquals("John 1", ReaderSteps.title(reader));
        reader.findViewById(R.id.homeBtn).performClick();
        // The Home button starts an intent rather than returning; a new home activity is built
        // from that intent, as Android would.
        CitieFlying back = Robolectric.buildActivity(CitieFlying.class, AppStart.nextStarted(reader)).setup().get();
        TestSupport.waitFor(() -> shown(back).equals(Arrays.asList("John")));
        // The home screen comes back on tab 2, the tab of the book read last.
        assertEquals(2, ((TabLayout) back.findViewById(ResIdsX.tabs)).getSelectedTabPosition());
        TextView john = ((RecyclerView) back.findViewById(ResIdsX.bookList)).getChildAt(0).findViewById(ResIdsX.text_name);
        // The marked book is told apart by its text colour, which must equal color_font.
        assertEquals(ContextCompat.getColor(back, R.color.color_font), john.getCurrentTextColor());
    }
}
