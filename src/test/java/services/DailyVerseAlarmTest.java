/*
 * Checks that a daily-verse time seeded in the verTime preference reaches AlarmManager through the
 * Settings screen. The test grants the notification permission and stores "6:45", launches the
 * home activity, opens Settings from its menu, and clicks the time preference. It then confirms
 * the material time picker. Finally it waits for the alarm keyed "1" and checks that it fires at
 * 06:45 local time. Its PendingIntent must resolve to VerseNotificationReceiver and must not be
 * cancelled.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import app.ads.TestSupport;
import app.module.SettingsFragment;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.notification.VerseNotificationReceiver;
import bible.teenagers.temptinivok.SettingsActivity;

/** The daily-verse time picked in Settings arms an alarm for the receiver that posts the verse. */
@RunWith(RobolectricTestRunner.class)
public class DailyVerseAlarmTest {

    @Test
    public void timePickedInSettingsArmsTheDailyVerseAlarmForTheReceiver() throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("verTime", "6:45").apply();
        CitieFlying home = AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        shadowOf(home).clickMenuItem(ResIdsX.menuSettings);
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, AppStart.nextStarted(home)).setup().get();
        SettingsFragment settings = SettingsFragment.getInstance();
        Preference time = settings.findPreference("btnDateFilter");
        time.performClick();
        TestSupport.idle();
        DialogFragment picker = (DialogFragment) settings.getParentFragmentManager().findFragmentByTag("vhdsoiCorn");
        // OK is pressed without touching the dials, so 6:45 can only come from the stored
        // preference.
        picker.getDialog().findViewById(com.google.android.material.R.id.material_timepicker_ok_button).performClick();

        // Polls because the alarm may not yet be set when the click returns.
        TestSupport.waitFor(() -> TestSupport.alarm(screen, "1") != null);
        ShadowAlarmManager.ScheduledAlarm alarm = TestSupport.alarm(screen, "1");
        Calendar at = Calendar.getInstance();
        // Calendar reads the trigger time in the default time zone, so a 6:45 local alarm gives
        // HOUR_OF_DAY 6 and MINUTE 45.
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // Resolves the saved intent against the registered receivers; the first match must be
        // VerseNotificationReceiver.
        assertEquals(VerseNotificationReceiver.class.getName(),
                ctx.getPackageManager().queryBroadcastReceivers(fired, 0).get(0).activityInfo.name);
        assertFalse(shadowOf(alarm.operation).isCanceled());
    }
}
