package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ads2.PangleAdLoader;

import bible.teenagers.BibleApplication;

import i6.m_2;

/**
 * Show events for one loaded ad. It keeps the LoadCallback for the context and placement to retry
 * with.
 */
class ShowCallback extends m_2 {

    final LoadCallback loadCallback;
    final v6.a_2 ad;

    ShowCallback(LoadCallback loadCallback, v6.a_2 ad) {
        super();
        this.loadCallback = loadCallback;
        this.ad = ad;
    }

    @Override
    public void a() {
        Analytics.INSTANCE.logAdEvent("interstitial", "clicked", "admob", 0, "", null);
        BibleApplication.webViewPrewarmed = false;
        InterstitialAds.getLoadingFlag().set(false);
        InterstitialAds.getShowingFlag().set(false);
    }

    @Override
    public void b() {
        // Detaches this listener and drops the ad, so a closed ad is never shown again.
        ad.c(InterstitialAds.getCallback());
        InterstitialAds.setAdInstance(null);
        BibleApplication.webViewPrewarmed = false;
        InterstitialAds.getLoadingFlag().set(false);
        InterstitialAds.getShowingFlag().set(false);
    }

    @Override
    public void c(i6.b_2 error) {
        // A failed show counts toward the same 2-minute window as load failures. It retries on the
        // same 10 s and 15 s schedule.
        ad.c(InterstitialAds.getCallback());
        InterstitialAds.setAdInstance(null);
        BibleApplication.webViewPrewarmed = false;
        InterstitialAds.getShowingFlag().set(false);

        long now = System.currentTimeMillis();

        if (now - InterstitialAds.getLastFailTime() > 2 * 60_000) {
            InterstitialAds.setFailCount(0);
            InterstitialAds.setLastFailTime(now);
        }
        InterstitialAds.setFailCount(InterstitialAds.getFailCount() + 1);

        if (InterstitialAds.getFailCount() <= 2) {
            InterstitialAds.getLoadingFlag().set(false);
            InterstitialAds.cancelPending();
            InterstitialAds.setRetryHandler(new Handler(Looper.getMainLooper()));

            final Context context = loadCallback.context;
            final String placement = loadCallback.placement;

            InterstitialAds.setRetryRunnable(() -> InterstitialAds.load(context, placement));
            long delay = (InterstitialAds.getFailCount() == 1) ? 10_000 : 15_000;
            InterstitialAds.getRetryHandler().postDelayed(InterstitialAds.getRetryRunnable(), delay);

            if (InterstitialAds.getFailCount() == 1) {
                PangleAdLoader.initPlacement(loadCallback.context.getApplicationContext());
            }
        } else {
            InterstitialAds.getLoadingFlag().set(false);
        }
        Analytics.INSTANCE.logAdEvent("interstitial", "failed", "admob", error.a(), error.c(), null);
    }

    @Override
    public void e() {
        AppUtils.INSTANCE.resetDebugFlag();
    }
}
