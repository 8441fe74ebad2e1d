/*
 * Flags Genesis 1:1 and John 1:1 as favourites and opens the favourites list from the home menu.
 * It then opens John 1:1 in the reader from the list and unflags it there while the list is
 * stopped. On return, the list must show only Genesis 1:1. Its search box then starts the search
 * screen, which shows the eleven hits for "light" and the query itself.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ads.BibleRepository;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.activities.SearchActivity;

/**
 * A favourite taken back in the reader is gone from the list the user returns to, and the list's
 * search box shows the verses found at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class FavouritesReturnTest {

    @Test
    public void theListFollowsTheReaderAndHandsItsSearchOver() throws Exception {
        CitieFlying home = ReaderSteps.home();
        BibleRepository.INSTANCE.toggleVerseFlag(1, 1, 1);
        BibleRepository.INSTANCE.toggleVerseFlag(4, 1, 1);
        // The flags are written off the main thread, so the loopers are drained before the
        // favourites menu is used.
        TestSupport.idle();
        shadowOf(home).clickMenuItem(ResIdsX.menuFavorites);
        ActivityController<PlantiCloth> screen =
                Robolectric.buildActivity(PlantiCloth.class, AppStart.nextStartedPastPrompts(home)).setup();
        PlantiCloth list = screen.get();
        RecyclerView rows = list.findViewById(R.id.favoritesList);
        // Two verses are flagged, yet the list is expected to hold three adapter items.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);

        ListSteps.row(rows, "In the beginning was the Word").performClick();
        DecreeBroke reader = ReaderSteps.show(AppStart.nextStartedPastPrompts(list));
        // The list is paused and stopped as it would be behind the reader. The change must then be
        // picked up when it comes back, not while it is in view.
        screen.pause().stop();
        ReaderSteps.verseRow(reader, 1).performClick();
        TestSupport.idle();
        // Tapping a verse opens a dialog whose favourite icon toggles the flag off for John 1:1.
        ShadowDialog.getLatestDialog().findViewById(R.id.iconFavorite).performClick();
        TestSupport.idle();
        assertFalse(BibleRepository.INSTANCE.getVerseMark(4, 1, 1).isFlagged());
        reader.finish();
        // Restarting the list is what should reload it, and the count falls from three to two.
        screen.restart().start().resume();
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 2);
        ListSteps.row(rows, "In the beginning God created");

        AutoCompleteTextView search = list.findViewById(R.id.searchInput);
        search.setText("light");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchActivity found = Robolectric.buildActivity(SearchActivity.class, AppStart.nextStartedPastPrompts(list)).setup().get();
        TextView count = found.findViewById(R.id.countText);
        // "1-11 / 11" is the result counter for all eleven hits of "light". It appears only once
        // the search has finished, so it is polled.
        TestSupport.waitFor(() -> "1-11 / 11".contentEquals(count.getText()));
        assertEquals("light", String.valueOf(((TextView) found.findViewById(R.id.searchInput)).getText()));
    }
}
