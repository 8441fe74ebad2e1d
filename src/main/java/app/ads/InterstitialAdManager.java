/*
 * Holds one interstitial ad in static state and loads it through the PAG SDK, with a 20-second
 * timeout and at most two delayed reloads inside each two-minute failure window. loadAd and showAd
 * share flags: loading blocks overlapping loads, showing blocks overlapping shows, and
 * BibleApplication.reviewPrompted marks a loaded ad as ready to show. The load listener, the
 * timeout runnable and the ad's interaction listener reset these flags. timeoutHandler and
 * timeoutTask hold the delayed reload, while retryHandler and retryTask hold the 20-second load
 * timeout, and both are posted on the main looper.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import bible.teenagers.BibleApplication;

import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAd;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialAdLoadListener;
import com.bytedance.sdk.openadsdk.api.interstitial.PAGInterstitialRequest;

import app.res2.ResIdsC;

import app.ads2.AppUtils;
import app.ads2.CustomTabLauncher;

public abstract class InterstitialAdManager {
    /**
     * The field is volatile so that an ad stored by a callback is seen by showAd on another
     * thread.
     */
    private static volatile PAGInterstitialAd interstitialAd;
    private static final java.util.concurrent.atomic.AtomicBoolean loading = new java.util.concurrent.atomic.AtomicBoolean(
            false);
    private static Handler timeoutHandler;
    private static Runnable timeoutTask;
    private static Handler retryHandler;
    private static Runnable retryTask;
    /**
     * failCount counts failures in the current window, and lastFailTime marks when that window
     * began (0 means no failure yet).
     */
    private static int failCount = 0;
    private static long lastFailTime = 0;
    // ── Reklam gösterim durum bayrağı ──
    // showing=true iken yeni bir showAd çağrısı reklam göstermez
    private static final java.util.concurrent.atomic.AtomicBoolean showing = new java.util.concurrent.atomic.AtomicBoolean(
            false);

    // ── Yardımcılar ──
    static int getFailCount() {
        return failCount;
    }

    static Handler getTimeoutHandler() {
        return timeoutHandler;
    }

    static Handler getRetryHandler() {
        return retryHandler;
    }

    static Runnable getRetryTask() {
        return retryTask;
    }

    static java.util.concurrent.atomic.AtomicBoolean getLoading() {
        return loading;
    }

    static Runnable getTimeoutTask() {
        return timeoutTask;
    }

    static java.util.concurrent.atomic.AtomicBoolean getShowing() {
        return showing;
    }

    static void setFailCount(int v) {
        failCount = v;
    }

    static void setTimeoutHandler(Handler h) {
        timeoutHandler = h;
    }

    static void setTimeoutTask(Runnable r) {
        timeoutTask = r;
    }

    static long getLastFailTime() {
        return lastFailTime;
    }

    static void setLastFailTime(long t) {
        lastFailTime = t;
    }

    /**
     * Aktif timeout/retry task'larını temizle.
     */
    static void cancelAll() {
        // A handler and task pair is removed and nulled only when both are set.
        cancelCallbacks();
    }

    /**
     * Reklam göster; süresi dolmuşsa reklamı yeniden yükle.
     * Gösterim başlatıldıysa true döner; bu durumda bayrak açık kalır.
     */
    public static boolean showAd(Context ctx, AppCompatActivity act) {
        if (ctx == null)
            return false;
        // ── Çift-gösteri koruması ──
        // Aynı anda birden fazla showAd çağrısını önler.
        if (!showing.compareAndSet(false, true))
            return false;
        boolean shown = false;
        try {
            // This path counts as shown, but no ad callback follows, so the showing flag is cleared here.
            if (AppUtils.INSTANCE.isExitingApp(ctx)) {
                // The tab is opened with an empty URL string.
                CustomTabLauncher.INSTANCE.openUrl(ctx, "");
                shown = true;
                showing.set(false);
                return true;
            }
            // firstStartMillis is reset on each successful load. Once the one-hour check fails,
            // the held ad is dropped and a load starts; that load is asynchronous, so this call
            // then finds no ad and returns false.
            if (!app.ads.AppUtils.INSTANCE.isWithinHours(1, BibleApplication.firstStartMillis)) {
                BibleApplication.reviewPrompted = false;
                setAd(null);
                loadAd(ctx.getResources().getString(ResIdsC.interstitialAdUnit));
            }

            // An ad is shown only when it exists and reviewPrompted is true, which onAdLoaded sets
            // together with the ad.
            if (getAd() != null && BibleApplication.reviewPrompted) {
                shown = true;
                // showing stays true after this until onAdClicked or onAdDismissed clears it.
                getAd().show(act);
            }

            return shown;
        } finally {
            // Gösterim başarısız oldu, bayrak sıfırla
            if (!shown) {
                showing.set(false);
            }
        }
    }

    private static void cancelCallbacks() {
        if (timeoutHandler != null && timeoutTask != null) {
            timeoutHandler.removeCallbacks(timeoutTask);
            timeoutHandler = null;
            timeoutTask = null;
        }
        if (retryHandler != null && retryTask != null) {
            retryHandler.removeCallbacks(retryTask);
            retryHandler = null;
            retryTask = null;
        }
    }

    public static PAGInterstitialAd getAd() {
        return interstitialAd;
    }

    public static void setAd(PAGInterstitialAd ad) {
        interstitialAd = ad;
    }

    /**
     * Reklam yükle.
     * Hata veya 20 sn zaman aşımında, 2 dakikalık pencere içinde en fazla iki kez yeniden dener.
     */
    public static void loadAd(String adUnitId) {
        // No load starts while one is pending, or when BibleApplication.hasUser or BibleApplication.serviceRunning is false.
        if (loading.get() || !BibleApplication.hasUser || !BibleApplication.serviceRunning)
            return;
        // loading is cleared by onAdLoaded, by onError and by the timeout runnable, so a later
        // call can load again.
        loading.set(true);
        // Yükleme sonucu ile zaman aşımından yalnızca biri işlenir
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean(false);

        PAGInterstitialRequest request = new PAGInterstitialRequest();
        PAGInterstitialAd.loadAd(adUnitId, request, new PAGInterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(PAGInterstitialAd ad) {
                if (!done.compareAndSet(false, true))
                    return;
                // This stops the 20-second timeout for the load that just finished.
                if (getRetryHandler() != null && getRetryTask() != null) {
                    getRetryHandler().removeCallbacks(getRetryTask());
                }
                BibleApplication.reviewPrompted = true;
                // This restarts the one-hour age window that showAd checks.
                BibleApplication.firstStartMillis = System.currentTimeMillis();
                getLoading().set(false);
                setAd(ad);
                // cancelAll also removes any pending reload, and setting failCount and
                // lastFailTime to 0 starts the failure window fresh.
                cancelAll();
                setFailCount(0);
                setLastFailTime(0);

                // Interstitial gösterimini izle
                ad.setAdInteractionListener(new PAGInterstitialAdInteractionListener() {
                    @Override
                    public void onAdShowed() {
                        app.ads.AppUtils.INSTANCE.resetDebugFlag();
                    }

                    @Override
                    public void onAdClicked() {
                        Analytics.INSTANCE.logAction("Pangle", "Interstitial", "Clicked");
                        // Clicking clears the flags but keeps the ad object; because
                        // reviewPrompted is now false, showAd will not show it again.
                        BibleApplication.reviewPrompted = false;
                        getLoading().set(false);
                        getShowing().set(false);
                    }

                    @Override
                    public void onAdDismissed() {
                        // With the ad dropped, showAd itself starts a new load only after the
                        // one-hour check fails.
                        setAd(null);
                        BibleApplication.reviewPrompted = false;
                        getLoading().set(false);
                        getShowing().set(false);
                    }
                });
            }

            @Override
            public void onError(int code, String msg) {
                if (!done.compareAndSet(false, true))
                    return;
                if (getRetryHandler() != null && getRetryTask() != null) {
                    getRetryHandler().removeCallbacks(getRetryTask());
                }
                setAd(null);
                BibleApplication.reviewPrompted = false;
                long now = System.currentTimeMillis();
                // The window is measured from its first failure. For example, a failure at time T
                // with lastFailTime 0 resets the window and counts 1, with a reload after 10 s; a
                // second failure within two minutes counts 2, with a reload after 15 s; a third
                // sets no reload. A failure more than two minutes after T starts again at 1.
                if (now - getLastFailTime() > 120_000) { // 2 dakika geçtiyse sayacı sıfırla
                    setFailCount(0);
                    setLastFailTime(now);
                }
                setFailCount(getFailCount() + 1);
                if (getFailCount() <= 2) {
                    // loading is cleared before the reload is posted, otherwise the delayed loadAd
                    // would return at its first guard.
                    getLoading().set(false);
                    cancelAll();
                    setTimeoutHandler(new Handler(Looper.getMainLooper()));
                    setTimeoutTask(() -> loadAd(adUnitId));
                    long delay = getFailCount() == 1 ? 10_000 : 15_000;
                    getTimeoutHandler().postDelayed(getTimeoutTask(), delay);
                } else {
                    getLoading().set(false);
                }
                Analytics.INSTANCE.logAction("Pangle", "Interstitial", "Failed: " + msg);
            }
        });

        // Önceki zaman aşımını iptal et, yenisini kur
        if (retryHandler != null && retryTask != null)
            retryHandler.removeCallbacks(retryTask);
        // The timeout is armed after loadAd is called, and it is replaced on each call, so only
        // the newest load has a live timeout.
        retryHandler = new Handler(Looper.getMainLooper());
        retryTask = new Runnable() {
            @Override
            public void run() {
                if (!done.compareAndSet(false, true))
                    return;
                // The timeout clears loading before deciding on a reload. Its reload delays are 15
                // s for the first failure and 20 s for the second.
                getLoading().set(false);
                Analytics.INSTANCE.logAdEvent("interstitial", "timeout", "pangle", 0, "Timeout 20s", null);
                setAd(null);
                BibleApplication.reviewPrompted = false;
                long now = System.currentTimeMillis();
                if (now - getLastFailTime() > 120_000) {
                    setFailCount(0);
                    setLastFailTime(now);
                }
                setFailCount(getFailCount() + 1);
                if (getFailCount() <= 2) {
                    cancelAll();
                    setTimeoutHandler(new Handler(Looper.getMainLooper()));
                    setTimeoutTask(() -> loadAd(adUnitId));
                    long delay = getFailCount() == 1 ? 15_000 : 20_000;
                    getTimeoutHandler().postDelayed(getTimeoutTask(), delay);
                }
            }
        };
        // The 20000 ms timeout wins only if neither load callback has set done first.
        retryHandler.postDelayed(retryTask, 20000);
    }
}
