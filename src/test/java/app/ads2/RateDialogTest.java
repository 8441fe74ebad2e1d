/*
 * Builds the home screen from the splash path with the run counter at 2 and taps the stars on the
 * dialog that appears. The dialog must close, "minnerProceedNow" must hold 2, and the rate_thanks
 * toast must show. The next activity started past prompts must be WebViewActivity, carrying the
 * Play store page in its "whoUrl" extra.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.temptinivok.WebViewActivity;

/** On the third counted run the home screen asks for a rating; agreeing asks Play for a review. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    @Test
    public void theStarsAskPlayForAReviewAndOpenTheStorePageWhenThatFails() throws Exception {
        RateRuns.installed();
        CitieFlying home = RateRuns.homeAfterRuns(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.rate_stars).performClick();

        assertFalse(dialog.isShowing());
        SharedPreferences prefs = app.ads.AppUtils.INSTANCE.getPreferences(home);
        // The expected 2 is the same value as the run counter the screen was built with.
        assertEquals(2, prefs.getInt("minnerProceedNow", 0));
        assertEquals(home.getString(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
        Intent store = AppStart.nextStartedPastPrompts(home);
        assertEquals(WebViewActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=bible.teenagers", store.getStringExtra("whoUrl"));
    }
}
