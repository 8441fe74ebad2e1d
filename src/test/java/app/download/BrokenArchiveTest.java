package app.download;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

import app.ads.AppUtils;
import app.ads.TestSupport;
import app.res2.RId;
import bible.teenagers.temptinivok.SettingsActivity;

/** A downloaded Bible whose archive fails to unpack is kept, and the reader stays on its version. */
@RunWith(RobolectricTestRunner.class)
public class BrokenArchiveTest {

    @Test
    public void anArchiveThatFailsToUnpackIsKeptAndTheVersionStays() throws Exception {
        SettingsActivity settings = FaultyServer.chooseAsv();
        File zip = new File(settings.getFilesDir(), "bible.teenagers.asv.zip");
        TestSupport.waitFor(() -> new File(settings.getFilesDir(), "bible.teenagers.asv.txt").exists());
        BibleVersions.row(BibleVersions.openList("asv"), "asv").performClick();
        // Damages the compressed text of the archive's first entry once it is offered to install.
        try (RandomAccessFile damaged = new RandomAccessFile(zip, "rw")) {
            damaged.seek(200);
            damaged.write(new byte[64]);
        }
        ShadowDialog.getLatestDialog().findViewById(RId.button_download).performClick();
        // The failed unpack ends, and its result reaches the main looper, within this second.
        for (int i = 0; i < 10; i++) {
            TestSupport.idle();
            Thread.sleep(100);
        }
        assertTrue(zip.exists());
        assertNotEquals("asv", AppUtils.INSTANCE.getPreferences(settings).getString("lbabesReaping", ""));
    }
}
