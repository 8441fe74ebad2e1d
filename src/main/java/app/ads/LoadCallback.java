/*
 * Receives the outcome of one InterstitialAd.load started by InterstitialAds.load and races the
 * load timeout through the shared completed flag, so only one side acts. On success it stores the
 * ad, sets the prewarmed flag and lastRefreshMillis, clears the failure window and pending timers,
 * and attaches a ShowCallback. On failure it drops any stored ad and counts into the shared
 * failure window, retrying on the first two failures.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ads2.PangleAdLoader;

import bible.teenagers.BibleApplication;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.atomic.AtomicBoolean;

class LoadCallback extends InterstitialAdLoadCallback {
    final AtomicBoolean completed;
    final Context context;
    final String placement;

    LoadCallback(AtomicBoolean completed, Context context, String placement) {
        super();
        this.completed = completed;
        this.context = context;
        this.placement = placement;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        if (completed.compareAndSet(false, true)) {
            // The timeout no longer needs to fire once the load has answered.
            if (InterstitialAds.getTimeoutHandler() != null && InterstitialAds.getTimeoutRunnable() != null)
                InterstitialAds.getTimeoutHandler().removeCallbacks(InterstitialAds.getTimeoutRunnable());

            InterstitialAds.setAdInstance(null);
            BibleApplication.webViewPrewarmed = false;

            long now = System.currentTimeMillis();
            if (now - InterstitialAds.getLastFailTime() > 2 * 60_000) {
                InterstitialAds.setFailCount(0);
                InterstitialAds.setLastFailTime(now);
            }
            InterstitialAds.setFailCount(InterstitialAds.getFailCount() + 1);

            // The first failure in a window retries after 10 s and initializes the Pangle
            // placement, and the second retries after 15 s; from the third on, only the loading
            // flag is cleared.
            if (InterstitialAds.getFailCount() <= 2) {
                InterstitialAds.getLoadingFlag().set(false);
                InterstitialAds.cancelPending();
                InterstitialAds.setRetryHandler(new Handler(Looper.getMainLooper()));
                InterstitialAds.setRetryRunnable(() -> InterstitialAds.load(context, placement));
                long delay = (InterstitialAds.getFailCount() == 1) ? 10_000 : 15_000;
                InterstitialAds.getRetryHandler().postDelayed(InterstitialAds.getRetryRunnable(), delay);

                if (InterstitialAds.getFailCount() == 1) {
                    PangleAdLoader.initPlacement(context.getApplicationContext());
                }
            } else {
                InterstitialAds.getLoadingFlag().set(false);
            }
            // Every failure that wins the race is logged, whether or not a retry was scheduled.
            Analytics.INSTANCE.logAdEvent("interstitial", "failed", "admob", error.getCode(), error.getMessage(), null);
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        if (completed.compareAndSet(false, true)) {
            if (InterstitialAds.getTimeoutHandler() != null && InterstitialAds.getTimeoutRunnable() != null)
                InterstitialAds.getTimeoutHandler().removeCallbacks(InterstitialAds.getTimeoutRunnable());

            BibleApplication.webViewPrewarmed = true;
            // InterstitialAds.show passes this time to isWithinHours with a one-hour limit before
            // showing.
            BibleApplication.lastRefreshMillis = System.currentTimeMillis();
            InterstitialAds.getLoadingFlag().set(false);
            InterstitialAds.setAdInstance(ad);
            // Removes any retry still scheduled from an earlier failure, since an ad is now ready.
            InterstitialAds.cancelPending();
            InterstitialAds.setFailCount(0);
            InterstitialAds.setLastFailTime(0);
            // ShowCallback keeps this callback so it can reuse its context and placement when
            // scheduling a retry after a show failure.
            ad.setFullScreenContentCallback(new ShowCallback(this, ad));
        }
    }
}
