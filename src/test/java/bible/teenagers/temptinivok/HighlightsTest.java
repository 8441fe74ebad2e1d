/*
 * Gives Psalms 1:3 mark 2 and John 1:1 mark 5, then opens the highlights list from the home menu.
 * It checks that the two rows get different background colours and that a row opens its chapter.
 * It then checks the row-menu items that flag a verse and that clear its mark, and that searching
 * hands the query to SearchActivity.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ads.BibleRepository;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.activities.SearchActivity;

/** The highlights list shows the verses marked in their colours, opens one, changes or removes it and searches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class HighlightsTest {

    @Test
    public void theHighlightsList() throws Exception {
        CitieFlying home = ReaderSteps.home();
        BibleRepository data = BibleRepository.INSTANCE;
        data.saveVerseMark(3, 1, 3, 2);
        data.saveVerseMark(4, 1, 1, 5);
        TestSupport.idle();
        shadowOf(home).clickMenuItem(ResIdsX.menuMarked);
        FolloweHorseme list = Robolectric.buildActivity(FolloweHorseme.class, AppStart.nextStartedPastPrompts(home)).setup().get();
        RecyclerView rows = list.findViewById(R.id.T);
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);

        View psalm = ListSteps.row(rows, "like a tree");
        View john = ListSteps.row(rows, "In the beginning was the Word");
        // Different mark values must map to different background colours, and both backgrounds are
        // expected to be ColorDrawables.
        assertNotEquals(((ColorDrawable) psalm.getBackground()).getColor(), ((ColorDrawable) john.getBackground()).getColor());
        psalm.performClick();
        DecreeBroke reader = ReaderSteps.show(AppStart.nextStartedPastPrompts(list));
        assertEquals("Psalms 1", ReaderSteps.title(reader));

        ListSteps.pickFromRowMenu(ListSteps.row(rows, "like a tree"), R.id.o0);
        // The item o0 flags the verse but leaves it in the highlights list.
        assertTrue(data.getVerseMark(3, 1, 3).isFlagged());
        ListSteps.pickFromRowMenu(ListSteps.row(rows, "like a tree"), R.id.h2);
        // The item h2 sets the mark back to 0, which takes the verse out of the list. So three
        // items become two.
        assertEquals(0, data.getVerseMark(3, 1, 3).getMark());
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 2);

        AutoCompleteTextView search = list.findViewById(R.id.V1);
        search.setText("tree");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent found = AppStart.nextStartedPastPrompts(list);
        assertEquals(SearchActivity.class.getName(), found.getComponent().getClassName());
        assertEquals("tree", BibleApplication.extrasRealmName);
    }
}
