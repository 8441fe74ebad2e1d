/*
 * Opens the search screen from the home menu and runs three queries: one too short, one that
 * matches and one that matches nothing. The search helper types, clicks and waits for the count
 * label to change, so each query must change that label. The shown helper scrolls every adapter
 * position into view to read it. For each row it asserts that the verse text is rendered rather
 * than raw markup, and that every background highlight covers exactly the searched word, ignoring
 * case.
 */
package bible.teenagers.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.temptinivok.ReaderSteps;

/** Search finds the verses of the current Bible that hold the words typed, and says when it can't. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class SearchTest {

    private static void search(SearchActivity screen, String text) throws InterruptedException {
        TextView count = screen.findViewById(R.id.countText);
        // The label before the click is kept because the wait ends only when the text differs. A
        // query giving the same count text as the one before would not end it.
        String before = String.valueOf(count.getText());
        ((AutoCompleteTextView) screen.findViewById(R.id.searchInput)).setText(text);
        screen.findViewById(R.id.searchButton).performClick();
        TestSupport.waitFor(() -> !before.contentEquals(count.getText()));
        // idle lets the list bind the new results after the label has changed.
        TestSupport.idle();
    }

    /** The verses listed, as "Book chapter:verse", scrolling through the list; each shows the word marked. */
    private static List<String> shown(RecyclerView rows, String word) {
        List<String> verses = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // RecyclerView binds only the rows near the screen, so each position is scrolled to
            // and settled before findViewByPosition reads it.
            rows.scrollToPosition(i);
            TestSupport.idle();
            View row = rows.getLayoutManager().findViewByPosition(i);
            // A position whose view is missing or has no bookTitle adds no entry and is not
            // checked.
            TextView book = row == null ? null : row.findViewById(R.id.bookTitle);
            if (book != null) {
                // The two number views are joined with no separator, so one of them must supply
                // the colon in a reference such as "Genesis 1:3".
                verses.add(book.getText() + " " + ((TextView) row.findViewById(R.id.numberText)).getText()
                        + ((TextView) row.findViewById(R.id.verseNumber)).getText());
                Spanned text = (Spanned) ((TextView) row.findViewById(R.id.verseText)).getText();
                // A "<" left in the text would mean markup was shown as characters instead of
                // being turned into spans.
                assertFalse(String.valueOf(text), String.valueOf(text).contains("<"));
                BackgroundColorSpan[] marks = text.getSpans(0, text.length(), BackgroundColorSpan.class);
                // Every listed verse must carry at least one highlight.
                assertTrue(String.valueOf(text), marks.length > 0);
                for (BackgroundColorSpan mark : marks) {
                    CharSequence marked = text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark));
                    assertTrue(String.valueOf(marked), word.equalsIgnoreCase(String.valueOf(marked)));
                }
            }
        }
        return verses;
    }

    @Test
    public void searchFindsTheVersesThatHoldTheWords() throws Exception {
        CitieFlying home = ReaderSteps.home();
        shadowOf(home).clickMenuItem(ResIdsX.menuSearch);
        SearchActivity screen = Robolectric.buildActivity(SearchActivity.class, AppStart.nextStartedPastPrompts(home)).setup().get();
        TextView count = screen.findViewById(R.id.countText);
        TextView empty = screen.findViewById(android.R.id.empty);
        RecyclerView rows = screen.findViewById(R.id.recyclerView);

        // Two letters fall below the three-letter minimum, so the label asks for more and no
        // search runs.
        search(screen, "li");
        assertEquals("Type at least 3 letters.", String.valueOf(count.getText()));

        search(screen, "light");
        // The label reads first-last / total, here 11 verses from 1 to 11.
        assertEquals("1-11 / 11", String.valueOf(count.getText()));
        List<String> found = shown(rows, "light");
        assertEquals("Genesis 1:3", found.get(0));
        assertTrue(found.contains("Psalms 1:2"));
        // The word option drops Psalms 1:2, which was found before, and the total falls from 11 to
        // 10. So that verse holds "light" only inside a longer word.
        screen.findViewById(R.id.wordRadio).performClick();
        TestSupport.waitFor(() -> "1-10 / 10".contentEquals(count.getText()));
        TestSupport.idle();
        assertFalse(shown(rows, "light").contains("Psalms 1:2"));

        search(screen, "leviathan");
        // With no match the empty view shows its message and the count label is cleared.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals("No verses found.", String.valueOf(empty.getText()));
        assertTrue(count.getText().length() == 0);
    }
}
