/*
 * Feeds NEW_TOKEN intents to the messaging service and checks the POSTs AppServer records for the
 * push-user endpoint. registrations parses the body of each recorded request as JSON. The first
 * request is awaited through a listener on the app's Volley queue; the second is awaited by
 * counting recorded requests.
 */
package bible.teenagers.gedalsofte;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.android.volley.RequestQueue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

import app.ads.AppUtils;
import app.ads.TestSupport;
import appserver.AppServer;
import bible.teenagers.BibleApplication;

/** A new push token, as FCM hands it to the service, is registered with the app's server. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static List<JSONObject> registrations() {
        // Each record is the request line prefix followed by the body, so cutting the prefix
        // leaves the JSON, for example {"gcm_regid":"token-one",...}.
        return AppServer.received.stream().filter(r -> r.startsWith("POST /push/api-user/ "))
                .map(r -> {
                    try {
                        return new JSONObject(r.substring("POST /push/api-user/ ".length()));
                    } catch (Exception e) {
                        // A body that does not parse fails the test, with the raw record as the
                        // message.
                        throw new AssertionError(r, e);
                    }
                }).collect(Collectors.toList());
    }

    private static void newToken(String token) {
        Robolectric.buildService(PushMessagingService.class).create().get()
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    @Test
    public void newTokensAreRegisteredWithTheServerOneAfterTheOther() throws Exception {
        AppServer.start();
        // The app creates the queue after it starts, and the listener below needs it to exist.
        TestSupport.waitFor(() -> BibleApplication.getRequestQueue() != null);
        boolean[] answered = new boolean[1];
        BibleApplication.getRequestQueue().addRequestEventListener((request, event) ->
                answered[0] |= request.getTag() == PushRegistrar.class && event == RequestQueue.RequestEvent.REQUEST_FINISHED);
        newToken("token-one");
        TestSupport.waitFor(() -> answered[0]);
        assertEquals(1, registrations().size());
        JSONObject sent = registrations().get(0);
        assertEquals("token-one", sent.getString("gcm_regid"));
        assertEquals("bible.teenagers", sent.getString("package"));
        // By the time the request finishes, the token is stored under "registration_id".
        assertEquals("token-one", AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication())
                .getString("registration_id", ""));

        newToken("token-two");
        // A second token sends a second registration, so the count grows to 2 and the newest is
        // last.
        TestSupport.waitFor(() -> registrations().size() == 2);
        assertEquals("token-two", registrations().get(1).getString("gcm_regid"));
    }
}
