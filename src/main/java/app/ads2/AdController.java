/*
 * Loads an ad into a screen's FrameLayout slot through a fallback chain. loadNative asks Mobile
 * Ads for a native ad, and on timeout, failure or an unusable setup it calls loadBanner.
 * loadBanner asks for a banner, and on timeout or failure it hands the slot to
 * PangleAdLoader.loadNativeAd. Either method sends the slot to WebBannerLoader when there is no
 * user or its static failure count is above 3, and Mobile Ads requests wait for adsReady, which
 * initAds sets on initialization or after 3 s while also calling reload() on registered listeners.
 * Each request's own AtomicBoolean lets only the first of its timeout, load or failure act, and
 * the singleton's handlers, current ad and listeners are shared with NativeAdLoadedListener and
 * AttachStateListener and released by destroy.
 */
package app.ads2;

import app.ads.Analytics;
import app.ads.AppUtils;
import app.ads.InterstitialAds;
import app.res2.ResIdsC;
import app.res2.ResIdsU;
import app.res2.ResIdsX;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bible.teenagers.BibleApplication;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdController {

    /**
     * Implemented by screens that retry their ad once Mobile Ads is ready; reload() runs on the
     * main thread at most once per registration, from flushPendingFor.
     */
    public interface ReloadListener {
        void reload();
    }

    /**
     * Weak references let a registered screen be collected without unregistering; cleared entries
     * are skipped when listeners are notified and pruned by unregister.
     */
    private static final List<WeakReference<ReloadListener>> pendingListeners = new ArrayList<>();
    /**
     * Held from the start of a native request until its load, failure or timeout; a loadNative
     * call made meanwhile returns without doing anything.
     */
    private static final AtomicBoolean nativeLoading = new AtomicBoolean(false);
    /**
     * Same guard for banner requests, released by loadBanner on its fallback exits and by
     * showBannerAd when a request is dropped or settles.
     */
    private static final AtomicBoolean bannerLoading = new AtomicBoolean(false);
    /**
     * Set by the first initAds call that gets past every guard; nothing here clears it, so this
     * code calls MobileAds.initialize at most once.
     */
    public static final AtomicBoolean initStarted = new AtomicBoolean(false);
    /**
     * Set only through flushPendingFor; until then loadNative, loadBanner and showInterstitial
     * skip Mobile Ads requests and take their fallbacks.
     */
    public static final AtomicBoolean adsReady = new AtomicBoolean(false);
    /**
     * More than 3 failures (from the fourth on) sends loads to the web banner. The banner count is
     * cleared after 30 s with no further failures, and only by a later loadBanner call. Here the
     * native count is cleared by a native load or an onAdImpression() callback, with no timed reset.
     */
    public static int nativeFailures = 0;
    public static int bannerFailures = 0;
    /**
     * Clock time in ms of the latest counted failure, zeroed with its counter; in this code only
     * bannerFailTime is compared with the clock, in loadBanner's 30 s reset.
     */
    public static long nativeFailTime = 0;
    public static long bannerFailTime = 0;
    private final AppUtils appConfig = AppUtils.INSTANCE;
    /**
     * The current native ad is held weakly so the next loaded ad can call destroy() on it before taking
     * its place.
     */
    private WeakReference<NativeAd> nativeAdRef = new WeakReference<>(null);
    /**
     * Each request creates a fresh main-looper Handler and timeout Runnable here, so the next
     * request, a load callback or destroy can cancel the pending timeout.
     */
    private Handler nativeHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Handler bannerHandler;
    private Runnable bannerTimeout;
    private Runnable nativeTimeout;
    /**
     * Delayed cleanup posted on mainHandler by AttachStateListener when the native view detaches
     * from a finishing screen; stored so a reattach or destroy can cancel it.
     */
    private Runnable retryTask;
    /**
     * Listener on the current NativeAdView, stored so it can be removed from that view when a
     * newer ad arrives or destroy runs.
     */
    private View.OnAttachStateChangeListener attachListener;

    /**
     * Created lazily on the first call through the holder class, whose initialization the JVM runs
     * once even with concurrent callers.
     */
    public static AdController getInstance(){
        return INSTANCE.instance;
    }

    public static void register(ReloadListener listener) {
        if (listener == null) return;
        // Duplicates are not filtered, so a listener registered twice gets reload() twice.
        pendingListeners.add(new WeakReference<>(listener));
    }

    public static void unregister(ReloadListener listener) {
        pendingListeners.removeIf(ref -> {
            ReloadListener current = ref.get();
            return current == null || current == listener;
        });
    }

    /**
     * True for a cleared reference as well as a match; the test AdPredicate applies.
     */
    static boolean matches(ReloadListener listener, WeakReference<ReloadListener> ref) {
        ReloadListener current = ref.get();
        return current == null || current == listener;
    }

    /**
     * Each guard before the compareAndSet returns without touching initStarted, so a call made
     * with no context, before remote config arrives or while offline can be repeated later and
     * still start initialization.
     */
    public void initAds(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return;
        }
        if (!BibleApplication.hasRemoteConfig) {
            return;
        }
        if (adsReady.get()) {
            return;
        }
        // The fully qualified name selects app.ads2.AppUtils, not the imported app.ads.AppUtils
        // that backs appConfig.
        if (!app.ads2.AppUtils.INSTANCE.isNetworkAvailable(context)) {
            return;
        }
        if (!initStarted.compareAndSet(false, true)) {
            return;
        }
        // Fallback if initialization has not reported within 3 s; this timer and the completion
        // callback race for the compareAndSet in flushPendingFor, and the loser has no effect.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            flushPendingTask();
        }, 3000);
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                flushPendingFor();
            }
        });
    }

    /**
     * activity must be non-null; only context is checked. A screen matching none of the three
     * class names gets no ad, and a call made while another banner request holds bannerLoading
     * does nothing.
     */
    public void loadBanner(final Context context, final Activity activity, final FrameLayout banner, PangleAdLoader ph, BannerAdManager adManager) {
        if (context == null) {
            return;
        }
        if (!BibleApplication.hasUser || AdController.bannerFailures > 3) {
            // The count is cleared only by a call more than 30 s after the last counted failure,
            // and that call still shows the web banner: with four failures, the last at t = 0, a
            // call at t = 31 s zeroes the fields, and the next call reaches Mobile Ads.
            if (System.currentTimeMillis() - AdController.bannerFailTime > 30000) {
                AdController.bannerFailures = 0;
                AdController.bannerFailTime = 0;
            }
            bannerLoading.set(false);
            WebBannerLoader.INSTANCE.showBanner(context, activity, banner);
            return;
        }
        String adUnit;
        if (activity.getLocalClassName().equals("temptinivok.AshesStren")) {
            adUnit = context.getResources().getString(ResIdsC.bannerUnitAlt);
        } else {
            adUnit = context.getResources().getString(ResIdsC.bannerUnit);
        }
        // Without remote config, a unit id or a ready SDK, the slot goes to
        // PangleAdLoader.loadNativeAd with no failure counted.
        if (!BibleApplication.hasRemoteConfig || adUnit.isEmpty() || !adsReady.get()) {
            bannerLoading.set(false);
            ph.loadNativeAd(context, activity, banner, adManager);
            return;
        }
        if (bannerLoading.compareAndSet(false, true)) {
            adManager.setBannerLayout(banner);
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                if (adManager.getBannerLayout() != null) {
                    adManager.getBannerLayout().removeAllViews();
                }
            }
            // Read now so the posted sizing code uses the orientation at request time.
            final int orientation = context.getResources().getConfiguration().orientation;
            AdSize size = AdSize.BANNER;
            // This screen sizes the banner from the container's measured size, so the work is
            // posted to run after layout; bannerLoading stays held until showBannerAd runs from
            // there.
            if (activity.getLocalClassName().equals("temptinivok.AshesStren")) {
                if (adManager.getBannerLayout() != null) {
                    // Size the banner to the laid-out container once it has been measured
                    adManager.getBannerLayout().post(adManager.setLayoutCallback(new Runnable() {
                        @Override
                        public void run() {
                            // The defaults apply only if the manager's layout is gone by the time
                            // the posted code runs.
                            int defaultHeightDp = 200;
                            int defaultWidthDp = 300;
                            int heightDp = adManager.getBannerLayout() != null ? 
                                    appConfig.pxToDp(context, adManager.getBannerLayout().getHeight()) : defaultHeightDp;
                            int widthDp = adManager.getBannerLayout() != null ? 
                                    appConfig.pxToDp(context, adManager.getBannerLayout().getWidth()) : defaultWidthDp;
                            int navigationBarHeightDp = appConfig.pxToDp(context, appConfig.getNavigationBarHeight(context));
                            int finalWidth = widthDp;
                            // Portrait example: a 360 x 640 dp container with a 48 dp bar gives
                            // 582 high (640 - 48 - 10) and 290 wide (360 - 70); landscape at 640 x
                            // 360 dp gives 290 high (360 - 70) and 562 wide (640 - 48 - 30).
                            int finalVertical = heightDp - navigationBarHeightDp;
                            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                finalVertical = heightDp - 70;
                                finalWidth = widthDp - navigationBarHeightDp - 30; 
                            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                finalVertical -= 10;
                                finalWidth -= 70;
                            }
                            // A non-positive result, as with a small container, falls back to
                            // MATCH_PARENT by WRAP_CONTENT (-1 by -2).
                            AdSize finalAdSize = (finalWidth > 0 && finalVertical > 0)
                                    ? new AdSize((int) finalWidth, (int) finalVertical)
                                    : new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            showBannerAd(context, activity, finalAdSize, banner, adUnit, ph, adManager);
                        }
                    }));                    
                } else {
                    bannerLoading.set(false);
                }
            } else if (activity.getLocalClassName().equals("CitieFlying")) {
                // Portrait uses the 300 x 250 medium rectangle and landscape the 728 x 90
                // leaderboard; any other orientation keeps the 320 x 50 BANNER.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    size = AdSize.MEDIUM_RECTANGLE;
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    size = AdSize.LEADERBOARD;
                }
                showBannerAd(context, activity, size, banner, adUnit, ph, adManager);
            } else if (activity.getLocalClassName().equals("temptinivok.DecreeBroke")) {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    // -1 and -2 are the values of ViewGroup.LayoutParams MATCH_PARENT and
                    // WRAP_CONTENT, the same pair used as the fallback above.
                    size = new AdSize(-1, -2);
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    size = adManager.createAdSize(context, activity);
                }
                showBannerAd(context, activity, size, banner, adUnit, ph, adManager);
            } else {
                // Any other screen releases the flag and shows nothing, with no fallback.
                bannerLoading.set(false);
            }
        }
    }

    /**
     * Called from loadBanner with bannerLoading held; each path past the context check releases
     * it, either at once or from the timeout or a load callback.
     */
    private void showBannerAd(final Context context, final Activity activity, final AdSize size, final FrameLayout banner, String adUnit, PangleAdLoader ph, BannerAdManager adManager) {
        if (context == null) {
            return;
        }
        // A banner with no window token is not attached, so the request is dropped without a
        // fallback or a counted failure.
        if (banner == null || banner.getWindowToken() == null || !banner.isShown()) {
            bannerLoading.set(false);
            return;
        }
        if (!BibleApplication.hasRemoteConfig || !BibleApplication.hasUser || adUnit.isEmpty()) {
            bannerLoading.set(false);
            // Exceptions from the fallback are recorded to Crashlytics instead of reaching the
            // caller.
            try {
                ph.loadNativeAd(context, activity, banner, adManager);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }
        // The fields are about to be replaced, so the previous request's pending timeout is
        // cancelled while it can still be reached.
        if (bannerHandler != null && bannerTimeout != null) {
            bannerHandler.removeCallbacks(bannerTimeout);
        }
        bannerHandler = new Handler(Looper.getMainLooper());
        // Shared by the timeout and both load callbacks; the first to win the compareAndSet acts
        // and the rest return, so a load arriving after the 10 s timeout has already sent the slot
        // to PangleAdLoader is ignored.
        final AtomicBoolean done = new AtomicBoolean(false);
        bannerTimeout = new Runnable() {
            @Override
            public void run() {
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                bannerLoading.set(false);
                bannerFailures++;
                bannerFailTime = System.currentTimeMillis();
                try {
                    ph.loadNativeAd(context, activity, banner, adManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        };
        bannerHandler.postDelayed(bannerTimeout, 10000);
        // Each request builds a new AdView and stores it in the manager in place of the previous
        // one; the view is added to the layout only in onAdLoaded.
        adManager.setBannerAd(new AdView(activity));
        adManager.getBannerAd().setAdSize(size);
        adManager.getBannerAd().setAdUnitId(adUnit);
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        adManager.setBannerLayout(banner);
        if (!activity.isFinishing() && !activity.isDestroyed()
                && ((activity.getLocalClassName().equals("CitieFlying")) || (activity.getLocalClassName().equals("temptinivok.AshesStren")))) {
            adManager.getBannerLayout().setBackgroundColor(activity.getColor(ResIdsU.bannerBackground));
        }
        adManager.getBannerAd().loadAd(adRequestBuilder.build());
        adManager.getBannerAd().setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                Analytics.INSTANCE.logAdEvent("banner", "closed", "admob", 0, "", null);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Counts toward bannerFailures with the timeout, so four counted failures without
                // a load or impression in between send the next loadBanner call to the web banner.
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                if (bannerHandler != null && bannerTimeout != null) {
                    bannerHandler.removeCallbacks(bannerTimeout);
                }
                bannerLoading.set(false);
                adManager.setBannerLayout(banner);
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (adManager.getBannerAd() != null) {
                        adManager.getBannerLayout().removeView(adManager.getBannerAd());
                    }
                }
                Analytics.INSTANCE.logAdEvent("banner", "failed", "admob", adError.getCode(), adError.getMessage(), null);
                bannerFailures++;
                bannerFailTime = System.currentTimeMillis();
                // On failure, consentChecked is cleared; the onAdImpression() callback sets it again.
                BibleApplication.consentChecked = false;
                try {
                    ph.loadNativeAd(context, activity, banner, adManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            @Override
            public void onAdImpression() {
                // Not gated by done, so an impression zeroes the counters and sets the consent
                // flags whichever callback settled the request.
                bannerFailures = 0;
                bannerFailTime = 0;
                BibleApplication.consentRequired = true;
                BibleApplication.consentChecked = true;
                BibleApplication.awaitingImpression = false;
            }

            @Override
            public void onAdLoaded() {
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                if (bannerHandler != null && bannerTimeout != null) {
                    bannerHandler.removeCallbacks(bannerTimeout);
                }
                bannerLoading.set(false);
                adManager.setBannerLayout(banner);
                // The banner fills the slot and is centered; it is added only while the activity
                // is alive, though the flag and counters are reset either way.
                FrameLayout.LayoutParams adLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER);
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    adManager.getBannerLayout().addView(adManager.getBannerAd(), adLayoutParams);
                }
                BibleApplication.consentRequired = true;
                bannerFailures = 0;
                bannerFailTime = 0;
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
                Analytics.INSTANCE.logAdEvent("banner", "clicked", "admob", 0, "", null);
            }
        });
    }

    /**
     * Start of the fallback chain: a native ad from Mobile Ads, else loadBanner. activity must be
     * non-null. With no user or more than three native failures the slot goes straight to the web
     * banner.
     */
    public void loadNative(final Context context, final Activity activity, final FrameLayout banner, PangleAdLoader ph, BannerAdManager adManager) {
        if (context == null) {
            return;
        }
        // One flag per request, shared by the 15 s timeout, NativeAdLoadedListener and the failure
        // callback so only the first of them acts.
        final AtomicBoolean done = new AtomicBoolean(false);
        if (!BibleApplication.hasUser || AdController.nativeFailures > 3) {
            WebBannerLoader.INSTANCE.showBanner(context, activity, banner);
            return;
        }
        String adUnit;
        if (activity.getLocalClassName().equals("temptinivok.AshesStren")) {
            adUnit = context.getResources().getString(ResIdsC.nativeUnitAlt);
        } else {
            adUnit = context.getResources().getString(ResIdsC.nativeUnit);
        }
        // Counted as a native failure: while ads are not ready, calls one to four raise
        // nativeFailures to 4 and go to loadBanner, and later calls get the web banner until a
        // native load or impression zeroes the count.
        if (!BibleApplication.hasRemoteConfig || adUnit.isEmpty() || !adsReady.get()) {
            nativeLoading.set(false);
            if (nativeHandler != null && nativeTimeout != null) {
                nativeHandler.removeCallbacks(nativeTimeout);
            }
            nativeFailures++;
            nativeFailTime = System.currentTimeMillis();
            try {
                loadBanner(context, activity, banner, ph, adManager);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }
        if (!nativeLoading.compareAndSet(false, true)) {
            return;
        }
        if (nativeHandler != null && nativeTimeout != null) {
            nativeHandler.removeCallbacks(nativeTimeout);
        }
        nativeHandler = new Handler(Looper.getMainLooper());
        nativeTimeout = new Runnable() {
            @Override
            public void run() {
                if (!done.compareAndSet(false, true)) {
                    return;
                }
                nativeLoading.set(false);
                Analytics.INSTANCE.logAdEvent("native", "timeout", "admob", 0, "Timeout 15s", null);
                nativeFailures++;
                nativeFailTime = System.currentTimeMillis();
                // A timeout, like a load failure, clears consentRequired before falling back to
                // loadBanner.
                BibleApplication.consentRequired = false;
                loadBanner(context, activity, banner, ph, adManager);
            }
        };
        nativeHandler.postDelayed(nativeTimeout, 15000);
        // Only a count of 1 from getNatCount requests a native ad; any other value cancels the
        // timeout and goes to loadBanner without counting a failure.
        int count = adManager.getNatCount(context);
        if (count == 1) {
            // A slot that is missing, detached or not visible, or a finishing activity, ends the
            // request with no fallback and no counted failure.
            if (banner == null || !banner.isAttachedToWindow() || banner.getVisibility() != View.VISIBLE) {
                nativeLoading.set(false);
                if (nativeHandler != null && nativeTimeout != null) {
                    nativeHandler.removeCallbacks(nativeTimeout);
                }
                return;
            }
            if (activity.isFinishing()) {
                nativeLoading.set(false);
                if (nativeHandler != null && nativeTimeout != null) {
                    nativeHandler.removeCallbacks(nativeTimeout);
                }
                return;
            }
            boolean nonRewarded;
            AdLoader.Builder builder;
            // The unit is chosen again here by a different rule from adUnit above, which only
            // gates the request; the branch also decides the boolean populateNativeAd receives as
            // isnonReward, true only for nativeUnitAlt.
            if (activity.getLocalClassName().equals("temptinivok.DecreeBroke") || (activity.getLocalClassName().equals("CitieFlying") && BibleApplication.loadCount == 2)) {
                builder = new AdLoader.Builder(activity, context.getResources().getString(ResIdsC.nativeUnit));
                nonRewarded = false;
            } else {
                builder = new AdLoader.Builder(activity, context.getResources().getString(ResIdsC.nativeUnitAlt));
                nonRewarded = true;
            }
            builder.forNativeAd(new NativeAdLoadedListener(this, done, activity, banner, adManager, context, nonRewarded));
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            builder.withNativeAdOptions((new NativeAdOptions.Builder()).setVideoOptions(videoOptions).build());
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            AdListener listener = new AdListener() {
                @Override
                public void onAdClosed() {
                    Analytics.INSTANCE.logAdEvent("native", "closed", "admob", 0, "", null);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    if (!done.compareAndSet(false, true)) {
                        return;
                    }
                    if (nativeHandler != null && nativeTimeout != null) {
                        nativeHandler.removeCallbacks(nativeTimeout);
                    }
                    nativeLoading.set(false);
                    Analytics.INSTANCE.logAdEvent("native", "failed", "admob", adError.getCode(), adError.getMessage(), null);
                    nativeFailures++;
                    nativeFailTime = System.currentTimeMillis();
                    BibleApplication.consentRequired = false;
                    loadBanner(context, activity, banner, ph, adManager);
                }

                @Override
                public void onAdImpression() {
                    // An impression zeroes the native count whether or not done was already set.
                    nativeFailures = 0;
                    nativeFailTime = 0;
                    BibleApplication.consentRequired = true;
                    BibleApplication.awaitingImpression = false;
                }

                @Override
                public void onAdClicked() {
                    Analytics.INSTANCE.logAdEvent("native", "clicked", "admob", 0, "", null);
                }
            };
            AdLoader adLoader = builder.withAdListener(listener).build();
            adLoader.loadAd(adRequestBuilder.build());
        } else {
            nativeLoading.set(false);
            if (nativeHandler != null && nativeTimeout != null) {
                nativeHandler.removeCallbacks(nativeTimeout);
            }
            loadBanner(context, activity, banner, ph, adManager);
        }
    }

    /**
     * The media view is bound only when isnonReward is set and BibleApplication.errorCount is above 250.
     * Otherwise it is left unregistered.
     */
    public void populateNativeAd(NativeAd nativeAd, NativeAdView adView, boolean isnonReward) {
        if (nativeAd == null || adView == null) {
            return;
        }
        if (isnonReward) {
            if (BibleApplication.errorCount > 250) {
                MediaView mediaView = (MediaView) adView.findViewById(ResIdsX.adMedia);
                if (mediaView != null) {
                    adView.setMediaView(mediaView);
                }
                if (nativeAd.getMediaContent() != null) {
                    if (mediaView != null) {
                        mediaView.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
                        mediaView.setMediaContent(nativeAd.getMediaContent());
                    }
                } else {
                    if (mediaView != null) {
                        mediaView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // Asset views are found by id and registered before they are filled; a layout lacking an
        // id leaves that view null and its step below is skipped.
        adView.setHeadlineView(adView.findViewById(ResIdsX.adHeadline));
        adView.setBodyView(adView.findViewById(ResIdsX.adBody));
        adView.setCallToActionView(adView.findViewById(ResIdsX.adCallToAction));
        adView.setIconView(adView.findViewById(ResIdsX.adIcon));
        ImageView iconView = (ImageView) adView.getIconView();
        if (iconView != null) {
            // Icon source: the ad's icon, else its first image, each using its drawable if present
            // and otherwise its URI through loadIcon; with no images the view is hidden.
            if (nativeAd.getIcon() == null) {
                List<NativeAd.Image> images = nativeAd.getImages();
                if (!images.isEmpty() && images.get(0) != null) {
                    Drawable drawable = images.get(0).getDrawable();
                    if (drawable != null) {
                        iconView.setImageDrawable(drawable);
                    } else {
                        loadIcon(images.get(0).getUri(), iconView);
                    }
                } else {
                    iconView.setVisibility(View.GONE);
                }
            } else {
                Drawable drawable = nativeAd.getIcon().getDrawable();
                if (drawable != null) {
                    iconView.setImageDrawable(drawable);
                    adView.getIconView().setVisibility(View.VISIBLE);
                } else {
                    loadIcon(nativeAd.getIcon().getUri(), iconView);
                }
            }
        }
        TextView headlineView = (TextView) adView.getHeadlineView();
        String headline = nativeAd.getHeadline();
        if (headlineView != null && headline != null) {
            headlineView.setText(headline);
        }
        TextView bodyView = (TextView) adView.getBodyView();
        String body = nativeAd.getBody();
        String advertiser = nativeAd.getAdvertiser();
        // Body text falls back to the advertiser and then the headline, taking the first that is
        // non-empty (the headline need only be non-null); with none, the inflated text stays.
        if (bodyView != null) {
            bodyView.setVisibility(View.VISIBLE);
            if (body != null && !body.isEmpty()) {
                bodyView.setText(body);
            } else if (advertiser != null && !advertiser.isEmpty()) {
                bodyView.setText(advertiser);
            } else if (headline != null) {
                bodyView.setText(headline);
            }
        }
        Button callToActionView = (Button) adView.getCallToActionView();
        String cta = nativeAd.getCallToAction();
        // The application context is used only for the fallback call-to-action text; if it is null
        // the button keeps its inflated text.
        Context context = BibleApplication.getAppContext();
        if (callToActionView != null) {
            callToActionView.setVisibility(View.VISIBLE);
            if (cta != null && !cta.isEmpty()) {
                callToActionView.setText(cta);
            } else {
                if (context != null) {
                    callToActionView.setText(context.getResources().getString(ResIdsC.ctaFallback));
                }
            }
        }
        // setNativeAd comes after the asset views are registered and filled, so the ad is bound to
        // those views.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Loads an icon by URI scheme: http and https through the shared Volley ImageLoader from
     * getBitmapCache, file and content through setImageURI; any other scheme, a null URI or a
     * missing loader hides the view.
     */
    private void loadIcon(Uri uri, ImageView target) {
        if (uri == null) {
            target.setVisibility(View.GONE);
            return;
        }
        String scheme = uri.getScheme();
        // A null scheme must return here, since switching on a null String throws
        // NullPointerException.
        if (scheme == null) {
            target.setVisibility(View.GONE);
            return;
        }
        switch (scheme) {
            case "http":
            case "https":
                ImageLoader loader = appConfig.getBitmapCache();
                if (loader != null) {
                    // Passing 0 for both default and error resources means Volley sets no
                    // placeholder or error image; the view is made visible before the image
                    // arrives.
                    loader.get(uri.toString(), ImageLoader.getImageListener(target, 0, 0));
                    target.setVisibility(View.VISIBLE);
                } else {
                    target.setVisibility(View.GONE);
                }
                break;
            case "file":
            case "content":
                try {
                    target.setImageURI(uri);
                    target.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                    target.setVisibility(View.GONE);
                }
                break;
            default:
                target.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Cancels both timeouts and the retry task, detaches the attach listener, calls destroy() on the
     * current ad and releases both loading flags. Also called from AttachStateListener.
     */
    public void destroy(BannerAdManager adManager, Activity activity) {
        if (nativeHandler != null && nativeTimeout != null) {
            nativeHandler.removeCallbacks(nativeTimeout);
            nativeHandler = null;
            nativeTimeout = null;
        }
        if (bannerHandler != null && bannerTimeout != null) {
            bannerHandler.removeCallbacks(bannerTimeout);
            bannerHandler = null;
            bannerTimeout = null;
        }
        if (retryTask != null) {
            mainHandler.removeCallbacks(retryTask);
            retryTask = null;
        }
        NativeAdView current = adManager.getNativeAdView();
        if (attachListener != null && current != null) {
            try {
                current.removeOnAttachStateChangeListener(attachListener);
            } catch (Exception ignored) {
            }
        }
        attachListener = null;
        // The ad is reached through the weak reference, so destroy() is called on it only if it
        // has not yet been collected.
        NativeAd nativeAd = nativeAdRef.get();
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAdRef.clear();
        if (adManager.getNativeAdView() != null) {
            adManager.destroyNativeAd(activity);
        }
        // The slot is cleared only when its first child is a native ad view, so a banner or other
        // content placed there stays; ranFirstRun is set in that case even when the activity is
        // finishing.
        if (adManager.getBannerLayout() != null && adManager.getBannerLayout().getChildAt(0) instanceof NativeAdView) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                adManager.getBannerLayout().removeAllViews();
            }
            BibleApplication.ranFirstRun = true;
        }
        // Releasing both flags last lets the next loadNative or loadBanner call start a request.
        nativeLoading.set(false);
        bannerLoading.set(false);
    }

    /**
     * Without config, before ads are ready, with BibleApplication.hasSecondary set or with an empty unit, the
     * request goes to PangleAdLoader instead. adUnit must be non-null whenever the earlier checks
     * pass.
     */
    public void showInterstitial(final Context context, String adUnit) {
        Context local_context = context;
        if (local_context == null) {
            local_context = BibleApplication.getAppContext();
        }
        if (local_context == null) {
            return;
        }
        // Also routed to PangleAdLoader.initPlacement while ads are not ready; the other branch
        // passes the application context to InterstitialAds.load.
        if (!BibleApplication.hasRemoteConfig || !adsReady.get() || BibleApplication.hasSecondary || adUnit.isEmpty()) {
            PangleAdLoader.initPlacement(local_context);
        } else {
            InterstitialAds.load(local_context.getApplicationContext(), adUnit);
        }
    }

    /**
     * Package-private accessors through which NativeAdLoadedListener and AttachStateListener share
     * this instance's handlers, timeout, loading flag, current ad, attach listener and retry task.
     */
    Handler getNativeHandler() {
        return nativeHandler;
    }

    Runnable getNativeTimeout() {
        return nativeTimeout;
    }

    AtomicBoolean getNativeLoading() {
        return nativeLoading;
    }

    WeakReference<NativeAd> getNativeAdRef() {
        return nativeAdRef;
    }

    void setNativeAdRef(WeakReference<NativeAd> ref) {
        nativeAdRef = ref;
    }

    View.OnAttachStateChangeListener getAttachListener() {
        return attachListener;
    }

    void setAttachListener(View.OnAttachStateChangeListener listener) {
        attachListener = listener;
    }

    Runnable getRetryTask() {
        return retryTask;
    }

    void setRetryTask(Runnable task) {
        retryTask = task;
    }

    Handler getMainHandler() {
        return mainHandler;
    }

    private static final class INSTANCE {
        private static final AdController instance = new AdController();
    }

    private void flushPendingTask() {
        flushPendingFor();
    }

    // Marks ads as ready once and notifies the registered listeners on the main thread
    private boolean flushPendingFor() {
        // Only the first caller sets adsReady and notifies listeners; later calls return false and
        // do nothing, and nothing here resets the flag.
        if (!adsReady.compareAndSet(false, true)) {
            return false;
        }
        if (!pendingListeners.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                // Iterating over a copy lets a reload() call register or unregister without a
                // ConcurrentModificationException.
                List<WeakReference<ReloadListener>> localRef = new ArrayList<>(pendingListeners);
                for (WeakReference<ReloadListener> ref : localRef) {
                    ReloadListener rl = ref.get();
                    if (rl != null) {
                        rl.reload();
                    }
                }
                // clear() runs after the loop, so every entry, including any added by a reload()
                // call, is dropped; a listener registered after this point is not notified by this
                // path, since adsReady is already set.
                pendingListeners.clear();
            });
        }
        return true;
    }

    private AdController() {
    }
}
