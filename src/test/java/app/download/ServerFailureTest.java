/*
 * Checks that a failing download is reported through a notification, not as an install.
 * FaultyServer serves a list whose MD5 entries are all replaced and leaves the zip out of the
 * served folder. That makes the zip request fail. The test waits for the finish toast, then reads
 * notification 0's title and the files folder.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ads.TestSupport;
import appserver.AppServer;
import bible.teenagers.temptinivok.SettingsActivity;

/** A server that fails the module's download is reported as a download error. */
@RunWith(RobolectricTestRunner.class)
public class ServerFailureTest {

    @Test
    public void aServerThatFailsTheDownloadIsReportedAsAnError() throws Exception {
        // Passing false for withZip leaves asv.zip out of the served root, so the GET for it
        // cannot succeed.
        FaultyServer.serve("11111111111111111111111111111111", false);
        SettingsActivity settings = FaultyServer.chooseAsv();
        // The "Download finished" toast is awaited as the sign the attempt is over, even though
        // the notification shows the error.
        TestSupport.waitFor(() -> ShadowToast.showedToast("Download finished"));
        Notification shown = shadowOf(settings.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("Download error", shown.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(new File(settings.getFilesDir(), "bible.teenagers.asv.zip").exists());
        // The request log shows the app did ask for the zip, so the failure came from the server
        // and not from a skipped request.
        assertTrue(AppServer.received.stream().anyMatch(r -> r.startsWith("GET /F/asv.zip")));
    }
}
