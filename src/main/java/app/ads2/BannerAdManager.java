/*
 * Coordinates the app's banner, native and web-view ads and decides when interstitials run. Views
 * are registered through the setters and attachBannerLayout, then acted on by pauseAds, resumeAds,
 * destroyNativeAd and release; release drops every reference, so later calls do nothing until
 * views are registered again. SDK start-up is deferred through one-shot single-thread executors
 * whose delays depend on BibleApplication's static device, network and update flags. showAdIfReady
 * keeps a screen counter in BibleApplication.screenCount and compares it with counts read from
 * SharedPreferences, with string resources and constants as fallbacks.
 */
package app.ads2;

import app.ads.AppUtils;
import app.ads.InterstitialAds;
import app.res2.ResIdsC;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import bible.teenagers.BibleApplication;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.FacebookSdk;
import com.google.android.gms.ads.nativead.NativeAdView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton. Banner layout, native view and web view are held through weak references
 * so the manager does not keep an activity's views alive. bannerAd is held strongly until
 * release releases it.
 */
public class BannerAdManager {

    /**
     * Only stored and returned through getLoadCount and setLoadCount; no other code in this class
     * reads it.
     */
    private int loadCount;
    private WeakReference<FrameLayout> layoutRef;
    private WeakReference<WebView> webViewRef;
    private WeakReference<NativeAdView> nativeAdRef;
    /**
     * Time of the previous showAdIfReady call. It starts at 0, so the first call sees a huge gap
     * and counts as a new screen.
     */
    private long lastShowTime = 0;
    private AdView bannerAd;
    /**
     * Runnable stored through setLayoutCallback; pauseAds and release remove it from the banner
     * layout's message queue so it cannot run against paused or torn-down views.
     */
    private Runnable layoutCallback;
    /**
     * The four calls run only while FacebookSdk.isFullyInitialized() returns false.
     */
    private void applyAdSettings() {
        if (!FacebookSdk.isFullyInitialized()) {
            FacebookSdk.setAutoInitEnabled(true);
            FacebookSdk.fullyInitialize();
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            FacebookSdk.setAdvertiserIDCollectionEnabled(true);
        }
    }

    /**
     * Runs on the scheduled executor's thread. It hands the SDK calls to the main looper and shuts
     * the one-shot executor down so its thread can end.
     */
    private void runDelayedSetup(ScheduledExecutorService service) {
        new Handler(Looper.getMainLooper()).post(this::applyAdSettings);
        service.shutdown();
    }
    /**
     * Holder idiom: the nested class, and with it the singleton, is initialised only on the first
     * getInstance call, and JVM class initialisation guarantees a single instance.
     */
    private static abstract class InstanceHolder {
        private static final BannerAdManager instance = new BannerAdManager();
        static BannerAdManager getInstance() {
            return instance;
        }
    }
    public AdView getBannerAd() { return bannerAd; }
    /**
     * Reads the "natives" preference, falling back to parseIntOr on the natives string resource
     * with default 2. A null context gives 0 and missing preferences give 2.
     */
    public int getNativesCount(Context ctx) {
        if (ctx == null) return 0;

        AppUtils prefs = AppUtils.INSTANCE;

        SharedPreferences prf = prefs.getPreferences(ctx);
        if (prf == null) return 2;

        return prf.getInt("natives", prefs.parseIntOr(ctx.getString(ResIdsC.natives), 2));
    }

    /**
     * Screen number of the first interstitial. It reads "first_inter", falling back to the
     * first_inter resource via parseIntOr with default 3. A null context gives 0 and missing
     * preferences give 3.
     */
    public int getFirstInterCount(Context ctx) {
        if (ctx == null) return 0;

        AppUtils prefs = AppUtils.INSTANCE;

        SharedPreferences prf = prefs.getPreferences(ctx);
        if (prf == null) return 3;

        return prf.getInt("first_inter",
                prefs.parseIntOr(ctx.getString(ResIdsC.first_inter), 3));
    }

    public void setBannerAd(AdView banner) { this.bannerAd = banner; }
    /**
     * Tears down in a fixed order: AdController and Pangle ads, the AdMob banner, the native view,
     * the layout callback and layout, then the web view. View-tree edits (removeView,
     * removeAllViews) run only while the activity is neither finishing nor destroyed. Destroy
     * calls and reference clearing always run, so every held reference is dropped even after the
     * activity is gone.
     */
    public void release(Activity activity, AdController adCtrl, PangleAdLoader pangle, BannerAdManager ban) {
        adCtrl.destroy(ban, activity);

        pangle.destroy2();
        if (pangle.getBannerAd() != null) {
            // Any Throwable from the Pangle banner's destroy is swallowed so the remaining
            // teardown still runs, and the field is nulled either way.
            try { pangle.getBannerAd().destroy(); } catch (Throwable ignored) {}
            pangle.setBannerAd(null);
        }

        if (bannerAd != null){

            // Swaps in an empty AdListener, whose methods do nothing, so callbacks delivered
            // during or after destroy have no effect.
            bannerAd.setAdListener(new AdListener() {});

            boolean alive = activity != null && !activity.isFinishing()
                    && !activity.isDestroyed();

            if (alive) {
                ViewParent parent = bannerAd.getParent();
                if (parent instanceof ViewGroup)
                    ((ViewGroup) parent).removeView(bannerAd);
            }

            // destroy runs even for a dead activity; only the child-view cleanup after it depends
            // on alive.
            bannerAd.destroy();
            if (alive) bannerAd.removeAllViews();
            bannerAd = null;
        }

        NativeAdView nav = null;

        if (nativeAdRef != null) {
            nav = nativeAdRef.get();
        }

        if (nav != null && activity != null && !activity.isFinishing()
                && !activity.isDestroyed()){

            ViewParent p = nav.getParent();

            if (p instanceof ViewGroup){
                ((ViewGroup) p).removeView(nav);
            }

            nav.removeAllViews();
        }

        // The weak reference is cleared whether or not the native view was still reachable or the
        // activity alive.
        if (nativeAdRef != null) nativeAdRef.clear();
        nativeAdRef = null;


        // Removing the callback needs the layout still reachable, but layoutCallback is nulled
        // even if the layout was collected. When layoutRef is already null, the callback field is
        // left as it is.
        if (layoutRef != null && layoutCallback != null) {
            FrameLayout lay = layoutRef.get();
            if (lay != null) lay.removeCallbacks(layoutCallback);
            layoutCallback = null;
        }

        if (layoutRef != null) {
            FrameLayout lay = layoutRef.get();

            if (activity != null && !activity.isFinishing()
                    && !activity.isDestroyed() && lay != null)
                lay.removeAllViews();


            layoutRef.clear();
            layoutRef = null;
        }

        WebView web = null;

        if (webViewRef != null) {
            web = (WebView) webViewRef.get();
        }

        if (web != null){

            try {
                // Loads a blank page to stop the current content before destroy; any failure is
                // ignored so destroy still runs.
                web.loadUrl("about:blank");
            } catch (Throwable ignored) {
            }

            ViewParent p = web.getParent();

            if (activity != null && !activity.isFinishing()
                    && !activity.isDestroyed()){
                if (p instanceof ViewGroup) ((ViewGroup) p).removeView(web);
                web.removeAllViews();
            }

            // The web view is destroyed even when the activity is gone; only detaching it from its
            // parent needs a live activity.
            web.destroy();

        }

        if (webViewRef != null) {
            webViewRef.clear();
            webViewRef = null;
        }

    }
    /**
     * Registers bannerRoot whenever ctx is non-null; a null ctx keeps the previous layout. When
     * offline, ads are requested and the activity is alive, the layout is emptied and hidden at
     * once, so no empty banner space stays on screen.
     */
    public void attachBannerLayout(Context ctx, Activity activity, boolean loadBannerOrNativeAd, FrameLayout bannerRoot){
        if (ctx != null){
            layoutRef = new WeakReference<>(bannerRoot);
            boolean isOnline = app.ads2.AppUtils.INSTANCE.isNetworkAvailable(
                    ctx);

            if (!isOnline){

                if (loadBannerOrNativeAd && activity != null && !activity.isFinishing()
                        && !activity.isDestroyed()){
                    if (layoutRef !=null) {
                        layoutRef.get().removeAllViews();
                        layoutRef.get().setVisibility(View.GONE);
                    }
                }
            }
        }
    }
    /**
     * Reads the "nat" preference, falling back to parseIntOr on the nat resource with default 1. A
     * null context gives 0 and missing preferences give 1.
     */
    public int getNatCount(Context ctx) {
        if (ctx == null) return 0;

        AppUtils prefs = AppUtils.INSTANCE;

        SharedPreferences prf = prefs.getPreferences(ctx);
        if (prf == null) return 1;

        return prf.getInt("nat", prefs.parseIntOr(ctx.getString(ResIdsC.nat), 1));
    }


    /**
     * Same native-view teardown as in release: view edits only for a live activity, while the weak
     * reference is dropped in every case.
     */
    public void destroyNativeAd(Activity act) {
        NativeAdView nativeAd = getNativeAdView();
        if (nativeAd != null && act != null && !act.isFinishing() && !act.isDestroyed()) {
            ViewParent parent = nativeAd.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(nativeAd);
            }
            nativeAd.removeAllViews();
        }

        if (nativeAdRef != null) {
            nativeAdRef.clear();
            nativeAdRef = null;
        }
    }

    /**
     * Interval, in screens, between later interstitials; showAdIfReady uses it as a modulus.
     * Unlike the other counters, a null context gives 3, as do missing preferences.
     */
    public int getOtherInterCount(Context ctx) {
        if (ctx == null) return 3;

        AppUtils prefs = AppUtils.INSTANCE;

        SharedPreferences prf = prefs.getPreferences(ctx);
        if (prf == null) return 3;

        return prf.getInt("other_inter", prefs.parseIntOr(ctx.getString(ResIdsC.other_inter), 3));
    }

    /**
     * Picks start-up timings. Example: on a slow device with no update pending, the ad load runs
     * after 10 000 ms, the refresh interval becomes 60 000 and the Facebook settings wait 15 s. On
     * a slow device with an update pending, the load runs after 50 ms, the interval becomes 40 000
     * and the settings apply at once. With neither slow nor dead set, the load runs after 50 ms
     * and the interval keeps its current value.
     */
    public void scheduleAds(Context ctx) {
        if (ctx == null) return;

        AppUtils prefs = AppUtils.INSTANCE;
        Context appCtx = ctx.getApplicationContext();

        // WebView major version below 91
        int major = prefs.getWebViewMajorVersion(ctx);
        boolean dead = major < 91;

        SharedPreferences prf = prefs.getPreferences(appCtx);

        // Update flag: false when preferences are missing. Otherwise it uses BibleApplication's
        // cached result if one is cached, else a fresh checkUpdatePrompt call.
        boolean up =  (prf != null && (
                BibleApplication.updateCheckCached ? BibleApplication.updateCheckResult
                        :  prefs.checkUpdatePrompt(ctx, prf, false)));

        boolean delaySettings = (BibleApplication.slowDevice || dead) && !up;
        boolean delayLoad = (BibleApplication.slowDevice || dead) && !up;
        scheduleAdLoad(ctx, delayLoad ? 10_000 : 50);

        if ((BibleApplication.slowDevice || dead) && !up) {
            BibleApplication.adRefreshInterval = 60_000;
        } else if (BibleApplication.slowDevice || dead) {
            BibleApplication.adRefreshInterval = 40_000;
        }
        // The refresh interval set above doubles as the one-shot delay before Pangle
        // initialisation.
        scheduleFullLoad(ctx,  BibleApplication.adRefreshInterval);

        if (delaySettings) {
            try {
                // A fresh executor per call; runDelayedSetup shuts it down after the 15 s task. If
                // scheduling throws, the exception only goes to Crashlytics and the settings are
                // not applied in this call.
                ScheduledExecutorService s = Executors.newSingleThreadScheduledExecutor();
                s.schedule(() -> runDelayedSetup(s), 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            applyAdSettings();
        }
    }


    public NativeAdView getNativeAdView() {
        return (nativeAdRef != null) ? nativeAdRef.get() : null;
    }

    /**
     * Converts the display width from pixels to whole dp for the adaptive anchored banner; e.g.
     * 1080 px at density 2.625 gives 411.43, truncated to 411. Returns null when either argument
     * is null.
     */
    public AdSize createAdSize(Context ctx, Activity act) {
        if (ctx == null || act == null) return null;

        Display m = act.getWindowManager().getDefaultDisplay();

        DisplayMetrics dm = new DisplayMetrics();
        m.getMetrics(dm);

        float w = dm.widthPixels;
        float d = dm.density;

        int widthDp = (int) (w / d);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(ctx, widthDp);
    }

    public FrameLayout getBannerLayout() {
        return (layoutRef != null) ? layoutRef.get() : null;
    }

    /**
     * The WebView is paused only when online, mirroring resumeAds, which resumes it only when
     * online. bannerAd.pause() runs in every case.
     */
    public void pauseAds() {
        if (app.ads2.AppUtils.INSTANCE.isNetworkAvailable(
                BibleApplication.getAppContext())) {
            WebView wv = (webViewRef != null) ? (WebView) webViewRef.get() : null;
            if (wv != null) wv.onPause();
        }

        // Pausing also removes any pending layoutCallback from the banner layout; resumeAds does
        // not post it again.
        View banner = (layoutRef != null && layoutRef.get() != null) ? layoutRef.get() : null;
        if (banner != null) {
            if (layoutCallback != null) {
                banner.removeCallbacks(layoutCallback);
            }
        }

        if (bannerAd != null) {
            bannerAd.pause();
        }
    }

    /**
     * Runs on each screen show. A call counts as a new screen only when at least 3000 ms (or a
     * non-positive gap) separate it from the previous call, and lastShowTime updates on every
     * call. With fic 3 and oic 3, preloading fires at screens 2, 5, 8 and interstitials at 3, 6,
     * 9, one screen after each preload. When ab is true, no preloading or showing happens, but the
     * counter still advances.
     */
    public void showAdIfReady(Context cctx, AppCompatActivity aa, boolean ab, AdManager am, AdController ac, PangleAdLoader pa) {
        if (cctx == null) return;

        if (!ab && BibleApplication.reloadOnShow){
            scheduleAdLoad(cctx,50);
            if (!BibleApplication.slowDevice) {
                scheduleFullLoad(cctx, BibleApplication.adRefreshInterval);
            }
        }

        long time = System.currentTimeMillis();
        long dur = time - lastShowTime;
        lastShowTime = time;

        String ready = cctx.getString(ResIdsC.inter_mode);
        int  errc = getIntersCount(cctx);
        int  fic = getFirstInterCount(cctx);
        int  oic = getOtherInterCount(cctx);


        // A non-positive gap also passes, covering the first call and a clock set backwards.
        if (dur >= 3000 || dur <= 0){

            BibleApplication.screenCount.incrementAndGet();

            if (app.ads2.AppUtils.INSTANCE.isNetworkAvailable(
                    cctx) &&
                    BibleApplication.interPreloadEnabled && BibleApplication.interPreloadAllowed &&
                    !ab && (BibleApplication.screenCount.get() - (fic - 1)) % oic == 0){

                // errc picks the network: 1 prepares a Pangle placement, 2 loads through
                // AdController with the inter_ad_unit id, and other values preload nothing.
                if (errc == 1){
                    PangleAdLoader.initPlacement(cctx);
                }else if (errc == 2){
                    ac.showInterstitial(cctx, cctx.getResources().getString(ResIdsC.inter_ad_unit));
                }

            }



            if (!(errc == 0) && !ab) {
                // Launch-ad path, while inter_mode is "1" and no launch ad has been shown. If no
                // interstitial is loaded yet, this call shows nothing and skips the counter
                // schedule below.
                if (ready.equals("1") && !BibleApplication.launchAdShown) {
                    if (InterstitialAds.getAd() != null) {
                        if (BibleApplication.showOnLaunch) {
                            BibleApplication.launchAdShown = true;
                            am.handleBackPress(ab, 2, cctx, aa);
                            return;
                        }

                        // Without showOnLaunch, the launch ad is shown only on the very first
                        // counted screen, with mode 4.
                        if (BibleApplication.screenCount.get() == 1){
                            BibleApplication.launchAdShown = true;
                            am.handleBackPress(ab, 4, cctx, aa);
                            return;
                        }
                    }
                } else {
                    // The first time this branch runs, the counter jumps to fic, so that same call
                    // meets screenCount == fic and shows an ad.
                    if (!BibleApplication.screenCountInitialized) {
                        BibleApplication.screenCount.set(getFirstInterCount(cctx));
                        BibleApplication.screenCountInitialized = true;
                    }

                    if (BibleApplication.forceNextAd) {
                        am.handleBackPress(ab, errc, cctx, aa);
                        // A forced ad shows regardless of the counter; the flag cleared afterwards
                        // is showAdRequested, and forceNextAd itself is left unchanged.
                        BibleApplication.showAdRequested = false;

                    } else {
                        if (BibleApplication.screenCount.get() == fic) {
                            am.handleBackPress(ab, errc, cctx, aa);

                        } else if ((BibleApplication.screenCount.get() - fic) % oic == 0) {
                            am.handleBackPress(ab, errc, cctx, aa);
                        }
                    }
                }
            }
        }
    }


    /**
     * Does nothing when ctx is null, banner ads are off, AdController is already ready or
     * initialising, or the device is offline. Otherwise initAds runs with the application context
     * after timeMs on a one-shot executor, and the finally shuts it down even if initAds throws.
     */
    public void scheduleAdLoad(Context ctx, int timeMs) {
        if (ctx == null || !BibleApplication.bannerAdsEnabled ||
                AdController.adsReady.get() ||
                AdController.initStarted.get() ||
                !app.ads2.AppUtils.INSTANCE.isNetworkAvailable(
                        ctx))
            return;

        try {
            ScheduledExecutorService svc = Executors.newSingleThreadScheduledExecutor();
            svc.schedule(() -> {
                try {
                    AdController.getInstance().initAds(ctx.getApplicationContext());
                } finally {
                    svc.shutdown();
                }
            }, timeMs, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Three known local class names map to one-letter codes and any other name passes through
     * unchanged; e.g. "CitieFlying" gives ".banner.html?f=m". A null activity gives an empty
     * string.
     */
    public String getActivityAdSuffix(Activity activity) {
        if (activity == null)
            return "";

        String localClassName = activity.getLocalClassName();
        String className;

        switch (localClassName) {
            case "CitieFlying":
                className = "m";
                break;

            case "temptinivok.AshesStren":
                className = "d";
                break;

            case "temptinivok.DecreeBroke":
                className = "v";
                break;

            default:
                className = localClassName;
                break;
        }

        return ".banner.html?f=" + className;
    }
    /**
     * Returns the runnable just stored, so a caller can store it and use it in one expression.
     */
    public Runnable setLayoutCallback(Runnable rn) { this.layoutCallback = rn; return layoutCallback; }
    /**
     * bannerAd.resume() runs regardless of network; the WebView resumes only when online.
     */
    public void resumeAds(Context con) {
        if (con == null) {
            return;
        }

        if (bannerAd != null) {
            bannerAd.resume();
        }

        boolean isOnline = app.ads2.AppUtils.INSTANCE.isNetworkAvailable(
                con);

        if (!isOnline) return;
        WebView wv = null;

        if (webViewRef != null) {
            wv = (WebView) webViewRef.get();
        }

        if (wv != null){
            wv.onResume();
        }
    }
    /**
     * Replaces the previous reference without tearing down the old view; call destroyNativeAd
     * first if it must be cleaned up.
     */
    public void setNativeAdView(NativeAdView nav) {
        this.nativeAdRef = new WeakReference<>(nav);
    }

    /** The web banner's view, so that pause, resume and destroy reach it. */
    public void setWebView(WebView webView) {
        this.webViewRef = new WeakReference<>(webView);
    }

    /**
     * Interstitial network selector used as errc in showAdIfReady. It reads "inters", falling back
     * to the inters resource via parseIntOr with default 2. A null context gives 0 and missing
     * preferences give 2.
     */
    public int getIntersCount(Context ctx) {
        if (ctx == null) return 0;

        AppUtils prefs = AppUtils.INSTANCE;

        SharedPreferences prf = prefs
                .getPreferences(ctx);

        if (prf == null) return 2;

        return prf.getInt("inters",
                prefs.parseIntOr(ctx.getString(ResIdsC.inters), 2));
    }

    /**
     * Skipped for a null context, on a slow device with banner ads on, when refresh is disabled or
     * paused, or when offline. Otherwise Pangle is initialised with the application context after
     * delay ms on a one-shot executor.
     */
    public void scheduleFullLoad(Context ctx, int delay) {
        if (ctx == null ||
                ((BibleApplication.slowDevice && BibleApplication.bannerAdsEnabled)
                        || BibleApplication.adRefreshDisabled
                        || BibleApplication.adRefreshPaused ||
                        !app.ads2.AppUtils.INSTANCE.isNetworkAvailable(ctx)))
            return;

        try {
            ScheduledExecutorService svc = Executors.newSingleThreadScheduledExecutor();
            svc.schedule(() -> {
                PangleAdLoader pa = PangleAdLoader.getInstance();
                pa.initPangle(ctx.getApplicationContext());
                svc.shutdown();
            }, delay, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Replaces the weak reference; the previous layout is neither emptied nor hidden.
     */
    public void setBannerLayout(FrameLayout layout) {
        this.layoutRef = new WeakReference<>(layout);
    }
    private BannerAdManager() {
    }

    public static BannerAdManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public int getLoadCount() {
        return loadCount;
    }

    public void setLoadCount(int loadCount) {
        this.loadCount = loadCount;
    }

    /**
     * Acts only when the "noBanner" or "enahashEnrich" preference is true. It then empties and
     * hides the registered layout and zeroes padding on line for "DecreeBroke" or on rel for
     * "AshesStren"; other names only hide the layout. activityName must be non-null once a flag is
     * set, because equals is called on it.
     */
    public void applyNoBannerPadding(Context con, LinearLayout line, RelativeLayout rel,
                                     String activityName) {
        if (con == null) return;
        boolean noBanner = false, enrich = false;

        SharedPreferences sp = AppUtils.INSTANCE.getPreferences(con);


        if (sp != null) {
            noBanner = sp.getBoolean("noBanner", false);
            enrich = sp.getBoolean("enahashEnrich", false);
        }

        if (!noBanner && !enrich) return;
        if (layoutRef != null && layoutRef.get() != null) {
            layoutRef.get().removeAllViews();
            layoutRef.get().setVisibility(View.GONE);
        }

        if (activityName.equals("DecreeBroke")) {
            line.setPadding(0, 0, 0, 0);
        } else if (activityName.equals("AshesStren")) {
            rel.setPadding(0, 0, 0, 0);
        }
    }
}
