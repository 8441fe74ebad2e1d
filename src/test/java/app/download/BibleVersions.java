package app.download;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListAdapter;

import java.util.Arrays;

import app.ads.TestSupport;
import app.module.SettingsFragment;
import app.module.SettingsScreen;
import appserver.AppServer;
import bible.teenagers.AppStart;
import bible.teenagers.BibleApplication;
import bible.teenagers.temptinivok.SettingsActivity;
import bible.teenagers.widget.ModuleListPreference;

/** Opens Settings as the home menu does, and works its Bible version list. */
final class BibleVersions {
    private BibleVersions() {
    }

    /** Installs the sample data as the first start does, then opens Settings with the home menu's intent. */
    static SettingsActivity openSettings() throws Exception {
        AppStart.createProviders();
        AppServer.start();
        TestSupport.waitFor(() -> BibleApplication.getRequestQueue() != null);
        return SettingsScreen.open().get();
    }

    /** Taps "Bible version" once its list has loaded and returns the rows of the dialog. */
    static ListAdapter openList(String code) throws InterruptedException {
        ModuleListPreference versions = SettingsFragment.getInstance().findPreference("pref_bibles");
        // A reload shows "Loading" among the entries before it lists them again.
        TestSupport.waitFor(() -> versions.isEnabled() && versions.findIndexOfValue(code) >= 0
                && Arrays.stream(versions.getEntries()).anyMatch(entry -> String.valueOf(entry).startsWith(code + " ")));
        versions.performClick();
        return ((AlertDialog) BibleApplication.dialogRef.get()).getListView().getAdapter();
    }

    static View row(ListAdapter rows, String code) {
        for (int i = 0; i < rows.getCount(); i++) {
            if (String.valueOf(rows.getItem(i)).startsWith(code + " ")) {
                return rows.getView(i, null, null);
            }
        }
        throw new AssertionError("no row " + code);
    }
}
