/*
 * Picks "web" from the Settings version list and confirms it. It checks the stored preference and
 * the restart intent, then opens Genesis 1 again. Before the switch the reader shows the KJV
 * wording; after the switch it shows the other text.
 */
package app.module;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.ads.AppUtils;
import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import app.res2.RId;
import bible.teenagers.BibleApplication;
import bible.teenagers.database.RealmManager;
import bible.teenagers.widget.ModuleListPreference;

/** Settings → Bible version: picking the installed second Bible makes it the reader's text after the restart. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class BibleVersionSettingTest {
    /**
     * This is the KJV wording, which differs from the WEB text asserted at the end only in
     * "heaven" and the comma.
     */
    private static final String KJV_GEN_1_1 = "In the beginning God created the heaven and the earth.";

    @Test
    public void pickedVersionIsTheTextTheRestartedAppReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsScreen.open();
        // The reader is opened before the switch to prove the default text is KJV, so the later
        // change is caused by the pick.
        assertEquals(KJV_GEN_1_1, ReaderScreen.firstVerse(ReaderScreen.open(1, 1, "Genesis", 3)).getText().toString());
        ModuleListPreference versions = SettingsScreen.find("pref_bibles");
        // Waits until the list is enabled and already holds "web"; tapping earlier would open a
        // list without that row.
        TestSupport.waitFor(() -> versions.isEnabled() && versions.findIndexOfValue("web") >= 0);
        versions.performClick();
        // The version list is reached through BibleApplication.dialogRef instead of ShadowDialog.
        ListView rows = ((AlertDialog) BibleApplication.dialogRef.get()).getListView();
        ListAdapter adapter = rows.getAdapter();
        // The row view is built from the adapter at the index of "web" and clicked, as a user's
        // tap on that row would be.
        adapter.getView(versions.findIndexOfValue("web"), null, rows).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(RId.button_download).performClick();

        // The preference is checked right away, without waiting, so it is written before the
        // restart is requested.
        assertEquals("web", AppUtils.INSTANCE.getPreferences(app).getString("lbabesReaping", ""));
        TestSupport.waitFor(() -> {
            android.content.Intent next = SettingsScreen.nextStarted();
            return next != null && next.getComponent().getClassName().endsWith("PhoenixActivity");
        });
        // The restart is only recorded, so the realm paths are set up again here before the reader
        // reads from the new version.
        RealmManager.INSTANCE.initRealmPaths(app);
        assertEquals("In the beginning, God created the heavens and the earth.",
                ReaderScreen.firstVerse(ReaderScreen.open(1, 1, "Genesis", 1)).getText().toString());
    }
}
