/*
 * Shows Pangle ads inside a host FrameLayout, falling back from a native ad to a Pangle banner and
 * then to WebBannerLoader when Pangle is unavailable, fails, times out or has failed too often.
 * One shared instance holds the current banner ad, two AtomicBoolean flags that allow one native
 * and one banner load at a time, per-format failure counters with the time of the last failure,
 * and the pending timeout tasks. initPangle must run first: it sets
 * BibleApplication.fullscreenShown before PAGSdk.init, and every load path checks that flag. On a
 * successful init it sets bannerShown, which initPlacement also needs before it loads an
 * interstitial. destroy2 cancels the timeouts, destroys the banner and clears both flags.
 */
package app.ads2;

import app.ads.Analytics;
import app.ads.AppUtils;
import app.ads.InterstitialAdManager;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bible.teenagers.BibleApplication;

import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAd;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerAdLoadListener;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerRequest;
import com.bytedance.sdk.openadsdk.api.banner.PAGBannerSize;
import com.bytedance.sdk.openadsdk.api.init.PAGConfig;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGImageItem;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGMediaView;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAd;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdData;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdInteractionListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeAdLoadListener;
import com.bytedance.sdk.openadsdk.api.nativeAd.PAGNativeRequest;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.res2.ResIdsC;
import app.res2.ResIdsX;

public class PangleAdLoader {
    /**
     * The single Pangle banner currently held; loadNativeAd and requestBannerAd destroy it and set
     * it to null before starting a new load, so at most one banner ad is kept alive.
     */
    private PAGBannerAd bannerAd;
    /**
     * True while a banner request is in progress; requestBannerAd claims it with compareAndSet,
     * and every outcome (load, error, timeout or early exit) sets it back to false.
     */
    private final AtomicBoolean bannerLoading = new AtomicBoolean(false);
    /**
     * True while a native request is in progress; only the first of the load callback, the error
     * callback and the timeout task clears it.
     */
    private final AtomicBoolean nativeLoading = new AtomicBoolean(false);
    /**
     * Consecutive native failures. When it exceeds 3, loadNativeAd goes straight to the web banner
     * until 60 seconds have passed since nativeFailTime.
     */
    private int nativeFailCount = 0;
    /**
     * Consecutive banner failures, counted the same way as nativeFailCount but checked in
     * requestBannerAd.
     */
    private int bannerFailCount = 0;
    private long nativeFailTime = 0;
    private long bannerFailTime = 0;
    /**
     * The handler and task for the latest native timeout, kept so the next request or destroy2 can
     * remove the pending task.
     */
    private Handler nativeTimeoutHandler;
    private Runnable nativeTimeoutTask;
    /**
     * The handler and task for the latest banner timeout, replaced on every loadBannerAd call.
     */
    private Handler bannerTimeoutHandler;
    private Runnable bannerTimeoutTask;
    /**
     * The instance is created when SingletonHolder is first initialized, which is the first call
     * here. JVM class initialization makes that creation happen only once.
     */
    public static PangleAdLoader getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Uses the given context, or the application context when it is null, and returns null if
     * neither exists. The app id is read from a string resource, and debug logging is always
     * enabled.
     */
    private static PAGConfig buildConfig(Context context) {
        Context appContext = context != null ? context : BibleApplication.getAppContext();
        if (appContext == null) return null;
        return new PAGConfig.Builder().appId(appContext.getResources().getString(ResIdsC.pangleAppId))
            .setPackageName(appContext.getPackageName()).debugLog(true).build();
    }

    /**
     * Initializes the SDK only when no init has been started (fullscreenShown false), bannerShown
     * is false, the network is available and the app id resource is non-empty.
     */
    public void initPangle(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
            if (context == null) return;
        }

        if (!BibleApplication.fullscreenShown && !BibleApplication.bannerShown && app.ads2.AppUtils.INSTANCE.isNetworkAvailable(context)) {
            if (!context.getResources().getString(ResIdsC.pangleAppId).isEmpty()) {
                // Set before init is called and never reset by either callback, so a failed init
                // still blocks later calls from retrying in this process.
                BibleApplication.fullscreenShown = true;
                // context is non-null at this point, so buildConfig returns a config built from
                // it.
                PAGSdk.init(context, buildConfig(context), new PAGSdk.PAGInitCallback() {
                    @Override
                    public void success() {
                        // bannerShown is true only after a successful init. initPlacement requires
                        // it together with fullscreenShown.
                        BibleApplication.bannerShown = true;
                    }

                    @Override
                    public void fail(int code, String msg) {
                        // Resets the success flag and records the error code in Crashlytics; the
                        // message is not included.
                        BibleApplication.bannerShown = false;
                        FirebaseCrashlytics.getInstance().recordException(new Exception("Pangle init fail: " + code));
                    }
                });
            }
        }
    }

    /**
     * Loads a Pangle interstitial through InterstitialAdManager only after a successful SDK init,
     * only while reviewPrompted is false, and only when the interstitial id resource is non-empty.
     */
    public static void initPlacement(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
            if (context == null) return;
        }
        if (BibleApplication.fullscreenShown && BibleApplication.bannerShown && !BibleApplication.reviewPrompted) {
            if (!context.getResources().getString(ResIdsC.pangleInterstitialId).isEmpty()) {
                InterstitialAdManager.loadAd(context.getResources().getString(ResIdsC.pangleInterstitialId));
            }
        }
    }


    /**
     * Tries a Pangle native ad first and falls back to requestBannerAd on any failure;
     * requestBannerAd can in turn fall back to the web banner. Returns at once when context or
     * activity is null.
     */
    public void loadNativeAd(Context context, Activity activity, FrameLayout bannerLayout, BannerAdManager bannerAdManager) {
        if (context == null || activity == null) return;
        // Created once per request and shared by the timeout task and both load callbacks, so only
        // the first of them to fire does any work. For example, an ad that loads after the
        // 15-second timeout is dropped.
        AtomicBoolean callbackAndTimeoutFired = new AtomicBoolean(false);
        // After more than three failures, fall back and reset the counter once a minute has passed
        if (nativeFailCount > 3) {
            // For example, the 4th failure makes the count 4. A call 70 seconds later resets the
            // counter but still shows the web banner, so Pangle is tried again only on the call
            // after that.
            if (System.currentTimeMillis() - nativeFailTime > 60 * 1000L) {
                nativeFailCount = 0;
                nativeFailTime = 0;
            }
            WebBannerLoader.instance.showBanner(context, activity, bannerLayout);
            return;
        }
        // If the SDK was never initialized or no native id is configured, the call counts as a
        // native failure. Four such calls in a row therefore lead to the capped web-banner path
        // above.
        if (!BibleApplication.fullscreenShown || context.getResources().getString(ResIdsC.pangleNativeId).isEmpty()) {
            nativeFailCount++;
            nativeFailTime = System.currentTimeMillis();
            try {
                requestBannerAd(context, activity, bannerLayout, bannerAdManager);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return;
        }

        // When a native load is already in flight, this call does nothing, not even a fallback.
        if (nativeLoading.compareAndSet(false, true)) {
            // Destroys any previous banner so that it does not stay alive next to the native view
            // about to be added.
            if (getBannerAd() != null) {
                getBannerAd().destroy();
                setBannerAd(null);
            }

            // Removes the previous request's pending timeout, so only the newest request's timeout
            // stays scheduled on the main looper.
            if (nativeTimeoutHandler != null && nativeTimeoutTask != null) {
                nativeTimeoutHandler.removeCallbacks(nativeTimeoutTask);
            }
            nativeTimeoutHandler = new Handler(Looper.getMainLooper());
            nativeTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // On timeout, clears the loading flag, logs the event, counts a failure and
                    // falls back to a banner request.
                    if (callbackAndTimeoutFired.compareAndSet(false, true)) {
                        nativeLoading.set(false);
                        Analytics.INSTANCE.logAdEvent("native", "timeout", "pangle", 0, "Timeout 15s", null);
                        nativeFailCount++;
                        nativeFailTime = System.currentTimeMillis();
                        requestBannerAd(context, activity, bannerLayout, bannerAdManager);
                    }
                }
            };
            // The native request gets 15 seconds before the timeout task runs.
            nativeTimeoutHandler.postDelayed(nativeTimeoutTask, 15000L);
            // The media view is left out for the DecreeBroke activity, and for CitieFlying when
            // BibleApplication.loadCount is 2.
            boolean shouldShowMediaView = true;
            if (activity.getLocalClassName().equals("temptinivok.DecreeBroke") ||
                (activity.getLocalClassName().equals("CitieFlying") &&
                    BibleApplication.loadCount == 2)) {
                shouldShowMediaView = false;
            }
            // Copied into an effectively final local so the anonymous listener can read it.
            boolean finalShouldShowMediaView = shouldShowMediaView;
            PAGNativeRequest request = new PAGNativeRequest();
            PAGNativeAd.loadAd(context.getResources().getString(ResIdsC.pangleNativeId), request, new PAGNativeAdLoadListener() {
                @Override
                public void onAdLoaded(PAGNativeAd PAGNativeAd) {
                    // The load only counts if neither the timeout nor onError has already fired.
                    // The pending timeout is removed so it cannot start a second fallback.
                    if (callbackAndTimeoutFired.compareAndSet(false, true)) {
                        if (nativeTimeoutHandler != null && nativeTimeoutTask != null) {
                            nativeTimeoutHandler.removeCallbacks(nativeTimeoutTask);
                        }
                        nativeLoading.set(false);
                            // Sets BibleApplication.crashReportingEnabled to false as soon as a
                            // native ad arrives, before it is bound or shown.
                            BibleApplication.crashReportingEnabled = false;
                            PAGNativeAdData nativeAD = PAGNativeAd.getNativeAdData();
                            // If the SDK returns no ad data, nothing is shown and no fallback
                            // runs, but the loading flag has already been cleared.
                            if (nativeAD != null) {
                                // The layout resource to inflate comes from
                                // bannerAdManager.getLoadCount().
                                View bannerNativeView = activity.getLayoutInflater().inflate(bannerAdManager.getLoadCount(), null);
                                // The theme color is looked up from the current context by the
                                // attribute name "inbeAupb".
                                int color = AppUtils.INSTANCE.getThemeColor(context,"inbeAupb");
                                LinearLayout container = bannerNativeView.findViewById(ResIdsX.adContainer);
                                Button ctaButton = bannerNativeView.findViewById(ResIdsX.adCallToAction);
                                TextView primaryView = bannerNativeView.findViewById(ResIdsX.adHeadline);
                                // DecreeBroke tints the container background and the button text
                                // with the theme color. AshesStren and CitieFlying give the button
                                // a colored background with white text and color the headline
                                // instead. Other activities keep the layout's own colors.
                                if (activity.getLocalClassName().equals("temptinivok.DecreeBroke")) {
                                    if (container != null) container.setBackgroundColor(color);
                                    if (ctaButton != null) ctaButton.setTextColor(color);
                                } else if (activity.getLocalClassName().equals("temptinivok.AshesStren") ||
                                    activity.getLocalClassName().equals("CitieFlying")) {
                                    if (ctaButton != null) {
                                        ctaButton.setBackgroundTintList(ColorStateList.valueOf(color));
                                        ctaButton.setTextColor(Color.WHITE);
                                    }
                                    if (primaryView != null) primaryView.setTextColor(color);
                                }
                                TextView secondaryView = bannerNativeView.findViewById(ResIdsX.adBody);
                                ImageView imageView = bannerNativeView.findViewById(ResIdsX.adIcon);
                                if (nativeAD.getTitle() != null) {
                                    if (primaryView != null) {
                                        primaryView.setText(nativeAD.getTitle());
                                    }
                                }
                                if (nativeAD.getDescription() != null) {
                                    secondaryView.setText(nativeAD.getDescription());
                                }
                                // The icon is fetched by URL through the shared Volley ImageLoader
                                // into imageView, with no placeholder or error image (0, 0).
                                // Nothing is requested when the cache is null.
                                if (nativeAD.getIcon() != null && nativeAD.getIcon().getImageUrl() != null) {
                                    PAGImageItem bytedanceImage = nativeAD.getIcon();
                                    ImageLoader bitmapCache = AppUtils.INSTANCE.getBitmapCache();
                                    if (bitmapCache != null) {
                                        bitmapCache.get(bytedanceImage.getImageUrl(), ImageLoader.getImageListener(imageView, 0, 0));
                                    }
                                }
                                if (ctaButton != null) {
                                    // TextUtils.isEmpty treats both null and "" as empty, so
                                    // either one gets the default call-to-action string.
                                    ctaButton.setText(TextUtils.isEmpty(nativeAD.getButtonText()) ? context.getString(ResIdsC.nativeAdDefaultCta) : nativeAD.getButtonText());
                                }
                                // All four views are added even if findViewById returned null for
                                // some of them.
                                List<View> clickable = new ArrayList<>();
                                clickable.add(primaryView);
                                clickable.add(secondaryView);
                                clickable.add(imageView);
                                clickable.add(ctaButton);
                                // The same list serves as both the clickable views and the
                                // creative views, and the inflated root view is passed as the container.
                                PAGNativeAd.registerViewForInteraction(
                                    (ViewGroup) bannerNativeView,
                                    clickable,
                                    clickable,
                                    null,
                                    new PAGNativeAdInteractionListener() {
                                        @Override
                                        public void onAdClicked() {
                                            Analytics.INSTANCE.logAdEvent("native", "clicked", "pangle", 0, "", null);
                                        }

                                        @Override
                                        public void onAdShowed() {
                                        }

                                        @Override
                                        public void onAdDismissed() {
                                            Analytics.INSTANCE.logAdEvent("native", "closed", "pangle", 0, "", null);
                                        }
                                    }
                                );
                                if(finalShouldShowMediaView) {
                                    // Put Pangle's media view into the layout's media holder
                                    MediaView mediaHolder = bannerNativeView.findViewById(ResIdsX.adMedia);
                                    PAGMediaView hostMediaView =
                                        nativeAD.getMediaView();

                                    // The media view is attached only while the activity is alive
                                    // and both the holder and Pangle's view exist. removeAllViews
                                    // first keeps the holder to a single child.
                                    if (!activity.isFinishing() && !activity.isDestroyed()
                                        && mediaHolder != null && hostMediaView != null) {
                                        mediaHolder.removeAllViews();
                                        mediaHolder.addView(hostMediaView);
                                    }
                                }


                                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    FrameLayout.LayoutParams.MATCH_PARENT,
                                    Gravity.CENTER
                                );
                                try {
                                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                                        // Records which layout the manager owns before adding the
                                        // native view to it.
                                        bannerAdManager.setBannerLayout(bannerLayout);
                                        bannerAdManager.getBannerLayout().addView(bannerNativeView, params);
                                    }

                                    // Counters reset after the add step completes without
                                    // throwing, including when the activity was finishing and the
                                    // view was not added.
                                    nativeFailCount = 0;
                                    nativeFailTime = 0;
                                } catch (Exception e) {
                                    nativeFailCount++;
                                    nativeFailTime = System.currentTimeMillis();
                                    try {
                                        requestBannerAd(context, activity, bannerLayout, bannerAdManager);
                                    } catch (Exception ex) {
                                        FirebaseCrashlytics.getInstance().recordException(ex);
                                    }
                                }
                            }
                    }
                }


                @Override
                public void onError(int code, String message) {
                    // On error, cancels the timeout, clears the flag, removes any native view the
                    // manager still holds (only while the activity is alive), logs the message,
                    // counts a failure and then requests a banner.
                    if (callbackAndTimeoutFired.compareAndSet(false, true)) {
                        if (nativeTimeoutHandler != null && nativeTimeoutTask != null) {
                            nativeTimeoutHandler.removeCallbacks(nativeTimeoutTask);
                        }
                        nativeLoading.set(false);
                        bannerAdManager.setBannerLayout(bannerLayout);
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            if (bannerAdManager.getNativeAdView() != null)
                                bannerAdManager.getBannerLayout().removeView(bannerAdManager.getNativeAdView());
                        }
                        Analytics.INSTANCE.logAdEvent("native", "failed", "pangle", 0, message, null);
                        nativeFailCount++;
                        nativeFailTime = System.currentTimeMillis();
                        requestBannerAd(context, activity, bannerLayout, bannerAdManager);
                    }
                }
            });
        }
    }

    /**
     * Picks a banner size and ad unit from the activity name and screen orientation, then loads
     * it. Every path that does not start a load clears bannerLoading, so a later call can try
     * again.
     */
    public void requestBannerAd(Context context, Activity activity, FrameLayout bannerLayout, BannerAdManager bannerAdManager) {
        if (context == null) return;
        // Mirrors the native cap: after more than three banner failures the web banner is shown.
        // The counter resets once 60 seconds have passed since the last failure.
        if (bannerFailCount > 3) {
            if (System.currentTimeMillis() - bannerFailTime > 60 * 1000L) {
                bannerFailCount = 0;
                bannerFailTime = 0;
            }
            bannerLoading.set(false);
            WebBannerLoader.instance.showBanner(context, activity, bannerLayout);
            return;
        }
        // Both banner ids must be configured, even though each branch below uses only one of them.
        if (!BibleApplication.fullscreenShown || context.getResources().getString(ResIdsC.pangleBannerId).isEmpty()
            || context.getResources().getString(ResIdsC.pangleBannerLargeId).isEmpty()) {
            bannerLoading.set(false);
            WebBannerLoader.instance.showBanner(context, activity, bannerLayout);
            return;
        }
        // If a banner load is already in flight, the call is ignored.
        if (bannerLoading.compareAndSet(false, true)) {
            if (getBannerAd() != null) {
                getBannerAd().destroy();
                setBannerAd(null);
            }
            bannerAdManager.setBannerLayout(bannerLayout);
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && bannerAdManager.getBannerLayout() != null) {
                // Clears the layout, which also removes any native view left in it, before the
                // banner is added.
                bannerAdManager.getBannerLayout().removeAllViews();
            }
            // Read now, so the posted runnable below uses the orientation from the time of the
            // request.
            int orientation = context.getResources().getConfiguration().orientation;
            if (activity != null && activity.getLocalClassName().equals("temptinivok.AshesStren")) {
                if (bannerAdManager.getBannerLayout() != null) {
                    // Pick the banner size once the layout has been measured
                    bannerAdManager.getBannerLayout().post(bannerAdManager.setLayoutCallback(new Runnable() {
                            @Override
                            public void run() {
                                // Sizes are converted to dp. If the layout has become null, 200
                                // and 300 dp are used instead.
                                int layoutHeight = bannerAdManager.getBannerLayout() != null
                                    ? AppUtils.INSTANCE.pxToDp(context, bannerAdManager.getBannerLayout().getHeight()) : 200;
                                int layoutWidth = bannerAdManager.getBannerLayout() != null
                                    ? AppUtils.INSTANCE.pxToDp(context, bannerAdManager.getBannerLayout().getWidth()) : 300;
                                int navHeight = AppUtils.INSTANCE.pxToDp(context, AppUtils.INSTANCE.getNavigationBarHeight(context));
                                int adjustedHeight = layoutHeight - navHeight;
                                int adjustedWidth = layoutWidth;
                                // For example, in portrait a 360×300 dp layout with a 48 dp
                                // navigation bar gives width 360−70=290 and height 300−48−10=242,
                                // so 300×250 is used. In landscape the height is 300−70 and the
                                // width 360−48−30.
                                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    adjustedHeight = layoutHeight - 70;
                                    adjustedWidth = layoutWidth - navHeight - 30;
                                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                    adjustedHeight = adjustedHeight - 10;
                                    adjustedWidth = adjustedWidth - 70;
                                }

                                // The 300×250 size is used only when both adjusted sizes are
                                // positive. An unmeasured layout (height 0) gives negative values
                                // and falls back to 728×90.
                                PAGBannerSize size = (adjustedWidth <= 0 || adjustedHeight <= 0)
                                    ? PAGBannerSize.BANNER_W_728_H_90
                                    : PAGBannerSize.BANNER_W_300_H_250;
                                startBannerLoad(PangleAdLoader.this, context, activity, size, bannerLayout, context.getResources().getString(ResIdsC.pangleBannerLargeId), bannerAdManager);
                            }
                        }));
                } else {
                    // There is no layout to measure, so the flag is released and no ad is
                    // requested.
                    bannerLoading.set(false);
                }
            } else if (activity != null && activity.getLocalClassName().equals("CitieFlying")) {
                // CitieFlying uses 300×250 in portrait and 728×90 otherwise, including an
                // undefined orientation, always with the large banner id.
                PAGBannerSize size = orientation == Configuration.ORIENTATION_PORTRAIT
                    ? PAGBannerSize.BANNER_W_300_H_250
                    : orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? PAGBannerSize.BANNER_W_728_H_90
                    : PAGBannerSize.BANNER_W_728_H_90;
                loadBannerAd(context, activity, size, bannerLayout, context.getResources().getString(ResIdsC.pangleBannerLargeId), bannerAdManager);
            } else if (activity != null && activity.getLocalClassName().equals("temptinivok.DecreeBroke")) {
                // DecreeBroke uses the small 320×50 unit with pangleBannerId in portrait, and
                // 728×90 with the large id otherwise.
                PAGBannerSize size = orientation == Configuration.ORIENTATION_PORTRAIT
                    ? PAGBannerSize.BANNER_W_320_H_50
                    : orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? PAGBannerSize.BANNER_W_728_H_90
                    : PAGBannerSize.BANNER_W_728_H_90;
                String adUnitId = orientation == Configuration.ORIENTATION_PORTRAIT
                    ? context.getResources().getString(ResIdsC.pangleBannerId)
                    : orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? context.getResources().getString(ResIdsC.pangleBannerLargeId)
                    : context.getResources().getString(ResIdsC.pangleBannerLargeId);
                loadBannerAd(context, activity, size, bannerLayout, adUnitId, bannerAdManager);
            } else {
                // Any other activity gets no banner and no web fallback; only the flag is
                // released.
                bannerLoading.set(false);
            }
        }
    }

    /**
     * A static helper that forwards to loadBannerAd on the given loader. The posted runnable calls
     * it with PangleAdLoader.this.
     */
    private static void startBannerLoad(PangleAdLoader loader, Context context, Activity activity, PAGBannerSize size, FrameLayout bannerLayout, String unitId, BannerAdManager bannerAdManager) {
        loader.loadBannerAd(context, activity, size, bannerLayout, unitId, bannerAdManager);
    }

    /**
     * Issues the Pangle banner request with a 10-second timeout. Whichever comes first of load,
     * error and timeout settles the result, using this call's fired flag.
     */
    private void loadBannerAd(Context context, Activity activity, PAGBannerSize size, FrameLayout bannerLayout, String adUnitId, BannerAdManager bannerAdManager) {
        if (context == null) return;
        AtomicBoolean fired = new AtomicBoolean(false);
        // Repeats the init and id checks so this method falls back to the web banner even when
        // reached from the delayed layout callback.
        if (BibleApplication.fullscreenShown && !context.getResources().getString(ResIdsC.pangleBannerId).isEmpty()
            && !context.getResources().getString(ResIdsC.pangleBannerLargeId).isEmpty()) {
            // Cancels the previous banner timeout before a new one is scheduled.
            if (bannerTimeoutHandler != null && bannerTimeoutTask != null) {
                bannerTimeoutHandler.removeCallbacks(bannerTimeoutTask);
            }
            bannerTimeoutHandler = new Handler(Looper.getMainLooper());
            bannerTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    // A timeout counts as a banner failure and shows the web banner. Exceptions
                    // from showBanner are recorded in Crashlytics, not rethrown.
                    if (fired.compareAndSet(false, true)) {
                        bannerLoading.set(false);
                        bannerFailCount++;
                        bannerFailTime = System.currentTimeMillis();
                        try {
                            WebBannerLoader.instance.showBanner(context, activity, bannerLayout);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            };
            bannerTimeoutHandler.postDelayed(bannerTimeoutTask, 10000L);
            PAGBannerAd.loadAd(adUnitId, new PAGBannerRequest(size), new PAGBannerAdLoadListener() {
                @Override
                public void onAdLoaded(PAGBannerAd bytedanceBannerAd) {
                    // Only the first outcome runs. The timeout is removed before the ad is stored,
                    // so the stored ad is the one that goes into the layout.
                    if (fired.compareAndSet(false, true)) {
                        if (bannerTimeoutHandler != null && bannerTimeoutTask != null) {
                            bannerTimeoutHandler.removeCallbacks(bannerTimeoutTask);
                        }
                        setBannerAd(bytedanceBannerAd);
                        bannerLoading.set(false);
                        getBannerAd().setAdInteractionListener(new PAGBannerAdInteractionListener() {
                            @Override
                            public void onAdShowed() {
                                // Sets BibleApplication.crashReportingEnabled to false when the
                                // banner is shown.
                                BibleApplication.crashReportingEnabled = false;
                            }

                            @Override
                            public void onAdClicked() {
                                Analytics.INSTANCE.logAdEvent("banner", "clicked", "pangle", 0, "", null);
                            }

                            @Override
                            public void onAdDismissed() {
                                Analytics.INSTANCE.logAdEvent("banner", "closed", "pangle", 0, "", null);
                            }
                        });
                        bannerAdManager.setBannerLayout(bannerLayout);
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                        );
                        // The banner view is added only while the activity is alive and the layout
                        // exists. The counters below are reset in either case.
                        if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && bannerAdManager.getBannerLayout() != null) {
                            bannerAdManager.getBannerLayout().addView(getBannerAd().getBannerView(), params);
                        }
                        bannerFailCount = 0;
                        bannerFailTime = 0;
                    }
                }

                @Override
                public void onError(int code, String error) {
                    // On error, cancels the timeout, clears the flag, logs the SDK message, counts
                    // a failure and shows the web banner.
                    if (fired.compareAndSet(false, true)) {
                        if (bannerTimeoutHandler != null && bannerTimeoutTask != null) {
                            bannerTimeoutHandler.removeCallbacks(bannerTimeoutTask);
                        }
                        bannerLoading.set(false);
                        Analytics.INSTANCE.logAdEvent("banner", "failed", "pangle", 0, error, null);
                        bannerFailCount++;
                        bannerFailTime = System.currentTimeMillis();
                        try {
                            WebBannerLoader.instance.showBanner(context, activity, bannerLayout);
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        } else {
            // Reached when the SDK was never initialized or an id is empty. This is not counted as
            // a failure.
            bannerLoading.set(false);
            try {
                WebBannerLoader.instance.showBanner(context, activity, bannerLayout);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Cancels both pending timeout tasks, destroys the current banner (ignoring any exception from
     * destroy) and clears both loading flags so the next call can load again. Pending SDK load
     * callbacks are not cancelled; only the timeout tasks are.
     */
    public void destroy2() {
        if (nativeTimeoutHandler != null && nativeTimeoutTask != null) {
            nativeTimeoutHandler.removeCallbacks(nativeTimeoutTask);
            nativeTimeoutHandler = null;
            nativeTimeoutTask = null;
        }
        if (bannerTimeoutHandler != null && bannerTimeoutTask != null) {
            bannerTimeoutHandler.removeCallbacks(bannerTimeoutTask);
            bannerTimeoutHandler = null;
            bannerTimeoutTask = null;
        }
        if (getBannerAd() != null) {
            try {
                getBannerAd().destroy();
            } catch (Exception ignored) {
            }
            setBannerAd(null);
        }
        nativeLoading.set(false);
        bannerLoading.set(false);
    }

    public PAGBannerAd getBannerAd() {
        return bannerAd;
    }

    public void setBannerAd(PAGBannerAd bytedanceBannerAd) {
        this.bannerAd = bytedanceBannerAd;
    }

    /**
     * Private, so getInstance is the only way to obtain the loader.
     */
    private PangleAdLoader() {
    }

    private abstract static class SingletonHolder {
        private static final PangleAdLoader instance = new PangleAdLoader();

        private static PangleAdLoader getInstance() {
            return instance;
        }
    }
}
