package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.ReaderSteps;

/**
 * A slot whose providers fail falls back in the code's order: AdMob native, AdMob banner, Pangle
 * native, Pangle banner, and last the app's own web banner from its server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class BannerFallbackTest {

    @Test
    public void failingProvidersFallBackToPangleAndThenToTheWebBanner() throws Exception {
        AdsHost.phone();
        // With "inters" at 0 no interstitial is shown, so the latest dialog after the back press
        // is the exit dialog.
        AdsHost.serveConfig(Map.of("inters", "0"));
        CitieFlying home = ReaderSteps.home();
        // waitForStart repeats the wait up to three times, because the SDK start is scheduled on
        // real time.
        AdsHost.waitForStart(() -> BibleApplication.bannerShown && AdController.adsReady.get());

        com.google.android.gms.ads.StandIn.failLoads = true;
        DecreeBroke reader = AdsHost.openReader(home, 3, 1);
        FrameLayout slot = reader.findViewById(R.id.adContainer);
        TestSupport.waitFor(() -> slot.getChildCount() > 0);
        // Both AdMob formats failed: Pangle's native ad fills the slot.
        assertNull(((NativeAdView) slot.getChildAt(0)).getNativeAd());

        com.bytedance.sdk.openadsdk.api.StandIn.failLoads = true;
        home.getOnBackPressedDispatcher().onBackPressed();
        TestSupport.idle();
        Dialog exit = ShadowDialog.getLatestDialog();
        FrameLayout exitSlot = exit.findViewById(ResIdsX.exitAdContainer);
        TestSupport.waitFor(() -> exitSlot.getChildCount() > 0);
        assertTrue(exitSlot.getChildAt(0) instanceof WebView);
        // The expected URL is the server_url string followed by the banner page with query f=m,
        // which is what the WebView was last told to load.
        assertEquals(home.getString(R.string.server_url) + "bible.teenagers.banner.html?f=m",
                shadowOf((WebView) exitSlot.getChildAt(0)).getLastLoadedUrl());
    }
}
