/*
 * Builds and posts one notification per call from a push message's fields. show chooses the tap
 * target, wraps it in a one-shot PendingIntent and creates the channel on API 26 and later. It
 * then resolves an optional small icon by drawable name, and swaps the expandable text style for a
 * picture style when loadPicture can fetch and decode imageUrl. A single int taken from the clock
 * serves as both the PendingIntent request code and the notification id.
 */
package messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import bible.teenagers.R;
import bible.teenagers.temptinivok.PrincesTempted;

/** Posts the notification of a push message: a tap opens its link, or the app when it has none. */
public enum NotificationHelper {
    /**
     * The single enum constant is the one shared instance. It has no fields, so calls share no
     * state.
     */
    INSTANCE;

    /** Runs off the main thread: the picture is downloaded here. */
    public void show(Context context, String title, String message, String link, String icon, String imageUrl) {
        // title, message, link, icon and imageUrl must all be non-null, since isEmpty is called on
        // each of them. An empty title together with an empty message posts nothing.
        if (context == null || (title.isEmpty() && message.isEmpty())) return;
        Intent intent;
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else {
            intent = new Intent(context, PrincesTempted.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The clock value is cut to its low 32 bits. For example, 1700000000123 ms becomes
        // -807049093. Calls in different milliseconds get distinct ids and so separate
        // notifications. Two calls in the same millisecond share an id, and the later notify
        // replaces the earlier notification.
        int id = (int) System.currentTimeMillis();
        // FLAG_ONE_SHOT lets the PendingIntent fire only once. FLAG_IMMUTABLE supplies the
        // mutability flag that Android 12 and later require. Using id as the request code keeps
        // each notification's intent from overwriting another's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = context.getString(R.string.push_channel_id);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Channels exist only from API 26. Creating a channel with an id that already exists is
        // allowed, so this runs on every call without harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channelId, context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
        // getIdentifier returns 0 when no drawable has that name. For example, icon "star" with no
        // drawable named star gives 0, and the builder falls back to notification_icon.
        int smallIcon = icon.isEmpty() ? 0 : context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon != 0 ? smallIcon : R.drawable.notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        // The picture is fetched before posting, so the notification appears only after the
        // download succeeds, fails or times out. A later setStyle replaces the BigTextStyle set
        // above.
        Bitmap picture = loadPicture(imageUrl);
        if (picture != null) {
            builder.setLargeIcon(picture).setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        }
        manager.notify(id, builder.build());
    }

    /**
     * Returns null for an empty URL, for any exception and when decodeStream cannot decode the
     * bytes. The 15 s read timeout applies to each blocking read, so a slow download can take
     * longer than 30 s in total.
     */
    private Bitmap loadPicture(String imageUrl) {
        if (imageUrl.isEmpty()) return null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            // A failed download is reported to Crashlytics and returns null, so show still posts
            // the notification, just without a picture.
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            // This runs on every path, including the early return. By then the try-with-resources
            // has already closed the stream.
            if (connection != null) connection.disconnect();
        }
    }
}
