package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.SharedPreferences;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.ReaderSteps;

/** The reader's banner slot shows the provider the remote config's "natives" value picks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class BannerSlotTest {

    @Test
    public void theReadersSlotShowsTheProviderThatTheRemoteConfigPicks() throws Exception {
        AdsHost.phone();
        // 1 = Pangle, although AdMob (the default, 2) is ready too; no interstitials.
        AdsHost.serveConfig(Map.of("natives", "1", "inters", "0"));
        CitieFlying home = ReaderSteps.home();
        SharedPreferences prefs = app.ads.AppUtils.INSTANCE.getPreferences(home);
        AdsHost.waitForStart(() -> prefs.getInt("natives", 2) == 1 && BibleApplication.bannerShown
                && AdController.adsReady.get());

        DecreeBroke reader = AdsHost.openReader(home, 3, 1);
        FrameLayout slot = reader.findViewById(R.id.adContainer);
        TestSupport.waitFor(() -> slot.getChildCount() > 0);

        NativeAdView ad = (NativeAdView) slot.getChildAt(0);
        // Filled from Pangle's native ad: AdMob would have bound its own ad to the view.
        assertNull(ad.getNativeAd());
        assertEquals("Ad", String.valueOf(((TextView) ad.findViewById(ResIdsX.adHeadline)).getText()));
    }
}
