/*
 * Checks four settings through what a freshly opened Genesis 1 shows. Turning off the second Bible
 * must remove the WEB wording. The third theme colour must reach the app bar, and the serif font
 * the verse text. Moving the text size slider to 10 must give a larger verse size than was
 * measured at the start.
 */
package app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.widget.GridView;
import android.widget.SeekBar;

import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ViewIds;
import bible.teenagers.BibleApplication;
import bible.teenagers.R;
import bible.teenagers.temptinivok.DecreeBroke;

/** Settings that change how the reader shows a chapter: second Bible, theme colour, font, text size. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class ReaderSettingsTest {
    /**
     * The reader shows this WEB wording only while the second Bible is on.
     */
    private static final String WEB_GEN_1_1 = "In the beginning, God created the heavens and the earth.";

    /**
     * A new reader is opened on each call, so every check sees the settings stored at that time.
     */
    private static DecreeBroke genesis1() throws Exception {
        return ReaderScreen.open(1, 1, "Genesis", 3);
    }

    @Test
    public void secondBibleThemeColourFontAndTextSizeChangeTheReader() throws Exception {
        SettingsScreen.open();
        // The size is measured before any change, as the baseline for the final comparison.
        float sizeBefore = ReaderScreen.verseSize(genesis1());
        assertTrue(ReaderScreen.text(genesis1()).contains(WEB_GEN_1_1));

        SwitchPreferenceCompat second = SettingsScreen.find("pref_show_second_bible");
        // The second Bible must start visible and on, so the one click turns it off.
        assertTrue(second.isVisible() && second.isChecked());
        second.performClick();

        // Waits until at least three theme colours exist, because the grid's item at index 2 is
        // picked.
        TestSupport.waitFor(() -> BibleApplication.themeColors != null && BibleApplication.themeColors.length > 2);
        SettingsScreen.find("pref_color").performClick();
        GridView swatches = findGrid(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
        // The colour is read before the click so the app bar can be compared with the exact value
        // picked.
        int picked = BibleApplication.themeColors[2];
        // Position 2 and id 2 are passed, so the click names the third swatch.
        swatches.performItemClick(swatches.getAdapter().getView(2, null, swatches), 2, 2);
        // Lets queued work run so the colour is applied before the next setting is changed.
        TestSupport.idle();

        SettingsScreen.choose("pref_font_type", "serif");

        SettingsScreen.find("pref_text_size").performClick();
        Dialog sizes = ShadowDialog.getLatestDialog();
        ((SeekBar) sizes.findViewById(ViewIds.fontSeekBar)).setProgress(10);
        sizes.findViewById(ViewIds.okButton).performClick();

        // This one reader is opened after all four changes and carries every check that follows.
        DecreeBroke reader = genesis1();
        assertFalse(ReaderScreen.text(reader).contains(WEB_GEN_1_1));
        assertEquals(picked, ((GradientDrawable) reader.findViewById(R.id.appBar).getBackground()).getColors()[0]);
        assertEquals("serif", shadowOf(ReaderScreen.verseTypeface(reader)).getFontDescription().getFamilyName());
        assertTrue(ReaderScreen.verseSize(reader) > sizeBefore);
    }

    /**
     * Searches the dialog's views depth-first for the first GridView and returns null when there
     * is none.
     */
    private static GridView findGrid(android.view.View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
