/*
 * Holds one AdMob interstitial in static state and coordinates its loading and showing with
 * LoadCallback, ShowCallback and a load timeout, all sharing that state through the package-level
 * getters and setters. load requests an ad on the main thread and arms a 20-second timeout, and a
 * shared completed flag lets only the first of callback and timeout act. Failures within a
 * two-minute window are counted; the first two schedule another load, and the first also
 * initializes a Pangle placement. show presents the stored ad only when one exists and
 * BibleApplication.webViewPrewarmed is true.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ads2.AdController;
import app.ads2.CustomTabLauncher;
import app.ads2.PangleAdLoader;
import app.res2.ResIdsC;

import bible.teenagers.BibleApplication;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InterstitialAds {
    /**
     * Callback with no overrides, installed on an ad after dismissal or a show failure in place of
     * its ShowCallback.
     */
    private static final FullScreenContentCallback emptyCallback = new FullScreenContentCallback() {
    };
    private static volatile InterstitialAd adInstance;
    private static Handler timeoutHandler;
    private static Handler retryHandler;
    private static Runnable timeoutRunnable;
    private static Runnable retryRunnable;
    /**
     * Start of the current two-minute failure window in wall-clock milliseconds; failCount counts
     * failures inside it.
     */
    private static long lastFailTime = 0;
    private static final AtomicBoolean loadingFlag = new AtomicBoolean(false);
    private static int failCount = 0;
    /**
     * Set while an ad show is in progress; show claims it, and ShowCallback releases it on click,
     * dismissal or failure.
     */
    private static final AtomicBoolean showingFlag = new AtomicBoolean(false);

    static FullScreenContentCallback getCallback() {
        return emptyCallback;
    }

    static Handler getRetryHandler() {
        return retryHandler;
    }

    static Handler getTimeoutHandler() {
        return timeoutHandler;
    }

    static Runnable getTimeoutRunnable() {
        return timeoutRunnable;
    }

    static int getFailCount() {
        return failCount;
    }

    static AtomicBoolean getLoadingFlag() {
        return loadingFlag;
    }

    static Runnable getRetryRunnable() {
        return retryRunnable;
    }

    static AtomicBoolean getShowingFlag() {
        return showingFlag;
    }

    static long getLastFailTime() {
        return lastFailTime;
    }

    static void setRetryHandler(Handler h) {
        retryHandler = h;
    }

    static void setFailCount(int val) {
        failCount = val;
    }

    static void setRetryRunnable(Runnable r) {
        retryRunnable = r;
    }

    static void setLastFailTime(long val) {
        lastFailTime = val;
    }

    static void cancelPending() {
        clearTimers();
    }

    static void setAdInstance(InterstitialAd ad) {
        storeAd(ad);
    }

    /**
     * Each pair is cancelled only when both handler and runnable are set, and then nulled so a
     * later call does nothing for it.
     */
    private static void clearTimers() {
        if (retryHandler != null && retryRunnable != null) {
            retryHandler.removeCallbacks(retryRunnable);
            retryHandler = null;
            retryRunnable = null;
        }
        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
            timeoutHandler = null;
            timeoutRunnable = null;
        }
    }

    private static void storeAd(InterstitialAd ad) {
        adInstance = ad;
    }

    public static InterstitialAd getAd() {
        return adInstance;
    }

    public static boolean show(final Context ctx, final AppCompatActivity currentActivity) {
        if (ctx == null) return false;
        // Only one caller gets past this point. The flag stays set after a successful show and is
        // released in the finally block when nothing was shown.
        if (!showingFlag.compareAndSet(false, true)) return false;
        boolean shown = false;
        try {
            if (app.ads2.AppUtils.INSTANCE.isExitingApp(ctx)) {
                CustomTabLauncher.INSTANCE.openUrl(ctx, "");
                shown = true;
            } else {
                // When isWithinHours(1, lastRefreshMillis) is false, the stored ad and the
                // prewarmed flag are cleared and AdController is asked for a new interstitial;
                // lastRefreshMillis is set by LoadCallback.onAdLoaded.
                if (!AppUtils.INSTANCE.isWithinHours(1, BibleApplication.lastRefreshMillis)) {
                    BibleApplication.webViewPrewarmed = false;
                    storeAd(null);
                    AdController.getInstance().showInterstitial(ctx, ctx.getResources().getString(ResIdsC.interstitialUnitId));
                }
                final InterstitialAd adToShow = getAd();
                if (adToShow != null && BibleApplication.webViewPrewarmed) {
                    try {
                        adToShow.show(currentActivity);
                        shown = true;
                    } catch (Exception ex) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
                        BibleApplication.webViewPrewarmed = false;
                        storeAd(null);
                    }
                } else {
                    shown = false;
                }
            }
        } finally {
            if (!shown) showingFlag.set(false);
        }
        return shown;
    }

    public static void load(Context ctx, String placementId) {
        if (ctx == null) ctx = BibleApplication.getAppContext();
        if (ctx == null) return;

        // A finishing or destroyed activity is swapped for the application context, so the ad
        // request and any retries hold no dead activity.
        if (ctx instanceof Activity) {
            Activity activity = (Activity) ctx;
            if (activity.isFinishing() || activity.isDestroyed()) {
                ctx = ctx.getApplicationContext();
            }
        }

        // Loading stops here while a load is in flight, when there is no user, or when the last
        // network check set serviceRunning to false.
        if (loadingFlag.get() || !BibleApplication.hasUser || !BibleApplication.serviceRunning) return;
        loadingFlag.set(true);

        // Shared by LoadCallback and the timeout; the first to flip it handles the outcome and the
        // other does nothing.
        final AtomicBoolean completed = new AtomicBoolean(false);
        final Context finalCtx = ctx;
        final String finalPlacementId = placementId;

        final InterstitialAdLoadCallback adLoadCallback = new LoadCallback(completed, finalCtx, finalPlacementId);

        AdRequest adRequest = new AdRequest.Builder().build();

        new Handler(Looper.getMainLooper()).post(
                () -> InterstitialAd.load(finalCtx, finalPlacementId, adRequest, adLoadCallback));

        if (timeoutHandler != null && timeoutRunnable != null) {
            timeoutHandler.removeCallbacks(timeoutRunnable);
        }
        timeoutHandler = new Handler(Looper.getMainLooper());
        // Gives up on the load after 20 seconds and schedules a retry
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (completed.compareAndSet(false, true)) {
                    InterstitialAds.getLoadingFlag().set(false);
                    Analytics.INSTANCE.logAdEvent("interstitial", "timeout", "admob", 0, "Timeout 20s", null);
                    InterstitialAds.setAdInstance(null);
                    BibleApplication.webViewPrewarmed = false;

                    long now = System.currentTimeMillis();

                    // Window reset: with lastFailTime 0 the first failure always opens a new
                    // window, and a failure more than two minutes after the window began restarts
                    // the count.
                    if (now - InterstitialAds.getLastFailTime() > 2 * 60_000) {
                        InterstitialAds.setFailCount(0);
                        InterstitialAds.setLastFailTime(now);
                    }
                    InterstitialAds.setFailCount(InterstitialAds.getFailCount() + 1);

                    // The first timeout in a window retries after 15 s and initializes the Pangle
                    // placement, the second retries after 20 s, and a third gets no retry.
                    if (InterstitialAds.getFailCount() <= 2) {
                        // This also clears the timeout fields, including the runnable that is now
                        // running.
                        InterstitialAds.cancelPending();
                        InterstitialAds.setRetryHandler(new Handler(Looper.getMainLooper()));
                        InterstitialAds.setRetryRunnable(() -> InterstitialAds.load(finalCtx, finalPlacementId));
                        long delay = (InterstitialAds.getFailCount() == 1) ? 15_000 : 20_000;
                        InterstitialAds.getRetryHandler().postDelayed(
                                InterstitialAds.getRetryRunnable(), delay);

                        if (InterstitialAds.getFailCount() == 1) {
                            PangleAdLoader.initPlacement(finalCtx.getApplicationContext());
                        }
                    }
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, 20_000);
    }
}
