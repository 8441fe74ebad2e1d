/*
 * Checks the notes list screen, BeseechHonesty, against two notes saved straight into
 * BibleRepository before the screen opens. The test reaches the list through the home screen's
 * notes menu item, then reads the rows. It opens one note's chapter and marks another verse. It
 * then deletes that verse's note, which shrinks the list once a new intent reloads it. Last, it
 * runs a search from the list's search box.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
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
import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.activities.SearchActivity;

/** The notes list shows the verses with a note, opens one, recolours it, deletes its note and searches. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class NotesListTest {

    @Test
    public void theNotesList() throws Exception {
        CitieFlying home = ReaderSteps.home();
        BibleRepository data = BibleRepository.INSTANCE;
        // The arguments run book, chapter, verse: book 1, chapter 1, verse 3 is the "Let there be
        // light" row, and book 4, chapter 1, verse 1 opens as "John 1" below.
        data.saveNote(1, 1, 3, "Light comes first", "");
        data.saveNote(4, 1, 1, "The Word", "");
        TestSupport.idle();
        shadowOf(home).clickMenuItem(ResIdsX.menuNotes);
        ActivityController<BeseechHonesty> screen =
                Robolectric.buildActivity(BeseechHonesty.class, AppStart.nextStartedPastPrompts(home)).setup();
        BeseechHonesty list = screen.get();
        RecyclerView rows = list.findViewById(R.id.notesList);
        // The adapter is filled off the main thread, so the test polls until it reports three
        // items for the two saved notes.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);

        View light = ListSteps.row(rows, "Let there be light");
        assertEquals("Light comes first", String.valueOf(((TextView) light.findViewById(R.id.commentText)).getText()));
        // The second text line holds a parenthesised stamp that starts with four digits, then two,
        // then two, separated by dashes.
        assertTrue(String.valueOf(((TextView) light.findViewById(R.id.noteText)).getText()).matches("\\(\\d{4}-\\d\\d-\\d\\d .*\\)"));
        ListSteps.row(rows, "In the beginning was the Word").performClick();
        // Tapping a row starts the reader for that verse's chapter, built here from the intent the
        // list started.
        DecreeBroke reader = ReaderSteps.show(AppStart.nextStartedPastPrompts(list));
        assertEquals("John 1", ReaderSteps.title(reader));

        ListSteps.pickFromRowMenu(ListSteps.row(rows, "Let there be light"), R.id.menuMark);
        ShadowDialog.getLatestDialog().findViewById(R.id.a).performClick();
        TestSupport.idle();
        // Tapping view a in the dialog the row menu opened stores a non-zero mark for Genesis 1:3.
        assertNotEquals(0, data.getVerseMark(1, 1, 3).getMark());

        ListSteps.row(rows, "Let there be light").findViewById(R.id.commentText).performClick();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteButton).performClick();
        TestSupport.idle();
        assertEquals("", data.getVerseMark(1, 1, 3).getNote());
        // Redelivering an intent to the same list makes it reload, so the deleted note's row goes
        // and two items remain.
        screen.newIntent(AppStart.nextStartedPastPrompts(list));
        TestSupport.waitFor(() -> rows.getAdapter().getItemCount() == 2);

        AutoCompleteTextView search = list.findViewById(R.id.searchInput);
        search.setText("Word");
        list.findViewById(R.id.searchButton).performClick();
        Intent found = AppStart.nextStartedPastPrompts(list);
        assertEquals(SearchActivity.class.getName(), found.getComponent().getClassName());
        // The search term reaches the app through a static field of BibleApplication, not through
        // the intent's extras.
        assertEquals("Word", BibleApplication.extrasRealmName);
    }
}
