/*
 * Checks the daily reading reminder from start to finish, using preferences that name the last
 * chapter read. The alarm is scheduled and then fired by hand. The test waits for the posted
 * notification and checks that the alarm was set again further ahead. Finally it follows the
 * notification's tap intent through the launcher activity, down to the reader intent it starts.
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
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.PrincesTempted;
import services.AlarmScheduler;

/** The reading-reminder alarm recalls the chapter last read; a tap opens the reader there. */
@RunWith(RobolectricTestRunner.class)
public class ReadingReminderTest {

    @Test
    public void reminderAlarmRecallsTheLastChapterAndTheTapOpensTheReaderThere() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.quietFirebaseSessions();
        TestSupport.installDatabase();
        // Book 4 is stored as an int, but the chapter goes in as the string "2" under "lastJohn".
        // The reader intent at the end carries Chap as the int 2, so the stored string must be
        // turned into a number along the way.
        AppUtils.INSTANCE.getPreferences(ctx).edit().putInt("lastBook", 4).putString("lastJohn", "2").apply();
        ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
        AlarmScheduler.INSTANCE.scheduleReminder(ctx, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm's PendingIntent is told apart by its action "3", and the same action is used
        // later to find the rescheduled alarm.
        assertEquals("3", shadowOf(alarm.operation).getSavedIntent().getAction());
        alarms.fireAlarm(alarm);

        ShadowNotificationManager notifications = shadowOf(ctx.getSystemService(NotificationManager.class));
        // The notification is posted asynchronously after the alarm fires, so the test polls until
        // exactly one exists before reading id 3040.
        TestSupport.waitFor(() -> notifications.size() == 1);
        Notification posted = notifications.getNotification(3040);
        assertTrue(posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .endsWith(" John 2, Bible for Teenagers"));
        // 4 × 24 × 3600 × 1000 = 345,600,000 ms, so this point lies four days after now. The alarm
        // for action "3" is expected to be reset to a time later than that.
        long fourDaysOn = System.currentTimeMillis() + 4L * 24 * 3600 * 1000;
        TestSupport.waitFor(() -> TestSupport.alarm(ctx, "3") != null && TestSupport.alarm(ctx, "3").getTriggerAtMs() > fourDaysOn);

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(PrincesTempted.class.getName(), tap.getComponent().getClassName());
        assertEquals("Remember", tap.getStringExtra("Action"));
        // The tap goes to PrincesTempted with Action "Remember", but it is launched as
        // CitieFlying. The reader is the next activity that the home screen starts.
        CitieFlying home = AppStart.launch(tap, CitieFlying.class);
        Intent reader = AppStart.nextStarted(home);
        assertEquals(DecreeBroke.class.getName(), reader.getComponent().getClassName());
        assertEquals(4, reader.getIntExtra("Book", 0));
        assertEquals(2, reader.getIntExtra("Chap", 0));
    }
}
