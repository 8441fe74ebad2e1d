/*
 * Follows one loaded interstitial through its full-screen life and is attached by
 * LoadCallback.onAdLoaded. Click, dismissal and show failure release showingFlag, so the next show
 * can proceed, and each except show failure also clears loadingFlag directly. Dismissal and
 * failure also drop the stored ad, clear the prewarmed flag and detach this callback. A show
 * failure counts into the same two-minute failure window as load failures and schedules a retry
 * with the LoadCallback's context and placement.
 */
package app.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ads2.PangleAdLoader;

import bible.teenagers.BibleApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

class ShowCallback extends FullScreenContentCallback {

    final LoadCallback loadCallback;
    final InterstitialAd ad;

    ShowCallback(LoadCallback loadCallback, InterstitialAd ad) {
        super();
        this.loadCallback = loadCallback;
        this.ad = ad;
    }

    @Override
    public void onAdClicked() {
        // A click keeps the stored ad and this callback in place.
        Analytics.INSTANCE.logAdEvent("interstitial", "clicked", "admob", 0, "", null);
        BibleApplication.webViewPrewarmed = false;
        InterstitialAds.getLoadingFlag().set(false);
        InterstitialAds.getShowingFlag().set(false);
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // The ad's callback is replaced with the no-op one, so later events from this ad change no
        // shared state.
        ad.setFullScreenContentCallback(InterstitialAds.getCallback());
        InterstitialAds.setAdInstance(null);
        BibleApplication.webViewPrewarmed = false;
        InterstitialAds.getLoadingFlag().set(false);
        InterstitialAds.getShowingFlag().set(false);
    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError error) {
        ad.setFullScreenContentCallback(InterstitialAds.getCallback());
        InterstitialAds.setAdInstance(null);
        BibleApplication.webViewPrewarmed = false;
        InterstitialAds.getShowingFlag().set(false);

        long now = System.currentTimeMillis();

        if (now - InterstitialAds.getLastFailTime() > 2 * 60_000) {
            InterstitialAds.setFailCount(0);
            InterstitialAds.setLastFailTime(now);
        }
        InterstitialAds.setFailCount(InterstitialAds.getFailCount() + 1);

        // The first failure in a window retries after 10 s and initializes the Pangle placement,
        // the second retries after 15 s, and later ones schedule nothing.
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
        Analytics.INSTANCE.logAdEvent("interstitial", "failed", "admob", error.getCode(), error.getMessage(), null);
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // showingFlag stays set here; it is released only on click, dismissal or failure.
        AppUtils.INSTANCE.resetDebugFlag();
    }
}
