/*
 * Stores a one-entry Bible list under "pfdjsBcami" and points the test server at a fresh directory
 * whose F/bibles.json is an empty JSON object. After the app and server start, a listener flags
 * when a request tagged with BiblesDownloader finishes. The test then opens Settings, waits for
 * that flag, and expects the stored string to be unchanged.
 */
package app.download;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.ads.AppUtils;
import app.ads.BiblesDownloader;
import app.ads.TestSupport;
import app.module.SettingsScreen;
import appserver.AppServer;
import bible.teenagers.AppStart;
import bible.teenagers.BibleApplication;

/** A server reply without the Bible list leaves the list stored before in place. */
@RunWith(RobolectricTestRunner.class)
public class EmptyServerListTest {

    @Test
    public void aReplyWithoutTheListKeepsTheStoredOne() throws Exception {
        // Pipe-separated fields; the whole string is compared exactly at the end.
        String stored = "asv|American Standard Version|en|f2684d7774562c072c0b144b5886d0f4|0.01";
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString("pfdjsBcami", stored).apply();
        File root = Files.createTempDirectory("www").toFile();
        new File(root, "F").mkdirs();
        Files.write(new File(root, "F/bibles.json").toPath(), "{}".getBytes());
        AppServer.setRoot(root);
        TestSupport.online();
        AppStart.createProviders();
        AppServer.start();
        TestSupport.waitFor(() -> BibleApplication.getRequestQueue() != null);
        boolean[] answered = new boolean[1];
        BibleApplication.getRequestQueue().addRequestFinishedListener(
                request -> answered[0] |= request.getTag() == BiblesDownloader.class);

        SettingsScreen.open();
        TestSupport.waitFor(() -> answered[0]);
        assertEquals(stored, prefs.getString("pfdjsBcami", null));
    }
}
