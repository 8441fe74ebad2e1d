/*
 * Runs ImageDownloadTask twice against the local AppServer and counts its image requests. Each run
 * fetches one new image, and the second run asks for the next image instead of the one already
 * held.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import appserver.AppServer;
import bible.teenagers.BibleApplication;

/** The server's images are taken one or two at a time, never one the app already holds. */
@RunWith(RobolectricTestRunner.class)
public class ImageDownloadTest {

    /**
     * An image counts as held once its .nomedia file exists in the app's files directory.
     */
    private static boolean saved(Context app, int n) {
        return new File(app.getFilesDir(), "bible_teenagers_img_" + n + ".nomedia").isFile();
    }

    private static long imageRequests() {
        return AppServer.received.stream().filter(r -> r.startsWith("GET /push/img/img_")).count();
    }

    @Test
    public void oneImageAtATimeSkipsThoseAlreadyHeld() throws Exception {
        // Set before the server starts, so a Firebase Sessions failure on a background thread
        // doesn't end the test.
        TestSupport.quietFirebaseSessions();
        AppServer.start();
        TestSupport.online();
        Context app = RuntimeEnvironment.getApplication();
        TestSupport.waitFor(() -> BibleApplication.getRequestQueue() != null);

        new ImageDownloadTask(app, true).execute();
        TestSupport.waitFor(() -> saved(app, 4));
        // Runs the looper once more, so a second download, had the task started one, would have
        // landed before image 5 is checked absent.
        TestSupport.idle();
        assertFalse(saved(app, 5));
        assertEquals(1, imageRequests());

        new ImageDownloadTask(app, true).execute();
        TestSupport.waitFor(() -> saved(app, 5));
        assertEquals(2, imageRequests());
        assertTrue(AppServer.received.stream().anyMatch(r -> r.startsWith("GET /push/img/img_5.jpg")));
    }
}
