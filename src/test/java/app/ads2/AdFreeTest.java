/*
 * Sets the "enahashEnrich" preference on a phone-like device, then steps through the reader, the
 * next chapter and the home screen's exit dialog. After each step the main looper idles five
 * seconds, and the test checks that the reader's slot stays empty and hidden, no Chrome custom tab
 * starts, and the exit dialog's slot is empty.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.ads.MatchingTextParams;
import app.res2.ResIdsX;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.ReaderSteps;

/** With the remove-ads flag set, no screen shows an ad: no app-open, banner, interstitial or exit-dialog ad. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class AdFreeTest {

    @Test
    public void noScreenShowsAnAdOnceAdsAreRemoved() throws Exception {
        AdsHost.phone();
        // The preference is written before home() builds the home screen, so every later step runs
        // with it already stored.
        app.ads.AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("enahashEnrich", true).apply();
        CitieFlying home = ReaderSteps.home();

        DecreeBroke reader = AdsHost.openReader(home, 3, 1);
        reader.findViewById(R.id.nextChapterBtn).performClick();
        ReaderSteps.waitForChapter(reader, "John 2");
        // Five seconds of looper time let delayed posts run, so an empty slot means no ad was
        // placed rather than one still loading.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        FrameLayout slot = reader.findViewById(R.id.adContainer);
        assertEquals(0, slot.getChildCount());
        assertEquals(View.GONE, slot.getVisibility());
        // customTabOpened drains the reader's started intents and returns only one aimed at the
        // Chrome package, so null means no custom tab was started.
        assertNull(AdsHost.customTabOpened(reader));

        home.getOnBackPressedDispatcher().onBackPressed();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Dialog exit = ShadowDialog.getLatestDialog();
        FrameLayout exitSlot = exit.findViewById(ResIdsX.exitAdContainer);
        assertNotNull(exitSlot);
        assertEquals(0, exitSlot.getChildCount());
        // The exit dialog is the only dialog: no app-open ad, no interstitial.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
