/*
 * Seeds the saved daily verse, schedules the daily alarm and fires it through the AlarmManager
 * shadow. It then checks the notification, the rescheduled alarm and the tap intent. The saved
 * verse is a pipe-separated string in preferences that the test reads back after the alarm. It
 * uses field 0 (book id), 2 (chapter), 3 (verse), 6 (book name) and 7 (verse text). The tap intent
 * is then launched through AppStart to check that the home screen opens the verse screen with the
 * same values.
 */
package bible.teenagers.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import app.ads.AppUtils;
import app.ads.TestSupport;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.temptinivok.AshesStren;
import bible.teenagers.temptinivok.PrincesTempted;
import services.AlarmScheduler;

/** The daily-verse alarm posts the verse of the day; a tap opens the app at that verse. */
@RunWith(RobolectricTestRunner.class)
public class DailyVerseNotificationTest {

    @Test
    public void dailyVerseAlarmPostsTheVerseAndTheTapOpensItInTheApp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The database is installed before the alarm is scheduled, so its data is in place when
        // the alarm fires.
        TestSupport.installDatabase();
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        // The last daily verse is kept (flag 1) on Ruth 1:2, so this alarm posts it again.
        AppUtils.INSTANCE.getPreferences(ctx).edit().putString("qjointRests", "2|2|1|2| |2|Ruth| |1").apply();
        AlarmScheduler.INSTANCE.scheduleDailyVerse(ctx);
        // peekNextScheduledAlarm returns the earliest alarm without removing it, and fireAlarm
        // delivers its intent at once.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        alarms.fireAlarm(alarm);

        ShadowNotificationManager notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
        TestSupport.waitFor(() -> notifications.size() == 1);
        // The notification is looked up by the id the app posts it with.
        Notification posted = notifications.getNotification(20304);
        String[] saved = AppUtils.INSTANCE.getPreferences(ctx).getString("qjointRests", "").split("\\|");
        // The string is split on the regex \| because a bare | means "or". The seeded "2|2|1|2|
        // |2|Ruth| |1" gives saved[6] "Ruth", saved[2] "1" and saved[3] "2", so the reference is
        // "Ruth 1:2".
        String reference = saved[6] + " " + saved[2] + ":" + saved[3];
        assertEquals("Ruth 1:2", reference);
        assertEquals("Bible for Teenagers", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(reference + " \"" + saved[7] + "\"", posted.extras.getString(Notification.EXTRA_TEXT));
        // After firing, the next alarm is set again. The wait expects exactly one alarm, with its
        // trigger time in the future.
        TestSupport.waitFor(() -> alarms.getScheduledAlarms().size() == 1);
        assertTrue(alarms.getScheduledAlarms().get(0).getTriggerAtMs() > System.currentTimeMillis());

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(PrincesTempted.class.getName(), tap.getComponent().getClassName());
        assertEquals("Daily", tap.getStringExtra("Action"));
        assertEquals(2, tap.getIntExtra("ChapQuant", 0));
        // The tap intent itself is used as the launch intent, so its extras reach the splash and
        // then the home screen.
        CitieFlying home = AppStart.launch(tap, CitieFlying.class);
        // The home screen opens the verse screen on its own, and that is the next intent started.
        Intent shown = AppStart.nextStarted(home);
        assertEquals(AshesStren.class.getName(), shown.getComponent().getClassName());
        assertEquals(saved[7], shown.getStringExtra("v_text"));
        // Each number extra must equal the field parsed from the saved string; 0 is returned only
        // when an extra is missing.
        assertEquals(Integer.parseInt(saved[0]), shown.getIntExtra("b_id", 0));
        assertEquals(Integer.parseInt(saved[2]), shown.getIntExtra("c_number", 0));
        assertEquals(Integer.parseInt(saved[3]), shown.getIntExtra("v_number", 0));
    }
}
