/*
 * Follows one interstitial cycle with the default remote config. Once the ad SDKs are ready and
 * the speed probe reports a good connection, opening a book's grid loads an interstitial. That
 * interstitial must show over the reader of the first chapter with the text "Ad". The next two
 * chapters, each reached three seconds apart, bring no new dialog and no custom tab. The third
 * next-chapter tap opens a Chrome custom tab at a server URL under "r/", and the dialog count does
 * not change.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ads.InterstitialAds;
import app.ads.MatchingTextParams;
import app.ads.SpeedProbe;
import app.ads.TestSupport;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.HandsSurel;
import bible.teenagers.temptinivok.ReaderSteps;

/**
 * Chapters read count as screens: the interstitial loaded on the chapter grid shows on the first
 * counted one, and then every "other_inter" (3) screens; with no interstitial left, the house ad
 * opens in a custom tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class InterstitialTest {

    @Test
    public void theInterstitialShowsOnTheCountedScreensAndTheHouseAdTakesItsPlace() throws Exception {
        AdsHost.phone();
        CitieFlying home = ReaderSteps.home();
        TestSupport.waitFor(AdController.adsReady::get);
        // Reported before the grid opens, which is where the interstitial gets loaded.
        SpeedProbe.reportGoodConnection();
        HandsSurel grid = ReaderSteps.openBook(home, 3);
        TestSupport.waitFor(() -> InterstitialAds.getAd() != null);

        DecreeBroke reader = AdsHost.openReader(grid, 1);
        Dialog interstitial = ShadowDialog.getLatestDialog();
        assertTrue(interstitial.isShowing());
        assertEquals(reader, AdsHost.screenUnder(interstitial));
        assertEquals("Ad", AdsHost.text(interstitial));
        interstitial.dismiss();
        // Kept as the baseline: later steps assert that the number of shown dialogs never rises
        // above it.
        int dialogs = ShadowDialog.getShownDialogs().size();

        // Screens count only 3 s apart, on the app's (real) clock.
        for (String chapter : new String[] {"John 2", "John 3"}) {
            Thread.sleep(3000);
            reader.findViewById(R.id.nextChapterBtn).performClick();
            ReaderSteps.waitForChapter(reader, chapter);
            assertNull(AdsHost.customTabOpened(reader));
        }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        Thread.sleep(3000);
        reader.findViewById(R.id.nextChapterBtn).performClick();
        // A one-element array lets the lambda store the intent it found while the variable stays
        // effectively final.
        Intent[] houseAd = new Intent[1];
        TestSupport.waitFor(() -> (houseAd[0] = AdsHost.customTabOpened(reader)) != null);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertTrue(houseAd[0].getDataString().startsWith(reader.getString(R.string.server_url) + "r/"));
    }
}
