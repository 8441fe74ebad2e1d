package app.module;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;


import app.ads.TestSupport;
import bible.teenagers.BibleApplication;
import bible.teenagers.temptinivok.SettingsActivity;

/** Opens the Settings screen as the home screen's menu does, and works its preferences. */
public final class SettingsScreen {
    private SettingsScreen() {
    }

    /** After the first run's install (done here once), with notifications allowed, Settings as the home menu opens it. */
    public static ActivityController<SettingsActivity> open() throws InterruptedException {
        TestSupport.quietFirebaseSessions();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        if (!BibleApplication.darkTheme) {
            TestSupport.installDatabase();
        }
        ActivityController<SettingsActivity> screen =
                Robolectric.buildActivity(SettingsActivity.class, new Intent(app, SettingsActivity.class)).setup();
        TestSupport.waitFor(() -> SettingsFragment.getInstance() != null);
        return screen;
    }

    public static <T extends Preference> T find(String key) {
        return SettingsFragment.getInstance().findPreference(key);
    }

    /** Taps a list preference once its entries are in, and picks the row whose value is given. */
    public static void choose(String key, String value) throws InterruptedException {
        ListPreference list = find(key);
        TestSupport.waitFor(() -> list.isEnabled() && list.findIndexOfValue(value) >= 0);
        list.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        int row = list.findIndexOfValue(value);
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, rows.getItemIdAtPosition(row));
        TestSupport.idle();
    }

    /** The screen the app asked Android to start next, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
