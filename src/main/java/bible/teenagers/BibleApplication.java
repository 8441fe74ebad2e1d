/*
 * Sets up process-wide state for the Bible app when Android creates the application. It stores the
 * application context, applies the saved night mode and ad-disable flag, and defers the heavier
 * initialize step until the process is in the foreground or an activity resumes. initialize wires
 * up Firebase, Realm paths, a connectivity monitor, consent status, ad scheduling, a Volley
 * request queue and a package-change receiver, and only then marks the app initialized. Many
 * public static volatile fields act as shared flags read and written across the app, and network
 * availability triggers ad loads and refreshes every still-live Refreshable. getRealmForName maps
 * a name to one of several Realm configurations and opens it only when the file passes a usability
 * check.
 */
package bible.teenagers;

import app.ads2.AdController;
import app.ads2.BannerAdManager;
import ads.RememberedVerseHelper;
import base.BaseApplication;
import app.ads.AppUtils;
import app.ads.ConnectivityMonitor;
import app.ads.NetworkSpeedChecker;
import app.ads.SslUtil;
import com.android.volley.RequestQueue;
import app.res2.ActivityRefFilter;
import res.StringIds;
import res.XmlIds;
import com.google.firebase.FirebaseApp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import bible.teenagers.database.RealmManager;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.exceptions.RealmError;
import io.realm.exceptions.RealmFileException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BibleApplication extends BaseApplication {
    /**
     * Cached thread pool used for all background work in this class; it creates threads on demand,
     * so submitted tasks do not queue behind one another.
     */
    private static final ExecutorService executor;
    /**
     * Set true in onCreate only when the banner ad unit string resource is non-empty; nothing in
     * this class sets it back to false.
     */
    public static volatile boolean bannerAdsEnabled;
    public static volatile boolean adsInitialized;
    public static volatile boolean billingConnected;
    /**
     * Singleton used to set up Realm file paths and to check or delete Realm files before they are
     * opened.
     */
    private static final RealmManager realmHelper;

    static {
        // Runs at class load, before onCreate, so these values are in place for any code that
        // reads them early; consentGranted, hasRemoteConfig and rewardedReady start out true, and
        // counters holds four zero slots.
        executor = Executors.newCachedThreadPool();
        counters = new Integer[]{0, 0, 0, 0};
        pendingDownloads = new AtomicInteger(0);
        pendingRequests = new AtomicInteger(0);
        pendingTasks = new AtomicInteger(0);
        consentGranted = true;
        hasRemoteConfig = true;
        rewardedReady = true;
        realmHelper = RealmManager.INSTANCE;
        refreshables = new ArrayList<>();
    }

    public static volatile boolean adRefreshDisabled, adRefreshPaused, notificationsScheduled, adPreloadReady, fontsLoaded, searchIndexReady, networkAvailable, mainScreenVisible, readingModeActive, audioPlaying, webViewWarmedUp, offlineMode, firstLaunch, canRequestAds, showBannerAds, showInterstitialAds, reminderShown, ratingPromptShown, updateChecked, backupCompleted;
    public static Integer[] counters;
    public static volatile int launchCount, sessionCount, consentStatus, adRefreshInterval, selectedBook, selectedChapter, selectedVerse;
    public static volatile boolean bibleLoaded, commentaryLoaded, dictionaryLoaded, devotionalsLoaded, hasRemoteExtras, hasExtras, userRealmReady, hasSecondary, plansLoaded, adPreloadEnabled;
    public static volatile long lastAdShownTime, lastInterstitialTime, lastSyncTime, lastBackupTime, lastUpdateCheckTime, installTime;
    public static AtomicInteger pendingDownloads, pendingRequests, pendingTasks;
    /**
     * Untyped weak references, so storing an activity here does not keep it from being garbage
     * collected.
     */
    public static WeakReference currentActivity;
    public static volatile boolean slowDevice, dataMigrated, purchaseVerified, subscriptionActive, interstitialDone, purchasesRestored;
    public static volatile RealmConfiguration defaultRealmConfig, alternateRealmConfig, userRealmConfig, dailyRealmConfig, extrasRealmConfig, secondaryExtrasRealmConfig;
    public static String currentLanguage, currentTranslation, currentTheme;
    public static int[] highlightColors;
    public static BillingClient billingClient;
    public static volatile boolean adReloadPending, adsLoaded, alwaysShowAds, analyticsEnabled, appOpenBlocked, appOpenLoading,
            appOpenManagerStarted, appOpenReady, appOpenShown, awaitingImpression, bannerShown, childMode, commentsAvailable,
            commentsEnabled, consentChecked, consentGranted, consentRequired, crashReportingEnabled, crossReferencesEnabled, darkTheme,
            databaseLoading, debugMode, extraFlag, extrasEnabled, extrasTextAvailable, firstLaunchDone, forceNextAd,
            fullscreenShown, gdprRequired, hasDaily, hasRemoteConfig, hasSecondBible, hasUser, hideComments,
            interPreloadAllowed, interPreloadEnabled, interstitialReady, isSpeaking, keepReading,
            launchAdShown, loggedIn, notesEnabled, openedFromReminder, pendingRestart, personalizedAds,
            premiumPromptPending, ranFirstRun, rateDialogShown, readingActive, reloadOnShow, rememberChecked,
            rememberOnLaunch, rememberVerseOpened, reviewPrompted, rewardedReady, screenCountInitialized, sdkReady,
            serviceRunning, showAdRequested, showFilteredNotes, showOnLaunch, shuffleEnabled, shuffleLocked, splashShown,
            stopped, updateAvailable, updateCheckCached, updateCheckResult, voiceEnabled, webViewPrewarmed, longAppOpenInterval;
    public static volatile int chapterCounter, errorCount, extractProgress, fontLevel, loadCount, orientation,
            randomVerseAttempts, readingState, retryLimit;
    public static volatile long adsTimestamp, appOpenLoadedAt, dailyLastSyncMillis, firstStartMillis,
            lastPackageEventMillis, lastRefreshMillis;
    public static volatile String commentaryDb, dailyRealmName, defaultAction, extrasRealmName, noteFilter, pendingText,
            userRealmName;
    public static final AtomicInteger finishedTasks = new AtomicInteger(0);
    public static final AtomicInteger activeTasks = new AtomicInteger(0);
    public static final AtomicInteger screenCount = new AtomicInteger(0);
    public static int[] themeColors;
    public static WeakReference dialogRef, foregroundActivityRef;
    /**
     * Set from getApplicationContext in onCreate; static helpers such as getFilesPath and
     * getRealmForName dereference it, so they must not run before onCreate.
     */
    private static Context appContext;
    /**
     * Written by a background task in initialize, so it stays null until that task finishes;
     * volatile makes the new queue visible to other threads once it is set.
     */
    private static volatile RequestQueue requestQueue;
    /**
     * Loaded from shared preferences in onCreate; when true, every ad scheduling path in this
     * class is skipped.
     */
    private static volatile boolean adsDisabled;
    /**
     * initialized is set at the end of initialize; realmInitialized guards Realm.init so that it
     * runs once, whether initialize or getRealmForName reaches it first.
     */
    private static volatile boolean initialized, realmInitialized;
    /**
     * Holds weak references to registered Refreshable objects, so registering one never keeps it
     * alive; entries whose referent was collected are skipped when refreshing.
     */
    private static final List refreshables;
    private ConnectivityMonitor connectivityMonitor;
    private static Application instance;
    /**
     * Singleton from the app.ads2 package, distinct from the app.ads AppUtils also imported; used
     * here for the low-RAM check and for clearing per-package cache entries.
     */
    private final app.ads2.AppUtils settings = app.ads2.AppUtils.INSTANCE;

    /**
     * Wraps the listener in a weak reference before storing it, and ignores a null argument;
     * stored listeners are refreshed when the network becomes available.
     */
    public static void addRefreshable(final Refreshable fragment) {
        if (fragment != null) {
            refreshables.add(new WeakReference<Refreshable>(fragment));
        }
    }

    /**
     * Removes matching entries in place, using an ActivityRefFilter built around the given
     * listener.
     */
    public static void removeRefreshable(final Refreshable fragment) {
        List list = refreshables;
        list.removeIf(new ActivityRefFilter(fragment));
    }

    /**
     * Compares by identity, not equals. Example: a reference to fragment A checked against A gives
     * true, checked against B gives false, and a cleared reference gives true for any argument.
     */
    public static boolean isStaleOrSame(final Refreshable fragment, final WeakReference<Refreshable> ref) {
        return ref.get() == null || ref.get() == fragment;
    }

    /**
     * Builds and immediately destroys a throwaway WebView; webViewWarmedUp becomes true only if
     * both steps succeed, otherwise the exception is recorded and the flag keeps its value.
     */
    private void warmUpWebView() {
        try {
            final WebView wv = new WebView(getApplicationContext());
            wv.destroy();
            webViewWarmedUp = true;
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Runs on the executor and discards the user agent it looks up; the WebView step is posted to
     * the main looper three seconds later, so the WebView is built on the main thread.
     */
    private void preloadUserAgent() {
        try {
            WebSettings.getDefaultUserAgent(getApplicationContext());
            new Handler(Looper.getMainLooper()).postDelayed(this::warmUpWebView, 3000);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Fills in defaults from the preference XML; the false argument makes it apply them only if
     * the defaults have not been read before, not on every launch.
     */
    private void setDefaultPreferences() {
        PreferenceManager.setDefaultValues(this, XmlIds.preferences, false);
    }

    /**
     * Reached only through main-looper posts, so checks and calls cannot interleave; a second post
     * finds initialized already true and does nothing.
     */
    private void ensureInitialized(final SharedPreferences sharedPref) {
        if (!initialized) {
            initialize(sharedPref);
        }
    }

    /**
     * Runs on the executor from onCreate. initialize is posted to the main looper only when the
     * process is currently foreground and the preferences are non-null; otherwise
     * onActivityResumed triggers it later.
     */
    private void initializeIfForeground(final SharedPreferences sharedPref) {
        if (getProcessImportance() == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && sharedPref != null) {
            new Handler(Looper.getMainLooper()).post(() -> ensureInitialized(sharedPref));
        }
    }

    /**
     * Realm.init must succeed before anything else touches Realm; if it throws, the exception is
     * recorded and the process exits at once instead of running on without a database.
     */
    private void initialize(final SharedPreferences sharedPref) {
        slowDevice = settings.isLowRamDevice(this);
        FirebaseApp.initializeApp(this);
        if (!realmInitialized) {
            try {
                Realm.init(appContext);
            } catch (RuntimeException exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
                System.exit(0);
                return;
            }
            realmInitialized = true;
            // Until this task finishes, the Realm configuration fields may still be null, and
            // getRealmForName returns null for those names.
            executor.execute(() -> realmHelper.initRealmPaths(appContext));
        }

        // The monitor calls onNetworkAvailable, which drives ad loading and listener refreshes;
        // onTerminate and onTrimMemory unregister it.
        connectivityMonitor = new ConnectivityMonitor(getApplicationContext(), this::onNetworkAvailable);
        connectivityMonitor.register();

        String currentProcessName;

        // getProcessName exists from API 28; older releases fall back to scanning running
        // processes by pid, which can yield null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentProcessName = getProcessName();
        } else {
            currentProcessName = getCurrentProcessName(this);
        }

        // Each non-main process needs its own WebView data directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (currentProcessName != null && !getPackageName().equals(currentProcessName)) {
                WebView.setDataDirectorySuffix(currentProcessName);
            }
        }
        // Only the main process, whose name equals the package name, preloads the WebView user
        // agent; a null process name skips it.
        if (getPackageName().equals(currentProcessName)) {
            executor.execute(this::preloadUserAgent);
        }

        // Outside Europe, status 1 is written back and used. Inside Europe, the stored value is
        // used, defaulting to 0. If the preferences are null, consentStatus keeps the 0 set in
        // onCreate.
        boolean consentRequired = AppUtils.isInEurope(appContext);
        if (sharedPref != null) {
            if (!consentRequired) {
                sharedPref.edit().putInt("consentStatus", 1).apply();
                consentStatus = 1;
            } else {
                consentStatus = sharedPref.getInt("consentStatus", 0);
            }
        }

        // Only statuses 1 and 3 count as granted; any other value leaves consentGranted unchanged.
        // Banner scheduling also needs the main process and ads not disabled. Example: a
        // non-European user gets status 1 and, in the main process with ads enabled, banner ads
        // are scheduled on the executor.
        if (consentStatus == 3 || consentStatus == 1) {
            consentGranted = true;
            if (currentProcessName != null && currentProcessName.equals(appContext.getPackageName())) {
                if (!adsDisabled) {
                    executor.execute(() -> BannerAdManager.getInstance().scheduleAds(appContext));
                }
            }
        }

        // This local flag can only turn the static interstitialDone on; a false or missing
        // preference leaves the static as it was.
        boolean interstitialDone = sharedPref != null
                ? sharedPref.getBoolean("qijbOtherwi", false) : false;
        if (interstitialDone) {
            BibleApplication.interstitialDone = true;
        }
        // Built on the executor, so getRequestQueue returns null to any caller that asks before
        // this task finishes.
        executor.execute(() -> requestQueue = SslUtil.createStack(appContext));

        // Firebase data collection is enabled by default only on devices the settings helper does
        // not report as low-RAM.
        if (!slowDevice) {
            new Handler(Looper.getMainLooper()).post(
                    () -> FirebaseApp.getInstance().setDataCollectionDefaultEnabled(true));
        }

        // Takes the package name from the package URI of add or remove broadcasts and clears that
        // package's cached entry; intents without data are ignored.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (intent != null && intent.getData() != null) {
                    final String packageName = intent.getData().getSchemeSpecificPart();
                    if (packageName != null) {
                        getSettings(BibleApplication.this).clearPackageCache(packageName);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
        // Set only after the monitor, receiver and background tasks above are in place, so
        // isInitialized reports true only after that setup.
        initialized = true;

        // The remembered-verse update waits two minutes after initialization, while stored errors
        // are reported right away on the executor.
        new Handler(Looper.getMainLooper()).postDelayed(
                () -> RememberedVerseHelper.INSTANCE.update(appContext), 120000);
        executor.execute(() -> AppUtils.INSTANCE.reportStoredErrors(appContext));
    }

    /**
     * Shows an interstitial through AdController, but only when preloading is enabled, a preloaded
     * ad is flagged ready and ads are not disabled; otherwise it does nothing.
     */
    private void preloadAd() {
        if (adPreloadEnabled && !adsDisabled) {
            if (adPreloadReady) {
                AdController.getInstance().showInterstitial(getApplicationContext(), getString(StringIds.adUnitId));
            }
        }
    }

    /**
     * Called by the connectivity monitor when the network becomes available. Banner loading is
     * scheduled with a 50 ms delay only if ad initialization has not started yet, and the
     * interstitial step runs five seconds later on the main looper.
     */
    private void onNetworkAvailable() {
        NetworkSpeedChecker.measure();
        networkAvailable = true;
        if (bannerAdsEnabled && !AdController.initStarted.get() && !adsDisabled) {
            BannerAdManager.getInstance().scheduleAdLoad(getApplicationContext(), 50);
        }
        new Handler(Looper.getMainLooper()).postDelayed(this::preloadAd, 5000);

        // Iterates over a copy, so a refresh callback that adds or removes listeners does not
        // change the list being walked.
        List<WeakReference<BibleApplication.Refreshable>> fragments = new ArrayList<>(refreshables);

        for (WeakReference<Refreshable> ref : fragments) {
            Refreshable fragment = ref.get();
            if (fragment != null) {
                fragment.refresh();
            }
        }

        // Schedules a full ad load with adRefreshInterval, which onCreate sets to 5000, unless
        // refreshing is turned off or paused, or ads are disabled.
        if (!adRefreshDisabled && !adRefreshPaused && !adsDisabled) {
            BannerAdManager.getInstance().scheduleFullLoad(appContext, adRefreshInterval);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // The monitor may already be null if onTrimMemory released it.
        if (connectivityMonitor != null) {
            connectivityMonitor.unregister();
        }
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(int level) {
        // Exceptions from the superclass trim handling are swallowed so that the release below
        // still runs.
        try {
            super.onTrimMemory(level);
        } catch (Exception ignored) {
        }
        // Release the connectivity monitor when memory runs critically low
        if (level >= 80) {
            // 80 is the value of ComponentCallbacks2.TRIM_MEMORY_COMPLETE, the highest trim level.
            if (connectivityMonitor != null) {
                // The field is cleared before the executor unregisters the monitor, so a later
                // onTrimMemory or onTerminate does not unregister the same monitor again.
                final ConnectivityMonitor monitor = connectivityMonitor;
                connectivityMonitor = null;
                executor.execute(monitor::unregister);
            }
        }
    }

    /**
     * Runs on the main thread before any activity. Work it posts to the main looper, including the
     * initialize call, therefore runs only after it returns, by which time adsDisabled has been
     * loaded below.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Delay passed to scheduleFullLoad in onNetworkAvailable.
        adRefreshInterval = 5000;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        appContext = getApplicationContext();
        instance = this;
        // Reset at each process start; initialize later replaces it with the stored value or with
        // 1.
        consentStatus = 0;
        adsDisabled = false;

        executor.execute(this::setDefaultPreferences);

        // This same preferences object is passed on to initialize, which reads the consent and
        // interstitial flags from it.
        SharedPreferences sharedPref = appContext.getSharedPreferences("rdeclariPnhoq", Context.MODE_PRIVATE);
        executor.execute(() -> initializeIfForeground(sharedPref));
        if (sharedPref != null) {
            // The night mode comes from the saved value and defaults to 1, which is
            // AppCompatDelegate.MODE_NIGHT_NO.
            AppCompatDelegate.setDefaultNightMode(sharedPref.getInt("modType", 1));
            adsDisabled = sharedPref.getBoolean("enahashEnrich", false);
        }

        // An empty banner unit id leaves bannerAdsEnabled false, which turns off banner scheduling
        // in onNetworkAvailable and onActivityResumed.
        String bannerAdUnitId = appContext.getResources().getString(StringIds.bannerAdUnitId);
        if (!bannerAdUnitId.isEmpty()) {
            bannerAdsEnabled = true;
        }

        // Only the resume callback acts: it runs initialize if the foreground check from onCreate
        // did not, and schedules a banner load half a second later when ad initialization has not
        // started.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Rechecks initialized on the main thread, because onActivityResumed and
            // initializeIfForeground may both have posted an initialize request.
            private void initializeIfNeeded(final SharedPreferences sharedPreferences) {
                if (!isInitialized()) {
                    runInitialize(BibleApplication.this, sharedPreferences);
                }
            }

            private void scheduleBannerLoad() {
                BannerAdManager.getInstance().scheduleAdLoad(getApplicationContext(), 50);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (!isInitialized()) {
                    new Handler(Looper.getMainLooper()).post(() -> initializeIfNeeded(sharedPref));
                }
                if (bannerAdsEnabled && !AdController.initStarted.get() && !isDisabled()) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            this::scheduleBannerLoad, 500);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Returns the absolute path of the app's internal files directory with a trailing separator,
     * so callers can append a file name directly.
     */
    public static String getFilesPath() {
        return appContext.getFilesDir().getAbsolutePath() + File.separator;
    }

    // Opens the Realm registered under the given name, or returns null when it is unavailable
    public static Realm getRealmForName(final String name) {
        // Realm may not be set up yet if this runs before initialize. Unlike initialize, a failure
        // here is recorded and null is returned instead of exiting, and initRealmPaths runs
        // synchronously.
        if (!realmInitialized) {
            try {
                Realm.init(appContext);
                realmHelper.initRealmPaths(appContext);
                realmInitialized = true;
            } catch (RuntimeException exc) {
                FirebaseCrashlytics.getInstance().recordException(exc);
                return null;
            }
        }
        if (name == null) {
            return null;
        } else {
            try {
                RealmConfiguration config;
                boolean isEmpty;
                // Names are matched in order: user, extras, daily, the alternate name from a
                // string resource, extrasSecundaria, and anything else falls through to the
                // default config. Each branch returns null when its config is unset; extras,
                // alternate and secondary also need their availability flag. Example: "daily" with
                // dailyRealmConfig set selects that config with isEmpty true.
                if (name.equals("user")) {
                    if (userRealmConfig == null) {
                        return null;
                    }
                    config = userRealmConfig;
                    isEmpty = false;
                } else if (name.equals("extras")) {
                    if (!hasExtras || extrasRealmConfig == null) {
                        return null;
                    }
                    config = extrasRealmConfig;
                    isEmpty = true;
                } else if (name.equals("daily")) {
                    if (dailyRealmConfig == null) {
                        return null;
                    }
                    config = dailyRealmConfig;
                    isEmpty = true;
                } else if (name.equals(appContext.getResources().getString(StringIds.alternateRealmName))) {
                    if (!hasRemoteExtras || alternateRealmConfig == null) {
                        return null;
                    }
                    config = alternateRealmConfig;
                    isEmpty = true;
                } else if (name.equals("extrasSecundaria")) {
                    if (!hasSecondary || secondaryExtrasRealmConfig == null) {
                        return null;
                    }
                    config = secondaryExtrasRealmConfig;
                    isEmpty = true;
                } else {
                    if (defaultRealmConfig == null) {
                        return null;
                    }
                    config = defaultRealmConfig;
                    isEmpty = true;
                }

                // Only the user config is checked with isEmpty false, and for it alone an unusable
                // file is deleted before null is returned; the other files are left in place.
                if (!realmHelper.isRealmFileUsable(config, isEmpty)) {
                    if (!isEmpty) {
                        realmHelper.deleteCorruptRealm(config);
                    }
                    return null;
                }

                // The caller owns the returned Realm and must close it; the caught exceptions are
                // recorded and end in a null return.
                return Realm.getInstance(config);
            } catch (NullPointerException | RealmFileException | IllegalStateException | RealmError e) {

                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        return null;
    }

    public static RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Returns the name of the running process whose pid matches this one, or null when the
     * context, service or process list is missing or no entry matches.
     */
    public static String getCurrentProcessName(final Context context) {
        if (context == null) {
            return null;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        if ((manager != null) && (manager.getRunningAppProcesses() != null)) {
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo != null && processInfo.pid == android.os.Process.myPid()) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * getMyMemoryState fills the passed object for the calling process; initializeIfForeground
     * compares its importance with IMPORTANCE_FOREGROUND.
     */
    public static int getProcessImportance() {
        ActivityManager.RunningAppProcessInfo foregroundAppPackageInfo = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(foregroundAppPackageInfo);
        return foregroundAppPackageInfo.importance;
    }

    static app.ads2.AppUtils getSettings(BibleApplication app) {
        return app.settings;
    }

    /**
     * Calls initialize without checking initialized, so callers must do that check themselves.
     */
    static void runInitialize(BibleApplication app, SharedPreferences sharedPref) {
        app.initialize(sharedPref);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    static boolean isDisabled() {
        return adsDisabled;
    }

    /**
     * Implemented by objects that want a callback when the network becomes available; register
     * with addRefreshable and deregister with removeRefreshable.
     */
    public interface Refreshable {
        void refresh();
    }
}
