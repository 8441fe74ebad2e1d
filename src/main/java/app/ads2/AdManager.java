/*
 * Decides which ad or fallback a screen gets, through a lazily created singleton shared by two
 * entry points. handleBackPress runs on back navigation. Unless the network, user, consent and
 * reward flags all allow an ad, it either ends the process or returns to the main activity;
 * otherwise loadCount chooses an interstitial order or a URL open. showAd fills a FrameLayout: it
 * throttles repeat requests per activity, picks a layout id from the activity name and resets
 * stale failure counters. It then dispatches, on the count BannerAdManager reports, to a native
 * loader, AdController or the web banner. Both methods read and write static flags on
 * BibleApplication.
 */
package app.ads2;

import app.ads.InterstitialAds;
import app.ads.NetworkSpeedChecker;
import app.ads.InterstitialAdManager;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import bible.teenagers.BibleApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ConcurrentHashMap;

import java.util.Date;

import app.res2.Strings;
import app.res2.ViewIds;
import app.res2.Layouts;

public class AdManager {

    /**
     * Holder idiom: the JVM creates INSTANCE once, on the first getInstance call, without explicit
     * locking.
     */
    private static final class SingletonHolder {
        private static final AdManager INSTANCE = new AdManager();
    }

    /**
     * Maps an activity's local class name to the millisecond time at which showAd last got past
     * its network and speed checks for it.
     */
    private final ConcurrentHashMap lastShownTimes = new ConcurrentHashMap<>();

    private AdManager() {}

    public static AdManager getInstance() {
        return AdManager.SingletonHolder.INSTANCE;
    }

    public void handleBackPress(boolean loadInterOnly, int loadCount, Context context, AppCompatActivity act) {
        if (context == null) return;
        // A ready interstitial flag is consumed and the call ends, so only the next back press
        // goes through the full path.
        if (BibleApplication.interstitialReady) {
            BibleApplication.interstitialReady = false;
            return;
        }

        AppUtils utils = AppUtils.INSTANCE;
        BibleApplication.analyticsEnabled = true;
        // Appends "r/" to the base_url string; the URL is opened only in the switch below, and
        // never while gdprRequired is set.
        final String baseUrl = context.getString(Strings.base_url) + "r/";

        // All six conditions must hold to reach the switch: network available, rewardedReady,
        // hasUser and consentGranted true, and loadInterOnly and firstLaunchDone false. Any one
        // failing sends control to the fallback.
        if (!(utils.isNetworkAvailable(context) && BibleApplication.rewardedReady && BibleApplication.hasUser && !loadInterOnly && BibleApplication.consentGranted && !BibleApplication.firstLaunchDone)) {
            if (utils.isExitingApp(context)) {
                System.exit(0);
            }
            // System.exit above has already ended the process when isExitingApp was true;
            // otherwise the main activity opens with the "ShowInter" tag only when finishedTasks
            // is zero.
            if (BibleApplication.finishedTasks.get() == 0) {
                app.ads.AppUtils.INSTANCE.goToMainActivity(context, "ShowInter");
            }
            return;
        }

        BannerAdManager bannerManager = BannerAdManager.getInstance();
        // Case 0 repeats the fallback above. Case 1 tries InterstitialAdManager first, case 2
        // tries InterstitialAds first, case 4 opens the URL through app.ads.AppUtils, and 3 or any
        // other value uses a custom tab. gdprRequired stops every URL open.
        switch (loadCount) {
            case 0:
                if (utils.isExitingApp(context)) {
                    System.exit(0);
                }
                if (BibleApplication.finishedTasks.get() == 0) {
                    app.ads.AppUtils.INSTANCE.goToMainActivity(context, "ShowInter");
                }
                return;
            case 1:
                // Queues a full load, with 20000 as its argument, when no fullscreen ad has shown
                // and the network is up; this happens even if an interstitial then shows.
                if (!BibleApplication.fullscreenShown && utils.isNetworkAvailable(context)) {
                    bannerManager.scheduleFullLoad(context, 20000);
                }
                // A true return means an ad was shown and the back press is used up; only when
                // both interstitial sources return false does control reach the URL.
                if (InterstitialAdManager.showAd(context, act)) return;
                if (InterstitialAds.show(context, act)) return;
                if (BibleApplication.gdprRequired) return;
                CustomTabLauncher.INSTANCE.openUrl(context, baseUrl);
                return;
            case 2:
                // Same shape as case 1, but the two interstitial sources are tried in the opposite
                // order and the load is scheduled with 50 when no remote config is present.
                if (!BibleApplication.hasRemoteConfig && utils.isNetworkAvailable(context)) {
                    bannerManager.scheduleAdLoad(context, 50);
                }
                if (InterstitialAds.show(context, act)) return;
                if (InterstitialAdManager.showAd(context, act)) return;
                if (BibleApplication.gdprRequired) return;
                CustomTabLauncher.INSTANCE.openUrl(context, baseUrl);
                return;
            case 4:
                if (BibleApplication.gdprRequired) return;
                app.ads.AppUtils.INSTANCE.openUrl(context, baseUrl);
                return;
            case 3:
            default:
                if (BibleApplication.gdprRequired) return;
                CustomTabLauncher.INSTANCE.openUrl(context, baseUrl);
                return;
        }
    }



    public void showAd(Context context, AppCompatActivity activity, boolean isBackPressed, FrameLayout layout,
                       BannerAdManager bannerAdManager, AdController adController, PangleAdLoader pangleAdLoader) {
        // pangleAdLoader, bannerAdManager and adController are not null-checked, so callers must
        // pass real objects.
        if (layout == null || context == null || activity == null) return;

        String activityName = activity.getLocalClassName();
        long now = System.currentTimeMillis();
        Long lastShown = (Long) lastShownTimes.get(activityName);
        // The same screen asked again within five seconds: fall back to the web banner
        if (lastShown != null && now - lastShown < 5000L) {
            WebBannerLoader.INSTANCE.showBanner(context, activity, layout);
            return;
        }

        AppUtils utils = AppUtils.INSTANCE;
        // No network, no user or no consent ends the call without showing anything and without
        // recording a timestamp.
        if (!utils.isNetworkAvailable(context) || !BibleApplication.hasUser || !BibleApplication.consentGranted) {
            return;
        }

        // A slow measured round trip (above 5000) while the service is not running gets the web
        // banner instead; a lastRtt of zero skips this check.
        if (NetworkSpeedChecker.lastRtt != 0 && !BibleApplication.serviceRunning && NetworkSpeedChecker.lastRtt > 5000) {
            WebBannerLoader.INSTANCE.showBanner(context, activity, layout);
            return;
        }

        // Stored only after the checks above pass, so early returns and web-banner fallbacks do
        // not start the five-second window.
        lastShownTimes.put(activityName, System.currentTimeMillis());

        BibleApplication.crashReportingEnabled = true;

        // Matches the exact local class name and passes a layout id to setLoadCount; other
        // activities leave bannerAdManager's setting unchanged.
        if (activityName.equals("temptinivok.DecreeBroke")) {
            bannerAdManager.setLoadCount(Layouts.ad_decree_broke);
        } else if (activityName.equals("CitieFlying")) {

            // loadCount 2 and any other value get the same layout; only 1 differs.
            if (BibleApplication.loadCount == 1) {
                bannerAdManager.setLoadCount(Layouts.ad_up_to_450);
            } else if (BibleApplication.loadCount == 2) {
                bannerAdManager.setLoadCount(Layouts.ad_citie_flying);
            } else {
                bannerAdManager.setLoadCount(Layouts.ad_citie_flying);
            }
        } else if (activityName.equals("temptinivok.AshesStren")) {
            // Thresholds are inclusive upper bounds: 160 gives ad_up_to_160, 200 gives
            // ad_up_to_210, and 651 gives ad_above_650.
            if (BibleApplication.errorCount <= 160) {
                bannerAdManager.setLoadCount(Layouts.ad_up_to_160);
            } else if (BibleApplication.errorCount <= 210) {
                bannerAdManager.setLoadCount(Layouts.ad_up_to_210);
            } else if (BibleApplication.errorCount <= 250) {
                bannerAdManager.setLoadCount(Layouts.ad_up_to_250);
            } else if (BibleApplication.errorCount <= 320) {
                bannerAdManager.setLoadCount(Layouts.ad_up_to_320);
            } else if (BibleApplication.errorCount <= 450) {
                bannerAdManager.setLoadCount(Layouts.ad_up_to_450);
            } else if (BibleApplication.errorCount <= 650) {
                bannerAdManager.setLoadCount(Layouts.ad_up_to_650);
            } else {
                bannerAdManager.setLoadCount(Layouts.ad_above_650);
            }
        }

        WebBannerLoader.INSTANCE.clearOnShow = isBackPressed;

        // The count selects the loader in the switch below; a value outside 0 to 4 shows nothing.
        int count = bannerAdManager.getNativesCount(context);
        bannerAdManager.setBannerLayout(layout);
        // Failure counters reset after thirty seconds
        if (System.currentTimeMillis() - AdController.nativeFailTime > 30000) {
            AdController.nativeFailures = 0;
            AdController.nativeFailTime = 0;
            BibleApplication.consentRequired = true;
        }
        if (System.currentTimeMillis() - AdController.bannerFailTime > 30000) {
            AdController.bannerFailures = 0;
            AdController.bannerFailTime = 0;
            BibleApplication.consentChecked = true;
        }
        switch (count) {
            case 0: {
                // Count 0 empties and hides the banner layout only while the activity is alive;
                // DecreeBroke also loses its container padding.
                if (bannerAdManager.getBannerLayout() != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    bannerAdManager.getBannerLayout().removeAllViews();
                    bannerAdManager.getBannerLayout().setVisibility(View.GONE);
                }
                if (activity.getLocalClassName().equals("temptinivok.DecreeBroke")) {
                    LinearLayout bannerContainer = activity.findViewById(ViewIds.banner_container);
                    if (bannerContainer != null) {
                        bannerContainer.setPadding(0, 0, 0, 0);
                    }
                }
                break;
            }
            case 1:
                // This is the only case that catches exceptions from a loader, reporting them to
                // Crashlytics instead of letting them propagate.
                try {
                    pangleAdLoader.loadNativeAd(context, activity, layout, bannerAdManager);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            case 2:
                // Cases 2 and 4 test the same two flags in opposite order: 2 prefers the native
                // path, 4 prefers the banner path, and with neither flag set both use
                // pangleAdLoader.
                if (BibleApplication.consentRequired) {
                    adController.loadNative(context, activity, layout, pangleAdLoader, bannerAdManager);
                } else if (BibleApplication.consentChecked) {
                    adController.loadBanner(context, activity, layout, pangleAdLoader, bannerAdManager);
                } else {
                    pangleAdLoader.loadNativeAd(context, activity, layout, bannerAdManager);
                }
                break;
            case 3:
                WebBannerLoader.INSTANCE.showBanner(context, activity, layout);
                break;
            case 4:
                if (BibleApplication.consentChecked) {
                    adController.loadBanner(context, activity, layout, pangleAdLoader, bannerAdManager);
                } else if (BibleApplication.consentRequired) {
                    adController.loadNative(context, activity, layout, pangleAdLoader, bannerAdManager);
                } else {
                    pangleAdLoader.loadNativeAd(context, activity, layout, bannerAdManager);
                }
                break;
            default:
                break;
        }
        // Runs for every call that passed the early checks, whichever case ran, including counts
        // with no matching case.
        BibleApplication.dailyLastSyncMillis = new Date().getTime();
    }


}
