/*
 * Checks the text-size dialog from the reader's menu. Moving its seek bar to 9 and pressing OK
 * restarts the reader on the same chapter with larger verse text. The level is stored as
 * fontLevel. A chapter opened later from the same grid shows the same size.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ads.AppUtils;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import bible.teenagers.R;

/** The text-size dialog makes the verses bigger, and the size stays for the chapters opened later. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class TextSizeTest {

    /**
     * Size in pixels of verse 1's text, measured the same way before and after.
     */
    private static float verseTextSize(DecreeBroke reader) {
        return ((TextView) ReaderSteps.verseRow(reader, 1).findViewById(R.id.verseText)).getTextSize();
    }

    @Test
    public void aLargerTextSizeIsShownAndKept() throws Exception {
        HandsSurel grid = ReaderSteps.openBook(ReaderSteps.home(), 0);
        DecreeBroke reader = ReaderSteps.openChapter(grid, 2);
        float before = verseTextSize(reader);

        // Menu item 1 opens the text-size dialog.
        ReaderSteps.pickFromMenu(reader, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.fontSeekBar)).setProgress(9);
        dialog.findViewById(R.id.okButton).performClick();
        Thread.sleep(150);
        TestSupport.idle();
        // OK starts the reader again on the same chapter, and that new instance is measured.
        DecreeBroke resized = ReaderSteps.show(shadowOf(reader).getNextStartedActivity());
        assertEquals("Genesis 2", ReaderSteps.title(resized));
        assertTrue(verseTextSize(resized) > before);
        // The stored level equals the seek bar progress.
        assertEquals(9, AppUtils.INSTANCE.getPreferences(reader).getInt("fontLevel", 0));

        DecreeBroke later = ReaderSteps.openChapter(grid, 3);
        // Chapter 3 is opened fresh, so a size equal within 0.01 px shows the level is read from
        // storage.
        assertEquals(verseTextSize(resized), verseTextSize(later), 0.01f);
    }
}
