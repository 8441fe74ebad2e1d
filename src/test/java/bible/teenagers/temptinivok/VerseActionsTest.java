/*
 * Checks the actions a tap on a verse offers, in Genesis 1. act taps a verse and then one button
 * of the action sheet. writeNote fills and confirms the note editor. note reads the note line
 * under a verse. Each action is checked both on screen and in BibleRepository.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ads.BibleRepository;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import bible.teenagers.R;

/** Tapping a verse offers highlight colours, favourite, a note (add, edit, delete), copy and share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class VerseActionsTest {

    /** Taps the verse and then this button of the sheet of actions it opens. */
    private static void act(DecreeBroke reader, int verse, int button) {
        // The tap opens the action sheet, which is then the latest dialog.
        ReaderSteps.verseRow(reader, verse).performClick();
        TestSupport.idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        TestSupport.idle();
    }

    /**
     * Fills whichever dialog is latest, so a note editor must already be open.
     */
    private static void writeNote(String text) {
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.noteInput)).setText(text);
        editor.findViewById(R.id.okButton).performClick();
        TestSupport.idle();
    }

    /**
     * A hidden note line counts as no note, whatever text it still holds.
     */
    private static String note(DecreeBroke reader, int verse) {
        TextView note = ReaderSteps.verseRow(reader, verse).findViewById(R.id.subtitle);
        return note.getVisibility() == View.VISIBLE ? String.valueOf(note.getText()) : "";
    }

    @Test
    public void theActionsOfATappedVerse() throws Exception {
        DecreeBroke reader = ReaderSteps.openChapter(ReaderSteps.openBook(ReaderSteps.home(), 0), 1);
        BibleRepository data = BibleRepository.INSTANCE;
        // The unmarked background colour, used to see the mark appear and go.
        int plain = ((ColorDrawable) ReaderSteps.verseRow(reader, 2).getBackground()).getColor();

        // View a of the sheet gives verse 2 a non-zero mark and a different background.
        act(reader, 2, R.id.a);
        assertNotEquals(plain, ((ColorDrawable) ReaderSteps.verseRow(reader, 2).getBackground()).getColor());
        assertNotEquals(0, data.getVerseMark(1, 1, 2).getMark());
        // Tapping a marked verse clears its mark instead: colour back to plain and mark 0.
        ReaderSteps.verseRow(reader, 2).performClick();
        TestSupport.idle();
        assertEquals(plain, ((ColorDrawable) ReaderSteps.verseRow(reader, 2).getBackground()).getColor());
        assertEquals(0, data.getVerseMark(1, 1, 2).getMark());

        act(reader, 1, R.id.iconFavorite);
        assertTrue(data.getVerseMark(1, 1, 1).isFlagged());

        act(reader, 1, R.id.iconNotes);
        writeNote("The first words");
        assertEquals("The first words", note(reader, 1));
        // Saving a note also starts the reader activity again.
        assertEquals(DecreeBroke.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
        act(reader, 1, R.id.iconNotes);
        // Opening the editor on a verse with a note pre-fills the current text.
        assertEquals("The first words", String.valueOf(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.noteInput)).getText()));
        writeNote("The first words of the Bible");
        assertEquals("The first words of the Bible", note(reader, 1));
        assertEquals("The first words of the Bible", data.getVerseMark(1, 1, 1).getNote());
        act(reader, 1, R.id.iconNotes);
        // Delete clears the note to an empty string in storage and hides it on screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.deleteButton).performClick();
        TestSupport.idle();
        assertEquals("", note(reader, 1));
        assertEquals("", data.getVerseMark(1, 1, 1).getNote());

        // Copy puts only the verse text on the clipboard, without its reference.
        act(reader, 3, R.id.iconCopy);
        ClipboardManager clipboard = reader.getSystemService(ClipboardManager.class);
        assertEquals("And God said, Let there be light: and there was light.",
                String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        act(reader, 3, R.id.iconShare);
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        // Share starts a chooser, and the real send intent sits in its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Genesis 1:3"));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Let there be light"));
        // The shared text holds the reference and verse and ends with a fixed invitation line and
        // the app's store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nRead the Bible every day with this app:\n"
                + "https://play.google.com/store/apps/details?id=bible.teenagers"));
    }
}
