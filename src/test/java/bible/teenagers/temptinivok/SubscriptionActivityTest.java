/*
 * Checks the purchase screen reached from the home menu's remove-ads item, using the test billing
 * client. A first buy with nothing recorded leaves ads on. After a purchase is recorded, the next
 * buy acknowledges it and stores a flag and the purchase details. The screen then restarts to a
 * thanks state whose dialog restarts the app through ProcessPhoenix. openFromHomeMenu and prefs
 * are shared with SubscriptionRestoreTest.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;
import com.jakewharton.processphoenix.PhoenixActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.ads.AppUtils;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;

/** "Remove ads" from the home menu: the product and its price, then no purchase, then one. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @After
    public void clearStore() {
        // The test billing client keeps recorded purchases beyond a single test, so clearing them
        // stops one test's purchase reaching the next.
        BillingClient.clearPurchasesForTest();
    }

    /**
     * The setup calls run before the home screen is built: providers, network state and the
     * database must already be in place.
     */
    static ActivityController<SubscriptionActivity> openFromHomeMenu() throws Exception {
        TestSupport.quietFirebaseSessions();
        TestSupport.online();
        AppStart.createProviders();
        TestSupport.installDatabase();
        // The home screen is given the extra that marks it as started from the splash screen.
        Intent fromSplash = new Intent(RuntimeEnvironment.getApplication(), CitieFlying.class)
                .putExtra("eprogeniUzhq", "rsneezeThrice");
        CitieFlying home = Robolectric.buildActivity(CitieFlying.class, fromSplash).setup().get();
        // clickMenuItem returns false when no menu item with that id was handled, so the assert
        // catches a missing item.
        assertTrue(shadowOf(home).clickMenuItem(ResIdsX.menuRemoveAds));
        Intent next = AppStart.nextStartedPastPrompts(home);
        assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<SubscriptionActivity> screen = Robolectric.buildActivity(SubscriptionActivity.class, next).setup();
        TextView price = screen.get().findViewById(R.id.price_text);
        // The price arrives asynchronously from the billing client's product details, and the buy
        // button is checked only after it shows.
        TestSupport.waitFor(() -> price.getText().toString().contains("US$1.99"));
        assertTrue(screen.get().findViewById(R.id.buy_button).isEnabled());
        // The app starts a screen again only 500 ms after it last started it.
        Thread.sleep(500);
        return screen;
    }

    /**
     * The same preferences file the app reads, so flags the app writes are visible here.
     */
    static SharedPreferences prefs() {
        return AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void withoutAPurchaseTheFlowEndsCancelledAndARecordedOneIsAcknowledgedAndRemovesAds() throws Exception {
        ActivityController<SubscriptionActivity> screen = openFromHomeMenu();

        screen.get().findViewById(R.id.buy_button).performClick();
        TestSupport.idle();
        // With no purchase recorded, the flow ends cancelled: the flag stays false and no toast is
        // shown.
        assertFalse(prefs().getBoolean("enahashEnrich", false));
        assertNull(ShadowToast.getLatestToast());

        BillingClient.recordPurchaseForTest("remove_ads");
        screen.get().findViewById(R.id.buy_button).performClick();
        // Processing the recorded purchase sets the flag, which is read as ads removed.
        TestSupport.waitFor(() -> prefs().getBoolean("enahashEnrich", false));

        List<Purchase> held = new ArrayList<>();
        // The app's own static billing client is queried for "subs" purchases, and the callback
        // copies them into held.
        BibleApplication.billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType("subs").build(), (r, p) -> held.addAll(p));
        // The query answers through a callback, so the test polls until the list fills.
        TestSupport.waitFor(() -> !held.isEmpty());
        assertTrue(held.get(0).isAcknowledged());
        assertFalse(prefs().getString("purchaseInfo", "").isEmpty());

        // After the purchase the screen starts itself again.
        Intent again = AppStart.nextStartedPastPrompts(screen.get());
        assertEquals(SubscriptionActivity.class.getName(), again.getComponent().getClassName());
        // The old screen is paused before the new one is built and stopped after it, following the
        // order of a real transition.
        screen.pause();
        ActivityController<SubscriptionActivity> thanks = Robolectric.buildActivity(SubscriptionActivity.class, again).setup();
        screen.stop().destroy();
        // In the restarted screen the buy button is hidden.
        assertFalse(thanks.get().findViewById(R.id.buy_button).isShown());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // OK on the thanks dialog asks ProcessPhoenix to restart the app, with PrincesTempted as
        // the first intent to relaunch.
        dialog.findViewById(R.id.dialog_ok_button).performClick();
        Intent rebirth = AppStart.nextStartedPastPrompts(thanks.get());
        assertEquals(PhoenixActivity.class.getName(), rebirth.getComponent().getClassName());
        Intent restart = rebirth.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(PrincesTempted.class.getName(), restart.getComponent().getClassName());
    }
}
