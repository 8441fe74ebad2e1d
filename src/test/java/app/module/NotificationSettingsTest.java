/*
 * Works the reminder switch and follows its effect on the alarm TestSupport finds for "3". The
 * test waits until that alarm exists, then turns the switch off and waits for the alarm to go. It
 * then checks the stored flag, the switch on a reopened screen, and that the app-start update does
 * not arm the alarm again.
 */
package app.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.RememberedVerseHelper;
import app.ads.TestSupport;
import app.ads2.AppUtils;

/**
 * Settings → the reading reminder switch: what it sets is what the app's start arms and what the
 * notification receiver checks (the daily-verse time: services.DailyVerseAlarmTest).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    @Test
    public void reminderSwitchIsWhatTheStartArms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsScreen.open();
        SwitchPreferenceCompat reminder = SettingsScreen.find("pref_remember");
        // Two clicks bring the switch back to its starting state; the wait that follows shows that
        // state arms the alarm.
        reminder.performClick();
        reminder.performClick();
        TestSupport.waitFor(() -> TestSupport.alarm(SettingsFragment.getInstance().requireContext(), "3") != null);
        // This third click leaves the switch opposite to its start, and the alarm must then be
        // cleared.
        reminder.performClick();
        TestSupport.waitFor(() -> TestSupport.alarm(SettingsFragment.getInstance().requireContext(), "3") == null);
        assertFalse(AppUtils.INSTANCE.isRememberEnabled(app));

        // A new Settings screen must read the switch back from the stored flag.
        SettingsScreen.open();
        assertFalse(((SwitchPreferenceCompat) SettingsScreen.find("pref_remember")).isChecked());
        // The update run at app start is called directly; with the flag off it must leave alarm
        // "3" unset.
        RememberedVerseHelper.INSTANCE.update(app);
        assertNull(TestSupport.alarm(app, "3"));
    }
}
