/*
 * Runs the launch screen: it holds the system splash, records launch data and decides when to hand
 * over to the CitieFlying activity. onCreate reads stored flags and intent extras and handles a
 * verse deep link. It then either calls bootstrap or opens UpgradeProgressActivity; onResume runs
 * bootstrap later once BibleApplication.darkTheme is set. When ads may be shown, bootstrap sends a
 * remote config POST, schedules a push token fetch and may start loading an app-open ad. It also
 * posts checkAndProceed, which reposts itself through scheduleCheck until
 * BibleApplication.adsLoaded is true, then launches the main screen, sometimes after an app-open
 * ad. The config response starts a Play in-app update check, and onStart connects to the install
 * referrer service on a worker thread; both report back through this activity's listener methods.
 */
package bible.teenagers.temptinivok;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import androidx.core.splashscreen.SplashScreen;

import app.ads2.AppOpenAdManager;
import app.ads2.AppOpenManager;

import app.res2.BaseActivity;
import app.res2.ResIdsC;

import bible.teenagers.CitieFlying;
import bible.teenagers.BibleApplication;
import bible.teenagers.gedalsofte.PushMessagingService;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.ads.AppUtils;
import app.ads.BackgroundTask;
import app.ads.BibleDatabase;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import model.ChapterInfo;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class PrincesTempted extends BaseActivity implements InstallReferrerStateListener, InstallStateUpdatedListener {

    /**
     * Loaded from preferences in onCreate; onResume also sets qazeyEnabled to true before a late
     * bootstrap, so checkAndProceed's first condition can pass.
     */
    private boolean qazeyEnabled, enrichEnabled, otherwiseFlag;
    /**
     * Volatile because applyRemoteConfig writes it on the config scheduler thread while
     * checkAndProceed and proceedAfterSplash read it on the main thread. With 0, checkAndProceed
     * forces adsLoaded at once. Only 1 lets proceedAfterSplash show an app-open ad.
     */
    private volatile int startMode = 1;
    /**
     * Static and taken from BibleApplication; onDestroy cancels only the requests tagged with this
     * class.
     */
    private static RequestQueue requestQueue;
    private Handler mainHandler;
    /**
     * Each scheduleCheck call replaces this reference, so onPause, onStop and onDestroy remove the
     * most recently posted check.
     */
    private Runnable pendingRunnable;

    /**
     * Both onCreate and onResume may call bootstrap, so this flag makes the second call return at
     * once.
     */
    private boolean bootstrapped;

    // State for network and update logic
    private InstallReferrerClient referrerClient;
    /**
     * Set only after startConnection returns without throwing; onInstallReferrerSetupFinished
     * ignores any callback while it is false.
     */
    private boolean referrerStarted;
    /**
     * While true, the fallback checks in bootstrap are not posted and onResume does not navigate.
     * It is cleared when the flow cannot start or the result is not RESULT_OK.
     */
    private boolean updateStarted;
    private AppUpdateManager updateManager;
    /**
     * onActivityResult uses this value to recognise the result of the update flow started in
     * handleUpdateInfo.
     */
    private final int updateRequestCode = 161360551;

    // Concurrency and splash logic
    private final AtomicBoolean keepSplashVisible = new AtomicBoolean(true);
    /**
     * Counts failed checks while startMode is not 0. Because it is incremented before the delay is
     * computed, every such retry waits 1000 ms (2000 - 1*1000 = 1000, then max(1000, 0) = 1000).
     * The third failure forces adsLoaded.
     */
    private final AtomicInteger resumeCount = new AtomicInteger(0);
    /**
     * Non-null only while an app-open ad is being shown; onResume does not navigate while it is
     * set, so the ad's onComplete performs the launch.
     */
    private AppOpenManager.Callback pendingCallback;

    /**
     * Read from the "eprogeniUzhq" extra; the value "Daily" makes bootstrap skip the app-open ad.
     */
    private String launchAction = "";

    /**
     * True only between registering the update listener and the first onDestroy, so the listener
     * is unregistered at most once.
     */
    private boolean updateFlowActive = false;

    /**
     * Handle the result of the update flow
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == updateRequestCode) {
            // A cancelled or failed update restarts polling after 1 s so the splash can still move
            // on. Without this, nothing would call checkAndProceed again, because bootstrap
            // skipped its fallback checks while updateStarted was true.
            if (resultCode != Activity.RESULT_OK) {
                // User aborted or failed to initiate update, revert to manual proceed
                updateStarted = false;
                if (!isFinishing() && !isDestroyed()) {
                    scheduleCheck(1000);
                }
            }
        }
    }

    /**
     * OnCreate: Initialize config, theme, handlers, and trigger main bootstrap
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate, as the androidx splash library requires. The splash
        // then stays up for as long as keepSplashVisible is true.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        // Draws edge to edge and hides the status and navigation bars for the launch screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());
        setThemeMode(1);
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        splashScreen.setKeepOnScreenCondition(keepSplashVisible::get);
        // Resets global launch state. finishedTasks goes to 1 only in onStop, and onResume reads
        // it to tell a return from the background apart from a first resume.
        BibleApplication.loggedIn = false;
        BibleApplication.finishedTasks.set(0);

        // Track app open and set splash/enrichment mode
        int appOpenCount = prefs.getInt("timesApp", 0) + 1;
        prefs.edit().putInt("timesApp", appOpenCount).apply();
        // A stored "splash" value wins. Otherwise the resource default is parsed, with 1 passed to
        // parseIntOr as its fallback.
        startMode = prefs.getInt("splash", settingsHelper.parseIntOr(getString(ResIdsC.defaultSplash), 1));
        enrichEnabled = prefs.getBoolean("enahashEnrich", false);
        otherwiseFlag = prefs.getBoolean("qijbOtherwi", false);
        qazeyEnabled = prefs.getBoolean("hasundeQazey", false);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            BibleApplication.extraFlag = bundle.getBoolean("oirhfuShush", false);
            String action = bundle.getString("Action", "");
            // Stores the launch action under "sfygIqpjn". handleDeepLink runs afterwards and may
            // overwrite it with "Remember".
            prefs.edit().putString("sfygIqpjn", action).apply();
            launchAction = bundle.getString("eprogeniUzhq", "");
        }

        handleDeepLink(getIntent());

        // When gdprRequired holds, adsLoaded is set at once so checkAndProceed does not wait for
        // an ad.
        BibleApplication.gdprRequired = (!qazeyEnabled && BibleApplication.childMode);
        if (BibleApplication.gdprRequired) {
            BibleApplication.adsLoaded = true;
        }

        if (analytics != null) {
            analytics.trackScreen(this, "rsneezeThrice");
        }

    // Runs off the main thread so that reading the font level does not delay the splash.
    new Thread(this::preloadSecondaryConfig).start();

        // Without qazeyEnabled or darkTheme the upgrade screen opens first. bootstrap then runs
        // from onResume once darkTheme has been set.
        if (qazeyEnabled || BibleApplication.darkTheme) {
            bootstrap();
        } else {
            settingsHelper.openActivity(this, UpgradeProgressActivity.class);
        }
    }

    /**
     * A disconnect is not retried; the next onStart opens a new connection.
     */
    @Override
    public void onInstallReferrerServiceDisconnected() {}

    /**
     * Setup advanced features after UI init, including ads and SDKs.
     * Prevents double runs with bootstrapped flag.
     */
    private void bootstrap() {
        if (bootstrapped) return;
        bootstrapped = true;
        // Reached only once the database is installed, by the stored flag or by the install
        // screen, so the other screens may open without going back through this one.
        BibleApplication.darkTheme = true;
        // Also reset here, because a late bootstrap from onResume may run after onStop has set it
        // to 1.
        BibleApplication.finishedTasks.set(0);
        // Start fallback splash timer if needed
        if (enrichEnabled && !updateStarted) {
            // At most one fallback check is posted from bootstrap: 1 s with enrichment, 2 s
            // otherwise (below). Neither is posted while an update flow has started.
            scheduleCheck(1000);
        }
        // Initialize ads and providers
        if (appHelper.canShowAds(this)) {
            settingsHelper.installProviderAsync(baseContext);
            appHelper.initBillingClient(baseContext);
            // Use one request for remote config, then token
            StringRequest strReq = createConfigRequest(getResources().getString(ResIdsC.configBaseUrl) + getPackageName() + ".json");
            requestQueue = BibleApplication.getRequestQueue();
            if (requestQueue != null) {
                requestQueue.add(strReq);
            }
            // Request the token after a delay
            try {
                ScheduledExecutorService tokenScheduler = Executors.newSingleThreadScheduledExecutor();
                // The token is fetched 15 s later on this single-thread scheduler, which
                // fetchTokenAndShutdown shuts down after the run.
                tokenScheduler.schedule(() -> fetchTokenAndShutdown(tokenScheduler), 15, TimeUnit.SECONDS);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        // Fallback timer if updates are not triggered
        if (!updateStarted && !enrichEnabled) {
            scheduleCheck(2000);
        }
        // Ad trigger: Show app open ad if appropriate.
        if (BibleApplication.adsLoaded || BibleApplication.splashShown || (startMode == 0)
            || enrichEnabled || otherwiseFlag || !BibleApplication.consentGranted || (BibleApplication.childMode && !qazeyEnabled) || launchAction.equals("Daily")) {
            // Every condition in this branch suppresses the app-open ad. adsLoaded is forced
            // unless splashShown is already set; in that case adsLoaded keeps its value and
            // checkAndProceed's retry count decides.
            if (!BibleApplication.adsLoaded && !BibleApplication.splashShown) {
                BibleApplication.adsLoaded = true; // force proceed
            }
        } else {
            // If remote config has loaded, AppOpenManager loads the ad after 500 ms. Without it,
            // AppOpenAdManager loads only when both fullscreenShown and bannerShown are set. When
            // gdprRequired holds, no ad is loaded.
            if (BibleApplication.hasRemoteConfig && !BibleApplication.gdprRequired) {
                new Handler(Looper.getMainLooper()).postDelayed(() -> loadAppOpenAd(PrincesTempted.this), 500);
            } else if (!BibleApplication.hasRemoteConfig && !BibleApplication.gdprRequired){
                if (BibleApplication.fullscreenShown && BibleApplication.bannerShown){
                    AppOpenAdManager.getInstance().setActivity(this);
                    AppOpenAdManager.getInstance().loadAd(baseContext);
                }
            }
        }
    }

    /**
     * Builds the POST that fetches remote config. The single "request" parameter carries the
     * tracking parameters, converted by toCharCodes.
     */
    private StringRequest createConfigRequest(String url) {
        StringRequest request = new StringRequest(
            Request.Method.POST,
            url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    scheduleDelivery(response);
                }

                private void scheduleDelivery(String s) {
                    ScheduledExecutorService configScheduler = Executors.newSingleThreadScheduledExecutor();
                    // Delivery is delayed by 3 s on a fresh single-thread scheduler.
                    // applyRemoteConfig therefore runs off the main thread, and decodeAndSend
                    // shuts the scheduler down.
                    configScheduler.schedule(() -> decodeAndSend(s, configScheduler), 3, TimeUnit.SECONDS);
                }

                private void decodeAndSend(String s, ScheduledExecutorService service) {
                    try {
                        // Each character is percent-encoded as its ISO-8859-1 byte, and the bytes
                        // are then decoded as UTF-8. This repairs UTF-8 text that was read as
                        // Latin-1: "Ã©" becomes "%C3%A9" and then "é". A space passes through as
                        // '+' and back.
                        applyRemoteConfig(URLDecoder.decode(URLEncoder.encode(s, "iso8859-1"), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        analytics.logAction("Message", "Error", String.valueOf(e));
                    }
                    service.shutdown();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A failed request is only logged. startMode keeps its stored value and
                    // checkAndProceed goes on polling.
                    analytics.logAction("Json", "Read", "Error: " + volleyError);
                }
            }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("request",
                        settingsHelper.toCharCodes(appHelper.getTrackingParams(baseContext)));
                return params;
            }
        };
        // Volley adds the timeout times the multiplier after each retry. With two retries and a
        // multiplier of 1, the attempts time out after 20 s, 40 s and 80 s.
        request.setRetryPolicy(new DefaultRetryPolicy(20_000, 2, 1f)); // 20s base request
        // The tag lets onDestroy cancel this request with cancelAll.
        request.setTag(PrincesTempted.class);
        // Caching is turned off so that each launch asks the server again.
        request.setShouldCache(false);
        return request;
    }

    private void fetchTokenAndShutdown(ScheduledExecutorService s) {
        PushMessagingService.fetchToken(getApplicationContext());
        s.shutdown();
    }

    private void loadAppOpenAd(Activity activity) {
        // Checked because the call is posted 500 ms after bootstrap and the activity may be
        // closing by then.
        if (!isFinishing() && !isDestroyed()) {
            AppOpenManager.getInstance().loadAdFor(activity);
        }
    }

    /**
     * Reads a stored setting and preloads a few classes.
     */
    private void preloadSecondaryConfig() {
        // Runs on the thread started in onCreate; the level is stored in a static field on
        // BibleApplication.
        BibleApplication.fontLevel = settingsHelper.getFontLevel(baseContext);
        // Försöker att förladda klasser
        try {
            Class.forName("androidx.appcompat.widget.o0_2");
            Class.forName("com.google.android.material.textfield.x_2");
        } catch (ClassNotFoundException ignore) {
            // optional
        }
    }

    /**
     * Cancel splash timer and unregister update callbacks
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending check so that checkAndProceed cannot launch anything from a
        // destroyed activity.
        if (mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }
        if (requestQueue != null) {
            requestQueue.cancelAll(PrincesTempted.class);
        }
        appHelper.setExitingApp(false, this);
        // Clearing the flag first means a repeated onDestroy cannot unregister twice. The
        // unregister itself runs on a separate thread.
        if (updateManager != null && updateFlowActive) {
            updateFlowActive = false; // prevent second unregister
            new Thread(() -> unregisterUpdateListener(updateManager)).start();
        }
        // Both ad managers drop their ads, and the ad callback is cleared so the ad can no longer
        // reach this activity.
        AppOpenManager.getInstance().discardAd();
        AppOpenAdManager.getInstance().clearAd();
        pendingCallback = null;
    }

    private void unregisterUpdateListener(AppUpdateManager um) {
        try {
            um.unregisterListener(this);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void onUpdateState(InstallState installState) {
        // Install state updates are not handled
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // Forwards to onUpdateState, which ignores the state; the update result arrives through
        // onActivityResult.
        onUpdateState((InstallState) state);
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        // Ignores the callback unless this activity started the connection and the client is
        // ready.
        if (referrerClient == null || !referrerStarted || !referrerClient.isReady()) {
            return;
        }
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                // Read install referrer info in the background and dispatch asynchronously
                InstallReferrerClient finalReferrerClient = referrerClient;
                new Thread(() -> readInstallReferrer(finalReferrerClient)).start();
                break;
            // Unsupported or unavailable service ends the connection; other response codes leave
            // it as it is.
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED: // Fall-through
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE: {
                try {
                    referrerClient.endConnection();
                } catch (Exception ignored) {}
                break;
            }
        }
    }

    // Reads the install referrer, stores it and closes the connection
    private void readInstallReferrer(InstallReferrerClient referrerClient) {
        try {
            ReferrerDetails response = referrerClient.getInstallReferrer();
            if (response != null) {
                String referrer = response.getInstallReferrer();
                // Overwritten on every start whose referrer read succeeds.
                if (prefs != null) prefs.edit().putString("installReferer", referrer).apply();
            }
        } catch (RemoteException | IllegalStateException e) {
            if (analytics != null) analytics.logAction("Install referer", "Error", String.valueOf(e));
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // The connection ends whether the read succeeded, threw or returned null.
            try {
                referrerClient.endConnection();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Cancel the pending splash check
     */
    @Override
    public void onPause() {
        super.onPause();
        // No check is posted again on resume. If the activity was stopped, onResume navigates
        // directly instead.
        if (mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }
    }

    /**
     * Run a late bootstrap if needed and go to the main activity when coming back.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Covers the path where darkTheme became true while another screen was on top after
        // onCreate skipped bootstrap.
        if (!bootstrapped && BibleApplication.darkTheme) {
            qazeyEnabled = true;
            bootstrap();
        }

        // finishedTasks is 1 only after onStop. Navigation on resume therefore happens only when
        // the activity returns from the background with no ad showing, no update flow and
        // BibleApplication.stopped false.
        if (pendingCallback == null && BibleApplication.finishedTasks.get() == 1 && !updateStarted && BibleApplication.darkTheme && !BibleApplication.stopped) {
            settingsHelper.goToMainActivity(this, "rsneezeThrice");
        }
        if (appHelper.isExitingApp(this)) settingsHelper.finishSafely(this);
    }

    private void startReferrerConnection() {
        // Without a network, no client is built and referrerStarted stays false.
        if (!appHelper.isNetworkAvailable(getApplicationContext())) return;
        
        // A new client is built on every onStart.
        referrerClient = InstallReferrerClient.newBuilder(getApplicationContext()).build();
        try {
            referrerClient.startConnection(this);
            referrerStarted = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (analytics != null) analytics.logAction("Referer", "Error", e.getMessage());
        }
    }

    /**
     * Start the install referrer connection in the background
     */
    @Override
    public void onStart() {
        super.onStart();
        // Connecting happens on a worker thread; setup results arrive in
        // onInstallReferrerSetupFinished.
        new Thread(this::startReferrerConnection).start();
        if (appHelper.isExitingApp(this)) settingsHelper.finishSafely(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Marks the activity as stopped for the navigation check in onResume.
        BibleApplication.finishedTasks.set(1);
        if (mainHandler != null && pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }
    }

    /**
     * Request app update info on a background thread.
     */
    private void requestUpdateInfoAsync() {
        if (isFinishing() || isDestroyed()) return;
        new Thread(this::requestUpdateInfo).start();
    }

    /**
     * Query the update manager for available updates.
     */
    private void requestUpdateInfo() {
        try {
            // The completion listener posts its result to the main thread through postUpdateInfo,
            // where handleUpdateInfo may start the flow.
            final AppUpdateManager manager = AppUpdateManagerFactory.create(getApplicationContext());
            manager.getAppUpdateInfo().addOnCompleteListener(task -> postUpdateInfo(manager, task));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void postUpdateInfo(AppUpdateManager manager, Task task) {
        if (isFinishing() || isDestroyed()) return;
        new Handler(Looper.getMainLooper()).post(() -> handleUpdateInfo(task, manager));
    }

    private void handleUpdateInfo(Task task, AppUpdateManager manager) {
        // Checked again because the activity may have closed while the query was running.
        if (isFinishing() || isDestroyed()) return;

        if (task.isSuccessful()) {
            AppUpdateInfo infoResult = (AppUpdateInfo) task.getResult();
            // The flow starts only when the availability is 2 and update type 1 is allowed; the
            // same type 1 is passed to startUpdateFlowForResult.
            if (infoResult.updateAvailability() == 2 && infoResult.isUpdateTypeAllowed(1)) {
                try {
                    // adsLoaded is forced so that polling will not wait on ads after the update,
                    // and the splash is released so the update screen can show. The listener is
                    // registered before the flow starts. updateStarted is set only if
                    // startUpdateFlowForResult does not throw.
                    BibleApplication.adsLoaded = true;
                    keepSplashVisible.set(false);
                    updateManager = manager;
                    manager.registerListener(this); // Register with InstallState listener
                    updateFlowActive = true; // mark for single unregister
                    updateManager.startUpdateFlowForResult(infoResult, 1, PrincesTempted.this, updateRequestCode);
                    updateStarted = true;
                } catch (IntentSender.SendIntentException e) {
                    updateStarted = false;
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else {
                // With no flow started, updateStarted stays false and onResume or checkAndProceed
                // can continue normally.
                updateStarted = false;
            }
        } else {
            updateStarted = false;
        }
    }

    private void scheduleCheck(int delayMs) {
        // Every call overwrites pendingRunnable, so only the latest check can be cancelled by
        // reference.
        pendingRunnable = () -> checkAndProceed();
        mainHandler.postDelayed(pendingRunnable, delayMs);
    }

    /**
     * Store the verse from a deep link to be shown later.
     */
    private void handleRememberVerse(Uri data) {
        // Needs both B and C. Missing, non-positive or unparsable values (parseIntOr gives 0)
        // store nothing.
        String bookStr = data.getQueryParameter("B");
        String chapterStr = data.getQueryParameter("C");
        if (bookStr == null || chapterStr == null) return;
        int book = settingsHelper.parseIntOr(bookStr, 0);
        int chapter = settingsHelper.parseIntOr(chapterStr, 0);
        if (book > 0 && chapter > 0) {
            ChapterInfo bi = currentState.getVerseEntry(baseContext, book);
            if (bi != null) {
                String name = bi.getName();
                int chaptersCount = bi.getChapterCount();
                int verses = bi.getChapterCount();
                // For an entry whose getChapterCount is 50, chapter 60 becomes 1. The stored value
                // for book 1, chapter 3 is "1|50|3|1| |50|<name>| ".
                if (verses > 0 && chapter > verses) chapter = 1; // fallback simple
                String verseUri = book + "|" + chaptersCount + "|" + chapter + "|1| |" + verses + "|" + name + "| ";
                // Also sets "sfygIqpjn" to "Remember", replacing any Action extra stored in
                // onCreate.
                prefs.edit().putString("rememberVerse", verseUri).putString("sfygIqpjn", "Remember").apply();
            }
        }
    }

    /**
     * Start the update check and apply the server config
     */
    private void applyRemoteConfig(String json) {
        // Runs on the config scheduler thread, so the update check is started through the UI
        // thread. startMode is then replaced by the value parseRemoteConfig returns.
        runOnUiThread(this::requestUpdateInfoAsync);
        startMode = settingsHelper.parseRemoteConfig(baseContext, json, prefs, analytics);
    }

    /**
     * Proceed once ads or updates are done, otherwise check again later.
     */
    private void checkAndProceed() {
        // With enrichment the first check always proceeds.
        if (enrichEnabled) {
            BibleApplication.adsLoaded = true;
        }

        if ((qazeyEnabled || BibleApplication.darkTheme) && BibleApplication.adsLoaded) {
            if (prefs != null) {
                // Registration runs until the flag is set, either by RegistrationTask or directly
                // when no database file exists.
                if (!prefs.getBoolean("pywjezRegist", false)) {
                    checkDatabaseAndRegister();
                }
                // Preferences are imported when "qjointRests" is empty or "zoppresFalse" is not
                // empty.
                if (prefs.getString("qjointRests", "").isEmpty() || !prefs.getString("zoppresFalse", "").isEmpty()) {
                    currentState.importPreferencesAsync(baseContext, prefs);
                }
            }
            // Enrichment and otherwiseFlag launch directly and never show an app-open ad.
            if (enrichEnabled || otherwiseFlag) {
                launchMainActivity();
                return;
            }
            proceedAfterSplash();
            return;
        }

        // Retry logic
        if (startMode != 0) {
            resumeCount.incrementAndGet();
            if (resumeCount.get() > 2) {
                BibleApplication.adsLoaded = true;
            }
        } else {
            BibleApplication.adsLoaded = true;
        }

        // A retry is posted only while the activity is alive; otherwise polling stops here.
        if (!isFinishing() && !isDestroyed()) {
            int delay = Math.max(1000, 2000 - resumeCount.get() * 1000);
            scheduleCheck(delay);
        }
    }

    /**
     * Handles deep links, specifically for verse rememberance.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;
        String scheme = data.getScheme();
        // Accepts only URIs whose scheme equals the package name and whose host is "R", for
        // example "<package>://R?B=1&C=3".
        if (scheme == null || !scheme.equals(getPackageName())) return;
        String host = data.getHost();
        if (host == null || !host.equals("R")) return;
        handleRememberVerse(data);
    }

    private void proceedAfterSplash() {
        Application application = getApplication();
        // An ad is shown only in startMode 1 with an app-open ad ready and the application an
        // InnumerForefr. Every other path launches directly.
        if (startMode == 1 && BibleApplication.appOpenReady) {
            if (application instanceof BibleApplication) {
                // The callback is kept in pendingCallback so that onResume does not navigate while
                // the ad is shown.
                pendingCallback = new AppOpenManager.Callback() {
                    @Override
                    public void onComplete() {
                        // Clears adsLoaded and the callback, then posts the launch to the main
                        // looper so it runs on the UI thread.
                        BibleApplication.adsLoaded = false;
                        pendingCallback = null;
                        new android.os.Handler(android.os.Looper.getMainLooper()).post(this::proceed);
                    }

                    private void proceed() {
                        launchMainActivity();
                    }
                };
                AppOpenManager.getInstance().showAdThen(pendingCallback);
            } else {
                launchMainActivity();
            }
        } else {
            launchMainActivity();
        }
    }

    private void launchMainActivity() {
        // Cleared before the alive check so that the splash is released even if the activity is
        // already finishing.
        keepSplashVisible.set(false);

        if (!isFinishing() && !isDestroyed()) {
            // Ensure no ad instances linger
            AppOpenManager.getInstance().discardAd();
            AppOpenAdManager.getInstance().clearAd();

            Intent intent = new Intent(this, CitieFlying.class);
            // The flags reuse an existing main activity instance. The extra carries the same name
            // passed to trackScreen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("eprogeniUzhq", "rsneezeThrice");
            settingsHelper.startActivityDebounced(this, intent);
            settingsHelper.finishSafely(this);
        }
    }

    /**
     * Runs the one-time database registration. register prepares a Looper on the calling thread if
     * it has none, and onPostExecute cancels the task.
     */
    private static class RegistrationTask extends BackgroundTask {
        @Override
        protected Object doInBackground(Object unused) {
            return register((Void) unused);
        }

        @Override
        protected void onPostExecute(Object unused) {
            cancelTask((Void) unused);
        }

        protected Void register(Void unused) {
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            try {
                // Open and migrate failures are only recorded. The finally block deletes through
                // deleteDatabase2 and sets the registration flag regardless, so the work is not
                // attempted again.
                BibleDatabase.cstallEthbaa.open();
                BibleDatabase.cstallEthbaa.migrateDatabase();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                BibleDatabase.cstallEthbaa.deleteDatabase2();

                SharedPreferences sp = AppUtils.INSTANCE.getPreferences(BibleApplication.getAppContext());
                if (sp != null) {
                    sp.edit().putBoolean("pywjezRegist", true).apply();
                }
            }
            return null;
        }

        protected void cancelTask(Void unused) {
            cancel();
        }
    }

    private void checkDatabaseAndRegister(){
        // Looks for a bible.db file in the directory of the app's database path.
        String path = BibleApplication.getAppContext().getDatabasePath("bible.db").getParent();
        if (!AppUtils.INSTANCE.fileExists(path, "bible", "db")) {
            // With no database file there is nothing to register, so the flag is set without
            // starting a task.
            if (prefs != null) prefs.edit().putBoolean("pywjezRegist", true).apply();
            return;
        }
        new RegistrationTask().execute();
    }

}
