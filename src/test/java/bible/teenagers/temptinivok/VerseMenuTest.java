/*
 * Drives one verse through each entry of its long-press menu and checks every effect in the shared
 * BibleRepository rather than on screen. The steps build on each other: the second favourite pick
 * relies on the menu now offering remove_fav, the highlight and the note land on the same verse
 * mark, and the copied text becomes the expected share text. Dialog entries are read through
 * ShadowDialog.getLatestDialog(), so each dialog must be opened just before it is used.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ads.BibleRepository;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import bible.teenagers.R;

/** A long press on a verse opens its menu: favourite, highlight, note, copy and share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class VerseMenuTest {

    @Test
    public void theMenuOfALongPressedVerse() throws Exception {
        // Opens chapter 1 of the book at position 3 on the home screen; the repository reads below
        // address this verse as (4, 1, 4), and the copied text must name it John 1:4.
        DecreeBroke reader = ReaderSteps.openChapter(ReaderSteps.openBook(ReaderSteps.home(), 3), 1);
        BibleRepository data = BibleRepository.INSTANCE;

        ReaderSteps.pickFromVerseMenu(reader, 4, reader.getString(R.string.add_fav));
        assertTrue(data.getVerseMark(4, 1, 4).isFlagged());
        ReaderSteps.pickFromVerseMenu(reader, 4, reader.getString(R.string.remove_fav));
        assertFalse(data.getVerseMark(4, 1, 4).isFlagged());

        ReaderSteps.pickFromVerseMenu(reader, 4, reader.getString(R.string.highlight));
        // Taps the dialog's k view; the check below only needs the stored mark to differ from 0.
        ShadowDialog.getLatestDialog().findViewById(R.id.k).performClick();
        // Runs the queued work so the repository holds the change before it is read.
        TestSupport.idle();
        assertNotEquals(0, data.getVerseMark(4, 1, 4).getMark());

        ReaderSteps.pickFromVerseMenu(reader, 4, reader.getString(R.string.add_note));
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.noteInput)).setText("Light and life");
        editor.findViewById(R.id.okButton).performClick();
        TestSupport.idle();
        assertEquals("Light and life", data.getVerseMark(4, 1, 4).getNote());

        ReaderSteps.pickFromVerseMenu(reader, 4, reader.getString(R.string.menu_copy));
        ClipboardManager clipboard = reader.getSystemService(ClipboardManager.class);
        String copied = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
        assertTrue(copied.contains("John 1:4"));
        assertTrue(copied.contains("In him was life; and the life was the light of men."));

        // Clears any activity start already recorded, so the next call returns the share start and
        // not an earlier one.
        shadowOf(reader).getNextStartedActivity();
        ReaderSteps.pickFromVerseMenu(reader, 4, reader.getString(R.string.menu_share));
        // The share goes out wrapped in a chooser; the send intent is its EXTRA_INTENT, and its
        // text must equal what was copied.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(copied, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
