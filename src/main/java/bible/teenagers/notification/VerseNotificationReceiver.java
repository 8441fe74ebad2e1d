/*
 * Posts a notification when an alarm broadcast arrives, then schedules the next alarm. onReceive
 * rejects a null context, a null intent or an empty action, calls goAsync, and runs
 * postVerseNotification on a new thread. postVerseNotification reads shared preferences and opens
 * a Realm, then branches on the action. Action "1" (upgraded users only) shows a saved or random
 * verse in custom RemoteViews layouts; action "3" shows a reminder pointing at the last-read book
 * and chapter. Both branches save a pipe-delimited summary in preferences and open PrincesTempted
 * through a one-shot PendingIntent, and the Realm is closed in a finally block after rescheduling.
 */
package bible.teenagers.notification;

import app.ads.AppUtils;
import app.ads.BibleRepository;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.widget.RemoteViews;

import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.temptinivok.PrincesTempted;

import androidx.core.app.NotificationCompat;

import io.realm.Realm;

import java.util.Locale;

import app.res2.ResIdsC;
import app.res2.ResIdsT;
import app.res2.ResIdsW;
import app.res2.ResIdsX;
import app.res2.ResIdsY;

import app.ads2.ImageUtils;
import services.AlarmScheduler;

import model.ChapterInfo;
import model.VerseItem;

public class VerseNotificationReceiver extends BroadcastReceiver {

    /**
     * Shared singleton helpers: the image loader picks the notification background, the scheduler
     * sets up the next alarms, and settings (the app.ads2 AppUtils, not the app.ads one used for
     * preferences) reports which features are enabled.
     */
    private final ImageUtils imageLoader = ImageUtils.INSTANCE;
    private final AlarmScheduler reminderScheduler = AlarmScheduler.INSTANCE;
    private final app.ads2.AppUtils settings = app.ads2.AppUtils.INSTANCE;

    /**
     * Runs on the worker thread started by onReceive; finishing in finally releases the broadcast
     * even if posting throws, so the system is not left waiting on it.
     */
    private void handleAsync(Context context, String action, PendingResult pendingResult) {
        try {
            postVerseNotification(context, action);
        } finally {
            pendingResult.finish();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null || action.isEmpty()) {
            return;
        }
        // goAsync keeps the broadcast alive after onReceive returns, which lets the database and
        // bitmap work run off the main thread; the PendingResult must be finished exactly once,
        // which handleAsync does.
        PendingResult pendingResult = goAsync();
        new Thread(() -> handleAsync(context, action, pendingResult)).start();
    }

    private void postVerseNotification(Context context, String action) {
        if (context == null) return;

        // The resource database name is only the fallback; the Realm actually opened is named by
        // the "lbabesReaping" preference when it is set.
        String realmName = context.getResources().getString(ResIdsC.defaultDatabaseName);
        // Each branch cuts its channel ID and notification number from fixed index ranges of this
        // string, so it must have at least 8 characters or substring throws.
        String channelCfg = context.getResources().getString(ResIdsC.channelConfig);

        AppUtils appUtils = AppUtils.INSTANCE;
        SharedPreferences preferences = appUtils.getPreferences(context);
        if (preferences == null) return;
        // Any nonzero stored int counts as enabled; the flag is only used when the reminder is
        // rescheduled at the end.
        boolean rememberCfg = preferences.getInt("isRemember", 0) != 0;
        BibleRepository repository = BibleRepository.INSTANCE;
        Locale cfgLocale = appUtils.getLocale(context);
        // Text shown to the user is read through this context, so titles and channel names follow
        // the app's chosen locale rather than the device locale.
        Context localeContext = AppUtils.createLocalizedContext(context.getApplicationContext(), cfgLocale);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int cfgNotificationColor = ResIdsW.notificationIcon;
        Uri cfgSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The same background ID is drawn into both layouts, saved in the summary string and
        // passed to the reader, so every view shows the same image.
        int cfgBgImage = imageLoader.randomBackgroundId(context);
        Bitmap bmImage = imageLoader.loadBitmap(imageLoader.getBackgroundPath(context, cfgBgImage));
        // Android 12 (API 31) and later get their own expanded layout.
        int cfgLayout = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ResIdsY.notificationExpandedS : ResIdsY.notificationExpanded;

        Intent intentHome = new Intent(context, CitieFlying.class);
        intentHome.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        // The daily-verse branch runs only when this is true; otherwise action "1" posts nothing
        // but still reaches the rescheduling step.
        boolean cfgIsPurchased = preferences.getBoolean("isUpgraded", false);
        Realm realm;
        try {
            // Returns before any Realm is opened, so the finally block below never sees an
            // unassigned realm.
            if (BibleApplication.defaultRealmConfig == null) return;
            realm = BibleApplication.getRealmForName(preferences.getString("lbabesReaping", realmName));
        } catch (Exception e) {
            appUtils.saveCrashLog(context, e);
            return;
        }

        try {
            String[] channelParts;
            String channelId;
            String channelNum;

            VerseItem randomResult;
            // Action "1" is the daily verse; any other action apart from "3" posts nothing and
            // only reschedules.
            if (action.equals("1") && cfgIsPurchased) {
                // substring end indexes are exclusive: (0, 5) takes characters 0 to 4 as the
                // channel ID, and (2, 7) takes characters 2 to 6 as the notification number.
                channelId = channelCfg.substring(0, 5);
                channelNum = channelCfg.substring(2, 7);
                try {
                    String savedVerse = preferences.getString("qjointRests", "");
                    if (!savedVerse.isEmpty()) {
                        // The pipe is escaped because split takes a regex, in which a bare | means
                        // alternation.
                        channelParts = preferences.getString("qjointRests", "").split("\\|");
                        // The saved layout is book order ID|chapter|verse at indexes 1 to 3 and a
                        // flag at index 8. For "12|19|23|1|4|150|Name|Text|1" the flag is 1, so
                        // findVerseDetail is asked for 19, 23, 1; any other flag picks a random
                        // verse.
                        if (channelParts.length > 1 && appUtils.parseIntOr(channelParts[8], 1) == 1) {
                            randomResult = repository.findVerseDetail(context, appUtils.parseIntOr(channelParts[1], 1), appUtils.parseIntOr(channelParts[2], 1), appUtils.parseIntOr(channelParts[3], 1), "", realm);
                        } else {
                            randomResult = repository.findRandomVerse(context, realm, null, true);
                        }
                    } else {
                        randomResult = repository.findRandomVerse(context, realm, null, true);
                    }
                } catch (NumberFormatException e) {
                    // A non-numeric field is logged and treated as no saved verse, so a corrupt
                    // entry still yields a notification.
                    appUtils.saveCrashLog(context, e);
                    randomResult = repository.findRandomVerse(context, realm, null, true);
                }
                if (randomResult != null) {
                    ChapterInfo chapterItem = repository.getVerseByNumber(context, randomResult.getBook());
                    String cfgVText = randomResult.getText();
                    // If the book lookup fails, the name is blank and the IDs default to 1.
                    String cfgBName = chapterItem != null ? chapterItem.getName() : "";
                    int cfgBID = chapterItem != null ? chapterItem.getBookId() : 1;
                    int cfgBOrderID = chapterItem != null ? chapterItem.getNumber() : 1;
                    int cfgVNumber = randomResult.getVerse();
                    int cfgCNumber = randomResult.getChapter();
                    // Whatever getVerseColor returns is used as the sixth summary field and as the
                    // "ChapQuant" extra.
                    int cfgMaxCNumber = repository.getVerseColor(context, cfgBID);

                    //Building the notification
                    String notificationText = cfgBName + " " + cfgCNumber + ":" + cfgVNumber + " \"" + cfgVText + "\"";

                    // Saves the verse with flag 0, so the next run picks a random verse unless the
                    // flag is set back to 1. Only this save depends on chapterItem; the code below
                    // still runs for any non-null verse.
                    if (chapterItem != null)
                        preferences.edit().putString("qjointRests", cfgBID + "|" + cfgBOrderID + "|" + cfgCNumber + "|" + cfgVNumber + "|" + cfgBgImage + "|" + cfgMaxCNumber + "|" + cfgBName + "|" + cfgVText + "|" + 0).apply();

                        Intent intentReader = new Intent(context, PrincesTempted.class);
                        intentReader.putExtra("Action", "Daily");
                        intentReader.putExtra("ChapQuant", cfgMaxCNumber);
                        intentReader.putExtra("v_text", cfgVText);
                        intentReader.putExtra("b_name", cfgBName);
                        intentReader.putExtra("v_number", cfgVNumber);
                        intentReader.putExtra("c_number", cfgCNumber);
                        intentReader.putExtra("b_id", cfgBID);
                        intentReader.putExtra("imgBg", cfgBgImage);
                        intentReader.putExtra("eprogeniUzhq", "Daily");
                        // A unique action makes the intent differ by filterEquals, so the system
                        // creates a new PendingIntent instead of reusing an older one with stale
                        // extras.
                        intentReader.setAction(Long.toString(System.currentTimeMillis()));

                        intentHome.putExtra("Daily", 1);

                        // The request code is the current time truncated to int, which keeps
                        // successive notifications from sharing a PendingIntent. FLAG_IMMUTABLE
                        // satisfies the mutability flag Android 12 requires.
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentReader, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentHome, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                        // The verse is wrapped in quotes; the layout from cfgLayout adds a " (+)"
                        // marker after it.
                        RemoteViews mContentView = new RemoteViews(context.getPackageName(), ResIdsY.notificationCollapsed);
                        mContentView.setTextViewText(ResIdsX.verseText, "\"" + cfgVText + "\"");
                        mContentView.setTextViewText(ResIdsX.verseReference, cfgBName + " " + cfgCNumber + ":" + cfgVNumber);
                        mContentView.setImageViewBitmap(ResIdsX.verseBackground, bmImage);

                        RemoteViews mExpandedView = new RemoteViews(context.getPackageName(), cfgLayout);
                        mExpandedView.setTextViewText(ResIdsX.verseText, "\"" + cfgVText + "\" (+)");
                        mExpandedView.setTextViewText(ResIdsX.verseReference, cfgBName + " " + cfgCNumber + ":" + cfgVNumber);
                        mExpandedView.setImageViewBitmap(ResIdsX.verseBackground, bmImage);

                        // The view built from cfgLayout becomes the standard custom content view;
                        // the notificationCollapsed view is attached as the big view further down.
                        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId).setSmallIcon(cfgNotificationColor).setContentTitle(localeContext.getResources().getString(ResIdsC.notificationTitle)).setContentText(notificationText).setAutoCancel(true).setCustomContentView(mExpandedView).setPriority(NotificationCompat.PRIORITY_HIGH);
                        //In order to play a sound in Android 7.1 or lower, add this line
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) if (cfgSoundUri != null) notification.setSound(cfgSoundUri);

                        //In order to show a message in Android 8 or later - API 26 or higher.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On API 26 and later the sound belongs to the channel, not the
                            // builder, so the default notification sound is attached to the
                            // channel here.
                            String cfgChannelName = localeContext.getResources().getString(ResIdsC.channelName);
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel mChannel = new NotificationChannel(channelId, cfgChannelName, importance);
                            if (notificationManager != null) {
                                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                                if (cfgSoundUri != null && audioAttributes != null)
                                    mChannel.setSound(cfgSoundUri, audioAttributes);
                                notificationManager.createNotificationChannel(mChannel);
                            }
                            notification.setChannelId(channelId);
                        }
                        // setCustomBigContentView is only called from API 24; older versions get
                        // the same view by assigning the field after build.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            notification.setCustomBigContentView(mContentView);
                        }
                        notification.setContentIntent(pendingIntent);

                        //In order to show a message in Android 8 or later - API 26 or higher.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Creating a channel with an existing ID only updates its name, so
                            // this keeps the localized channel name. Importance and
                            // sound keep the values from when it was first created.
                            String cfgChannelName = localeContext.getResources().getString(ResIdsC.channelName);
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel mChannel = new NotificationChannel(channelId, cfgChannelName, importance);
                            if (notificationManager != null) {
                                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                                if (cfgSoundUri != null && audioAttributes != null)
                                    mChannel.setSound(cfgSoundUri, audioAttributes);
                                notificationManager.createNotificationChannel(mChannel);
                            }
                            notification.setChannelId(channelId);
                        }
                        Notification myNotification = notification.build();

                        //Custom layout will not work for version < 24
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            myNotification.bigContentView = mContentView;
                        }

                        // notify passes 1 to parseIntOr as its fallback; a later notification with
                        // the same ID and no tag replaces the one still showing.
                        if (notificationManager != null)
                            notificationManager.notify(appUtils.parseIntOr(channelNum, 1), myNotification);
                    }
            } else if ((action.equals("3")) && settings.isRememberEnabled(context)) {
                // The reminder takes different index ranges of the same config string, characters
                // 2 to 5 for the channel and 4 to 7 for the number, so its channel and ID can
                // differ from the daily verse's.
                channelId = channelCfg.substring(2, 6);
                channelNum = channelCfg.substring(4, 8);

                int colorNotification;
                try {
                    // If the icon lookup throws, the error is logged and the default icon is used;
                    // a returned 0 is also mapped to the default below.
                    colorNotification = appUtils.getSmallIcon();
                } catch (Exception e) {
                    appUtils.saveCrashLog(context, e);
                    colorNotification = ResIdsW.notificationIcon;
                }
                // 0 means no book has been read yet, so no reminder is posted.
                int cfgBID = preferences.getInt("lastBook", 0);
                if (cfgBID != 0) {

                    ChapterInfo bookInfo = repository.getVerseEntry(context, cfgBID);
                    String cfgBName = (bookInfo != null ? bookInfo.getName() : "");

                    if (cfgBName != null && !cfgBName.isEmpty()) {
                        // The last chapter is stored per book under "last" plus the book name; a
                        // missing entry means chapter 1, while a stored empty string skips the
                        // reminder.
                        String cfgCNumber = preferences.getString("last" + cfgBName, null);
                        cfgCNumber = cfgCNumber == null ? "1" : cfgCNumber;

                        if (!cfgCNumber.isEmpty()) {
                            // Follows the same field order as the daily summary but with verse 1
                            // and blank background and text, so readers of "rememberVerse" can
                            // split it the same way.
                            String cfgRememberMes = new StringBuilder().append(cfgBID).append("|").append(bookInfo != null ? bookInfo.getNumber() : 1).append("|").append(cfgCNumber).append("|").append("1").append("|").append(" ").append("|").append(repository.getVerseColor(context, cfgBID)).append("|").append(cfgBName).append("|").append(" ").toString();
                            preferences.edit().putString("rememberVerse", cfgRememberMes).apply();

                            Intent intentReader = new Intent(context, PrincesTempted.class);
                            intentReader.putExtra("Action", "Remember");
                            intentReader.putExtra("Book", cfgBID);
                            intentReader.putExtra("Chap", appUtils.parseIntOr(cfgCNumber, 1));
                            intentReader.putExtra("ChapQuant", repository.getVerseColor(context, cfgBID));
                            intentReader.putExtra("BookName", cfgBName);
                            intentReader.putExtra("eprogeniUzhq", "Remember");

                            PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentReader, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                            // Each of the title prefix, title suffix and message is drawn at
                            // random from its localized array, so the wording changes between
                            // reminders.
                            String cfgTextMessageTitles = (appUtils.randomStringArrayItem(localeContext, ResIdsT.reminderTitlePrefixes) + " " + appUtils.randomStringArrayItem(localeContext, ResIdsT.reminderTitleSuffixes));
                            String cfgTextMessageText = appUtils.randomStringArrayItem(localeContext, ResIdsT.reminderMessages);
                            String cfgTextMessageBook = " " + cfgBName + " " + cfgCNumber;
                            String notificationTextConcat = cfgTextMessageText + cfgTextMessageBook + ", " + localeContext.getResources().getString(ResIdsC.notificationTitle);

                            Spannable sb = new SpannableString(notificationTextConcat);
                            // Bold runs from the end of the message to the end of the whole
                            // string. For a 12-character message, indexes 12 to the end are bold:
                            // the leading space, book name, chapter, comma and title.
                            int sbStart = cfgTextMessageText.length();
                            int sbStartBook = notificationTextConcat.length();
                            sb.setSpan(new StyleSpan(Typeface.BOLD), sbStart, sbStartBook, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                            //Use default small icon when option not selected
                            colorNotification = colorNotification == 0 ? ResIdsW.notificationIcon : colorNotification;
                            // BigTextStyle shows the whole spanned text when the notification is
                            // expanded.
                            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId).setSmallIcon(colorNotification).setLargeIcon(BitmapFactory.decodeResource(localeContext.getResources(), ResIdsW.notificationLargeIcon)).setContentTitle(cfgTextMessageTitles).setContentText(sb).setAutoCancel(true).setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_HIGH).setStyle(new NotificationCompat.BigTextStyle().bigText(sb));

                            //In order to play a sound in Android 7.1 or lower, add this line
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) if (cfgSoundUri != null)
                                notification.setSound(cfgSoundUri);

                            //In order to show a message in Android 8 or later - API 26 or higher.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                String cfgChannelName = localeContext.getResources().getString(ResIdsC.channelName);
                                int importance = NotificationManager.IMPORTANCE_HIGH;
                                NotificationChannel mChannel = new NotificationChannel(channelId, cfgChannelName, importance);
                                if (notificationManager != null) {
                                    AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
                                    if (cfgSoundUri != null && audioAttributes != null)
                                        mChannel.setSound(cfgSoundUri, audioAttributes);
                                    notificationManager.createNotificationChannel(mChannel);
                                }
                                notification.setChannelId(channelId);
                            }

                            Notification myNotification = notification.build();

                            if (notificationManager != null)
                                notificationManager.notify(appUtils.parseIntOr(channelNum, 1), myNotification);
                        }
            }
            }
            }
            //Scheduling next notification
            if (settings.isDailyVersesEnabled(context)) {
                // The daily verse is rescheduled on every run where it is enabled, whatever the
                // action was.
                reminderScheduler.scheduleDailyVerse(context);
            }
            // The reminder is only rescheduled from a reminder broadcast, so a daily-verse alarm
            // does not set up a second reminder chain.
            if (action.equals("3") && settings.isRememberEnabled(context)) {
                reminderScheduler.scheduleReminder(context, rememberCfg);
            }
        } finally {
            // Closing in finally releases the Realm opened on this worker thread on every path
            // after it was obtained, including exceptions in the branches.
            if (realm != null && !realm.isClosed()) realm.close();
        }
    }
}
