/*
 * Checks two Settings entries in one Robolectric run. The subscribe entry must start the
 * subscription activity. The permissions group must show the auto-start entry and launch that
 * screen, once the package manager has been taught to resolve it.
 */
package app.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.AppUtils;
import bible.teenagers.temptinivok.SubscriptionActivity;

/**
 * Settings → Remove ads opens the subscription screen; Permissions lists the phone's auto-start
 * screen when it has one, and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscribeAndPermissionsSettingTest {

    @Test
    public void subscribeOpensRemoveAdsAndPermissionsOpensTheAutoStartScreen() throws Exception {
        // The first auto-start intent is made resolvable before SettingsScreen.open(), so the
        // settings find a handler for it when they decide which entries to show.
        Intent autostart = app.ads2.AppUtils.INSTANCE.autoStartIntents[0];
        Application app = RuntimeEnvironment.getApplication();
        ComponentName vendor = autostart.getComponent();
        ResolveInfo screen = new ResolveInfo();
        // addActivityIfNotPresent registers the component and returns its ActivityInfo. Attaching
        // that to a ResolveInfo for the intent lets intent queries resolve it.
        screen.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(autostart, screen);
        SettingsScreen.open();

        SettingsScreen.find("pref_subscribe").performClick();
        assertEquals(SubscriptionActivity.class.getName(), SettingsScreen.nextStarted().getComponent().getClassName());

        Preference permissions = SettingsScreen.find("pref_permissions");
        Preference autostartEntry = SettingsScreen.find("pref_perm_autostart");
        assertTrue(permissions.isVisible() && autostartEntry.isVisible());
        autostartEntry.performClick();
        assertEquals(vendor, SettingsScreen.nextStarted().getComponent());
        // Tapping the entry also stores 1 under "chinesePermission". The default 0 stands for
        // nothing stored.
        assertEquals(1, AppUtils.INSTANCE.getPreferences(app).getInt("chinesePermission", 0));
    }
}
