/*
 * Shows one book's chapters as a grid of numbers and opens the reader screen for the chapter the
 * user taps, after storing that chapter as the book's last one. onCreate reads the book from the
 * intent extras and builds the toolbar, the window-inset padding and the grid. It then posts
 * consent handling and listener setup to the main looper and starts background threads that check
 * stored extras data. onResume, onNewIntent and setBook resync the shown book from preferences, a
 * new intent or the book picker, rebuilding the grid through populateChapters and scrolling to the
 * remembered chapter. The consent callback sets static flags on BibleApplication that decide which
 * ad path runs, and onRestart relaunches the screen unless the reader was just opened from here.
 */
package bible.teenagers.temptinivok;

import bible.teenagers.activities.SearchActivity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.NumberAdapter;
import app.ads2.AdController;
import app.ads2.BannerAdManager;
import app.ads2.PangleAdLoader;
import app.ads2.ShortcutInstaller;
import app.res2.BaseActivity;
import app.res2.MenuRes;
import app.res2.ResIdsC;
import app.res2.ResIdsV;
import app.res2.ResIdsX;
import app.res2.ResIdsY;
import app.books.BookPicker;
import app.ads.AppUtils;
import app.ads.ConsentManager;
import app.ads.ExtrasCountTask;

import bible.teenagers.CitieFlying;
import bible.teenagers.BibleApplication;
import bible.teenagers.widget.AutoFitGridLayoutManager;
import bible.teenagers.database.RealmManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import model.ChapterInfo;
import androidx.core.graphics.Insets;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * prefs, defaultPrefs, settingsHelper, appHelper, analytics, currentState, baseContext and
 * autoCompleteView are not declared here, so they come from BaseActivity; the nested listener
 * classes reach them through their host reference.
 */
public class HandsSurel extends BaseActivity {
    /**
     * Runs only preloadAds and is shut down in onDestroy; callers check isShutdown first because
     * execute on a shut-down executor throws RejectedExecutionException.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set from the "Daily" extra with a default of 0; any nonzero value makes openChapter finish
     * this screen as the reader opens.
     */
    private int dailyFlag;
    private int bookIndex;
    /**
     * bookKey holds the last chapter stored for the current book as a string; it is parsed to an
     * int with 1 as the fallback before use.
     */
    private String bookName, openedFrom, fontName, bookKey;
    /**
     * themeId is a color int used as a tint and compared again in onResume, and a changed value
     * recreates the activity. modType defaults to 1 from prefs, and the value 2 switches the
     * night-mode menu title to the day-mode text.
     */
    private int chapterCount, themeId, modType;
    private RecyclerView chapterList;
    private NumberAdapter chapterAdapter;
    private TextView titleView;
    private ConsentManager consentManager;
    /**
     * Read from prefs in initConsent; when true, the consent callback skips ad initialization on
     * both regional paths.
     */
    private boolean enrichEnabled;

    /**
     * Posted from onCreate so it runs after onCreate returns; consent is requested only while the
     * activity is alive, but the screen is tracked either way.
     */
    private void initConsent() {
        if (!this.isFinishing() && !this.isDestroyed()) {
            enrichEnabled = prefs.getBoolean("enahashEnrich", false);
            consentManager = ConsentManager.getInstance();
            requestConsent();
        }

        if (analytics != null) analytics.trackScreen(this, "Chapters");
    }

    /**
     * Runs on its own background thread. The stored value must hold an '@' followed by an integer
     * count; ExtrasCountTask runs when no value is stored or when that count differs from the
     * number of extras realm names, e.g. "x@3" with four names.
     */
    private void checkChapterData() {
        String currentCountStr = prefs.getString("dableNqkfd", null);
        if (currentCountStr == null) {
            new ExtrasCountTask().execute();
        } else {
            int realmCount = settingsHelper.listExtrasRealmNames().size();
            String[] parts = currentCountStr.split("@");
            int storedCount = Integer.parseInt(parts[1]);
            if (realmCount != storedCount) new ExtrasCountTask().execute();
        }
    }

    /**
     * Called on the single-thread executor, so the banner load is scheduled off the main thread
     * with a delay of 0.
     */
    private void preloadAds() {
        BannerAdManager.getInstance().scheduleAdLoad(baseContext, 0);
    }

    /**
     * Posted to the main looper from onCreate; the shortcut is installed only if the activity is
     * not finishing or destroyed by the time the message runs.
     */
    private void showInterstitial() {
        if (!this.isFinishing() && !this.isDestroyed())
            ShortcutInstaller.INSTANCE.installShortcut(baseContext);
    }

    /**
     * Posted from onCreate after autoCompleteView and titleView have been looked up, so the null
     * checks see the final views. Tapping the title opens the book picker for the current book.
     */
    private void setupListeners(ImageView searchHomeButton) {
        if (titleView != null) titleView.setOnClickListener(new OpenBookPickerListener(this));

        // Enabled from the start, so every back press goes to BackPressCallback; registering it
        // with this activity as lifecycle owner removes it when the activity is destroyed.
        OnBackPressedCallback callback = new BackPressCallback(this, true);
        getOnBackPressedDispatcher().addCallback(this, callback);

        if (autoCompleteView != null)
            autoCompleteView.setOnEditorActionListener(new SearchEditorActionListener(this));

        if (searchHomeButton != null) {
            // The search button icon is tinted with the theme color read in onCreate.
            searchHomeButton.setImageTintList(ColorStateList.valueOf(themeId));
            searchHomeButton.setOnClickListener(new SearchClickListener(this));
        }
    }

    /**
     * Opens the secondary screen for the suggestion string the user tapped in the autocomplete
     * dropdown.
     */
    private void onSearchItemSelected(AdapterView parent, View view, int position, long id) {
        String item = (String) parent.getItemAtPosition(position);
        settingsHelper.openSecondaryActivity(baseContext, item);
    }

    /**
     * Runs once on the scheduled executor's thread five seconds after scheduleAd. It checks
     * readiness again and shows the interstitial only if ads are ready by then, then shuts down
     * its own executor so the thread ends after this task.
     */
    private void finishAdAndShutdown(AdController adController, ScheduledExecutorService executor2) {
        if (baseContext != null && BibleApplication.hasRemoteConfig && AdController.adsReady.get())
            adController.showInterstitial(baseContext.getApplicationContext(), baseContext.getResources().getString(ResIdsC.interstitial_id));
        executor2.shutdown();
    }

    /**
     * Stores the chapter under "last" plus the book name, e.g. chapter 3 of "Genesis" writes "3"
     * under "lastGenesis". This is the value getLastChapter later turns into bookKey. It then
     * highlights the cell and starts DecreeBroke with the book, chapter, chapter count and name
     * extras.
     */
    private void openChapter(int bookId, int idk, int chapterId) {
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("last" + bookName, String.valueOf(chapterId));
            editor.apply();
        }

        chapterAdapter.setSelected(chapterId);

        Intent intent = new Intent(HandsSurel.this, DecreeBroke.class);
        intent.putExtra("Book", bookId);
        intent.putExtra("Chap", chapterId);
        intent.putExtra("ChapQuant", chapterCount);
        intent.putExtra("BookName", bookName);
        intent.putExtra("eprogeniUzhq", "Chap");
        if (dailyFlag != 0) settingsHelper.finishSafely(HandsSurel.this);
        // Setting this flag tells onRestart that the user is coming back from the reader, so the
        // screen resets the flag instead of finishing and relaunching itself.
        BibleApplication.rateDialogShown = true;
        settingsHelper.startActivityDebounced(HandsSurel.this, intent);
    }

    /**
     * Scrolls the grid so the given chapter's cell is at the top, e.g. chapter 5 goes to position
     * 4; zero or negative chapters clamp to position 0.
     */
    private void scrollToChapter(int chapter) {
        GridLayoutManager llm = (GridLayoutManager) chapterList.getLayoutManager();
        if (llm != null) {
            // Adapter positions are 0-based; chapters start at 1
            int position = Math.max(0, chapter - 1);
            llm.scrollToPositionWithOffset(position, 0);
        }
    }

    /**
     * Acts only when the placement-id resource is non-empty and the web view has not been
     * prewarmed. If ads are ready, the interstitial shows at once; otherwise a single retry is
     * scheduled five seconds later. An empty placement id instead resets webViewPrewarmed, and a
     * prewarmed web view with a non-empty id does nothing.
     */
    private void scheduleAd(PangleAdLoader pangleAdLoader) {
        if (!baseContext.getResources().getString(ResIdsC.ad_placement_id).isEmpty() && !BibleApplication.webViewPrewarmed) {
            AdController adController = AdController.getInstance();

            if (BibleApplication.hasRemoteConfig && AdController.adsReady.get())
                adController.showInterstitial(baseContext.getApplicationContext(), baseContext.getResources().getString(ResIdsC.interstitial_id));
            else {
                try {
                    ScheduledExecutorService executor2 = Executors.newSingleThreadScheduledExecutor();
                    // The lambda captures executor2 so the delayed task can shut down the executor
                    // that runs it.
                    executor2.schedule(() -> finishAdAndShutdown(adController, executor2), 5, TimeUnit.SECONDS);
                } catch (Exception eff) {
                    // Failures while creating or scheduling the executor are recorded to
                    // Crashlytics instead of reaching the consent callback.
                    FirebaseCrashlytics.getInstance().recordException(eff);
                }
            }
        } else if (baseContext.getResources().getString(ResIdsC.ad_placement_id).isEmpty()) {
            BibleApplication.webViewPrewarmed = false;
        }
    }

    /**
     * The listener keeps a reference to this activity and reads its fields when the result
     * arrives.
     */
    private void requestConsent() {
        consentManager.requestConsent(this, new ConsentResultListener(this));
    }

    /**
     * Like the other nested listeners, this class is static and holds an explicit host reference,
     * so it reads the host's current fields when the event fires; the picker gets whichever
     * bookIndex is current at tap time.
     */
    private static class OpenBookPickerListener implements View.OnClickListener {
        final HandsSurel host;

        OpenBookPickerListener(HandsSurel host) {
            this.host = host;
        }

        @Override
        public void onClick(View v) {
            BookPicker.INSTANCE.showBookPicker(host.baseContext, host.bookIndex);
        }
    }

    private static class BackPressCallback extends OnBackPressedCallback {
        final HandsSurel host;

        BackPressCallback(HandsSurel host, boolean enabled) {
            super(enabled);
            this.host = host;
        }

        @Override
        public void handleOnBackPressed() {
            // A screen opened with the "Remember" origin sends back presses to CitieFlying with
            // that same origin extra; every other origin just finishes this screen.
            if (host.openedFrom != null && host.openedFrom.equals("Remember")) {
                Intent pred = new Intent(host, CitieFlying.class);
                pred.putExtra("eprogeniUzhq", "Remember");
                host.settingsHelper.startActivityDebounced(host, pred);
            } else {
                host.settingsHelper.finishSafely(host);
            }
        }
    }

    private static class SearchEditorActionListener implements TextView.OnEditorActionListener {
        final HandsSurel host;

        SearchEditorActionListener(HandsSurel host) {
            this.host = host;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the keyboard's search action is handled and consumed with true; other actions
            // return false so the view's default handling still runs. The typed text is trimmed,
            // so whitespace-only input is passed on as an empty string.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String term = String.valueOf(host.autoCompleteView.getText()).trim();
                host.settingsHelper.openSecondaryActivity(host.baseContext, term);
                host.autoCompleteView.dismissDropDown();
                return true;
            }
            return false;
        }
    }

    private static class SearchClickListener implements View.OnClickListener {
        final HandsSurel host;

        SearchClickListener(HandsSurel host) {
            this.host = host;
        }

        /**
         * Uses the same trimmed text as the keyboard search action but leaves the suggestion
         * dropdown as it is.
         */
        @Override
        public void onClick(View v) {
            String term = String.valueOf(host.autoCompleteView.getText()).trim();
            host.settingsHelper.openSecondaryActivity(host.baseContext, term);
        }
    }

    private static class ConsentResultListener implements ConsentManager.ConsentCallback {
        final HandsSurel host;

        ConsentResultListener(HandsSurel host) {
            this.host = host;
        }

        @Override
        public void onConsentResult() {
            // Inside Europe, ads depend on the consent status; outside it, consent counts as
            // granted and the ad path runs without the process check or banner scheduling.
            if (AppUtils.isInEurope(host.baseContext)) {
                int consentStatus = host.consentManager.getConsentStatus();
                // The Yes/No value is logged from canRequestAds before the status is checked, so
                // it is recorded for every status.
                host.analytics.logAction("Consent", "Result", host.consentManager.canRequestAds() ? "Yes" : "No");

                // 3: consent obtained, 1: consent not required
                if (consentStatus != 3 && consentStatus != 1) {
                    BibleApplication.consentGranted = false;
                } else {
                    // Even with a usable status, consentGranted follows canRequestAds, so it can
                    // still end up false.
                    BibleApplication.consentGranted = host.consentManager.canRequestAds();
                    // Ensure init/preload run only in the primary process
                    String procName = BibleApplication.getCurrentProcessName(host.baseContext.getApplicationContext());
                    // On Android the main process is named after the package, so this returns in
                    // any secondary process, when the name is unknown, or when enrichEnabled is
                    // set.
                    if (procName == null || !procName.equals(host.baseContext.getPackageName()) || host.enrichEnabled) return;

                    BannerAdManager bannerAdManager = BannerAdManager.getInstance();
                    // Banner ads are scheduled before the canShowAds check, so they are scheduled
                    // even when the interstitial path below is skipped.
                    bannerAdManager.scheduleAds(host.baseContext);

                    if (host.appHelper.canShowAds(host.baseContext)) {
                        // premiumPromptPending is a static latch: the first result to get here
                        // sets it and later results return early, so this block runs once unless
                        // the flag is cleared somewhere else.
                        if (BibleApplication.premiumPromptPending) return;
                        BibleApplication.premiumPromptPending = true;

                        BibleApplication.analyticsEnabled = false;
                        BibleApplication.activeTasks.set(2);
                        BibleApplication.consentRequired = true;
                        BibleApplication.consentChecked = true;

                        PangleAdLoader pangleAd = PangleAdLoader.getInstance();
                        // The count chooses the path: 1 inits the placement if a fullscreen ad was
                        // shown and otherwise clears reviewPrompted; 2 calls scheduleAd; any other
                        // value does nothing.
                        int intersCount = bannerAdManager.getIntersCount(host.baseContext);

                        if (intersCount == 1) {
                            if (BibleApplication.fullscreenShown)
                                PangleAdLoader.initPlacement(host.baseContext.getApplicationContext());
                            else BibleApplication.reviewPrompted = false;
                        } else if (intersCount == 2) host.scheduleAd(pangleAd);
                    }
                }
            } else {
                // Outside Europe, consent is granted without checking the consent manager, and the
                // same latch and count handling follows.
                BibleApplication.consentGranted = true;
                if (!host.enrichEnabled && host.appHelper.canShowAds(host.baseContext)) {
                    if (BibleApplication.premiumPromptPending) return;
                    BibleApplication.premiumPromptPending = true;

                    BibleApplication.analyticsEnabled = false;
                    BibleApplication.activeTasks.set(2);
                    BannerAdManager bannerAdManager = BannerAdManager.getInstance();
                    PangleAdLoader pangleAd = PangleAdLoader.getInstance();
                    int intersCount = bannerAdManager.getIntersCount(host.baseContext);

                    if (intersCount == 1) {
                        if (BibleApplication.fullscreenShown) {
                            PangleAdLoader.initPlacement(host.baseContext.getApplicationContext());
                        } else {
                            BibleApplication.reviewPrompted = false;
                        }
                    } else if (intersCount == 2) {
                        host.scheduleAd(pangleAd);
                    }
                }
            }
        }

        @Override
        public void onConsentError(String error) {
            // An error is only logged and no flags change, so consentGranted keeps whatever value
            // it had before.
            host.analytics.logAction("Consent", "Error", error);
        }
    }

    /**
     * Rebuilds the grid only when the book changes; if no entry is found, chapterCount keeps the
     * previous book's value. The title is updated even when the book is the same.
     */
    public void setBook(int book, String nameBook) {
        if (bookIndex != book) {
            bookIndex = book;
            bookName = nameBook;
            ChapterInfo freshChapter = currentState.getVerseEntry(baseContext, book);
            if (freshChapter != null) chapterCount = freshChapter.getChapterCount();
            populateChapters(baseContext, book);
        }
        if (titleView != null && nameBook != null) titleView.setText(nameBook);
    }

    /**
     * Does nothing when the context is null, the count is zero or the list is missing. A count of
     * 3 builds [1, 2, 3], and each cell's listener captures bookId. When bookKey is set, it parses
     * it (fallback 1), highlights that chapter and scrolls there.
     */
    public void populateChapters(Context context, int bookId) {
        if (context != null) {
            if (chapterCount == 0 || chapterList == null) return;

            ArrayList<Integer> chapterNumbers = new ArrayList<>();
            for (int i = 1; i <= chapterCount; i++) {
                chapterNumbers.add(i);
            }

            chapterAdapter = new NumberAdapter(getFontContext(), chapterNumbers);
            // The adapter reports the tapped item index and chapter number; openChapter uses the
            // chapter number and the captured book id.
            chapterAdapter.setListener((itemIndex, chapterNumber) -> openChapter(bookId, itemIndex, chapterNumber));
            if (chapterList != null && chapterAdapter != null) chapterList.setAdapter(chapterAdapter);

            // When called from onResume through setBook, bookKey still belongs to the previous
            // book here; onResume then posts its own scroll for the new book's key.
            if (bookKey == null || bookKey.isEmpty()) return;
            int target = AppUtils.INSTANCE.parseIntOr(bookKey, 1);
            chapterAdapter.setSelected(target);
            // Posting runs the scroll in a later main-thread message, after the new adapter has
            // been attached.
            chapterList.post(() -> scrollToChapter(target));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the activity was already finishing during super.onCreate, nothing else is set up.
        if (this.isFinishing()) {
            return;
        }

        // Content draws behind the system bars, so the inset listeners below have to add the
        // padding themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(ResIdsY.activity_chapters);

        // When darkTheme is false, the screen redirects to PrincesTempted and finishes before any
        // consent, listener or grid setup.
        if (!BibleApplication.darkTheme) {
            Intent redirect = new Intent(this, PrincesTempted.class);
            settingsHelper.startActivityDebounced(this, redirect);
            settingsHelper.finishSafely(this);
            return;
        }

        new Handler(Looper.getMainLooper()).post(this::initConsent);

        // Both colors are read before setup: themeId tints the search button and the list edge,
        // and both colors form the app bar gradient.
        themeId = settingsHelper.getThemeColor(this, "inbeAupb");
        int bookColor = settingsHelper.getThemeColor(this, "janticProvoki");
        ImageView searchHomeButton = findViewById(ResIdsX.search_icon_home);
        autoCompleteView = findViewById(ResIdsX.autoCompleteText);

        // The extras count check runs off the main thread so SharedPreferences and realm access
        // don't block drawing the screen.
        new Thread(this::checkChapterData).start();

        Bundle extras = getIntent().getExtras();
        // The toolbar, grid and insets are set up only when extras are present; without them only
        // the posted listeners and the realm check run.
        if (extras != null) {
            bookIndex = extras.getInt("Book", 1);
            bookName = extras.getString("BookName", "");
            dailyFlag = extras.getInt("Daily", 0);
            openedFrom = extras.getString("eprogeniUzhq", "");
            chapterCount = extras.getInt("ChapQuant", 0);

            // A count of 0, from the extra or its default, falls back to the book's entry in
            // currentState.
            if (chapterCount == 0) {
                ChapterInfo freshChapter = currentState.getVerseEntry(baseContext, bookIndex);
                if (freshChapter != null) chapterCount = freshChapter.getChapterCount();
            }

            bookKey = settingsHelper.getLastChapter(baseContext, bookName);

            if (defaultPrefs == null) defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            modType = prefs.getInt("modType", 1);
            fontName = settingsHelper.getFontType(this);

            final int shorcutInstalled = prefs.getInt("shorcutInstalled", 0);
            final int numRun = prefs.getInt("numRun", 0);

            // Banner preloading starts only when the screen was opened from "Main" and ads can be
            // shown.
            if (openedFrom != null && openedFrom.equals("Main") && appHelper.canShowAds(baseContext)) {
                if (!executor.isShutdown())
                    executor.execute(this::preloadAds);
            }

            // Shortcut installation is checked only from the second run on, on even runs, and
            // before firstLaunchDone is set, e.g. numRun 4 qualifies and 3 does not. It also needs
            // a stored value that differs from the version setting and shortcuts enabled.
            if (numRun >= 2 && !BibleApplication.firstLaunchDone) {
                if (numRun % 2 == 0) {
                    int lic = appHelper.getAppVersionSetting(baseContext);
                    if (shorcutInstalled != lic && ShortcutInstaller.INSTANCE.isShortcutEnabled(baseContext))
                        new Handler(Looper.getMainLooper()).post(this::showInterstitial);
                }
            }

            Toolbar tool = findViewById(ResIdsX.toolbar);
            setSupportActionBar(tool);

            if (tool != null && tool.getOverflowIcon() != null) {
                // This line changes the color of the three dots (popup menu)
                tool.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
            }

            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                // The action bar's own title is hidden and the custom title view shows the book
                // name instead.
                titleView = findViewById(ResIdsX.toolbarTitle);
                ab.setDisplayShowTitleEnabled(false);
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowHomeEnabled(true);

                if (titleView != null) titleView.setText(bookName);
            }

            chapterList = findViewById(ResIdsX.chapter_list);
            settingsHelper.setEdgeColor(chapterList, themeId);

            CoordinatorLayout coordinatorCh = findViewById(ResIdsX.main_coordinator);
            AppBarLayout appBarLayoutCh = findViewById(ResIdsX.app_bar_layout);

            if (coordinatorCh != null) {
                // Left and right padding use the larger of the system-bar and cutout insets, e.g.
                // a 0 bar inset with an 80 cutout inset gives 80. Top and bottom padding stay as
                // they are, and returning w passes the insets on to the children.
                ViewCompat.setOnApplyWindowInsetsListener(coordinatorCh, (v, w) -> {
                    Insets system = w.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets cutout = w.getInsets(WindowInsetsCompat.Type.displayCutout());
                    int horizontal = Math.max(system.left, cutout.left);
                    int right = Math.max(system.right, cutout.right);
                    v.setPadding(horizontal, v.getPaddingTop(), right, v.getPaddingBottom());
                    return w;
                });
            }

            if (chapterList != null) {
                // The span count comes from a dimension resource read as a pixel size and is used
                // as the starting column count for the auto-fit grid.
                int spanCount = getResources().getDimensionPixelSize(ResIdsV.chapter_span_count);
                GridLayoutManager gridLayoutManagerCh = new AutoFitGridLayoutManager(this, spanCount);

                chapterList.setLayoutManager(gridLayoutManagerCh);
                // Only the bottom system-bar inset is applied, so the last rows can scroll clear
                // of the navigation bar; the insets are consumed here.
                ViewCompat.setOnApplyWindowInsetsListener(chapterList, (v, w) -> {
                    Insets nav = w.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), nav.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
            }

            if (appBarLayoutCh != null) {
                settingsHelper.setGradientBackground(appBarLayoutCh, themeId, bookColor);
                ViewCompat.setOnApplyWindowInsetsListener(appBarLayoutCh, (v, w) -> {
                    // The app bar takes the status-bar height as top padding so its gradient
                    // extends behind the status bar.
                    Insets status = w.getInsets(WindowInsetsCompat.Type.statusBars());
                    v.setPadding(v.getPaddingLeft(), status.top, v.getPaddingRight(), v.getPaddingBottom());
                    return w;
                });
            }

            // Runs after the layout manager is set, so the posted scroll in populateChapters finds
            // a GridLayoutManager.
            populateChapters(baseContext, bookIndex);
        }

        // Posted so the listeners are attached after onCreate finishes, with the button found
        // earlier.
        new Handler(Looper.getMainLooper()).post(() -> setupListeners(searchHomeButton));
        // The realm check for "extras" runs on a separate thread and stores its result in a static
        // flag on BibleApplication.
        new Thread(() -> BibleApplication.extrasTextAvailable = RealmManager.INSTANCE
                .hasRecordsInRealm("extras", "YoungerDawning")).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Group dividers are enabled before inflating, so separators show between the menu's
        // groups.
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuRes.chapters_menu, menu);

        MenuItem changeMod = menu.findItem(ResIdsX.night_mode);
        MenuItem homeMenuItem = menu.findItem(ResIdsX.home_menu);
        MenuItem storeItem = menu.findItem(ResIdsX.store);
        MenuItem videoItem = menu.findItem(ResIdsX.video);
        homeMenuItem.setVisible(true);

        // The store and video items stay visible only when their feature keys are enabled; the
        // home item is always shown.
        if (!appHelper.isFeatureEnabled(baseContext, "str")) storeItem.setVisible(false);
        if (!appHelper.isFeatureEnabled(baseContext, "vid")) videoItem.setVisible(false);

        // With modType 2, the night-mode item's title becomes the day-mode text; the same item
        // calls setModTypeAndOpen with the current modType.
        if (modType == 2)
            changeMod.setTitle(baseContext.getResources().getString(ResIdsC.day_mode));

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the preload executor, and clearing the list's adapter detaches it from the
        // recycled views.
        if (executor != null && !executor.isShutdown()) executor.shutdown();
        if (chapterList != null) chapterList.setAdapter(null);
        if (chapterAdapter != null) chapterAdapter = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int intentBookIndex = extras.getInt("Book", 1);
            bookName = extras.getString("BookName", "");
            chapterCount = extras.getInt("ChapQuant", 0);

            if (chapterCount == 0) {
                ChapterInfo freshChapter = currentState.getVerseEntry(baseContext, intentBookIndex);
                if (freshChapter != null) chapterCount = freshChapter.getChapterCount();
            }

            if (bookIndex != intentBookIndex) {
                bookIndex = intentBookIndex;
                populateChapters(baseContext, intentBookIndex);
            }

            if (titleView != null && bookName != null) titleView.setText(bookName);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == ResIdsX.home_menu) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Home");
            Intent intent = new Intent(HandsSurel.this, CitieFlying.class);
            settingsHelper.startActivityDebounced(HandsSurel.this, intent);
        } else if (itemId == ResIdsX.favorite) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Favorites");
            Intent intent = new Intent(HandsSurel.this, PlantiCloth.class);
            settingsHelper.startActivityDebounced(HandsSurel.this, intent);
        } else if (itemId == ResIdsX.entries) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Notes");
            Intent intent = new Intent(HandsSurel.this, BeseechHonesty.class);
            settingsHelper.startActivityDebounced(HandsSurel.this, intent);
        } else if (itemId == ResIdsX.marked) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Marked");
            Intent intent = new Intent(HandsSurel.this, FolloweHorseme.class);
            settingsHelper.startActivityDebounced(HandsSurel.this, intent);
        } else if (itemId == ResIdsX.search_menu) {
            if (analytics != null) analytics.logAction("Home menu", "Click", "Search");
            Intent intent = new Intent(HandsSurel.this, SearchActivity.class);
            // Clears the static realm name before opening search.
            BibleApplication.extrasRealmName = "";
            settingsHelper.startActivityDebounced(HandsSurel.this, intent);
        } else if (itemId == ResIdsX.daily_read) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Daily");
            // A non-empty stored entry must have at least eight fields: indices 0 to 5 and 7 are
            // read and index 6 is skipped. Numeric fields fall back to 0 when they cannot be
            // parsed.
            ArrayList<String> dailyInfo = settingsHelper.getStoredEntry(baseContext, "qjointRests");
            if (!dailyInfo.isEmpty()) {
                int dailyChapterCount = settingsHelper.parseIntOr(dailyInfo.get(0), 0);
                String dailyVerseText = dailyInfo.get(1);
                int dailyBookId = settingsHelper.parseIntOr(dailyInfo.get(2), 0);
                String dailyBookName = dailyInfo.get(3);
                int dailyVerse = settingsHelper.parseIntOr(dailyInfo.get(4), 0);
                int dailyChapter = settingsHelper.parseIntOr(dailyInfo.get(5), 0);
                int dailyBackgroundId = settingsHelper.parseIntOr(dailyInfo.get(7), 0);
                settingsHelper.openVerseActivity(baseContext, "Chap", dailyChapterCount, dailyVerseText, dailyBookName, dailyVerse, dailyChapter, dailyBookId, dailyBackgroundId);
            }
        } else if (itemId == ResIdsX.random_read) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Random");
            Intent intent = new Intent(HandsSurel.this, AshesStren.class);
            intent.putExtra("eprogeniUzhq", "Random");
            settingsHelper.startActivityDebounced(HandsSurel.this, intent);
        } else if (itemId == ResIdsX.night_mode) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Night");
            settingsHelper.setModTypeAndOpen(baseContext, modType, "Chapters");
        } else if (itemId == ResIdsX.rateMe) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Rate Us");
            settingsHelper.openPlayStore(baseContext);
        } else if (itemId == ResIdsX.more_apps_menu) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "More apps");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(baseContext.getResources().getString(ResIdsC.more_apps_url)));
            settingsHelper.startActivityDebounced(HandsSurel.this, intent);
        } else if (itemId == ResIdsX.feedback) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Feedback");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{baseContext.getResources().getString(ResIdsC.feedback_email)});
            intent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(ResIdsC.feedback_subject) + ": " + this.getPackageName());
            intent.setType("message/rfc822");
            // A message/rfc822 chooser limits the choices to apps that handle email.
            this.startActivity(Intent.createChooser(intent, baseContext.getResources().getString(ResIdsC.send_email)));
        } else if (itemId == ResIdsX.settings) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Settings");
            Intent intent = new Intent(HandsSurel.this, SettingsActivity.class);
            settingsHelper.startActivityDebounced(HandsSurel.this, intent);
        } else if (itemId == ResIdsX.removeAds) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Remove ads");
            // The subscription screen opens only when the remove-ads id resource is non-empty;
            // otherwise the click is only logged.
            if (!baseContext.getResources().getString(ResIdsC.remove_ads_id).isEmpty()) {
                Intent intent = new Intent(HandsSurel.this, SubscriptionActivity.class);
                settingsHelper.startActivityDebounced(HandsSurel.this, intent);
            }
        } else if (itemId == ResIdsX.share) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Share app");
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(ResIdsC.share_subject));
            // The share text is followed by a store link built from this app's package name.
            shareIntent.putExtra(Intent.EXTRA_TEXT, baseContext.getResources().getString(ResIdsC.share_text) + "\n" + "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName());
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, baseContext.getResources().getString(ResIdsC.share_via)));
        } else if (itemId == ResIdsX.store) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Store");
            settingsHelper.openInWebView(baseContext, "str");
        } else if (itemId == ResIdsX.video) {
            if (analytics != null) analytics.logAction("Chapter menu", "Click", "Video");
            settingsHelper.openInWebView(baseContext, "vid");
        } else if (itemId == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (!BibleApplication.rateDialogShown) {
            settingsHelper.finishSafely(this);
            Intent intent = getIntent();
            if (intent != null) settingsHelper.startActivityDebounced(this, intent);
        } else BibleApplication.rateDialogShown = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        String fontType = settingsHelper.getFontType(baseContext);
        if (!fontType.equals(fontName)) {
            fontName = fontType;
            Typeface tp = settingsHelper.getTypefaceByName(fontName);

            if (tp != null && chapterAdapter != null) chapterAdapter.setTypeface(tp);
        }

        if (settingsHelper.getThemeColor(this, "inbeAupb") != themeId) recreate();

        if (prefs != null) {
            boolean dkOlt = prefs.getBoolean("psvkfOxes", false);

            // This flag only decides whether defaultPrefs is loaded lazily here.
            if (dkOlt && defaultPrefs == null) defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

            int currentBook = prefs.getInt("lastBook", 0);
            if (currentBook != bookIndex) {
                ChapterInfo freshChapter = currentState.getVerseEntry(baseContext, currentBook);
                if (freshChapter != null) {
                    String nameBook = freshChapter.getName();
                    bookName = nameBook;
                    setBook(currentBook, nameBook);
                    bookIndex = currentBook;

                    // Scrolls only when the new book's last-chapter key exists and differs from
                    // the current bookKey.
                    String newKey = settingsHelper.getLastChapter(baseContext, nameBook);
                    if (newKey != null && !newKey.equals(bookKey)) {
                        bookKey = newKey;

                        // Repeats the select-and-scroll from populateChapters for the new key; any
                        // exception is ignored, so a failed scroll leaves the grid where it is.
                        final Runnable scrollTask = new Runnable() {
                            @Override
                            public void run() {
                                if (bookKey != null && !bookKey.isEmpty()) {
                                    try {
                                        int target = settingsHelper.parseIntOr(bookKey, 1);

                                        if (chapterAdapter != null) {
                                            chapterAdapter.setSelected(target);
                                        }
                                        GridLayoutManager llm = (GridLayoutManager) chapterList.getLayoutManager();
                                        if (llm != null) {
                                            int position = Math.max(0, target - 1);
                                            llm.scrollToPositionWithOffset(position, 0);
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        };

                        chapterList.post(scrollTask);
                    }
                }
            }

            // The stored set is copied into a new LinkedHashSet before use, so the returned
            // preference set is never changed.
            Set<String> namesSet = prefs.getStringSet("gnamesHeigh", new LinkedHashSet<>());
            LinkedHashSet<String> orderedSet = new LinkedHashSet<>(namesSet);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, orderedSet.toArray(new String[0]));
            if (autoCompleteView != null) {
                autoCompleteView.setAdapter(adapter);
                // Tapping a suggestion opens the secondary screen for it through
                // onSearchItemSelected.
                autoCompleteView.setOnItemClickListener((parent, view, position, id) -> onSearchItemSelected(parent, view, position, id));
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Window window = getWindow();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {
            }
        }
    }
}
