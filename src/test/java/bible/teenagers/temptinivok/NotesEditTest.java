/*
 * Saves a note on Psalms 1:3 and opens the notes list from the home menu. It edits the note
 * through the row menu's dialog and checks the stored text. Then it hands the intent the list
 * starts next back to the same list instance and checks that the row shows the new text.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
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

/** A note changed from the notes list is saved and shown in its row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class NotesEditTest {

    @Test
    public void aNoteEditedInTheList() throws Exception {
        CitieFlying home = ReaderSteps.home();
        BibleRepository.INSTANCE.saveNote(3, 1, 3, "A tree", "");
        TestSupport.idle();
        shadowOf(home).clickMenuItem(ResIdsX.menuNotes);
        ActivityController<BeseechHonesty> screen =
                Robolectric.buildActivity(BeseechHonesty.class, AppStart.nextStartedPastPrompts(home)).setup();
        RecyclerView rows = screen.get().findViewById(R.id.notesList);
        // One note gives two adapter items in this list.
        TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 2);

        ListSteps.pickFromRowMenu(ListSteps.row(rows, "like a tree"), R.id.menuNote);
        Dialog editor = ShadowDialog.getLatestDialog();
        // The editor opens already filled with the stored note "A tree".
        assertEquals("A tree", String.valueOf(((EditText) editor.findViewById(R.id.noteInput)).getText()));
        ((EditText) editor.findViewById(R.id.noteInput)).setText("A tree by the rivers");
        editor.findViewById(R.id.okButton).performClick();
        TestSupport.idle();
        assertEquals("A tree by the rivers", BibleRepository.INSTANCE.getVerseMark(3, 1, 3).getNote());
        // After saving, the list starts an intent. That intent is delivered to the same activity
        // as a new intent, and the row is then expected to update.
        screen.newIntent(AppStart.nextStartedPastPrompts(screen.get()));
        TestSupport.waitFor(() -> "A tree by the rivers".contentEquals(
                ((TextView) ListSteps.row(rows, "like a tree").findViewById(R.id.commentText)).getText()));
    }
}
