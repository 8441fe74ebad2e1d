/*
 * Keeps at most one app-open ad and shows it on request, tracking the foreground activity through
 * lifecycle callbacks. loadAdFor records the activity and starts a load only when banner ads and
 * the network are on, no fresh ad is held and the cooldown has passed. The load callback keeps the
 * ad only while the "PrincesTempted" activity is in front. showAdThen later shows that ad on the
 * tracked activity and runs the caller's callback once it closes, fails or cannot be shown. The
 * held-ad reference, the loading flag, shared flags on BibleApplication and the shown time in
 * preferences coordinate these steps.
 */
package app.ads2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.ads.Analytics;

import bible.teenagers.BibleApplication;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.res2.RString;

/** Prepares and shows app-open ads. */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks {

  /**
   * Shared no-op callback, passed to ad.c in place of the show callbacks each time a held ad is closed,
   * fails or is discarded.
   */
  private static final FullScreenContentCallback EMPTY_CALLBACK = new FullScreenContentCallback() {};

  private final app.ads.AppUtils settings = app.ads.AppUtils.INSTANCE;
  private final Application application = BibleApplication.getInstance();
  private final Context context = application.getApplicationContext();
  private final String adUnitId;
  private final SharedPreferences prefs;
  /**
   * Holds the loaded ad between load and show, or null when none is held. It is set by the load
   * callback and cleared on dismissal, show failure, load failure and discardAd.
   */
  private final AtomicReference appOpenAdRef = new AtomicReference<>(null);
  /**
   * Claimed by showAdOrRun through compareAndSet. It stays set until the ad is dismissed, fails to
   * show or is discarded.
   */
  private final AtomicBoolean loading = new AtomicBoolean(false);
  /**
   * The most recently created, started or resumed activity, held weakly so the manager does not
   * keep it alive. It is cleared only when that same activity is destroyed.
   */
  private WeakReference activityRef;

  public interface Callback {
    void onComplete();
  }

  /**
   * Runs once, from InstanceHolder. Lifecycle tracking starts here, so activity changes before the
   * first getInstance call are not seen.
   */
  private AppOpenManager() {
    application.registerActivityLifecycleCallbacks(this);
    BibleApplication.appOpenManagerStarted = true;
    adUnitId = context.getResources().getString(RString.app_open_ad_unit_id);
    prefs = settings.getPreferences(context);
  }

  private boolean canShowAd() {
    return hasFreshAd() && isCooldownElapsed();
  }

  private AppOpenAd.AppOpenAdLoadCallback createLoadCallback() {
    return new AppOpenAd.AppOpenAdLoadCallback() {
      @Override
      public void onAdLoaded(AppOpenAd ad) {
        c(ad);
      }

      // Called from onAdLoaded. It clears the shared loading flag first so that a later loadAdFor
      // can request again, whichever branch follows.
      public void c(AppOpenAd ad) {
        BibleApplication.appOpenLoading = false;
        Activity activity = (activityRef != null) ? (Activity) activityRef.get() : null;
        // The ad is only kept while the PrincesTempted activity is in front.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
            || !activity.getClass().getSimpleName().equals("PrincesTempted")) {
          // Stored only so that discardAd can detach the ad and release the show flag with it.
          appOpenAdRef.set(ad);
          discardAd();
          return;
        }
        appOpenAdRef.set(ad);
        // The load time starts the freshness window checked by hasFreshAd.
        BibleApplication.appOpenLoadedAt = new Date().getTime();
        BibleApplication.appOpenReady = true;
      }

      @Override
      public void onAdFailedToLoad(LoadAdError loadAdError) {
        // Drops any held ad and clears both flags, so the next loadAdFor can retry.
        appOpenAdRef.set(null);
        loading.set(false);
        BibleApplication.appOpenLoading = false;
        Analytics.INSTANCE.logAdEvent("openapp", "failed", "admob", loadAdError.getCode(), loadAdError.getMessage(), null);
      }
    };
  }

  private void showAdOrRun(final Callback callback) {
    // When ads are blocked the callback still runs, posted to the main thread so it fires after
    // this call returns.
    if (BibleApplication.appOpenBlocked) {
      new Handler(Looper.getMainLooper()).post(callback::onComplete);
      discardAd();
      return;
    }
    // Only one show at a time: a second request returns here while the flag is claimed.
    if (!loading.compareAndSet(false, true)) {
      return;
    }
    if (!canShowAd()) {
      new Handler(Looper.getMainLooper()).post(callback::onComplete);
      loading.set(false);
      return;
    }
    // Held weakly, so a callback the caller keeps no other reference to may be collected before
    // the ad closes and then never runs.
    final WeakReference callbackRef = new WeakReference<>(callback);
    final AppOpenAd ad = (AppOpenAd) appOpenAdRef.get();
    ad.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdClicked() {
        Analytics.INSTANCE.logAdEvent("openapp", "clicked", "admob", 0, "", null);
      }

      @Override
      public void onAdDismissedFullScreenContent() {
        try {
          // Detaches this callback from the finished ad before the shared state is cleared.
          ad.setFullScreenContentCallback(AppOpenManager.getEmptyCallback());
        } catch (Throwable ignored) {
        }
        appOpenAdRef.set(null);
        loading.set(false);
        BibleApplication.appOpenShown = true;
        BibleApplication.appOpenReady = false;
        Callback cb = (Callback) callbackRef.get();
        if (cb != null) {
          cb.onComplete();
        }
        BibleApplication.appOpenLoadedAt = 0L;
        Analytics.INSTANCE.logAdEvent("openapp", "closed", "admob", 0, "", null);
      }

      @Override
      public void onAdFailedToShowFullScreenContent(AdError adError) {
        try {
          ad.setFullScreenContentCallback(AppOpenManager.getEmptyCallback());
        } catch (Throwable ignored) {
        }
        appOpenAdRef.set(null);
        loading.set(false);
        BibleApplication.appOpenReady = false;
        Callback cb = (Callback) callbackRef.get();
        if (cb != null) {
          cb.onComplete();
        }
        Analytics.INSTANCE.logAdEvent("openapp", "failed", "admob", adError.getCode(), adError.getMessage(), null);
      }

      @Override
      public void onAdShowedFullScreenContent() {
        BibleApplication.appOpenShown = true;
        BibleApplication.appOpenReady = false;
        if (prefs != null) {
          // The show time feeds isCooldownElapsed, so the cooldown counts from when the ad
          // appeared, not from when it closed.
          prefs.edit().putLong("elikewiSuoe", System.currentTimeMillis()).apply();
        }
      }
    });
    // Without a tracked activity the ad cannot be shown: the callback is posted and discardAd
    // releases the ad and the show flag.
    Activity activity = (activityRef != null) ? (Activity) activityRef.get() : null;
    if (activity != null) {
      ad.show(activity);
    } else {
      Callback cb = (Callback) callbackRef.get();
      if (cb != null) {
        new Handler(Looper.getMainLooper()).post(() -> cb.onComplete());
      }
      discardAd();
    }
  }

  public static AppOpenManager getInstance() {
    // The holder class is initialized on the first call, and the JVM runs its static initializer
    // once and thread-safely.
    return InstanceHolder.get();
  }

  private AdRequest buildAdRequest() {
    AdRequest.Builder builder = new AdRequest.Builder();
    // Ten-second HTTP timeout. The keyword and content URL come from string resources.
    builder.setHttpTimeoutMillis(10000);
    builder.addKeyword(context.getResources().getString(RString.ad_request_keyword));
    builder.setContentUrl(context.getResources().getString(RString.ad_request_content));
    return builder.build();
  }

  private boolean hasFreshAd() {
    // Passes 4 and the load time to settings.isWithinHours. Dismissal resets the load time to
    // zero.
    return appOpenAdRef.get() != null && settings.isWithinHours(4, BibleApplication.appOpenLoadedAt);
  }

  private boolean isCooldownElapsed() {
    if (prefs == null) {
      return true;
    }
    // Zero when no ad has been shown yet, so the first check passes.
    long lastShown = prefs.getLong("elikewiSuoe", 0);
    // With the short interval, 120 × 60 × 1000 = 7,200,000 ms. An ad shown 7,000,000 ms ago gives
    // false, and one shown 7,200,000 ms ago gives true. The 1000L keeps the product a long.
    int mins = BibleApplication.longAppOpenInterval ? 180 : 120;
    long intervalMillis = mins * 60 * 1000L;
    return System.currentTimeMillis() - lastShown >= intervalMillis;
  }

  /** Loads an ad unless a fresh one is held or the cooldown since the last one hasn't passed. */
  public void loadAdFor(Activity activity) {
    if (activity != null) {
      activityRef = new WeakReference<>(activity);
    }
    // The activity has already been recorded above even when this returns early.
    if (!BibleApplication.bannerAdsEnabled || !AppUtils.INSTANCE.isNetworkAvailable(context)) {
      return;
    }
    if (hasFreshAd()) {
      BibleApplication.appOpenReady = true;
      return;
    }
    if (!isCooldownElapsed()) {
      BibleApplication.appOpenReady = true;
      return;
    }
    // The shared appOpenLoading flag stops overlapping calls from starting a second load. The load
    // callback clears it on either outcome.
    if (!BibleApplication.appOpenLoading) {
      BibleApplication.appOpenLoading = true;
      AdRequest request = buildAdRequest();
      AppOpenAd.load(application, adUnitId, request, createLoadCallback());
    }
  }

  /**
   * Shows the held ad; {@code callback} runs after it closes or when no ad can be shown.
   * Does nothing while another show is in progress.
   */
  public void showAdThen(Callback callback) {
    showAdOrRun(callback);
  }

  /** Drops the held ad and clears the show-in-progress flag. */
  public void discardAd() {
    // getAndSet empties the slot atomically, so a given ad is detached by only one concurrent
    // discard.
    AppOpenAd previous = (AppOpenAd) appOpenAdRef.getAndSet(null);
    if (previous != null) {
      try {
        previous.setFullScreenContentCallback(getEmptyCallback());
      } catch (Throwable ignored) {
      }
    }
    loading.set(false);
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle bundle) {
    activityRef = new WeakReference<>(activity);
  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // The reference is cleared only when the destroyed activity is the tracked one, so destroying
    // a background activity keeps the current one.
    if (activityRef != null && activityRef.get() == activity) {
      activityRef = null;
    }
  }

  @Override
  public void onActivityPaused(Activity activity) {}

  @Override
  public void onActivityResumed(Activity activity) {
    activityRef = new WeakReference<>(activity);
  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

  @Override
  public void onActivityStarted(Activity activity) {
    activityRef = new WeakReference<>(activity);
  }

  @Override
  public void onActivityStopped(Activity activity) {}

  private abstract static class InstanceHolder {
    private static final AppOpenManager instance = new AppOpenManager();

    static AppOpenManager get() {
      return instance;
    }
  }

  private static FullScreenContentCallback getEmptyCallback() {
    return EMPTY_CALLBACK;
  }
}
