/*
 * Checks that the reading reminder reopens the last chapter read. The test reads Ruth 2 and fires
 * the reminder receiver directly. It then launches the home screen with the intent stored in the
 * posted notification, as a tap on it would. The home screen must go straight on to a reader
 * showing Ruth 2.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ads.MatchingTextParams;
import app.ads.TestSupport;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.notification.VerseNotificationReceiver;

/** The reading reminder reopens the app at the last chapter read (the "Remember" action). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class RememberTest {

    @Test
    public void theReminderReopensTheLastChapterRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Without this permission granted, the notification would not be posted on recent platform
        // levels.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Home row 1 is Ruth, and chapter 2 of it becomes the last chapter read.
        DecreeBroke read = ReaderSteps.openChapter(ReaderSteps.openBook(ReaderSteps.home(), 1), 2);
        assertEquals("Ruth 2", ReaderSteps.title(read));

        // The explicit class sends the broadcast to the receiver alone, and the action string is
        // what it receives.
        app.sendBroadcast(new Intent("3").setClass(app, VerseNotificationReceiver.class));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted asynchronously, so the test polls the manager's shadow until
        // one appears.
        TestSupport.waitFor(() -> shadowOf(notifications).size() > 0);
        Notification reminder = shadowOf(notifications).getAllNotifications().get(0);

        // The saved intent is what the notification's PendingIntent would send when tapped.
        CitieFlying home = AppStart.launch(shadowOf(reminder.contentIntent).getSavedIntent(), CitieFlying.class);
        DecreeBroke reopened = ReaderSteps.show(AppStart.nextStarted(home));
        assertEquals("Ruth 2", ReaderSteps.title(reopened));
    }
}
