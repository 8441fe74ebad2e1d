/*
 * Shows incoming push notifications and keeps the device's push token registered with the app's
 * server. When a message arrives, its notification fields are handed to NotificationHelper on a
 * new thread. A new token, from onNewToken or from the listener that fetchToken sets up, goes to
 * registerWithServer. That method saves the token and the app version code in preferences, then
 * hands the token to PushRegistrar. The static registering flag is set before that hand-off and
 * cleared by either result callback, and each callback also cancels any pending registrar request.
 */
package bible.teenagers.gedalsofte;

import app.ads.Analytics;
import app.ads.AppUtils;

import android.content.Context;
import android.content.SharedPreferences;

import messaging.NotificationHelper;
import messaging.ResultCallback;

import bible.teenagers.BibleApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;


public class PushMessagingService extends FirebaseMessagingService {

    /**
     * Volatile because the flag is written on the caller's thread and read and cleared from result
     * callbacks on other threads.
     */
    private static volatile boolean registering = false;

    static void setRegistering(boolean value) {
        registering = value;
    }

    /**
     * Entry point for fetchToken's completion listener, so a fetched token goes through the same
     * registering gate as a refreshed one.
     */
    static void sendToken(Context context, String token) {
        registerWithServer(context, token);
    }

    /**
     * Only the notification payload is used, so a data-only message shows nothing. Each missing
     * field becomes an empty string, and the link and image URL are converted with String.valueOf.
     * The icon is passed as image and the image URL as module, in that argument order.
     */
    private void showNotification(RemoteMessage remoteMessage) {
        if (remoteMessage.getNotification() != null) {
            String title = (remoteMessage.getNotification().getTitle() != null) ?
                    remoteMessage.getNotification().getTitle() : "";
            String message = (remoteMessage.getNotification().getBody() != null) ?
                    remoteMessage.getNotification().getBody() : "";
            String link = (remoteMessage.getNotification().getLink() != null) ?
                    String.valueOf(remoteMessage.getNotification().getLink()) : "";
            String image = (remoteMessage.getNotification().getIcon() != null) ?
                    remoteMessage.getNotification().getIcon() : "";
            String module = (remoteMessage.getNotification().getImageUrl() != null) ?
                    String.valueOf(remoteMessage.getNotification().getImageUrl()) : "";

            NotificationHelper.INSTANCE.show(this, title, message, link, image, module);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        // Runs the helper on a separate thread so this callback returns without waiting for the
        // notification to be built.
        new Thread(() -> showNotification(remoteMessage)).start();
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        // Every rotated token is sent, but it is dropped if a registration is still in flight.
        registerWithServer(this, newToken);
    }

    /**
     * A null context falls back to the application context. A token that arrives while registering
     * is true is discarded rather than queued.
     */
    private static void registerWithServer(Context context, String token) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        // Skip while a registration is already in progress
        if (context == null || registering) {
            return;
        }
        // Set before any work, so a second call made before a callback runs returns at the check
        // above.
        registering = true;
        SharedPreferences preferences = AppUtils.INSTANCE.getPreferences(context);
        int appVersion = app.ads2.AppUtils.INSTANCE.getAppVersionCode(context);

        // The token and version code are stored before the network call, so they are saved even if
        // registration later fails.
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("registration_id", token);
            editor.putInt("appVersion", appVersion);
            editor.apply();
        }

        // Both outcomes log to Analytics, cancel every request tagged for the registrar and clear
        // the flag so the next token can be sent.
        PushRegistrar.INSTANCE.register(token, new ResultCallback() {
            @Override
            public void onFailure(String result) {
                Analytics.INSTANCE.logAction("Register FCM", "Fail", result);
                PushRegistrar.INSTANCE.cancelPending();
                setRegistering(false);
            }

            @Override
            public void onSuccess(String result) {
                Analytics.INSTANCE.logAction("Register FCM", "Ok", "Fine");
                PushRegistrar.INSTANCE.cancelPending();
                setRegistering(false);
            }
        });
    }

    /**
     * Turns on auto-init, then asks for the current token. The result arrives later in the
     * completion listener: a failure is logged with the exception text or "Unknown", and a
     * non-null token goes to sendToken.
     */
    public static void fetchToken(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return;
        }
        // A final copy is needed so the anonymous listener can capture the resolved context.
        final Context target = context;
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    String error = (task.getException() != null) ?
                            task.getException().toString() : "Unknown";
                    Analytics.INSTANCE.logAction("Register FCM", "Fail", error);
                    return;
                }
                String newToken = task.getResult();
                if (newToken != null) {
                    sendToken(target, newToken);
                }
            }
        });
    }
}
