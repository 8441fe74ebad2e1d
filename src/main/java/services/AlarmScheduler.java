package services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.util.Calendar;

import app.ads.AppUtils;

/**
 * The daily-verse (request code and action "1") and reading-reminder (code and action "3")
 * alarms. Each is a broadcast to the receiver named relative to the app's package, e.g.
 * "notification.VerseNotificationReceiver".
 */
public enum AlarmScheduler {
    INSTANCE;

    private static final String RECEIVER = "notification.VerseNotificationReceiver";
    private static final long HOUR = 60L * 60 * 1000;

    /** "H:M" used while no time is stored. */
    public String getDefaultTime() {
        return "8:00";
    }

    /** Arms the next daily verse from the stored time ("verTime") and frequency ("verFreq"). */
    public void scheduleDailyVerse(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(context);
        String frequency = prefs != null ? prefs.getString("verFreq", "day") : "day";
        String time = PreferenceManager.getDefaultSharedPreferences(context).getString("verTime", getDefaultTime());
        if (time.equals("0:00")) {
            time = getDefaultTime();
        }
        setAlarm(time, context, frequency, RECEIVER, 1, "verTime", false);
    }

    /**
     * Arms the reading reminder "remember" days from now. With keepPending an armed reminder is
     * left as it is.
     */
    public void scheduleReminder(Context context, boolean keepPending) {
        if (context == null || (keepPending && pendingIntent(context, RECEIVER, 3, PendingIntent.FLAG_NO_CREATE) != null)) {
            return;
        }
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(context);
        int days = prefs != null ? prefs.getInt("remember", 5) : 5;
        if (days <= 0) {
            return;
        }
        arm(context, pendingIntent(context, RECEIVER, 3, PendingIntent.FLAG_UPDATE_CURRENT),
                System.currentTimeMillis() + days * 24 * HOUR);
    }

    /**
     * Replaces the alarm with this request code by one at the next "H:M" of the given frequency
     * (day, week, half, 2days, 2weeks); "never" or an unknown frequency only cancels it. With save
     * the time is stored under key in the default preferences.
     */
    public void setAlarm(String time, Context context, String frequency, String receiver, int requestCode, String key, boolean save) {
        if (context == null) {
            return;
        }
        if (save) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, time).apply();
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pending = pendingIntent(context, receiver, requestCode, PendingIntent.FLAG_NO_CREATE);
        if (pending != null) {
            if (alarmManager != null) {
                alarmManager.cancel(pending);
            }
            pending.cancel();
        }
        long period = periodOf(frequency);
        if (period <= 0) {
            return;
        }
        String[] parts = time.split(":");
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, AppUtils.INSTANCE.parseIntOr(parts[0], 0));
        at.set(Calendar.MINUTE, parts.length > 1 ? AppUtils.INSTANCE.parseIntOr(parts[1], 0) : 0);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        long trigger = at.getTimeInMillis();
        while (trigger <= System.currentTimeMillis()) {
            trigger += period;
        }
        arm(context, pendingIntent(context, receiver, requestCode, PendingIntent.FLAG_UPDATE_CURRENT), trigger);
    }

    private long periodOf(String frequency) {
        switch (frequency == null ? "" : frequency) {
            case "half":
                return 12 * HOUR;
            case "day":
                return 24 * HOUR;
            case "2days":
                return 48 * HOUR;
            case "week":
                return 7 * 24 * HOUR;
            case "2weeks":
                return 14 * 24 * HOUR;
            default:
                return 0;
        }
    }

    private PendingIntent pendingIntent(Context context, String receiver, int requestCode, int flags) {
        Intent intent = new Intent(String.valueOf(requestCode));
        intent.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + "." + receiver));
        return PendingIntent.getBroadcast(context, requestCode, intent, flags | PendingIntent.FLAG_IMMUTABLE);
    }

    private void arm(Context context, PendingIntent pending, long triggerAt) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null || pending == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, pending);
        }
    }
}
