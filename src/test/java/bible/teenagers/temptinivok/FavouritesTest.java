/*
 * Works through the favourites list on two flagged verses, Genesis 1:3 and John 1:1. It checks the
 * book title on a row and that a tap opens the verse's chapter. It also checks highlighting and
 * then deleting a verse through the row menu, and that searching hands the query to
 * SearchActivity.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ads.BibleRepository;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.activities.SearchActivity;

/** The favourites list shows the verses marked, opens one, recolours or removes it and searches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class FavouritesTest {

    @Test
    public void theFavouritesList() throws Exception {
        CitieFlying home = ReaderSteps.home();
        BibleRepository data = BibleRepository.INSTANCE;
        data.toggleVerseFlag(1, 1, 3);
        data.toggleVerseFlag(4, 1, 1);
        TestSupport.idle();
        shadowOf(home).clickMenuItem(ResIdsX.menuFavorites);
        PlantiCloth list = Robolectric.buildActivity(PlantiCloth.class, AppStart.nextStartedPastPrompts(home)).setup().get();
        RecyclerView rows = list.findViewById(R.id.favoritesList);
        // Two flags give three adapter items, and deleting one leaves two, as the wait further
        // down expects.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        TestSupport.idle();

        View john = ListSteps.row(rows, "In the beginning was the Word");
        assertEquals("John", String.valueOf(((TextView) john.findViewById(R.id.bookTitle)).getText()));
        john.performClick();
        Intent opened = AppStart.nextStartedPastPrompts(list);
        // The row's click starts the reader intent, and the intent is shown so its title can be
        // checked.
        DecreeBroke reader = ReaderSteps.show(opened);
        assertEquals("John 1", ReaderSteps.title(reader));

        ListSteps.pickFromRowMenu(ListSteps.row(rows, "Let there be light"), R.id.menuHighlight);
        // The dialog from the highlight item offers choices, and the view with id a sets a
        // non-zero mark on Genesis 1:3.
        ShadowDialog.getLatestDialog().findViewById(R.id.a).performClick();
        TestSupport.idle();
        assertNotEquals(0, data.getVerseMark(1, 1, 3).getMark());

        ListSteps.pickFromRowMenu(ListSteps.row(rows, "Let there be light"), R.id.menuDelete);
        // Deleting from the row menu clears the flag straight away. The list's shrink is observed
        // afterwards, since it happens asynchronously.
        assertFalse(data.getVerseMark(1, 1, 3).isFlagged());
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 2);

        AutoCompleteTextView search = list.findViewById(R.id.searchInput);
        search.setText("light");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent found = AppStart.nextStartedPastPrompts(list);
        assertEquals(SearchActivity.class.getName(), found.getComponent().getClassName());
        // The query reaches the search screen through the static field extrasRealmName, not
        // through the started intent.
        assertEquals("light", BibleApplication.extrasRealmName);
    }
}
