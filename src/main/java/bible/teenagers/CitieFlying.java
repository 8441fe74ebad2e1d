/*
 * Runs the home screen: a book list split across three tabs, a search box with suggestions, an
 * options menu that opens the other screens, and an exit dialog that can hold an ad. onCreate
 * reads saved state from SharedPreferences and wires the window insets. It then posts setupViews
 * and loadAds to the main looper and schedules analytics, consent and a startup download on a
 * single-thread scheduler. Each tab change queues a fetch on a single-thread executor, and
 * runOnUiThread brings the result back to fill the SelectableListAdapter and scroll to the saved
 * book. onResume replays a stored pending action once and re-syncs the selected book, font and
 * tint; onDestroy shuts both executors down.
 */
package bible.teenagers;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AppUtils;
import app.ads.ImageDownloadTask;
import app.ads.InterstitialAdManager;
import app.ads.InterstitialAds;
import app.ads.SwipeTouchListener;
import app.ads2.AdController;
import app.ads2.AdManager;
import app.ads2.AppOpenAdManager;
import app.ads2.BannerAdManager;
import app.ads2.CustomTabLauncher;
import app.ads2.PangleAdLoader;
import app.adapter.SelectableListAdapter;
import app.res2.BaseActivity;
import app.res2.MenuRes;
import app.res2.ResIdsC;
import app.res2.ResIdsD;
import app.res2.ResIdsX;
import app.res2.ResIdsY;

import bible.teenagers.temptinivok.SubscriptionActivity;
import bible.teenagers.temptinivok.AshesStren;
import bible.teenagers.temptinivok.BeseechHonesty;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.FolloweHorseme;
import bible.teenagers.temptinivok.HandsSurel;
import bible.teenagers.temptinivok.PlantiCloth;
import bible.teenagers.temptinivok.PrincesTempted;
import bible.teenagers.activities.SearchActivity;
import bible.teenagers.temptinivok.SettingsActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.content.ContextCompat;

import androidx.core.graphics.Insets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import model.ChapterInfo;

import com.permissionx.guolindev.PermissionX;

import com.permissionx.guolindev.request.ExplainScope;
import com.permissionx.guolindev.request.ForwardScope;

import androidx.core.view.ViewCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Fields such as prefs, defaultPrefs, baseContext, settingsHelper, appHelper, rateHelper,
 * analytics, currentState and searchView are inherited, not declared here. This class assigns
 * searchView in onCreate and assigns defaultPrefs only while it is still null.
 */
public class CitieFlying extends BaseActivity {

    /**
     * Set to this in onCreate right after the finishing check. Inner listeners and the ad release
     * calls pass it as the host activity.
     */
    private AppCompatActivity hostActivity;
    /**
     * Static, so every instance shares it. It is the boundary between the second and third tabs:
     * with 39, book 40 is position 0 of the third tab. It is parsed from a string resource, with
     * 39 as the fallback.
     */
    private static int totalBooks;

    /**
     * The four ad singletons are fetched in loadAds, which runs posted after onCreate, so they are
     * null until that message has run.
     */
    private BannerAdManager adManager;
    private AdManager interstitialAd;
    private AdController rewardAd;
    private PangleAdLoader nativeAd;

    private TabLayout tabLayout;
    /**
     * Holds one of the three tab keys, kinflammKfviq, lbacksDjenr or hshowJudged. onCreate
     * restores it from lastTab, and the load methods set it when they queue a fetch. swipeTab and
     * the position rule in onResume branch on it.
     */
    private String currentTab;
    /**
     * The last applied font name. onResume changes the adapter typeface only when the current
     * setting differs from it.
     */
    private String fontType;
    /**
     * Book number read from lastBook; it is 0 when the key was never written. The list math treats
     * it as 1-based, so the first tab shows book n at position n - 1.
     */
    private int currentBook;
    /**
     * Theme color read in onCreate. onResume recreates the activity when the color it reads
     * differs, so every view tinted with it is rebuilt.
     */
    private int tintColor;
    /**
     * When either bannerDisabled or enrichEnabled is set, the exit dialog keeps its ad container
     * hidden.
     */
    private boolean bannerDisabled;
    private boolean enrichEnabled;
    /**
     * Read from modType with a default of 1. The value 2 gives the night menu item the day-mode
     * title, and the value is passed to setModTypeAndOpen.
     */
    private int modeType;
    /**
     * Replaced by the eprogeniUzhq extra in onCreate. An empty or null value falls back to this
     * default.
     */
    private String launchSource = "fmolecMoses";
    /**
     * Screen key from sfygIqpjn that onResume hands to launchTarget; an empty or null value means
     * nothing is pending. pendingActionHandled limits that hand-off to once per instance, even
     * when onResume runs again.
     */
    private String pendingAction;
    private boolean pendingActionHandled;

    /**
     * The book list uses one column in portrait and two in landscape.
     */
    private RecyclerView recyclerView2;
    private SelectableListAdapter adapter;
    /**
     * A single editor opened in onCreate and reused by every method. Each apply on it commits
     * every put made on it so far, including puts made without their own apply, such as the one in
     * the Config case of launchTarget.
     */
    private SharedPreferences.Editor prefsEditor;

    /**
     * mainHandler runs the delayed exit-dialog ad. pendingRunnable keeps that runnable so it can
     * be removed before a new one is posted, on dismiss, and in onDestroy.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable pendingRunnable = null;
    /**
     * A single worker thread, so tab fetches, review prompts and the pending-action launch run in
     * queue order and never at the same time. Every execute call in this class first checks
     * isShutdown, so work is skipped after onDestroy instead of being rejected.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs the delayed startup jobs. Each schedule call sits in a try/catch because schedule
     * throws RejectedExecutionException once the executor has been shut down.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Per-instance guard for reportStartupComplete.
     */
    private boolean fullyDrawnReported;

    /**
     * Sets up in a fixed order: the finishing check and theme redirect, then preferences,
     * launch-source bookkeeping, toolbar, list and inset listeners, and last the posted and
     * scheduled work. setupViews and loadAds are posted, not called, so they run after onCreate
     * returns. Both check the finishing state again, because the activity can end before the
     * message runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity is already finishing after super.onCreate, nothing below runs and every
        // field set here stays at its default.
        if (isFinishing()) {
            return;
        }

        // Edge-to-edge
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(ResIdsY.activityMain);
        hostActivity = this;

        // One-shot reset. When qijbOtherwi is true it is written back as false, and the two
        // app-wide flags adsLoaded and splashShown are cleared, so the next launch reads false and
        // skips this block.
        if (prefs.getBoolean("qijbOtherwi", false)) {
            prefs.edit().putBoolean("qijbOtherwi", false).apply();
            BibleApplication.adsLoaded = false;
            BibleApplication.splashShown = false;
        }

        // Unless BibleApplication.darkTheme is set, this screen hands off to PrincesTempted and
        // finishes. CLEAR_TOP with SINGLE_TOP reuses a running instance of that screen and removes
        // the activities above it. None of the setup below happens on this path.
        if (!BibleApplication.darkTheme) {
            Intent intent = new Intent(this, PrincesTempted.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            settingsHelper.startActivityDebounced(this, intent);
            settingsHelper.finishSafely(this);
            return;
        }

        // The resource string is parsed with 39 as the fallback when it does not parse.
        totalBooks = settingsHelper.parseIntOr(baseContext.getString(ResIdsC.firstPartBookCount), 39);

        // The tabs are hidden when fewer than 30 books are configured, but only inside this
        // attached-to-window check.
        tabLayout = hostActivity.findViewById(ResIdsX.tabs);
        if (tabLayout != null && tabLayout.isAttachedToWindow()) {
            tabLayout.requestFocus();
            if (totalBooks < 30) {
                tabLayout.setVisibility(View.GONE);
            }
        }

        // defaultPrefs is read just below for pref_font_type and pref_bibles, so it is loaded here
        // when still null.
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        currentBook = prefs.getInt("lastBook", 0);
        currentTab = prefs.getString("lastTab", "kinflammKfviq");
        // numRun, localeId and rate_nativo stay local. Only the values that later methods read are
        // stored in fields.
        int numRun = prefs.getInt("numRun", 0);
        modeType = prefs.getInt("modType", 1);
        pendingAction = prefs.getString("sfygIqpjn", "");
        int localeId = prefs.getInt("minnerProceedNow", 0);
        // The rating mode comes from prefs, falling back to a resource value and then to 1 if that
        // value does not parse. It goes to the rate dialog here, and the toolbar title click
        // captures it.
        int rate_nativo = prefs.getInt("rate_nativo",
                settingsHelper.parseIntOr(baseContext.getString(ResIdsC.defaultRateMode), 1));
        enrichEnabled = prefs.getBoolean("enahashEnrich", false);
        bannerDisabled = prefs.getBoolean("noBanner", false);
        fontType = defaultPrefs.getString("pref_font_type", "default");

        // Seeds pref_bibles with the resource default when it is empty. apply writes to disk
        // asynchronously, but later reads in this process already see the new value.
        String bibles = defaultPrefs.getString("pref_bibles", "");
        if (bibles.isEmpty()) {
            defaultPrefs.edit().putString("pref_bibles",
                    baseContext.getResources().getString(ResIdsC.defaultBibles)).apply();
        }
        prefsEditor = prefs.edit();

        // tintColor colors the search icon, list, app bar, exit dialog and toolbar title; the
        // second color is used only for the app-bar gradient.
        tintColor = settingsHelper.getThemeColor(this, "inbeAupb");
        int tint_generation = settingsHelper.getThemeColor(this, "janticProvoki");

        ImageView iconButton = findViewById(ResIdsX.searchButton);
        searchView = findViewById(ResIdsX.searchInput);

        if (iconButton != null) {
            iconButton.setImageTintList(ColorStateList.valueOf(tintColor));
        }

        // The extra replaces the default only when extras exist. A missing key yields an empty
        // string, which the next check turns back into fmolecMoses.
        Bundle extras = getIntent().getExtras();
        if (extras != null && !extras.isEmpty()) {
            launchSource = extras.getString("eprogeniUzhq", "");
        }

        if (launchSource == null || launchSource.isEmpty()) {
            launchSource = "fmolecMoses";
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Home");
        }

        // Only these two source values count as a run. numRun is incremented and saved at once, so
        // the rate schedule below sees the new count; for example, the third such launch gives
        // numRun 3.
        if (launchSource.equals("rsneezeThrice") || launchSource.equals("dobgGzyr")) {
            numRun++;
            prefs.edit().putInt("numRun", numRun).apply();

            // Request POST_NOTIFICATIONS on Android 13+ while it is not granted
            if (!BibleApplication.firstLaunchDone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && !PermissionX.isGranted(baseContext,
                    "android.permission.POST_NOTIFICATIONS")) {
                // Two denial counters gate the request. onNotifResult raises both on a denial, and
                // onNotifDenied raises only the first. Example: after three denials through
                // onNotifResult both counters are 3, and 3 <= 2 fails, so the request is not made
                // again. The delay is 2000 ms in child mode and 500 ms otherwise.
                int previousRefusals = prefs.getInt("nhimselBlasph", 0);
                int safetyNet = prefs.getInt("dhearsIemfp", 0);
                if (previousRefusals <= 2 && safetyNet <= 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(
                            this::requestNotifPermission,
                            BibleApplication.childMode ? 2000 : 500);
                }
            } else if (appHelper.isReviewDue(baseContext)
                    && !ioExecutor.isShutdown()) {
                // This branch runs only when no permission request is made, so from here the two
                // are never queued together. The review prompt runs on the IO thread.
                ioExecutor.execute(this::runPromptRating);
            }
            // The rate dialog appears only on these run counts, with localeId 0 and before
            // firstLaunchDone is set. Example: numRun 4 shows nothing; numRun 5 shows it when ads
            // may show and analytics exists.
            if (localeId == 0 && !BibleApplication.firstLaunchDone) {
                boolean showingRate = (numRun == 3 || numRun == 5 ||
                        numRun == 7 || numRun == 11 || numRun == 15 ||
                        numRun == 19 || numRun == 23 || numRun == 27 ||
                        numRun == 33 || numRun == 39 || numRun == 45);
                if (showingRate && appHelper.canShowAds(
                        baseContext) && launchSource != null && analytics != null) {
                    rateHelper.showRateDialog(baseContext, this, rate_nativo);
                }
            }
        }

        // The toolbar title click captures rate_nativo and opens the same rate dialog later.
        setupToolbar(rate_nativo);

        recyclerView2 = findViewById(ResIdsX.bookList);
        settingsHelper.setEdgeColor(recyclerView2, tintColor);
        CoordinatorLayout coordinatorLayout = findViewById(ResIdsX.coordinator);
        AppBarLayout mAppBarLayout = findViewById(ResIdsX.appBar);

        // Edge-to-edge: apply insets to root, appbar, RecyclerView
        if (coordinatorLayout != null) {
            // Pads left and right with the larger of the system-bar and display-cutout insets.
            // Example: a system-bar left of 0 and a cutout left of 80 give 80. Top and bottom
            // padding are kept, and the insets are returned unconsumed so the child views still
            // receive them.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, insets) -> {
                Insets cutoutInsets =
                        insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                int stable = insets.getInsets(WindowInsetsCompat.Type.systemBars()).left;
                int cutout = cutoutInsets.left;
                int safeLeft = Math.max(stable, cutout);
                int safeRight = Math.max(
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).right,
                        cutoutInsets.right);
                v.setPadding(safeLeft, v.getPaddingTop(),
                        safeRight, v.getPaddingBottom());
                return insets;
            });
        }

        if (recyclerView2 != null) {
            // Any orientation other than landscape gets one column; landscape gets two.
            int spanCount = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 1 : 2;
            recyclerView2.setLayoutManager(new GridLayoutManager(this, spanCount));
            // The adapter starts empty. A tab fetch fills it, and loadAds sets its click listener.
            adapter = new SelectableListAdapter(getFontContext(), new ArrayList<>());
            recyclerView2.setAdapter(adapter);

            // The list takes the bottom system-bar inset as its bottom padding and consumes the
            // insets, so its own children receive none.
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView2, (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bars.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (mAppBarLayout != null) {
            settingsHelper.setGradientBackground(mAppBarLayout, tintColor, tint_generation);

            // Fix appbar top padding
            ViewCompat.setOnApplyWindowInsetsListener(mAppBarLayout, (v, insets) -> {
                // Only the top padding changes, and it is set to the status-bar height. The
                // gradient background still draws behind the status bar while the app-bar content
                // starts below it.
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(),
                        v.getPaddingBottom());
                return insets;
            });
        }

        // Event listeners for swipe, tab, search and back
        new Handler(Looper.getMainLooper()).post(() -> setupViews(iconButton));
        // Adapter listener and ads (Main thread)
        new Handler(Looper.getMainLooper()).post(this::loadAds);

        // Analytics initialisation is deferred for 15 seconds and runs on the scheduler thread,
        // not the main thread.
        if (analytics != null) {
            try {
                scheduler.schedule(() -> {
                    initAnalytics();
                }, 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                // Ignore
            }
        }

        // will_init_ads is false when prefs is null. When sdkReady is set it equals the darkTheme
        // flag checked at the top of onCreate; otherwise it comes from the AppUtils check.
        // will_request_consent is true in child mode, when will_init_ads is false, or when the
        // WebView major version is below 91. When it is true, initConsent is not scheduled and the
        // startup task runs at 35 s with true. When it is false, initConsent runs at 15 s and the
        // startup task at 30 s with false.
        if (appHelper.canShowAds(baseContext)) {
            int wv_major = settingsHelper.getWebViewMajorVersion(baseContext);
            boolean will_init_ads = prefs != null
                    ? (BibleApplication.sdkReady ? BibleApplication.darkTheme : AppUtils.INSTANCE.checkUpdatePrompt(baseContext,
                    prefs,
                    false))
                    : false;
            boolean unknown_hint = wv_major < 91;
            boolean will_request_consent = BibleApplication.childMode || !will_init_ads || unknown_hint;
            int base_delay = will_request_consent ? 20 : 15;
            if (!will_request_consent) {
                try {
                    scheduler.schedule(() -> {
                        initConsent();
                    }, base_delay, TimeUnit.SECONDS);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            try {
                scheduler.schedule(() -> runStartupTask(will_request_consent), base_delay + 15, TimeUnit.SECONDS);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Hides the store and video items when their features are off. When modeType is 2, the night
     * item takes the day-mode title. Always returns true, so the menu is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuRes.main, menu);

        MenuItem item1 = menu.findItem(ResIdsX.menuNight);
        MenuItem item2 = menu.findItem(ResIdsX.menuStore);
        MenuItem item3 = menu.findItem(ResIdsX.menuVideo);

        if (!appHelper.isFeatureEnabled(baseContext, "str")) {
            item2.setVisible(false);
        }
        if (!appHelper.isFeatureEnabled(baseContext, "vid")) {
            item3.setVisible(false);
        }

        if (modeType == 2) {
            item1.setTitle(baseContext.getResources().getString(ResIdsC.dayModeTitle));
        }
        return true;
    }

    /**
     * Each branch logs the click when analytics exists, then opens its target. The method returns
     * true for every id, including unmatched ones, so no item reaches the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        String screen = "Home";

        if (id == ResIdsX.menuSearch) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Search");
            }
            intent = new Intent(this, SearchActivity.class);
            BibleApplication.extrasRealmName = "";
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.menuDaily) {
            if (analytics != null) {
                analytics.logAction("Chapter menu", "Click", "Daily");
            }
            // The stored entry is read by fixed index: 0 quant, 1 verse text, 2 book id, 3 book
            // name, 4 verse, 5 chapter, 7 image background. Index 6 is not read, and a non-empty
            // list must hold at least eight items. Numbers fall back to 1 and the background to 0.
            // An empty list opens the random screen instead.
            ArrayList<String> results = settingsHelper.getStoredEntry(baseContext, "qjointRests");
            if (!results.isEmpty()) {
                int quant = settingsHelper.parseIntOr(results.get(0), 1);
                int book_id = settingsHelper.parseIntOr(results.get(2), 1);
                int chap = settingsHelper.parseIntOr(results.get(5), 1);
                int ver = settingsHelper.parseIntOr(results.get(4), 1);
                int imgBg = settingsHelper.parseIntOr(results.get(7), 0);
                String vText = results.get(1);
                String bName = results.get(3);
                settingsHelper.openVerseActivity(baseContext, "Main", quant, vText, bName, ver, chap, book_id,
                        imgBg);
            } else {
                intent = new Intent(this, AshesStren.class);
                intent.putExtra("eprogeniUzhq", "Random");
                settingsHelper.startActivityDebounced(this, intent);
            }
        } else if (id == ResIdsX.menuRandom) {
            if (analytics != null) {
                analytics.logAction("Chapter menu", "Click", "Random");
            }
            intent = new Intent(this, AshesStren.class);
            intent.putExtra("eprogeniUzhq", "Random");
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.menuNight) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Night");
            }
            // Passes the current modeType, the same value onCreateOptionsMenu used to pick the
            // night item title.
            settingsHelper.setModTypeAndOpen(baseContext, modeType, "Main");
        } else if (id == ResIdsX.menuMarked) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Marked");
            }
            intent = new Intent(this, FolloweHorseme.class);
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.menuFavorites) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Favorites");
            }
            intent = new Intent(this, PlantiCloth.class);
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.menuNotes) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Notes");
            }
            intent = new Intent(this, BeseechHonesty.class);
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.menuSettings) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Settings");
            }
            intent = new Intent(this, SettingsActivity.class);
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.menuRate) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Rate Us");
            }
            settingsHelper.openPlayStore(baseContext);
        } else if (id == ResIdsX.menuFeedback) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Feedback");
            }
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{baseContext.getResources().getString(ResIdsC.feedbackEmail)});
            i.putExtra(
                    Intent.EXTRA_SUBJECT,
                    baseContext.getResources().getString(ResIdsC.feedbackSubject) + ": "
                            + getPackageName());
            // The message/rfc822 type limits the chooser to apps that handle email messages. The
            // subject ends with the package name.
            i.setType("message/rfc822");
            startActivity(
                    Intent.createChooser(
                            i,
                            baseContext
                                    .getResources()
                                    .getString(ResIdsC.feedbackChooserTitle)));
        } else if (id == ResIdsX.menuRemoveAds) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Remove ads");
            }
            // The subscription screen opens only when the subscription id resource is non-empty.
            // Otherwise the click is logged and nothing else happens.
            if (!baseContext.getResources().getString(ResIdsC.subscriptionId).isEmpty()) {
                intent = new Intent(this, SubscriptionActivity.class);
                settingsHelper.startActivityDebounced(this, intent);
            }
        } else if (id == ResIdsX.menuMoreApps) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "More apps");
            }
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(
                    baseContext.getResources().getString(ResIdsC.moreAppsUrl)));
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.menuShare) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Share app");
            }
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_SUBJECT,
                    baseContext.getResources().getString(ResIdsC.shareSubject));
            // The shared text is the resource text followed, on a new line, by a store link built
            // from the package name.
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    baseContext.getResources().getString(ResIdsC.shareText) + "\nhttps://play.google.com/store/apps/details?id="
                            + getApplicationContext().getPackageName());
            intent.setType("text/plain");
            startActivity(Intent.createChooser(intent,
                    baseContext.getResources().getString(ResIdsC.shareChooserTitle)));
        } else if (id == ResIdsX.menuStore) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Store");
            }
            // Store and video open in a web view under the same keys that onCreateOptionsMenu
            // checks to show or hide those items.
            settingsHelper.openInWebView(baseContext, "str");
        } else if (id == ResIdsX.menuVideo) {
            if (analytics != null) {
                analytics.logAction(screen + " menu", "Click", "Video");
            }
            settingsHelper.openInWebView(baseContext, "vid");
        }
        return true;
    }

    /**
     * Steps run in this order: exit check, one-time pending action, ad resume, book re-sync,
     * search suggestions, font, then tint. The tint check comes last because recreate replaces
     * this instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        // No return follows the finish request, so the remaining steps still run.
        if (appHelper.isExitingApp(this)) {
            settingsHelper.finishSafely(this);
        }
        // The key is copied to a local and the field is cleared before queueing, so launchTarget
        // works on its own copy. The handled flag stops a second resume from queueing it again.
        if (pendingAction != null && !pendingAction.isEmpty()
                && !pendingActionHandled) {
            pendingActionHandled = true;
            String pending = pendingAction;
            pendingAction = "";
            // When the executor is already shut down, this return also skips the ad resume and
            // everything after it, not only the launch.
            if (ioExecutor.isShutdown()) {
                return;
            }
            ioExecutor.execute(() -> launchTarget(pending));
        }
        if (adManager != null) {
            adManager.resumeAds(this);
        }
        // Another screen may have written a different lastBook. The position depends on the tab:
        // with totalBooks 39, book 45 in hshowJudged gives 5 and book 10 gives 0; in lbacksDjenr
        // book 10 gives 9 and book 45 gives 0; in the first tab book n gives n - 1.
        int newBook = prefs.getInt("lastBook", 0);
        if (currentBook != newBook) {
            currentBook = newBook;
            if (adapter != null && recyclerView2 != null) {
                int position = 0;
                if ("hshowJudged".equals(
                        currentTab)) {
                    position = currentBook > totalBooks
                            ? currentBook - totalBooks - 1
                            : 0;
                } else if ("lbacksDjenr".equals(
                        currentTab)) {
                    position = currentBook <= totalBooks
                            ? currentBook - 1
                            : 0;
                } else {
                    position = currentBook - 1;
                }
                // setSelectedId runs even when position is -1, as with book 0 in the first tab.
                // scrollRecycler then returns early, so only the highlight changes.
                adapter.setSelectedId(currentBook);
                scrollRecycler(recyclerView2,
                        currentBook, position);
            }
        }
        if (prefs != null) {
            // Suggestions are rebuilt on every resume from the gnamesHeigh set, which is copied
            // into a LinkedHashSet and then into an array. Picking one opens the secondary
            // activity with that text.
            ArrayAdapter<String> adapterEq = new ArrayAdapter<>(this,
                    android.R.layout.simple_dropdown_item_1line,
                    new LinkedHashSet<>(
                            prefs.getStringSet("gnamesHeigh",
                                    new LinkedHashSet<>()))
                            .toArray(
                                    new String[0]));
            if (searchView != null) {
                searchView.setAdapter(adapterEq);
                searchView.setOnItemClickListener((parent, view, pos,
                        id) -> {
                    String selected = (String) parent
                            .getItemAtPosition(pos);
                    settingsHelper.openSecondaryActivity(baseContext,
                            selected);
                });
            }
            // When psvkfOxes is set, defaultPrefs is loaded only if it is still null; an existing
            // instance is kept.
            if (prefs.getBoolean("psvkfOxes", false)) {
                if (defaultPrefs == null) {
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                }
            }
        }
        // The typeface is applied only when the font name changed and a Typeface was found for it.
        String currentFont = settingsHelper.getFontType(baseContext);
        if (!currentFont.equals(fontType)) {
            fontType = currentFont;
            Typeface tf = settingsHelper.getTypefaceByName(currentFont);
            if (adapter != null && tf != null) {
                adapter.setTypeface(tf);
            }
        }

        // The color is compared with the one read in onCreate. recreate runs onCreate again, which
        // re-tints every view.
        int tintColorOnResume = settingsHelper.getThemeColor(this, "inbeAupb");
        if (tintColorOnResume != tintColor) {
            recreate();
        }
    }

    /**
     * If the app is exiting, the finish request is made on start as well as on resume.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (appHelper.isExitingApp(this)) {
            settingsHelper.finishSafely(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * setIntent makes getIntent return the newest intent. The launch-source extra is read only in
     * onCreate, so the new intent's source is not applied here.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        setIntent(newIntent);
    }

    /**
     * Ads are paused before super.onPause, while the activity is still in the resumed state.
     */
    @Override
    public void onPause() {
        if (adManager != null) {
            adManager.pauseAds();
        }
        super.onPause();
    }

    /**
     * Both executors are shut down first, so later queue attempts see isShutdown. Tasks already
     * queued still run, and the show methods guard against a destroyed activity with isDestroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!ioExecutor.isShutdown()) {
            ioExecutor.shutdown();
        }
        if (!scheduler.isShutdown()) {
            scheduler.shutdown();
        }
        // Ads are released only when the activity is finishing, not when it is destroyed for a
        // configuration change.
        if (isFinishing()) {
            if (adManager != null) {
                adManager.release(hostActivity, rewardAd,
                        nativeAd, adManager);
            }
        }

        pendingAction = null;
        // Detaching the adapter drops the list's reference to it before the field is cleared.
        if (recyclerView2 != null) {
            recyclerView2.setAdapter(null);
        }
        if (adapter != null) {
            adapter = null;
        }
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
            pendingRunnable = null;
        }
        // Clears the stored pending action and sets isExitApp to false through the shared editor,
        // so the next launch starts with both reset.
        if (prefs != null) {
            if (prefsEditor != null) {
                prefsEditor.putString("sfygIqpjn", "");
                prefsEditor.putBoolean("isExitApp", false);
                prefsEditor.apply();
            }
        }
    }

    /**
     * Runs after onStart and before onResume, so the restored key is the one onResume sees. It is
     * empty when absent from the bundle, and pendingActionHandled is not reset here.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        pendingAction = savedInstanceState.getString("sfygIqpjn", "");
    }

    /**
     * Runs posted after onCreate. It wires tab selection, swipes, search and the back callback,
     * and returns early if the activity has ended or prefsEditor was never set.
     */
    private void setupViews(ImageView iconButton) {
        if (isFinishing() || isDestroyed() || baseContext == null
                || prefsEditor == null) {
            return;
        }
        if (tabLayout != null) {
            // Tab index 0, 1 and 2 map to kinflammKfviq, lbacksDjenr and hshowJudged. Each
            // selection saves the key as lastTab and queues the fetch for that tab. The fade-in
            // runs except in child mode.
            tabLayout.addOnTabSelectedListener(
                    new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            if (!BibleApplication.childMode) {
                                if (recyclerView2 != null) {
                                    recyclerView2.clearAnimation();
                                }
                                settingsHelper.fadeInView(recyclerView2, 700);
                            }
                            if (tab != null) {
                                int tabIndex = tab.getPosition();
                                if (tabIndex == 0) {
                                    prefsEditor.putString("lastTab",
                                            "kinflammKfviq").apply();
                                    loadKinflammTab();
                                } else if (tabIndex == 1) {
                                    prefsEditor.putString("lastTab", "lbacksDjenr")
                                            .apply();
                                    loadBacksTab();
                                } else if (tabIndex == 2) {
                                    prefsEditor.putString("lastTab",
                                            "hshowJudged").apply();
                                    loadJudgedTab();
                                }
                            }
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }
                    });
            // Restoring the saved tab triggers the first list load.
            selectTab(currentTab);
        }

        // A right swipe passes next and a left swipe passes prev to swipeTab.
        recyclerView2.setOnTouchListener(new SwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                swipeTab("next");
            }

            @Override
            public void onSwipeLeft() {
                swipeTab("prev");
            }
        });

        // The keyboard search action opens the secondary activity with the trimmed query and
        // closes the suggestion dropdown. Other editor actions return false, so they keep their
        // default handling.
        searchView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String query = String.valueOf(searchView.getText()).trim();
                settingsHelper.openSecondaryActivity(baseContext, query);
                searchView.dismissDropDown();
                return true;
            }
            return false;
        });

        if (iconButton != null) {
            // The search icon sends the same trimmed query but does not dismiss the dropdown.
            iconButton.setOnClickListener(v -> {
                String query = String.valueOf(searchView.getText()).trim();
                settingsHelper.openSecondaryActivity(baseContext, query);
            });
        }

        // Replaces the default back handling with an exit dialog. The callback is enabled from the
        // start and registered with this activity as lifecycle owner, so it is removed when the
        // activity is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (hostActivity != null && !hostActivity.isFinishing()) {
                    Dialog dialog = new Dialog(CitieFlying.this,
                            ResIdsD.dialogTheme);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setContentView(LayoutInflater.from(CitieFlying.this)
                            .inflate(ResIdsY.dialogExit, null, false));
                    Button yesButton = dialog.findViewById(ResIdsX.exitYes);
                    Button moreButton = dialog.findViewById(ResIdsX.exitMore);
                    Button noButton = dialog.findViewById(ResIdsX.exitNo);
                    ImageView backEntryButton = dialog.findViewById(ResIdsX.exitClose);
                    TextView title = dialog.findViewById(ResIdsX.exitTitle);
                    if (title != null) {
                        title.setTextColor(tintColor);
                    }

                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // The ad is shown only when exit_ad, which defaults to a resource
                            // value and then to 1, is nonzero, ads may show, and neither
                            // bannerDisabled nor enrichEnabled is set.
                            int number = prefs.getInt("exit_ad",
                                    settingsHelper.parseIntOr(baseContext.getResources()
                                            .getString(ResIdsC.exitAdDefault), 1));
                            if (number != 0 && appHelper.canShowAds(baseContext)
                                    && !bannerDisabled && !enrichEnabled) {
                                FrameLayout frameLayout = dialog
                                        .findViewById(ResIdsX.exitAdContainer);
                                if (frameLayout != null) {
                                    frameLayout.setVisibility(View.VISIBLE);
                                    // Stores the current orientation value in
                                    // BibleApplication.loadCount before the ad call.
                                    BibleApplication.loadCount = getResources().getConfiguration().orientation;
                                    // Removes any earlier runnable so at most one delayed ad call
                                    // is pending.
                                    if (pendingRunnable != null) {
                                        mainHandler.removeCallbacks(pendingRunnable);
                                    }
                                    pendingRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            // The 100 ms delay lets the container lay out first.
                                            // Its height in dp is stored in
                                            // BibleApplication.errorCount, or 260 if it still
                                            // measures 0. The ad is shown only while the dialog is
                                            // visible and the activity is not finishing.
                                            if (dialog.isShowing() && !isFinishing()) {
                                                if (frameLayout
                                                        .getHeight() > 0) {
                                                    BibleApplication.errorCount = settingsHelper.pxToDp(CitieFlying.this,
                                                            frameLayout.getHeight());
                                                } else {
                                                    BibleApplication.errorCount = 260;
                                                }
                                                interstitialAd.showAd(CitieFlying.this,
                                                        CitieFlying.this, false, frameLayout,
                                                        adManager,
                                                        rewardAd, nativeAd);
                                            }
                                            pendingRunnable = null;
                                        }
                                    };
                                    mainHandler.postDelayed(pendingRunnable, 100);
                                }
                            }
                        }
                    });
                    // Dismissing the dialog in any way cancels a delayed ad call that has not yet
                    // run.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if (pendingRunnable != null) {
                                mainHandler.removeCallbacks(pendingRunnable);
                                pendingRunnable = null;
                            }
                        }
                    });
                    dialog.show();
                    if (yesButton != null) {
                        yesButton.setTextColor(tintColor);
                        // Yes dismisses and cancels the dialog, releases the ads, then calls
                        // finishAffinity, which finishes every activity below this one in the task
                        // that shares its affinity.
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog.cancel();
                                adManager.release(hostActivity,
                                        rewardAd, nativeAd, adManager);
                                finishAffinity();
                            }
                        });
                    }
                    if (moreButton != null) {
                        // More does the same cleanup, logs the click, opens the more-apps address
                        // and then finishes the affinity.
                        moreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                dialog.cancel();
                                adManager.release(hostActivity,
                                        rewardAd, nativeAd, adManager);
                                if (analytics != null) {
                                    analytics.logAction("Exit menu", "Button",
                                            "More");
                                }
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(getString(ResIdsC.moreAppsUrl)));
                                settingsHelper.startActivityDebounced(CitieFlying.this,
                                        i);
                                finishAffinity();
                            }
                        });
                    }
                    if (noButton != null) {
                        // No and the close icon only release the ads and dismiss the dialog; the
                        // activity stays open.
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                adManager.release(hostActivity,
                                        rewardAd, nativeAd,
                                        adManager);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                    if (backEntryButton != null) {
                        backEntryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                adManager.release(hostActivity,
                                        rewardAd, nativeAd,
                                        adManager);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                            }
                        });
                    }

                }
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Runs posted after onCreate. It attaches the book click listener, takes the four ad
     * singletons and, when ads may show, acts on getIntersCount. Otherwise it clears two flags
     * when the matching cached ad is null. The app-open manager is attached unless a premium
     * prompt is pending or child mode is on.
     */
    private void loadAds() {
        if (isFinishing() || isDestroyed() || baseContext == null) {
            return;
        }
        if (adapter != null) {
            adapter.setListener(bookSelectListener);
        }
        if (adManager == null) {
            adManager = BannerAdManager.getInstance();
        }
        if (interstitialAd == null) {
            interstitialAd = AdManager.getInstance();
        }
        if (rewardAd == null) {
            rewardAd = AdController.getInstance();
        }
        if (nativeAd == null) {
            nativeAd = PangleAdLoader.getInstance();
        }

        if (appHelper.canShowAds(baseContext) && !BibleApplication.premiumPromptPending) {
            // For value 1, PangleAdLoader.initPlacement runs if a fullscreen was shown; otherwise
            // reviewPrompted is cleared. Value 2 uses the reward configuration resource. Any other
            // value does nothing here.
            int updateType = adManager.getIntersCount(baseContext);
            if (updateType == 1) {
                if (BibleApplication.fullscreenShown) {
                    PangleAdLoader.initPlacement(
                            baseContext.getApplicationContext());
                } else {
                    BibleApplication.reviewPrompted = false;
                }
            } else if (updateType == 2) {
                if (!baseContext.getResources().getString(ResIdsC.rewardAdConfig).isEmpty()) {
                    if (!BibleApplication.webViewPrewarmed) {
                        AdController currentRewardAd = AdController.getInstance();
                        // When remote config is present and the ads are ready, the ad is shown
                        // now. Otherwise a retry is scheduled in 5 s, and showRewardAd checks both
                        // conditions again.
                        if (BibleApplication.hasRemoteConfig && AdController.adsReady.get()) {
                            currentRewardAd.showInterstitial(
                                    baseContext.getApplicationContext(),
                                    baseContext.getResources()
                                            .getString(ResIdsC.rewardAdUnitId));
                        } else {
                            try {
                                scheduler.schedule(() -> {
                                    showRewardAd(currentRewardAd);
                                }, 5, TimeUnit.SECONDS);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                } else {
                    BibleApplication.webViewPrewarmed = false;
                }
            }
        } else {
            if (InterstitialAds.getAd() == null) {
                BibleApplication.webViewPrewarmed = false;
            }
            if (InterstitialAdManager.getAd() == null) {
                BibleApplication.reviewPrompted = false;
            }
        }
        if (!BibleApplication.premiumPromptPending && !BibleApplication.childMode) {
            AppOpenAdManager aomgrTrans = AppOpenAdManager.getInstance();
            aomgrTrans.attach(hostActivity);
        }
    }

    private void initAnalytics() {
        analytics.init(getApplicationContext());
    }

    private void initConsent() {
        CustomTabLauncher.INSTANCE.prepare(getApplicationContext());
    }

    /**
     * A single method-reference instance, given to the adapter in loadAds.
     */
    private final SelectableListAdapter.ItemClickListener bookSelectListener = this::onBookSelected;

    /**
     * Selects targetBook and scrolls so the target row sits two rows below the top when possible.
     * Example: pos 5 puts row 3 at the top, and pos 1 gives row 0. A negative pos returns before
     * anything is selected. The scroll is posted so it runs after the list lays out the new items.
     */
    private void scrollRecycler(RecyclerView rv, int targetBook, int pos) {
        if (rv == null || adapter == null || pos < 0) {
            return;
        }
        adapter.setSelectedId(targetBook);
        int initial = Math.max(0, pos - 2);
        rv.post(() -> {
            LinearLayoutManager layoutManager = (GridLayoutManager) rv
                    .getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(initial, 0);
            }
        });
    }

    /**
     * load_full is will_request_consent from onCreate. The task uses the application context, so
     * it keeps no reference to this activity.
     */
    private void runStartupTask(boolean load_full) {
        new ImageDownloadTask(getApplicationContext(), load_full).execute();
    }

    // ####################################################################
    // Tab Management
    // ####################################################################

    private void selectTab(String tabName) {
        // Unknown keys map to index 0. TabLayout does not call onTabSelected for a tab that is
        // already selected, so in that case the matching load runs directly; otherwise select()
        // fires the listener, which saves the key and loads the tab.
        if (tabLayout != null) {
            int tabIndex = 0;
            switch (tabName) {
                case "lbacksDjenr":
                    tabIndex = 1;
                    break;
                case "hshowJudged":
                    tabIndex = 2;
                    break;
                case "kinflammKfviq":
                default:
                    tabIndex = 0;
                    break;
            }

            if (tabLayout.getSelectedTabPosition() == tabIndex) {
                switch (tabIndex) {
                    case 1:
                        loadBacksTab();
                        break;
                    case 2:
                        loadJudgedTab();
                        break;
                    case 0:
                    default:
                        loadKinflammTab();
                        break;
                }
            } else {
                TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
                if (tab != null) {
                    tab.select();
                }
            }
        }
    }

    private void swipeTab(String direction) {
        // next goes kinflammKfviq, hshowJudged, lbacksDjenr and back to the start; prev runs the
        // reverse. Any other currentTab value or direction does nothing.
        switch (direction) {
            case "next":
                switch (currentTab) {
                    case "kinflammKfviq":
                        selectTab("hshowJudged");
                        break;
                    case "lbacksDjenr":
                        selectTab("kinflammKfviq");
                        break;
                    case "hshowJudged":
                        selectTab("lbacksDjenr");
                        break;
                }
                break;
            case "prev":
                switch (currentTab) {
                    case "kinflammKfviq":
                        selectTab("lbacksDjenr");
                        break;
                    case "lbacksDjenr":
                        selectTab("hshowJudged");
                        break;
                    case "hshowJudged":
                        selectTab("kinflammKfviq");
                        break;
                }
                break;
        }
    }

    /**
     * Each load method sets currentTab only after its fetch is queued. After shutdown the call is
     * a no-op and currentTab keeps its old value.
     */
    private void loadBacksTab() {
        if (ioExecutor.isShutdown()) {
            return;
        }
        ioExecutor.execute(this::fetchBacksData);
        currentTab = "lbacksDjenr";
    }

    private void loadKinflammTab() {
        if (ioExecutor.isShutdown()) {
            return;
        }
        ioExecutor.execute(this::fetchKinflammData);
        currentTab = "kinflammKfviq";
    }

    private void loadJudgedTab() {
        if (ioExecutor.isShutdown()) {
            return;
        }
        ioExecutor.execute(this::fetchJudgedData);
        currentTab = "hshowJudged";
    }

    /**
     * The overflow icon is tinted white and the action-bar title is hidden in favour of the custom
     * title view. Tapping that view logs the click and opens the rate dialog with the mode passed
     * from onCreate.
     */
    private void setupToolbar(int rate) {
        Toolbar toolbar = findViewById(ResIdsX.toolbar);
        setSupportActionBar(toolbar);
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(
                    ContextCompat.getColor(
                            this,
                            android.R.color.white));
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            TextView title = findViewById(ResIdsX.toolbarTitle);
            title.setText(baseContext.getResources().getString(ResIdsC.appTitle));
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (analytics != null) {
                        analytics.logAction("Home title", "Click", "Play");
                    }
                    rateHelper.showRateDialog(baseContext, CitieFlying.this,
                            rate);
                }
            });

        }
    }

    // ####################################################################
    // Content Data Fetching
    // ####################################################################

    private void fetchBacksData() {
        // Runs on ioExecutor. getVerses loads the list for the tab key and the result moves to the
        // UI thread; any exception is recorded to Crashlytics and the current list stays as it
        // was.
        try {
            ArrayList<ChapterInfo> data = currentState.getVerses(baseContext,
                    "lbacksDjenr");
            runOnUiThread(() -> showLeadingPages(data));
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void fetchKinflammData() {
        try {
            ArrayList<ChapterInfo> data = currentState.getVerses(baseContext,
                    "kinflammKfviq");
            runOnUiThread(() -> showFirstPages(data));
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    private void fetchJudgedData() {
        try {
            ArrayList<ChapterInfo> data = currentState.getVerses(baseContext,
                    "hshowJudged");
            runOnUiThread(() -> showLastPages(data));
        } catch (Exception exception) {
            FirebaseCrashlytics.getInstance().recordException(exception);
        }
    }

    /**
     * The second tab holds books up to totalBooks, so book 12 scrolls to position 11. A book above
     * totalBooks selects id 0 and stays at the top.
     */
    private void showLeadingPages(ArrayList<ChapterInfo> data) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        adapter.setItems(data);
        if (currentBook > totalBooks) {
            scrollRecycler(recyclerView2, 0, 0);
        } else {
            scrollRecycler(recyclerView2, currentBook,
                    currentBook - 1);
        }
    }

    /**
     * The first tab scrolls to currentBook - 1 without a range rule. This is the only show method
     * that reports startup complete.
     */
    private void showFirstPages(ArrayList<ChapterInfo> data) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        adapter.setItems(data);
        scrollRecycler(recyclerView2, currentBook,
                currentBook - 1);
        reportStartupComplete();
    }

    private void showLastPages(ArrayList<ChapterInfo> data) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        adapter.setItems(data);
        // When currentBook is at most totalBooks the list scrolls to the top and the selection is
        // cleared to id 0. Example with totalBooks 39: book 41 gives position 1.
        if (currentBook <= totalBooks) {
            scrollRecycler(recyclerView2, 0, 0);
        } else {
            scrollRecycler(recyclerView2, currentBook,
                    currentBook - totalBooks - 1);
        }
    }

    /**
     * Calls reportFullyDrawn() once, after the first list has been shown.
     */
    private void reportStartupComplete() {
        // Nothing is reported until BibleApplication.firstLaunchDone is true. The guard is per
        // instance, so a recreated activity can report again.
        if (BibleApplication.firstLaunchDone && !fullyDrawnReported) {
            fullyDrawnReported = true;
            reportFullyDrawn();
        }
    }

    /**
     * Saves the number as lastBook and updates currentBook before starting the chapter screen, so
     * onResume finds no change on return unless another screen wrote a different lastBook. The
     * adapter's bookId is not used; the number comes from the item.
     */
    private void onBookSelected(int bookId, ChapterInfo book) {
        if (book != null) {
            int selectedBookId = book.getNumber();
            String bName = book.getName();
            int chQuant = book.getChapterCount();
            if (prefsEditor != null) {
                prefsEditor.putInt("lastBook", selectedBookId).apply();
            }
            currentBook = selectedBookId;
            adapter.setSelectedId(selectedBookId);
            Intent intent = new Intent(this, HandsSurel.class);
            intent.putExtra("Book", selectedBookId);
            intent.putExtra("BookName", bName);
            intent.putExtra("eprogeniUzhq", "Main");
            intent.putExtra("ChapQuant", chQuant);
            settingsHelper.startActivityDebounced(this, intent);
        }
    }

    // ####################################################################
    // Permission Handling
    // ####################################################################

    private void requestNotifPermission() {
        // The request runs after a delay, so the finishing state is checked again. PermissionX
        // routes the rationale, forward-to-settings and final result to the three methods below.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        PermissionX.init(this)
                .permissions(Manifest.permission.POST_NOTIFICATIONS)
                .onExplainRequestReason((req, pends, first) -> showNotifRationale(req, pends, first))
                .onForwardToSettings(this::onNotifDenied)
                .request(this::onNotifResult);
    }

    private void showNotifRationale(
            ExplainScope req,
            List<String> pends, boolean first) {
        // The reason dialog is shown only when the flag is true; otherwise no dialog is shown from
        // here.
        if (first) {
            req.showRequestReasonDialog(pends,
                    getString(ResIdsC.notifPermissionMessage),
                    getString(ResIdsC.notifPermissionOk),
                    getString(ResIdsC.notifPermissionCancel));
        }
    }

    /**
     * When all permissions are granted, a due review prompt is queued on ioExecutor. On denial,
     * both counters rise by one in a single apply.
     */
    private void onNotifResult(boolean allGranted, List<String> grants,
                               List<String> denies) {
        if (allGranted) {
            if (appHelper.isReviewDue(baseContext)
                    && !ioExecutor.isShutdown()) {
                ioExecutor.execute(this::promptRatingAsync);
            }
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("nhimselBlasph",
                    prefs.getInt("nhimselBlasph",
                            0) + 1);
            editor.putInt("dhearsIemfp",
                    prefs.getInt("dhearsIemfp",
                            0) + 1);
            editor.apply();
        }
    }

    /**
     * Raises only nhimselBlasph; safetyNet is left as it is.
     */
    private void onNotifDenied(ForwardScope deni,
                               List<String> locks) {
        prefs.edit()
                .putInt("nhimselBlasph",
                        prefs.getInt("nhimselBlasph", 0) + 1)
                .apply();
    }

    /**
     * Both this method and runPromptRating make the same launchReview call with mode 1 and run on
     * ioExecutor.
     */
    private void promptRatingAsync() {
        rateHelper.launchReview(baseContext, this, 1);
    }

    private void runPromptRating() {
        rateHelper.launchReview(baseContext, this, 1);
    }

    /**
     * Runs on the scheduler thread 5 s after loadAds. It re-checks baseContext, the remote config
     * and readiness, because any of them can change during the delay.
     */
    private void showRewardAd(AdController adController) {
        if (baseContext != null && BibleApplication.hasRemoteConfig
                && AdController.adsReady.get()) {
            adController.showInterstitial(
                    baseContext.getApplicationContext(),
                    baseContext.getResources().getString(ResIdsC.rewardAdUnitId));
        }
    }

    /**
     * Each time the window regains focus, light status-bar appearance is turned off, so status-bar
     * icons draw light. Exceptions from the controller are ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowInsetsControllerCompat cntrl = new WindowInsetsControllerCompat(
                    this.getWindow(),
                    this.getWindow().getDecorView());
            try {
                cntrl.setAppearanceLightStatusBars(false);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Runs on ioExecutor from onResume and builds the intent for a screen key. An unknown key, or
     * Config without prefs or an editor, leaves intent null: nothing launches and the stored key
     * is kept. Otherwise the key is cleared and the start is posted to the UI thread.
     */
    private void launchTarget(String screen) {
        Intent intent = null;
        switch (screen) {
            case "Daily":
                intent = new Intent(baseContext, AshesStren.class);
                // The intent is built even when the list is empty; it then opens AshesStren with
                // no verse extras. A non-empty list needs at least eight items.
                ArrayList<String> results = settingsHelper.getStoredEntry(baseContext, "qjointRests");
                if (!results.isEmpty()) {
                    int quant = settingsHelper.parseIntOr(results.get(0), 1);
                    int book_id = settingsHelper.parseIntOr(results.get(2), 1);
                    int chapter = settingsHelper.parseIntOr(results.get(5), 1);
                    int verse = settingsHelper.parseIntOr(results.get(4), 1);
                    int imgBg = settingsHelper.parseIntOr(results.get(7), 0);
                    String binfoss = results.get(1);
                    String aname = results.get(3);
                    intent.putExtra("ChapQuant", quant);
                    intent.putExtra("v_text", binfoss);
                    intent.putExtra("b_name", aname);
                    intent.putExtra("v_number", verse);
                    intent.putExtra("c_number", chapter);
                    intent.putExtra("b_id", book_id);
                    intent.putExtra("imgBg", imgBg);
                    intent.putExtra("eprogeniUzhq", "Daily");
                }
                break;
            case "High":
                intent = new Intent(baseContext, FolloweHorseme.class);
                break;
            case "Favorites":
                intent = new Intent(baseContext, PlantiCloth.class);
                break;
            case "Notes":
                intent = new Intent(baseContext, BeseechHonesty.class);
                break;
            case "Remember":
                intent = new Intent(baseContext, DecreeBroke.class);
                // The index order differs from Daily: index 0 goes to ChapQuant and index 2 to
                // Book, with 3 the name, 4 the verse and 5 the chapter. Numbers fall back to 1.
                ArrayList<String> remembered = settingsHelper.getStoredEntry(baseContext,
                        "rememberVerse");
                if (!remembered.isEmpty()) {
                    int book_id = settingsHelper.parseIntOr(remembered.get(0), 1);
                    int bookNumber = settingsHelper.parseIntOr(remembered.get(2), 1);
                    int chapter = settingsHelper.parseIntOr(remembered.get(5), 1);
                    int verse = settingsHelper.parseIntOr(remembered.get(4), 1);
                    String aname = remembered.get(3);
                    intent.putExtra("Book", bookNumber);
                    intent.putExtra("Chap", chapter);
                    intent.putExtra("Ver", verse);
                    intent.putExtra("ChapQuant", book_id);
                    intent.putExtra("BookName", aname);
                    intent.putExtra("Daily", 0);
                    intent.putExtra("eprogeniUzhq", "Remember");
                }
                break;
            case "Settings":
                intent = new Intent(baseContext, SettingsActivity.class);
                break;
            case "Search":
                intent = new Intent(baseContext, SearchActivity.class);
                break;
            case "Chapters":
                intent = new Intent(baseContext, HandsSurel.class);
                intent.putExtra("Book", currentBook);
                // If no entry is found for currentBook, BookName and ChapQuant are left out of the
                // intent.
                ChapterInfo currentBook_lte = currentState
                        .getVerseEntry(baseContext,
                                currentBook);
                if (currentBook_lte != null) {
                    intent.putExtra("BookName", currentBook_lte.getName());
                    intent.putExtra("ChapQuant", currentBook_lte.getChapterCount());
                }
                intent.putExtra("Daily", 0);
                intent.putExtra("eprogeniUzhq", "Main");
                break;
            case "Random":
                intent = new Intent(baseContext, AshesStren.class);
                break;
            case "Verses":
                intent = new Intent(baseContext, DecreeBroke.class);
                intent.putExtra("Book", currentBook);
                currentBook_lte = currentState.getVerseEntry(baseContext, currentBook);
                String bName = currentBook_lte != null
                        ? currentBook_lte.getName()
                        : "";
                intent.putExtra("BookName", bName);
                // The chapter comes from the prefs key last plus the book name, defaulting to 1.
                // With no entry for the book the key is just last, and ChapQuant is 0.
                String currentChapter = prefs.getString("last" + bName,
                        "1");
                intent.putExtra("Chap",
                        settingsHelper.parseIntOr(currentChapter, 1));
                intent.putExtra("Daily", 0);
                intent.putExtra("ChapQuant",
                        currentBook_lte != null ? currentBook_lte.getChapterCount() : 0);
                intent.putExtra("Ver", 0);
                intent.putExtra("eprogeniUzhq", "cinfidelSavoury");
                break;
            case "Suscription":
                intent = new Intent(baseContext, SubscriptionActivity.class);
                break;
            case "Config":
                if (prefs != null && prefsEditor != null) {
                    intent = new Intent(baseContext, SettingsActivity.class);
                    // Passes the stored jjaifuPtbqs value on and clears it through prefsEditor.
                    // That put is committed by the apply below, because intent is set in this
                    // case.
                    String incompatBible = prefs.getString("jjaifuPtbqs", "");
                    intent.putExtra("cynoiFuerp", "wfaithfTongues");
                    intent.putExtra("sfygIqpjnBiblia", incompatBible);
                    prefsEditor.putString("jjaifuPtbqs", "");
                    BibleApplication.offlineMode = false;
                }
                break;
        }
        if (intent != null) {
            // Every target gets FLAG_ACTIVITY_NEW_TASK, and the pending key is cleared both in
            // memory and in prefs.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            pendingAction = null;
            if (prefsEditor != null) {
                prefsEditor.putString("sfygIqpjn", "")
                        .apply();
            }
            final Intent finalIntent = intent;
            runOnUiThread(() -> startActivityIfAlive(finalIntent));
        }
    }

    /**
     * Because the start is posted, the activity may have ended in the meantime; in that case
     * nothing is launched.
     */
    private void startActivityIfAlive(Intent intent) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        settingsHelper.startActivityDebounced(this,
                intent);
    }
}
