/*
 * The zip is served intact, but the list's MD5 no longer matches it. The test expects the download
 * to be thrown away, nothing to be unpacked, and the stored version to stay on its default.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ads.AppUtils;
import app.ads.TestSupport;
import bible.teenagers.temptinivok.SettingsActivity;

/** A downloaded module whose MD5 differs from the server's list is refused. */
@RunWith(RobolectricTestRunner.class)
public class WrongChecksumTest {

    @Test
    public void aModuleWithAWrongChecksumIsDeletedAndNotInstalled() throws Exception {
        // The zip is served, unlike in the server-failure case, so only the checksum can reject
        // it.
        FaultyServer.serve("0123456789abcdef0123456789abcdef", true);
        SettingsActivity settings = FaultyServer.chooseAsv();
        // This toast is the only sign waited for; the file and preference checks assume the
        // failure path has finished by then.
        TestSupport.waitFor(() -> ShadowToast.showedToast("The download failed. Please try again."));
        File files = settings.getFilesDir();
        assertFalse(new File(files, "bible.teenagers.asv.zip").exists());
        assertFalse(new File(files, "bible.teenagers.asv.txt").exists());
        // "kjv" still being stored under "lbabesReaping" shows no switch happened.
        assertEquals("kjv", AppUtils.INSTANCE.getPreferences(settings).getString("lbabesReaping", ""));
    }
}
