/*
 * With no network, choosing an uninstalled module must stop before any dialog or request. Without
 * a network, no server list can be fetched. The test therefore seeds the list that an earlier
 * session would have stored, so the "asv" row exists to tap. It then checks three things: the
 * toast, that no dialog stays open, and that the server log is empty.
 */
package app.download;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ads.AppUtils;
import appserver.AppServer;

/** Without a connection, choosing a module that isn't installed says so and fetches nothing. */
@RunWith(RobolectricTestRunner.class)
public class NoConnectionTest {

    @Test
    public void choosingAModuleWithoutAConnectionSaysSo() throws Exception {
        // The server's list as an earlier session stored it.
        AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pfdjsBcami", "asv|American Standard Version|en|f2684d7774562c072c0b144b5886d0f4|0.01").apply();
        // Unlike the download tests, TestSupport.online() is not called, so the app sees no
        // connection.
        BibleVersions.openSettings();
        BibleVersions.row(BibleVersions.openList("asv"), "asv").performClick();
        Dialog latest = ShadowDialog.getLatestDialog();

        assertTrue(ShadowToast.showedToast("No internet connection"));
        // This passes both when no dialog was ever created, which leaves latest null, and when one
        // was created but is not showing.
        assertFalse(latest != null && latest.isShowing());
        // An empty request log proves nothing was sent, not even the zip request.
        assertTrue(AppServer.received.isEmpty());
    }
}
