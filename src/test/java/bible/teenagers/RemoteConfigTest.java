package bible.teenagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ads.AppUtils;
import app.ads.TestSupport;
import appserver.AppServer;

/** The splash fetches the remote config from the app's server and stores its values. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Test
    public void theStartStoresTheServersConfig() throws Exception {
        TestSupport.online();
        CitieFlying home = AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(home);
        // The served file turns on the store and video entries, which default to off.
        TestSupport.waitFor(() -> prefs.getInt("store", 0) == 1);
        assertEquals(1, prefs.getInt("video", 0));
        assertTrue(AppServer.received.stream().anyMatch(r -> r.startsWith("POST /bible.teenagers.json")));
    }
}
