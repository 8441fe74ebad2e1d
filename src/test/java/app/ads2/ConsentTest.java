package app.ads2;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.FrameLayout;

import com.google.android.ump.ConsentInformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.ReaderSteps;

/**
 * In Europe the chapter grid asks for consent (Google's consent form) each time it opens; the
 * reader's slot shows ads only once consent is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class ConsentTest {

    @Test
    public void theChapterGridAsksForConsentAndTheAnswerDecidesTheAds() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        AdsHost.phone();
        com.google.android.ump.StandIn.consentStatus = ConsentInformation.ConsentStatus.REQUIRED;
        com.google.android.ump.StandIn.refuseForm = true;
        CitieFlying home = ReaderSteps.home();
        SharedPreferences prefs = app.ads.AppUtils.INSTANCE.getPreferences(home);

        DecreeBroke reader = AdsHost.openReader(home, 3, 1);
        assertEquals(ConsentInformation.ConsentStatus.REQUIRED, prefs.getInt("consentStatus", 0));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        FrameLayout slot = reader.findViewById(R.id.adContainer);
        assertEquals(0, slot.getChildCount());

        com.google.android.ump.StandIn.refuseForm = false;
        // Opening the grid again asks for consent once more; with refuseForm now false, the same
        // flow ends in OBTAINED.
        reader = AdsHost.openReader(home, 3, 1);
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, prefs.getInt("consentStatus", 0));
        FrameLayout filled = reader.findViewById(R.id.adContainer);
        // Looked up again because the new reader has its own container; waitFor polls until it
        // gets a child.
        TestSupport.waitFor(() -> filled.getChildCount() > 0);
    }
}
