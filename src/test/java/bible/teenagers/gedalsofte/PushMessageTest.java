/*
 * Builds RECEIVE intents laid out as FCM delivers them and hands them to the messaging service's
 * handleIntent. It then reads the one notification posted through Robolectric's notification
 * manager shadow. The first test serves the image from the local AppServer and checks the picture
 * and the view intent for the link. The second omits the link and expects a tap to open the
 * launcher activity. deliver waits for exactly one posted notification, so each test calls it
 * once.
 */
package bible.teenagers.gedalsofte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.ads.TestSupport;
import appserver.AppServer;
import bible.teenagers.temptinivok.PrincesTempted;

/** A push message, delivered to the service as FCM delivers it, is posted as a notification. */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private final ShadowNotificationManager notifications =
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));

    private static Notification deliver(Intent message) throws InterruptedException {
        // create() runs the service's onCreate before the message is handled, as when the system
        // starts the service.
        Robolectric.buildService(PushMessagingService.class).create().get().handleIntent(message);
        ShadowNotificationManager posted =
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
        // The notification may be posted after handleIntent returns, for instance once the image
        // is fetched, so the count is awaited.
        TestSupport.waitFor(() -> posted.size() == 1);
        return posted.getAllNotifications().get(0);
    }

    private static Intent fcmMessage(String id, String title, String body) {
        // The "gcm.n.e" flag and the "gcm.notification.*" extras are the keys the Firebase
        // messaging library reads for a notification message's title and body.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", id)
                .putExtra("gcm.n.e", "1").putExtra("gcm.notification.title", title)
                .putExtra("gcm.notification.body", body);
    }

    @Test
    public void pushMessageIsPostedWithItsPictureAndOpensItsLink() throws Exception {
        // AppServer must be running so the image URL can load and the request is recorded in
        // received.
        AppServer.start();
        Notification posted = deliver(fcmMessage("m1", "New reading plan", "Start the Psalms today")
                .putExtra("gcm.notification.link", "https://example.org/plan")
                .putExtra("gcm.notification.image", "http://127.0.0.1:8765/push/img/img_4.jpg"));

        assertEquals("push", posted.getChannelId());
        assertEquals("New reading plan", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Start the Psalms today", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(posted.extras.getParcelable(Notification.EXTRA_PICTURE));
        // contains on the list needs an exact entry, trailing space included.
        assertTrue(AppServer.received.contains("GET /push/img/img_4.jpg "));
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.org/plan", tap.getDataString());
    }

    @Test
    public void pushMessageWithoutLinkOpensTheApp() throws Exception {
        Notification posted = deliver(fcmMessage("m2", "Hello", "A verse for today"));

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // With no link, the tap opens the launcher activity, the one AppStart.launcherIntent
        // targets.
        assertEquals(PrincesTempted.class.getName(), tap.getComponent().getClassName());
    }
}
