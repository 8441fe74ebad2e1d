/*
 * Turns on the night mode switch and checks the stored mode and the restart. It checks that the
 * restart intent resolves to a declared activity. It also checks that the intents the restart
 * carries reopen PrincesTempted with the "Settings" action, so the user lands back in Settings.
 */
package app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Intent;

import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.ads.AppUtils;
import app.ads.TestSupport;
import bible.teenagers.temptinivok.PrincesTempted;

/** Settings → Night mode: the app restarts in the other mode and comes back to Settings. */
@RunWith(RobolectricTestRunner.class)
public class NightModeSettingTest {

    @Test
    public void nightModeSwitchRestartsTheAppInNightModeBackToSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsScreen.open();
        SwitchPreferenceCompat night = SettingsScreen.find("pref_night_mode");
        night.performClick();

        // The default passed is 1, so reading 2 shows the click stored the new mode.
        assertEquals(2, AppUtils.INSTANCE.getPreferences(app).getInt("modType", 1));
        Intent[] restart = new Intent[1];
        TestSupport.waitFor(() -> (restart[0] = SettingsScreen.nextStarted()) != null);
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", restart[0].getComponent().getClassName());
        // A non-null resolve shows the restart activity is declared for the app, so the intent can
        // really start.
        assertNotNull(app.getPackageManager().resolveActivity(restart[0], 0));
        ArrayList<Intent> then = restart[0].getParcelableArrayListExtra("phoenix_restart_intents");
        // The first carried intent is the screen shown after the restart.
        assertEquals(PrincesTempted.class.getName(), then.get(0).getComponent().getClassName());
        assertEquals("Settings", then.get(0).getStringExtra("Action"));
    }
}
