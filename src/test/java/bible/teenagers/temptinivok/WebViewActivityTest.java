/*
 * Checks the Store menu item end to end. With the "store" preference at 1, the home menu shows the
 * item, and clicking it starts WebViewActivity, which loads /str/ from the local test server on
 * port 8765. The page's WebViewClient is then given fake taps built by tap(). A link on the same
 * server stays in the WebView (false), while tel, sms, mailto and map links are claimed (true).
 * Each claimed link starts an intent, which is read in order with AppStart.nextStartedPastPrompts.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import app.ads.AppUtils;
import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;

/** The Store menu item opens the app's store page in the in-app browser, which hands links to their apps. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /** The request a WebView hands its client when a link on the page is tapped. */
    private static WebResourceRequest tap(String url) {
        // Reports a main-frame GET with a user gesture and no redirect, so the client treats it as
        // a plain tap; only the URL varies.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void theStorePageLoadsFromTheServerAndHandsPhoneSmsMailAndMapLinksToTheirApps() throws Exception {
        TestSupport.quietFirebaseSessions();
        TestSupport.online();
        AppStart.createProviders();
        TestSupport.installDatabase();
        // Written before the home activity is built, so the menu created below can read it.
        AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("store", 1).apply();
        Intent fromSplash = new Intent(RuntimeEnvironment.getApplication(), CitieFlying.class)
                .putExtra("eprogeniUzhq", "rsneezeThrice");
        CitieFlying home = Robolectric.buildActivity(CitieFlying.class, fromSplash).setup().get();
        // A bare MenuBuilder filled by onCreateOptionsMenu lets the test check item visibility
        // without an action bar.
        Menu menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(ResIdsX.menuStore).isVisible());
        shadowOf(home).clickMenuItem(ResIdsX.menuStore);
        Intent open = AppStart.nextStartedPastPrompts(home);
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());

        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        WebView webView = page.findViewById(R.id.web_view);
        // The page comes from the local AppServer; for a folder path such as /str/ it serves that
        // folder's index file.
        assertEquals("http://127.0.0.1:8765/str/", shadowOf(webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // False means the WebView goes on loading the link itself, so pages on the same server
        // stay in the app.
        assertFalse(client.shouldOverrideUrlLoading(webView, tap("http://127.0.0.1:8765/vid/")));

        // Phone links become ACTION_DIAL with the tel: URI unchanged, so the number is shown in
        // the dialer rather than called.
        assertTrue(client.shouldOverrideUrlLoading(webView, tap("tel:+15550100")));
        Intent dial = AppStart.nextStartedPastPrompts(page);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, tap("sms:+15550100")));
        Intent sms = AppStart.nextStartedPastPrompts(page);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:+15550100", sms.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, tap("mailto:info@example.org?subject=Hello")));
        // Mail links open through a chooser; the ACTION_SEND inside carries the address and the
        // subject taken from the query string.
        Intent chooser = AppStart.nextStartedPastPrompts(page);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // A map: link is rewritten into a Google Maps URL whose q parameter is the text after the
        // colon, for example Jerusalem.
        assertTrue(client.shouldOverrideUrlLoading(webView, tap("map:Jerusalem")));
        Intent map = AppStart.nextStartedPastPrompts(page);
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("http://maps.google.com/maps?q=Jerusalem", map.getDataString());
    }
}
