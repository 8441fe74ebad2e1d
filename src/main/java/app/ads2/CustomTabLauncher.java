/*
 * Opens links in Chrome Custom Tabs. prepare binds to Chrome's custom-tabs service, warms it up on
 * a background thread, stores the new session through CachedRefHolder and tells it which URLs are
 * likely to open. openUrl builds a tracking URL, reads the session from
 * CachedRefHolder.getCached(), reuses or builds an intent for that session and posts the launch to
 * the main thread. It falls back to AppUtils.openUrl when Chrome is missing or the launch throws
 * ActivityNotFoundException.
 */
package app.ads2;

import app.ads.Analytics;
import app.ads.AppUtils;
import app.ads.CachedRefHolder;
import app.res2.ResIdsC;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import bible.teenagers.BibleApplication;

import java.util.ArrayList;
import java.util.List;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

public enum CustomTabLauncher {
    INSTANCE;

    private final AppUtils prefs = AppUtils.INSTANCE;
    /**
     * The last built intent and the session it was built with; buildCustomTabIntent rebuilds
     * whenever a different session object is passed.
     */
    private volatile CustomTabsIntent customTabsIntent = null;
    private volatile CustomTabsSession session = null;
    /**
     * Connection from the latest successful bind. It is read and written only inside the
     * main-looper task in prepare, which unbinds it before binding again.
     */
    private CustomTabsServiceConnection boundConnection = null;

    private CustomTabsIntent buildCustomTabIntent(Context ctx, CustomTabsSession cached){

        // Reuse needs the same session object by reference; a null session matches a cached null
        // session.
        if (customTabsIntent != null && session == cached) return customTabsIntent;

        int inbeAupb = prefs.getThemeColor(ctx, "inbeAupb");
        int mwheelsWant = prefs.getThemeColor(ctx, "mwheelsWant");

        CustomTabsIntent.Builder builder = (cached != null) ? new CustomTabsIntent.Builder(cached)
                : new CustomTabsIntent.Builder();

        CustomTabColorSchemeParams sch = new CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(inbeAupb)
                .setToolbarColor(inbeAupb)
                .setSecondaryToolbarColor(inbeAupb)
                .setNavigationBarDividerColor(mwheelsWant)
                .build();
        if (BibleApplication.slowDevice){
            // Zero resource ids mean no start or exit animations on slow devices.
            builder.setStartAnimations(ctx, 0, 0);
            builder.setExitAnimations(ctx, 0, 0);
        }
        builder.setDefaultColorSchemeParams(sch);
        builder.setUrlBarHidingEnabled(true);
        builder.setShowTitle(true);
        builder.setInstantAppsEnabled(true);
        builder.setShareState(CustomTabsIntent.SHARE_STATE_OFF);

        CustomTabsIntent i = builder.build();
        // Pinned to Chrome, so launchUrl throws ActivityNotFoundException if Chrome cannot take
        // it. NEW_TASK allows starting from a non-activity context.
        i.intent.setPackage("com.android.chrome");
        i.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        customTabsIntent = i;
        session = cached;
        return i;
    }

    private void launchCustomTab(Context ctx,CustomTabsIntent customTabsIntent,
                                 Uri uri, String utmUrl){
        // A missing handler for the pinned package is logged and the URL goes to AppUtils.openUrl;
        // the debug flag is reset on both paths.
        try {
            prefs.showToast(ctx, ctx.getString(ResIdsC.opening_link),
                    Toast.LENGTH_SHORT, Gravity.CENTER);
            customTabsIntent.launchUrl(ctx, uri);
            prefs.resetDebugFlag();
        } catch (ActivityNotFoundException ex) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
            Analytics.INSTANCE.logAdEvent("customtab", "failed", "chrome", 0, ex.getMessage(), null);
            prefs.openUrl(ctx, utmUrl);
            prefs.resetDebugFlag();
        }
    }
    public void prepare(Context ctx){

        // Does nothing on a slow device with banner ads on, with a null context, or when Chrome is
        // not installed.
        if ((BibleApplication.slowDevice && BibleApplication.bannerAdsEnabled)
                || ctx == null) return;

        final Context appCtx = ctx.getApplicationContext();
        // One-element array so the anonymous connection and its worker thread can share the
        // client.
        final CustomTabsClient[] holder = new CustomTabsClient[1];

        if (!app.ads2.AppUtils.INSTANCE.isChromeInstalled(ctx))
            return;

        try {
            CustomTabsServiceConnection conn = new CustomTabsServiceConnection() {
                @Override
                public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                    holder[0] = client;

                    // The connection callback runs on the main thread, so warmup and session
                    // creation move to a new thread.
                    new Thread(() -> {
                        try {
                            holder[0].warmup(0L);
                            // The session is cached even when null; mayLaunchUrl is then skipped.
                            CustomTabsSession session = holder[0].newSession(new CustomTabsCallback());
                            //Maintain a reference
                            CachedRefHolder.cstallEthbaa.setCached(session);
                            if (session != null) {
                                List<Bundle> otherLikelyBundles = new ArrayList<>();
                                Bundle apkPKnd = new Bundle();
                                apkPKnd.putParcelable("android.support.customtabs.otherurls.URL",
                                        Uri.parse(appCtx.getString(ResIdsC.base_url) + "p/"));
                                otherLikelyBundles.add(apkPKnd);
                                Bundle storeBnd = new Bundle();
                                storeBnd.putParcelable("android.support.customtabs.otherurls.URL",
                                        Uri.parse("https://play.google.com/store/apps/dev"));
                                otherLikelyBundles.add(storeBnd);
                                // Hints that base_url + "r/" is the next URL, with base_url + "p/"
                                // and the Play developer page as other likely URLs.
                                session.mayLaunchUrl(Uri.parse(appCtx.getString(ResIdsC.base_url) + "r/"), null,
                                        otherLikelyBundles);
                            }
                        } catch (Exception e) {
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }).start();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // On disconnect, the client and the cached session are both dropped, so
                    // openUrl builds its next intent without a session.
                    holder[0] = null;
                    CachedRefHolder.cstallEthbaa.setCached(null);
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());

            // Binding runs on the main looper. Any earlier connection is unbound first so at most
            // one is held, and the new one is kept only when bindCustomTabsService returns true.
            handler.post(() -> {
                try {
                    CustomTabsServiceConnection prev = boundConnection;
                    boundConnection = null;
                    if (prev != null) appCtx.unbindService(prev);
                    if (CustomTabsClient.bindCustomTabsService(appCtx, "com.android.chrome", conn)) {
                        boundConnection = conn;
                    }
                } catch (RuntimeException e) {
                    com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    Analytics.INSTANCE.logAdEvent("customtab", "failed", "chrome", 0, e.getMessage(), null);
                }
            });
        } catch (RuntimeException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            Analytics.INSTANCE.logAdEvent("customtab", "failed", "chrome", 0, e.getMessage(), null);
        }
    }
    public void openUrl(Context context, String path) {

        // The slow-device check comes before the null check, so only this path resets the debug
        // flag without opening anything.
        if (BibleApplication.slowDevice && BibleApplication.bannerAdsEnabled){
            prefs.resetDebugFlag();
            return;
        }
        if (context == null) {
            return;
        }

        // A null or empty path becomes base_url + "r"; then "/?i=" and the tracking string are
        // appended, e.g. path "x" gives "x/?i=" plus the tracking string.
        String subject = (path != null) ? path : "";
        String gPackage = context.getString(ResIdsC.base_url);

        if (subject.isEmpty()) {
            subject = gPackage + "r";
        }

        String uh = app.ads2.AppUtils.INSTANCE.getTrackingParams(
                context);

        String subj = subject + "/?i=" + uh;
        Uri parse = Uri.parse(subj);

        // The URL is built before the network check, but nothing opens while offline and the debug
        // flag is not reset.
        if (!app.ads2.AppUtils.INSTANCE.isNetworkAvailable(
                context)) return;

        if (app.ads2.AppUtils.INSTANCE.isChromeInstalled(context)) {

            CustomTabsSession session = CachedRefHolder.getCached();

            CustomTabsIntent customTabsIntent = buildCustomTabIntent(context, session);

            try {
                // Only posting errors are caught here; launch errors are handled inside
                // launchCustomTab on the main thread.
                new Handler(Looper.getMainLooper()).post(() ->
                        launchCustomTab(context, customTabsIntent,parse, subj)
                );
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else {
            // Without Chrome, the full tracking URL goes to AppUtils.openUrl directly.
            prefs.openUrl(context, subj);
            prefs.resetDebugFlag();

        }
    }
}
