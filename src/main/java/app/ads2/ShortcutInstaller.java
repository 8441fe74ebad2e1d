/*
 * Asks the launcher to add a home-screen shortcut that starts PrincesTempted, and reports whether
 * the shortcut feature is switched on. installShortcut uses the pinned-shortcut API from Android O
 * onward and the INSTALL_SHORTCUT broadcast before that. Both paths store the app version setting
 * under "shorcutInstalled" and log an analytics event. isShortcutEnabled reads a separate
 * "shortcut" preference whose default comes from a string resource.
 */
package app.ads2;

import app.ads.Analytics;
import app.ads2.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.graphics.drawable.Icon;
import android.os.Handler;
import android.os.Looper;

import bible.teenagers.BibleApplication;
import bible.teenagers.temptinivok.PrincesTempted;

import app.res2.Drawables;
import app.res2.Strings;

public enum ShortcutInstaller {
    INSTANCE;

    public boolean isShortcutEnabled(Context context) {
        // Falls back to the application context; the result is false only when neither context
        // exists or the stored value is not 1.
        Context ctx = context != null ? context : BibleApplication.getAppContext();
        if (ctx == null) return false;
        // Enabled when the stored "shortcut" flag is 1; without preferences it counts as enabled
        android.content.SharedPreferences p = app.ads.AppUtils.INSTANCE.getPreferences(ctx);
        if (p != null) {
            // The default is the shortcut_default string passed to parseIntOr with 1 as its second
            // argument; a stored value always takes precedence.
            int shortcutPref = p.getInt("shortcut", app.ads.AppUtils.INSTANCE.parseIntOr(ctx.getString(Strings.shortcut_default),1));
            return shortcutPref == 1;
        }
        return true;
    }

    public void installShortcut(Context context) {
        // Needs a live Activity: a plain context, or a finishing or destroyed activity, returns at
        // once.
        if (context == null || !(context instanceof Activity)) return;
        Activity act = (Activity) context;
        if (act.isFinishing() || act.isDestroyed()) return;

        final android.content.SharedPreferences preferences = app.ads.AppUtils.INSTANCE.getPreferences(context);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // A new single-thread executor looks up ShortcutManager off the calling thread;
            // shutdown in finally lets the queued task finish but accepts no more work.
            java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newSingleThreadExecutor();
            try {
                executor.execute(() -> {
                    android.content.pm.ShortcutManager sm = context.getSystemService(android.content.pm.ShortcutManager.class);
                    if (sm == null) return;
                    if (sm.isRequestPinShortcutSupported()) {
                        // Building and requesting the pin moves back to the main thread, where the
                        // activity is checked again because it may have finished while the
                        // background task ran.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            if (act.isFinishing() || act.isDestroyed()) return;
                            Intent shortcutIntent = new Intent(context.getApplicationContext(), PrincesTempted.class);
                            shortcutIntent.setAction("android.intent.action.MAIN");
                            shortcutIntent.putExtra("duplicate", false);
                            // The shortcut id is the same string as its short label.
                            ShortcutInfo pinShortcutInfo = new ShortcutInfo.Builder(context, context.getString(Strings.shortcut_label))
                                    .setShortLabel(context.getString(Strings.shortcut_label))
                                    .setLongLabel(context.getString(Strings.shortcut_long_label))
                                    .setIntent(shortcutIntent)
                                    .setIcon(Icon.createWithResource(context, Drawables.shortcut_icon))
                                    .build();
                            try {
                                // An IllegalStateException here skips both the preference write
                                // and the analytics event.
                                sm.requestPinShortcut(pinShortcutInfo, null);
                                if (preferences != null) {
                                    preferences.edit().putInt("shorcutInstalled", AppUtils.INSTANCE.getAppVersionSetting(context)).apply();
                                }
                                Analytics.INSTANCE.logAction("Icon","Installed",String.valueOf(AppUtils.INSTANCE.getAppVersionSetting(context)));
                            } catch (IllegalStateException ignored) { }
                        });
                    }
                });
            } catch (Exception ignored) {
            } finally {
                executor.shutdown();
            }
        } else {
            // Before O, the launcher broadcast carries the name, icon resource and launch intent
            // as extras on an outer intent.
            Intent addShortcutIntent = new Intent();
            Intent shortcutIntent = new Intent(context, PrincesTempted.class);
            shortcutIntent.setAction("android.intent.action.MAIN");
            addShortcutIntent.putExtra("android.intent.extra.shortcut.NAME", context.getString(Strings.shortcut_label));
            addShortcutIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE",
                    Intent.ShortcutIconResource.fromContext(context.getApplicationContext(), Drawables.shortcut_icon));
            addShortcutIntent.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
            addShortcutIntent.putExtra("duplicate", false);
            addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            // Sent through the application context; the install is recorded and logged right after
            // sending, with no confirmation that any launcher acted on it.
            context.getApplicationContext().sendBroadcast(addShortcutIntent);
            if (preferences != null) {
                preferences.edit().putInt("shorcutInstalled", AppUtils.INSTANCE.getAppVersionSetting(context)).apply();
            }
            Analytics.INSTANCE.logAction("Icon","Installed",String.valueOf(AppUtils.INSTANCE.getAppVersionSetting(context)));
        }
    }
}
