/*
 * Checks that a purchase the store already holds, but that was never acknowledged, is found when
 * the user returns to the screen. The purchase is recorded before the screen opens. A pause and
 * resume then makes the screen query the store, take the purchase up and restart itself.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.ads.TestSupport;
import bible.teenagers.AppStart;

/** A purchase the store holds but nobody acknowledged is taken up when the user comes back to the screen. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionRestoreTest {

    @After
    public void clearStore() {
        BillingClient.clearPurchasesForTest();
    }

    @Test
    public void aHeldPurchaseIsAcknowledgedOnReturnAndRemovesAds() throws Exception {
        // Recorded before the screen opens, so only the return to the screen can pick it up, not a
        // tap on buy.
        BillingClient.recordPurchaseForTest("remove_ads");
        ActivityController<SubscriptionActivity> screen = SubscriptionActivityTest.openFromHomeMenu();

        // The pause and resume cycle is what triggers the purchase check.
        screen.pause().resume();

        TestSupport.waitFor(() -> SubscriptionActivityTest.prefs().getBoolean("enahashEnrich", false));
        // Taking up the purchase restarts the subscription screen, as a buy does.
        assertEquals(SubscriptionActivity.class.getName(),
                AppStart.nextStartedPastPrompts(screen.get()).getComponent().getClassName());
    }
}
