/*
 * Drives a full module install through the Settings version list and checks every stage a user
 * would see. A progress receiver is registered before the first tap so that it catches the first
 * broadcast. The first Download tap fetches and unpacks the zip. The second tap on the same row
 * switches the stored version, removes the zip and asks for a restart. The test then reads the
 * version's books and first verse the way the restarted app would.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import app.ads.AppUtils;
import app.ads.BibleRepository;
import app.ads.TestSupport;
import app.res2.RId;
import bible.teenagers.AppStart;
import bible.teenagers.database.RealmManager;
import bible.teenagers.temptinivok.SettingsActivity;
import model.ChapterInfo;

import com.jakewharton.processphoenix.PhoenixActivity;

/** Choosing a Bible version that isn't installed downloads, checks, unpacks and switches to it. */
@RunWith(RobolectricTestRunner.class)
public class ModuleDownloadTest {

    @Test
    public void choosingAModuleDownloadsChecksUnpacksAndSwitchesToIt() throws Exception {
        // The online state is set before Settings opens, so the version list treats the server as
        // reachable.
        TestSupport.online();
        SettingsActivity settings = BibleVersions.openSettings();
        List<Integer> progress = new ArrayList<>();
        settings.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast's "qzfwxuOverl" value is appended in arrival order, and -1 marks
                // a broadcast without that extra, so progress.get(0) is the first value sent.
                progress.add(intent.getIntExtra("qzfwxuOverl", -1));
            }
        }, new IntentFilter("gmarryinWondro"), Context.RECEIVER_NOT_EXPORTED);
        File files = settings.getFilesDir();

        BibleVersions.row(BibleVersions.openList("asv"), "asv").performClick();
        ShadowDialog.getLatestDialog().findViewById(RId.button_download).performClick();
        // Waits for both the unpacked text file and a 100 in the progress list, because either one
        // alone could arrive before the other.
        TestSupport.waitFor(() -> new File(files, "bible.teenagers.asv.txt").exists() && progress.contains(100));
        // The first broadcast must report 0, so the receiver was in place before any progress was
        // sent.
        assertEquals(0, (int) progress.get(0));
        // After the first round the downloaded zip is still kept next to the unpacked text.
        assertTrue(new File(files, "bible.teenagers.asv.zip").exists());

        // The second tap on the now-present module is what switches to it; only after this round
        // is the zip gone.
        BibleVersions.row(BibleVersions.openList("asv"), "asv").performClick();
        ShadowDialog.getLatestDialog().findViewById(RId.button_download).performClick();
        TestSupport.waitFor(() -> "asv".equals(AppUtils.INSTANCE.getPreferences(settings).getString("lbabesReaping", "")));
        assertFalse(new File(files, "bible.teenagers.asv.zip").exists());
        // Robolectric only records the started intent, so the restart is checked by its target
        // class instead of being run.
        Intent restart = AppStart.nextStarted(settings);
        assertEquals(PhoenixActivity.class.getName(), restart.getComponent().getClassName());

        // What the restarted app reads: the version's books and its text.
        List<String> books = BibleRepository.INSTANCE.getVersesForLanguage(settings, "kinflammKfviq", "asv")
                .stream().map(ChapterInfo::getName).collect(Collectors.toList());
        assertEquals(List.of("Genesis", "Psalms", "John"), books);
        // No fresh start actually runs here, so the realm path setup a start would do is called
        // directly before the verse is read.
        RealmManager.INSTANCE.initRealmPaths(settings);
        assertEquals("In the beginning God created the heavens and the earth.",
                BibleRepository.INSTANCE.getVerseList(settings, 1, 1, "DecreeBroke", null, null, null).get(0).getText());
    }
}
