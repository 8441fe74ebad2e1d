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

import s.a_2;
import s.b_2;
import s.c_2;
import s.d_2;
import s.e_2;
import s.f_2;

/**
 * Enum singleton. The built intent and its session are cached together.
 */
public enum CustomTabLauncher {
    cstallEthbaa;

    private final AppUtils prefs = AppUtils.cstallEthbaa;
    private volatile d_2 customTabsIntent = null;
    private volatile f_2 session = null;

    private d_2 buildCustomTabIntent(Context ctx, f_2 cached){

        // The cached intent is reused only while the session is the same object; any other session
        // rebuilds it.
        if (customTabsIntent != null && session == cached) return customTabsIntent;

        int inbeAupb = prefs.getThemeColor(ctx, "inbeAupb");
        int mwheelsWant = prefs.getThemeColor(ctx, "mwheelsWant");

        d_2.e_2 builder = (cached != null) ? new d_2.e_2(cached)
                : new d_2.e_2();

        a_2 sch = new a_2.a_3()
                .b(inbeAupb)
                .e(inbeAupb)
                .d(inbeAupb)
                .c(mwheelsWant)
                .a();
        if (BibleApplication.slowDevice){
            builder.o(ctx, 0, 0);
            builder.f(ctx, 0, 0);
        }
        builder.e(sch);
        builder.p(true);
        builder.n(true);
        builder.i(true);
        builder.m(2);

        d_2 i = builder.a();
        // The intent is pinned to the browser package. It starts a new task because ctx need not
        // be an activity, and it stays out of recents.
        i.a.setPackage("com.android.chrome");
        i.a.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.a.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        customTabsIntent = i;
        session = cached;
        return i;
    }

    /**
     * On ActivityNotFoundException, the same URL string opens through prefs.openUrl. The debug
     * flag is reset on both paths.
     */
    private void launchCustomTab(Context ctx,d_2 customTabsIntent,
                                 Uri uri, String utmUrl){
        try {
            prefs.showToast(ctx, ctx.getString(ResIdsC.opening_link),
                    Toast.LENGTH_SHORT, Gravity.CENTER);
            customTabsIntent.b(ctx, uri);
            prefs.resetDebugFlag();
        } catch (ActivityNotFoundException ex) {
            com.google.firebase.crashlytics.a_2.b().e(ex);
            Analytics.cstallEthbaa.logAdEvent("customtab", "failed", "chrome", 0, ex.getMessage(), null);
            prefs.openUrl(ctx, utmUrl);
            prefs.resetDebugFlag();
        }
    }
    /**
     * Returns early on slow devices with ads enabled, with a null context, or when the browser is
     * missing. Binding is posted to the main thread. Warm-up and session creation run on a new
     * thread so the connection callback returns at once.
     */
    public void warmUpChrome(Context ctx){

        if ((BibleApplication.slowDevice && BibleApplication.bannerAdsEnabled)
                || ctx == null) return;

        final c_2[] holder = new c_2[1];

        if (!DeviceInfo.cstallEthbaa.isChromeInstalled(ctx))
            return;

        try {
            e_2 conn = new e_2() {
                @Override
                public void a(ComponentName name, c_2 client) {
                    holder[0] = client;

                    new Thread(() -> {
                        try {
                            holder[0].g(0L);
                            f_2 session = holder[0].e(new b_2());
                            //Maintain a reference
                            CachedRefHolder.cstallEthbaa.setCached(session);
                            if (session != null) {
                                // Extra likely URLs are passed along with the main "r/" URL to
                                // session.g.
                                List<Bundle> otherLikelyBundles = new ArrayList<>();
                                Bundle apkPKnd = new Bundle();
                                apkPKnd.putParcelable("android.support.customtabs.otherurls.URL",
                                        Uri.parse(ctx.getString(ResIdsC.base_url) + "p/"));
                                otherLikelyBundles.add(apkPKnd);
                                Bundle storeBnd = new Bundle();
                                storeBnd.putParcelable("android.support.customtabs.otherurls.URL",
                                        Uri.parse("https://play.google.com/store/apps/dev"));
                                otherLikelyBundles.add(storeBnd);
                                session.g(Uri.parse(ctx.getString(ResIdsC.base_url) + "r/"), null,
                                        otherLikelyBundles);
                            }
                        } catch (Exception e) {
                            com.google.firebase.crashlytics.a_2.b().e(e);
                        }
                    }).start();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    holder[0] = null;
                    CachedRefHolder.cstallEthbaa.setCached(null);
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(() -> {
                try {
                    c_2.a(ctx, "com.android.chrome", conn);
                } catch (RuntimeException e) {
                    com.google.firebase.crashlytics.a_2.b().e(e);
                    Analytics.cstallEthbaa.logAdEvent("customtab", "failed", "chrome", 0, e.getMessage(), null);
                }
            });
        } catch (RuntimeException e) {
            com.google.firebase.crashlytics.a_2.b().e(e);
            Analytics.cstallEthbaa.logAdEvent("customtab", "failed", "chrome", 0, e.getMessage(), null);
        }
    }
    /**
     * A null or empty path opens base_url + "r/". Tracking params are appended as "/?i=", so path
     * "…/x" becomes "…/x/?i=" plus the params. When offline it returns without resetting the debug
     * flag.
     */
    public void openUrl(Context context, String path) {

        if (BibleApplication.slowDevice && BibleApplication.bannerAdsEnabled){
            prefs.resetDebugFlag();
            return;
        }
        if (context == null) {
            return;
        }

        String subject = (path != null) ? path : "";
        String gPackage = context.getString(ResIdsC.base_url);

        if (subject.isEmpty()) {
            subject = gPackage + "r/";
        }

        String uh = DeviceInfo.cstallEthbaa.getTrackingParams(
                context);

        String subj = subject + "/?i=" + uh;
        Uri parse = Uri.parse(subj);

        if (!DeviceInfo.cstallEthbaa.isNetworkAvailable(
                context)) return;

        if (DeviceInfo.cstallEthbaa.isChromeInstalled(context)) {

            f_2 session = CachedRefHolder.getCached();

            d_2 customTabsIntent = buildCustomTabIntent(context, session);

            try {
                // The launch is posted to the main looper so callers on any thread can open links.
                new Handler(Looper.getMainLooper()).post(() ->
                        launchCustomTab(context, customTabsIntent,parse, subj)
                );
            } catch (Exception e) {
                com.google.firebase.crashlytics.a_2.b().e(e);
            }

        } else {
            prefs.openUrl(context, subj);
            prefs.resetDebugFlag();

        }
    }
}
