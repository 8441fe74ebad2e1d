package ads;

import android.content.Context;

import services.AlarmScheduler;

/** Arms the daily-verse and reading-reminder alarms once the app has been running a while. */
public enum RememberedVerseHelper {
    INSTANCE;

    public void update(Context context) {
        if (context == null) return;
        app.ads2.AppUtils settings = app.ads2.AppUtils.INSTANCE;
        if (settings.isDailyVersesEnabled(context)) {
            AlarmScheduler.INSTANCE.scheduleDailyVerse(context);
        }
        if (settings.isRememberEnabled(context)) {
            AlarmScheduler.INSTANCE.scheduleReminder(context, false);
        }
    }
}
