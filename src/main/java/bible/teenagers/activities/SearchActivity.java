/*
 * Screen that searches the verse databases for a phrase or a whole word and shows the hits fifty
 * to a page, with each occurrence highlighted. A search can start from the search button, the
 * keyboard search action, the mode radio buttons, a saved suggestion or the query kept in
 * BibleApplication.extrasRealmName. Each of these goes through performSearch, which checks the
 * length, resets the page when the query or mode changed and starts a SearchTask. That task opens
 * the Realm databases on a dedicated HandlerThread and runs queryVerses and
 * buildHighlightedResults there while its own background thread waits. Back on the main thread it
 * puts a new ConcatAdapter of header, results and footer into the list. The loading flag, page,
 * pageCount and range fields are shared between the task and the click, swipe and footer handlers,
 * and startSearchTask refuses to start while loading is set.
 */
package bible.teenagers.activities;

import bible.teenagers.temptinivok.SettingsActivity;

import bible.teenagers.temptinivok.FolloweHorseme;

import bible.teenagers.temptinivok.PlantiCloth;

import bible.teenagers.temptinivok.BeseechHonesty;

import bible.teenagers.temptinivok.SubscriptionActivity;

import app.ads.AppUtils;
import app.ads.BackgroundTask;
import app.ads.PanelFactory;
import app.ads.SnackbarHelper;
import app.ads.SwipeTouchListener;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SingleViewAdapter;
import app.adapter.VerseAdapter;
import app.res2.BaseActivity;
import core.Colors;
import core.Ids;
import core.Layouts;
import app.res2.MenuRes;
import core.Strings;

import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.database.RealmManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

import androidx.core.view.ViewCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import model.BookVerseEntity;
import model.VerseItem;

/**
 * Fields below are written both by main-thread handlers and by SearchTask, whose computeResults
 * assigns results from a background thread before publishResults reads it on the main thread.
 */
public class SearchActivity extends BaseActivity {

    /**
     * Current page of highlighted VerseItem objects. It starts empty, so the updateNavButtons call
     * in onCreate hides navigation. computeResults replaces the whole list after each search, with
     * an empty list when the search fails.
     */
    private ArrayList results = new ArrayList<>();
    /**
     * Built fresh by PanelFactory in publishResults for every page and kept so onResume can push a
     * new typeface into it.
     */
    private VerseAdapter resultsAdapter;
    /**
     * Holds the top header, the results adapter and the footer in that order, and is rebuilt for
     * every page.
     */
    private ConcatAdapter concatAdapter;
    /**
     * Wraps headerView, the footer holding the second prev and next buttons and a scroll-to-top
     * button; updateNavButtons shows it only when there are results.
     */
    private SingleViewAdapter bottomHeaderState;
    /**
     * Wraps headerText above the results and is likewise shown only when results exist.
     */
    private SingleViewAdapter topHeaderState;
    private View headerView;
    private TextView headerText, emptyText;
    private ImageView emptyIcon, headerPrevButton, headerNextButton;

    private BottomSheetDialog bottomSheet;
    private ImageView nextButton;
    private ImageView prevButton;
    private RadioButton wordRadio, phraseRadio;
    private AutoCompleteTextView searchInput;
    private Realm dbPrimary;
    private Realm dbSecondary;
    private Realm dbTertiary = null;
    private RelativeLayout progressLayout;
    private RelativeLayout overlayLayout;
    private ViewGroup contentView;
    private LinearLayout container;
    /**
     * True from startSearchTask until publishResults finishes. Click, swipe and radio handlers
     * check it, and startSearchTask returns early while it is set, so only one search runs at a
     * time.
     */
    private boolean loading;
    private TextView countText;

    private int disabledColor;
    /**
     * rangeStart and rangeEnd are 1-based positions of the first and last verse of the current
     * page among all matches, set by queryVerses; for 120 matches on page 3 they are 101 and 120.
     */
    private int rangeEnd;
    private int rangeStart;
    /**
     * Number of matches gathered by queryVerses from both databases, capped at 1000 from each.
     */
    private int totalCount;
    /**
     * Equals ceil(totalCount / 50), so 120 matches give 3 pages; navigatePage will not go past it.
     */
    private int pageCount;
    /**
     * 1-based page number; queryVerses shows the sorted matches from index (page - 1) * 50 through
     * page * 50 - 1.
     */
    private int page;
    /**
     * query is the text being searched. lastQuery is the text of the previous performSearch call,
     * which performSearch compares against to send a changed query back to page 1.
     */
    private String query;
    private String lastQuery;

    /**
     * Search mode as of the last performSearch call; when BibleApplication.dailyRealmName differs
     * from it, the page is reset to 1.
     */
    private String currentVersion;
    /**
     * Font type in effect when the list was last styled; onResume compares the current setting
     * with it and restyles only on a change.
     */
    private String lastLanguage;

    // Saved searches
    private final String historyKey = "gnamesHeigh";
    /**
     * Saved queries, persisted as a string set under historyKey and used as the search input's
     * suggestion list.
     */
    private Set history;

    /**
     * highlightColor becomes the background and accentColor the text color of highlighted matches.
     * accentColor also tints the buttons and app bar, so onResume recreates the screen when the
     * theme color changes.
     */
    private int highlightColor;
    private int accentColor;

    /**
     * Latest task, replaced by startSearchTask and cancelled in onDestroy.
     */
    private SearchTask searchTask;
    /**
     * Thread that owns the Realm instances; startWorkerThread creates a new one for every search
     * and releaseWorker stops it.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * Context from getFontContext, refreshed in onResume and handed to PanelFactory when the
     * results adapter is built.
     */
    private Context hostContext;

    /**
     * Created by the first publishResults, so it stays null until a search completes; onPause and
     * onResume skip scroll saving until then.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Scroll state taken in onPause and reapplied in onResume.
     */
    private Parcelable savedLayoutState;

    /**
     * Builds the screen and wires its handlers. The order matters: updateNavButtons uses the
     * footer buttons found by setupIconButtons and the prev and next buttons looked up just before
     * it without null checks. The final block may also start a search at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing to set up if the activity is already finishing
        if (isFinishing()) return;

        // Kept for PanelFactory; onResume refreshes it in case the font setting changed.
        hostContext = getFontContext();

        // Lets the layout draw behind the system bars; the inset listeners below then add the
        // padding each view needs.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(Layouts.activitySearch);

        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Stored so onResume can tell whether the font type changed while the screen was hidden.
        lastLanguage = settingsHelper.getFontType(this);

        // The accent color read here is the one onResume compares against to decide on recreate.
        accentColor = settingsHelper.getThemeColor(this, "inbeAupb");

        disabledColor = ContextCompat.getColor(this.baseContext, Colors.disabled);
        highlightColor = ContextCompat.getColor(this.baseContext, Colors.highlight);

        int primaryDarkColor = settingsHelper.getThemeColor(this,"janticProvoki");

        Toolbar toolbar = (Toolbar) findViewById(Ids.toolbar);
        setSupportActionBar(toolbar);

        // The overflow icon is tinted white only when the toolbar and its icon exist.
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }

        // Add back button to the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);

            TextView tv = (TextView) findViewById(Ids.toolbarTitle);
            if (tv != null) {
                tv.setText(this.baseContext.getResources().getString(Strings.searchTitle));
            }
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Search");
        }

        searchInput = (AutoCompleteTextView) findViewById(Ids.searchInput);
        wordRadio = (RadioButton) findViewById(Ids.wordRadio);
        phraseRadio = (RadioButton) findViewById(Ids.phraseRadio);
        container = (LinearLayout) findViewById(Ids.container);

        searchInput.requestFocus();

        // Default to Phrase search
        if (BibleApplication.dailyRealmName == null) {
            // The mode defaults to phrase the first time. Since it is a static field on
            // BibleApplication, the chosen mode carries over to later openings of this screen.
            BibleApplication.dailyRealmName = this.baseContext.getResources().getString(Strings.searchModePhrase);
        }

        // The stored mode is compared with the localized phrase string, so any value other than
        // that string checks the word radio.
        if (BibleApplication.dailyRealmName.equals(this.baseContext.getResources().getString(Strings.searchModePhrase))) {
            phraseRadio.setChecked(true);
        } else {
            wordRadio.setChecked(true);
        }

        // Reuse the last query if there is one
        if (BibleApplication.extrasRealmName != null && !BibleApplication.extrasRealmName.isEmpty()) {
            // A query kept from an earlier visit is loaded here and searched at the end of
            // onCreate; in this branch no focus listener is installed.
            this.query = BibleApplication.extrasRealmName;
        } else {
            // Hide keyboard when the search input loses focus
            searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        settingsHelper.hideKeyboard(SearchActivity.this);
                    }
                }
            });
        }

        // Remembered so performSearch can detect a later mode switch.
        currentVersion = BibleApplication.dailyRealmName;

        // Get saved searches from preferences
        history = new HashSet<String>(prefs.getStringSet(historyKey, new HashSet<String>()));

        // Set auto suggestions using saved searches
        refreshSuggestions();

        countText = (TextView) findViewById(Ids.countText);

        // Starting with an empty lastQuery makes the first performSearch always count as a new
        // query, because any accepted text has at least 3 characters.
        page = 1;
        lastQuery = "";

        contentView = (ViewGroup) findViewById(android.R.id.content);

        // Empty List
        emptyText = (TextView) findViewById(android.R.id.empty);

        ImageView searchButton = (ImageView) findViewById(Ids.searchButton);

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(Ids.recyclerView);

        settingsHelper.setEdgeColor(recyclerView, accentColor);

        final CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(Ids.coordinator);

        final AppBarLayout appBarLayout = (AppBarLayout) findViewById(Ids.appBar);

        // Edge-to-edge insets handling
        if (coordinatorLayout != null) {
            // Pads the coordinator left and right by the larger of the system-bar and
            // navigation-bar insets, leaving top and bottom to the app bar and list listeners, and
            // passes the insets on unchanged.
            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, windowInsets) -> {
                Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                Insets navigationBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

                int leftInset = Math.max(systemBarsInsets.left, navigationBarsInsets.left);
                int rightInset = Math.max(systemBarsInsets.right, navigationBarsInsets.right);

                view.setPadding(leftInset, view.getPaddingTop(), rightInset, view.getPaddingBottom());

                return windowInsets;
            });
        }

        if (this.recyclerView != null) {
            // Returning CONSUMED stops the insets here, so the list's children get no further
            // inset handling once the bottom padding is applied.
            ViewCompat.setOnApplyWindowInsetsListener(this.recyclerView, (view, windowInsets) -> {
                Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());

                // Keep the last items above the system bars
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), systemBarsInsets.bottom);

                return WindowInsetsCompat.CONSUMED;
            });
        }

        if (appBarLayout != null) {
            settingsHelper.setGradientBackground(appBarLayout, accentColor, primaryDarkColor);

            // Only the status bar's top inset is applied here, which pushes the toolbar below the
            // status bar.
            ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsets) -> {
                Insets systemBarsInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                view.setPadding(view.getPaddingLeft(), systemBarsInsets.top, view.getPaddingRight(), view.getPaddingBottom());
                return windowInsets;
            });
        }

        // Progress
        progressLayout = settingsHelper.createLoadingLayout(baseContext, this);

        // Text shown above the results, made of two string resources joined end to end.
        headerText = settingsHelper.createTextView(baseContext, baseContext.getResources().getString(Strings.headerTextStart) + baseContext.getResources().getString(Strings.headerTextEnd), 10);

        if (headerText != null) {
            headerText.setTypeface(settingsHelper.getTypeface(baseContext));
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Footer layout, inflated without a parent.
        headerView = layoutInflater.inflate(Layouts.searchFooter, null, false);

        // Must run before updateNavButtons, which uses headerPrevButton and headerNextButton
        // without null checks.
        setupIconButtons(headerView);

        // Both wrappers are created once and reused in every ConcatAdapter that publishResults
        // builds.
        topHeaderState = new SingleViewAdapter(headerText);
        bottomHeaderState = new SingleViewAdapter(headerView);

        if (searchButton != null) {
            searchButton.setImageTintList(ColorStateList.valueOf(accentColor));
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (!loading) {
                        // The button always returns to page 1, even for an unchanged query, while
                        // the keyboard action keeps the current page in that case.
                        query = String.valueOf(searchInput.getText()).trim();
                        page = 1;
                        performSearch(query);
                    }
                }
            });
        }

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (!loading && actionId == EditorInfo.IME_ACTION_SEARCH) {

                    // page is not reset here; performSearch resets it only when the text differs
                    // from lastQuery or the mode changed.
                    query = String.valueOf(searchInput.getText()).trim();

                    // Start search
                    performSearch(query);
                    searchInput.dismissDropDown();

                    return true;
                }

                return false;
            }
        });

        phraseRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!loading) {
                    query = String.valueOf(searchInput.getText()).trim();

                    // The mode is stored before searching, so performSearch sees it differ from
                    // currentVersion and restarts at page 1 with the same text.
                    phraseRadio.setChecked(true);

                    BibleApplication.dailyRealmName = baseContext.getResources().getString(Strings.searchModePhrase);

                    performSearch(query);
                }
            }
        });

        wordRadio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!loading) {
                    query = String.valueOf(searchInput.getText()).trim();

                    // Mirrors the phrase radio: store the word mode, then search the current text
                    // from page 1.
                    wordRadio.setChecked(true);

                    BibleApplication.dailyRealmName = baseContext.getResources().getString(Strings.searchModeWord);

                    performSearch(query);
                }
            }
        });

        // These bottom-bar buttons are separate from the footer buttons but are kept in the same
        // state by updateNavButtons.
        emptyIcon = (ImageView) findViewById(Ids.emptyIcon);
        prevButton = (ImageView) findViewById(Ids.prevButton);
        nextButton = (ImageView) findViewById(Ids.nextButton);

        // Overlay
        overlayLayout = (RelativeLayout) findViewById(Ids.overlay);

        // Hide navigation buttons by default
        updateNavButtons();

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!loading) {
                    navigatePage("prev");
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!loading) {
                    navigatePage("next");
                }
            }
        });

        // Swipe to change page only inside search results list
        recyclerView.setOnTouchListener(new SwipeTouchListener(baseContext) {

            // A left swipe goes forward and a right swipe goes back, matching the next and prev
            // buttons; navigatePage itself stops at the first and last page.
            @Override
            public void onSwipeLeft() {

                if (!loading) {
                    navigatePage("next");
                }
            }

            @Override
            public void onSwipeRight() {

                if (!loading) {
                    navigatePage("prev");
                }
            }
        });

        // A kept query is put into the input and searched right away; otherwise the keyboard is
        // shown for typing.
        if (query != null && !query.isEmpty()) {
            searchInput.setText(query);

            performSearch(query);
        } else {
            // From Android 13 (TIRAMISU) on, the keyboard request is posted 200 ms later instead
            // of being run at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                settingsHelper.showKeyboard(SearchActivity.this, searchInput);
            } else {
                searchInput.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        settingsHelper.showKeyboard(SearchActivity.this, searchInput);
                    }
                }, 200);
            }
        }
        // Back, including the toolbar up button that forwards to the dispatcher, ends the screen
        // through settingsHelper.finishSafely.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                settingsHelper.finishSafely(SearchActivity.this);
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.search, menu);

        MenuItem hiddenItem = menu.findItem(Ids.menuSearch);
        MenuItem storeItem = menu.findItem(Ids.menuStore);
        MenuItem videoItem = menu.findItem(Ids.menuVideo);

        // Store and video entries are shown only when appHelper reports those features enabled,
        // and the menuSearch entry is always hidden on this screen.
        if (!appHelper.isFeatureEnabled(baseContext, "str")) {
            storeItem.setVisible(false);
        }

        if (!appHelper.isFeatureEnabled(baseContext, "vid")) {
            videoItem.setVisible(false);
        }

        hiddenItem.setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        // Posts the database close to the worker thread before it quits, drops the list adapter
        // and cancels any task. The task's weak reference and its isDestroyed checks keep a late
        // result from touching this screen.
        super.onDestroy();

        // Close the databases and stop the worker thread
        releaseWorker();

        // Release the adapters
        if (resultsAdapter != null) {
            resultsAdapter = null;
        }
        if (recyclerView != null) recyclerView.setAdapter(null);

        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {}
            bottomSheet = null;
        }

        // Stop a running search
        if (searchTask != null) searchTask.cancel();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // A nonzero eprogeniUzhq extra shows a snackbar: 1 selects the success text and any other
        // nonzero value the failure text.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int result = extras.getInt("eprogeniUzhq", 0);

            if (result != 0) {
                int resId = (result == 1) ? Strings.messageSuccess : Strings.messageFailure;

                // The message appears only while a result page exists, and is posted 50 ms later
                // rather than shown immediately.
                if (!results.isEmpty() && baseContext != null) {
                    if (contentView != null) {
                        contentView.postDelayed(() -> showMessage(resId), 50);
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each entry logs an analytics action when analytics exists and then opens its target.
        // Unknown ids go to the superclass; every other branch reports the item as handled by
        // returning true.
        int id = item.getItemId();

        if (id == Ids.menuNotes) { // Notes

            if (analytics != null) {
                analytics.logAction("Fav menu", "Click", "Notes");
            }

            Intent i = new Intent(SearchActivity.this, BeseechHonesty.class);
            settingsHelper.startActivityDebounced(SearchActivity.this, i);

        } else if (id == Ids.menuFavorites) { // Favorites

            if (analytics != null) {
                analytics.logAction("High menu", "Click", "Favorites");
            }

            Intent i = new Intent(SearchActivity.this, PlantiCloth.class);
            settingsHelper.startActivityDebounced(SearchActivity.this, i);

        } else if (id == Ids.menuMarked) { // Bookmarks

            if (analytics != null) {
                analytics.logAction("Fav menu", "Click", "Marked");
            }

            Intent i = new Intent(SearchActivity.this, FolloweHorseme.class);
            settingsHelper.startActivityDebounced(SearchActivity.this, i);

        } else if (id == Ids.menuFeedback) { // Send feedback

            if (analytics != null) {
                analytics.logAction("Fav menu", "Click", "Feedback");
            }

            // Builds a send intent addressed to the feedback address from resources, with the app
            // name and package name as the subject, and offers it through a chooser.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{baseContext.getResources().getString(Strings.feedbackEmail)});
            i.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(Strings.appName) + ": " + getPackageName());
            i.setType("message/rfc822");

            startActivity(Intent.createChooser(i, this.baseContext.getResources().getString(Strings.chooserTitle)));

        } else if (id == Ids.menuSettings) { // Settings

            if (analytics != null) {
                analytics.logAction("Fav menu", "Click", "Settings");
            }

            Intent i = new Intent(SearchActivity.this, SettingsActivity.class);
            settingsHelper.startActivityDebounced(SearchActivity.this, i);

        } else if (id == Ids.menuStore) { // Store

            if (analytics != null) {
                analytics.logAction("Fav menu", "Click", "Store");
            }

            settingsHelper.openInWebView(baseContext, "str");

        } else if (id == Ids.menuVideo) { // Videos

            if (analytics != null) {
                analytics.logAction("Fav menu", "Click", "Video");
            }

            settingsHelper.openInWebView(baseContext, "vid");

        } else if (id == Ids.menuRemoveAds) { // Remove ads

            if (analytics != null) {
                analytics.logAction("Fav menu", "Click", "Remove ads");
            }

            // The subscription screen opens only when the product id resource is non-empty.
            if (!(baseContext.getResources().getString(Strings.removeAdsProductId).isEmpty())) {
                Intent i = new Intent(SearchActivity.this, SubscriptionActivity.class);
                settingsHelper.startActivityDebounced(SearchActivity.this, i);
            }

        } else if (id == Ids.menuHome) { // home

            if (analytics != null) {
                analytics.logAction("Fav menu", "Click", "Home");
            }

            Intent i = new Intent(SearchActivity.this, CitieFlying.class);
            settingsHelper.startActivityDebounced(SearchActivity.this, i);

        } else if (id == android.R.id.home) {
            // Toolbar up is routed to the back dispatcher, so it runs the same callback that
            // onCreate registers.
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Saves what onResume and the next visit need: the list's scroll state, and through
     * extrasRealmName whether a query is rerun when the screen opens again.
     */
    @Override
    public void onPause() {
        // Kullanici input'u bosaltmissa sifirla
        if (searchInput.getText().toString().trim().isEmpty()) {
            BibleApplication.extrasRealmName = "";
        }

        // Hide virtual keyboard if it open
        settingsHelper.hideKeyboard(this);

        // Save scroll position
        if (layoutManager != null) {
            savedLayoutState = layoutManager.onSaveInstanceState();
        }

        super.onPause();

        // Close open dialog
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Refreshes the font context, clears the sfygIqpjn preference and restores the scroll
     * position. It also restyles the list after a font change and recreates the activity when the
     * accent color differs from the one read in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Refresh hostContext
        hostContext = this.getFontContext();

        // Reset stored keys and load default preferences when needed
        if (prefs != null) {
            prefs.edit().putString("sfygIqpjn", "").apply();

            if (prefs.getBoolean("psvkfOxes", false) && defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            }
        }

        // Restore previous scroll position if available
        if (layoutManager != null && savedLayoutState != null) {
            layoutManager.onRestoreInstanceState(savedLayoutState);
        }

        // Apply language/typeface changes when they differ from last load
        String loadedLanguage = settingsHelper.getFontType(baseContext);

        // Only a change of font type since the last styling triggers a restyle. The adapter gets
        // the typeface only when it is non-null, while headerText receives it as is.
        if (!loadedLanguage.equals(lastLanguage)) {
            lastLanguage = loadedLanguage;

            Typeface typeface = settingsHelper.getTypefaceByName(loadedLanguage);

            if (resultsAdapter != null) {
                if (typeface != null) {
                    resultsAdapter.setTypeface(typeface);
                }
            }

            if (headerText != null) {
                headerText.setTypeface(typeface);
            }
        }

        if (settingsHelper.getThemeColor(this,"inbeAupb") != accentColor) {
            // Recreating rebuilds the highlight tags, button tints and app bar gradient with the
            // new accent color.
            recreate();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // On regaining focus, the status bar is set to its non-light appearance, which gives light
        // icons; any exception from this is ignored.
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), decorView);

            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {}
        }
    }

    // Execute database query on background thread
    private static class SearchTask extends BackgroundTask {
        /**
         * The task is static and holds the activity only through this weak reference. Each step
         * fetches the activity again and stops if it is gone.
         */
        private final WeakReference exceedRef;
        private final String queryText;

        SearchTask(SearchActivity exceed, String queryText) {
            this.exceedRef = new WeakReference<>(exceed);
            this.queryText = queryText;
        }

        /**
         * Runs on the worker thread, so the Realm instances are used on the thread that opened
         * them; it reads the activity's page and databases at call time.
         */
        private ArrayList runSearch(SearchActivity exceed) {
            return exceed.buildHighlightedResults(exceed.baseContext,queryText, exceed.page,
                    BibleApplication.dailyRealmName, exceed.dbPrimary, exceed.dbSecondary,
                    exceed.dbTertiary);
        }

        @Override
        protected Object doInBackground(Object params) {
            // Forwards to computeResults, which does not read its parameter.
            return computeResults((Void) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The results travel through the activity's results field, not through this argument.
            publishResults((Void) result);
        }

        /**
         * Runs before the background step: it marks loading and detaches the list adapter. It also
         * shows the progress layout, adding it to the container only when it has no parent, so a
         * repeated search does not add it twice.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            SearchActivity exceed = (SearchActivity) exceedRef.get();

            if (exceed == null || exceed.isFinishing() || exceed.isDestroyed()) return;

            // Start loading
            exceed.loading = true;

            exceed.recyclerView.setAdapter(null);

            if (!exceed.isFinishing() && !exceed.isDestroyed()) {
                if (exceed.progressLayout.getParent() == null) {
                    exceed.container.addView(exceed.progressLayout);
                }
            }

            if (!exceed.isFinishing() && !exceed.isDestroyed()) {
                exceed.progressLayout.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Blocks its own thread twice: first until the databases are open on a new worker thread,
         * then until the search on that thread returns.
         */
        protected Void computeResults(Void i) {
            SearchActivity exceed = (SearchActivity) exceedRef.get();
            if (exceed == null) return null;

            // Start a worker thread and open the databases on it
            exceed.startWorkerThread();

            // Run on worker thread with safe execution
            ArrayList tempResults = (ArrayList) exceed.runOnWorkerThread(() -> runSearch(exceed));

            // A failed worker call gives null, which becomes an empty list so that publishResults
            // shows the no-results state.
            exceed.results = tempResults != null ? tempResults : new ArrayList<>();

            return null;
        }

        protected void publishResults(Void i) {

            SearchActivity exceed = (SearchActivity) exceedRef.get();

            // If the activity went away during the search, the task stops without touching any
            // views.
            if (exceed == null || exceed.isFinishing() || exceed.isDestroyed()) {
                cancel();
                return;
            }

            Context mainContext = exceed.baseContext;

            // Empty results hide the list and both buttons, clear the counter and show the empty
            // text and icon.
            if (exceed.results.isEmpty()) {
                AppUtils.INSTANCE.animateVisibility(exceed.recyclerView, View.GONE, 50);

                AppUtils.INSTANCE.animateVisibility(exceed.prevButton, View.GONE, 50);
                AppUtils.INSTANCE.animateVisibility(exceed.nextButton, View.GONE, 50);

                exceed.countText.setText("");

                AppUtils.INSTANCE.animateVisibility(exceed.emptyText, View.VISIBLE, 50);
                AppUtils.INSTANCE.animateVisibility(exceed.emptyIcon, View.VISIBLE, 50);

                if (exceed.emptyText != null) {
                    exceed.emptyText.setText(mainContext.getResources().getString(Strings.noResults));
                }
            } else {
                AppUtils.INSTANCE.animateVisibility(exceed.emptyText, View.GONE, 50);
                AppUtils.INSTANCE.animateVisibility(exceed.emptyIcon, View.GONE, 50);

                AppUtils.INSTANCE.animateVisibility(exceed.recyclerView, View.VISIBLE, 50);

                // Update range text
                // Android N (API 24) and above use getLocales
                Locale currentLocale;
                // The locale used for digit grouping comes from getLocales on API 24 and later and
                // from the older locale field before that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    currentLocale = mainContext.getResources().getConfiguration().getLocales().get(0);
                } else {
                    currentLocale = mainContext.getResources().getConfiguration().locale;
                }

                // The counter reads start-end / total with grouping separators, e.g. 1,001-1,050 /
                // 1,350 in an English locale.
                String leftText = String.format(currentLocale, "%,d", exceed.rangeStart) + "-" + String.format(currentLocale, "%,d", exceed.rangeEnd);
                String rightText = String.format(currentLocale, "%,d", exceed.totalCount);

                // Show navigation buttons
                AppUtils.INSTANCE.animateVisibility(exceed.prevButton, View.VISIBLE, 50);
                AppUtils.INSTANCE.animateVisibility(exceed.nextButton, View.VISIBLE, 50);

                exceed.countText.setText(TextUtils.concat(leftText, " / ", rightText));

                // Runs after page and pageCount were updated by queryVerses, so the buttons
                // reflect the page just loaded.
                exceed.updateNavButtons();

                // A new adapter is built for every page and placed between the shared header and
                // footer wrappers.
                exceed.resultsAdapter = PanelFactory.INSTANCE.createPanel(
                        exceed.hostContext,
                        exceed.results,
                        null,
                        exceed.progressLayout, "Search"
                );

                RecyclerView.Adapter[] adapters = {exceed.topHeaderState, exceed.resultsAdapter, exceed.bottomHeaderState};
                exceed.concatAdapter = new ConcatAdapter(adapters);
                exceed.recyclerView.setAdapter(exceed.concatAdapter);

            }

            // The progress layout is hidden and detached, so onPreExecute can attach it again for
            // the next search.
            if (!exceed.isFinishing() && !exceed.isDestroyed()) {
                exceed.progressLayout.setVisibility(View.INVISIBLE);
                exceed.container.removeView(exceed.progressLayout);
            }

            if (exceed.hostContext == null) {
                exceed.hostContext = mainContext;
            }

            // The layout manager is created once, on the first completed search, and reused so
            // onPause and onResume can save and restore its scroll state.
            if (exceed.layoutManager == null) {
                Context layoutManagerContext = exceed.baseContext;
                exceed.layoutManager = new LinearLayoutManager(layoutManagerContext);
                exceed.recyclerView.setLayoutManager(exceed.layoutManager);
            }

            // Clearing loading here lets the handlers and startSearchTask accept a new search.
            exceed.loading = false;
            cancel();
        }
    }

    // ===== Privates ======

    // Store a new query in the saved searches
    private void addToHistory(String text) {
        // Duplicates are skipped, so rerunning an existing query neither rewrites preferences nor
        // rebuilds the suggestions.
        if (!history.contains(text)) {
            history.add(text);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet(historyKey, history);
            editor.apply();
            // Rebuilding the adapter makes the new query appear in the dropdown at once.
            refreshSuggestions();
        }
    }

    // Wrap every match of the query in the verses of the page with highlight tags
    private ArrayList buildHighlightedResults(Context context, String text, int page, String mode,
                                              Realm primary, Realm secondary, Realm tertiary) {
        // Gets the page from queryVerses using the query with accents stripped and lowercased. It
        // then finds each occurrence in a copy of every verse normalized the same way and inserts
        // tags into the original text at those positions. Verses with no accepted occurrence are
        // left out, while the counts set by queryVerses still include them.
        ArrayList highlighted = new ArrayList<>();
        int length = text.length();
        // NFKD splits accented letters into a base letter plus combining marks, and the regex
        // removes the marks, so a query "é" matches "e" and "E".
        StringBuilder normalizedQuery = new StringBuilder(Normalizer.normalize(text, Normalizer.Form.NFKD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase());
        // Masking with 0xffffff drops the alpha byte, so only the RGB bits reach the hex color in
        // the tags.
        String fontColor = Integer.toHexString(accentColor & 0xffffff);
        String openTag = "<span style='background-color:#" + Integer.toHexString(0xffffff & highlightColor)
                + "'><font color='#" + fontColor + "'>";
        // Length of the opening tag plus "</font></span>"
        int tagsLength = openTag.length() + 14;
        // queryVerses also sets rangeStart, rangeEnd, totalCount and pageCount as a side effect.
        ArrayList found = queryVerses(context, normalizedQuery.toString(), page, mode, primary, secondary);
        try {
            for (Object entry : found) {
                VerseItem item = (VerseItem) entry;
                String verseText = item.getText();
                String normalizedText = Normalizer.normalize(verseText, Normalizer.Form.NFKD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
                StringBuilder marked = new StringBuilder(verseText);
                int index = -1;
                int matches = 0;
                while (true) {
                    String needle = normalizedQuery.toString();
                    // index starts at -1, so the first search begins at 0. Each later search
                    // starts one past a rejected match start, or at the end of an accepted match,
                    // so accepted matches never overlap.
                    index++;
                    index = normalizedText.indexOf(needle, index);
                    if (index == -1) {
                        break;
                    }
                    // length is the query's length, so end is the first position after the
                    // occurrence.
                    int end = index + length;
                    // In word mode each occurrence is checked again, because the database query
                    // only selected whole verses. For "love", "loved ones" is rejected at "d",
                    // while "god is love." passes with a space before it and a period after it.
                    if (mode.equals(context.getResources().getString(Strings.searchModeWord))) {
                        // Whole word search: the match must be bounded by separators
                        char[] separators = ",.;:?!\u00bf; ".toCharArray();
                        // An occurrence at the very start or end of the verse counts as bounded on
                        // that side.
                        boolean startOk = index == 0;
                        boolean endOk = end >= normalizedText.length();
                        if (!startOk) {
                            char before = normalizedText.charAt(index - 1);
                            for (char separator : separators) {
                                if (before == separator) {
                                    startOk = true;
                                    break;
                                }
                            }
                        }
                        if (!endOk) {
                            char after = normalizedText.charAt(end);
                            for (char separator : separators) {
                                if (after == separator) {
                                    endOk = true;
                                    break;
                                }
                            }
                        }
                        // A rejected occurrence gets no tags, and the loop resumes one character
                        // after its start.
                        if (!startOk || !endOk) {
                            continue;
                        }
                    }
                    // Earlier matches have already shifted the text by their tags
                    int shift = tagsLength * matches;
                    // The closing tag goes in first, so inserting the opening tag before it moves
                    // it with no extra arithmetic. With tag length T, a first match at 4..7 gets
                    // tags at 7 and 4; a second match at 10..13 gets them at 13+T and 10+T.
                    marked.insert(end + shift, "</font></span>");
                    marked.insert(shift + index, openTag);
                    matches++;
                    // Setting index to end - 1 makes the next index++ resume at end, just past
                    // this occurrence.
                    index = end - 1;
                }
                if (matches > 0) {
                    String html = marked.toString();
                    // A new VerseItem holds the tagged text and its Html-parsed form, leaving the
                    // item from queryVerses unchanged.
                    VerseItem copy = new VerseItem();
                    copy.setVerse(item.getVerse());
                    copy.setChapter(item.getChapter());
                    copy.setBook(item.getBook());
                    copy.setText(html);
                    copy.setFormattedText(Html.fromHtml(html));
                    highlighted.add(copy);
                }
            }
            return highlighted;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return highlighted;
        }
    }

    /**
     * Moves one page and reruns the current query; performSearch keeps the page because query
     * equals lastQuery. "next" needs results and a page other than pageCount, "prev" a page other
     * than 1, and any other action does nothing.
     */
    private void navigatePage(String action) {

        settingsHelper.hideKeyboard(this);

        // Close open dialog
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }

        switch (action) {
            case "next":
                if (page != pageCount && !results.isEmpty()) {
                    page++;

                    performSearch(query);
                }
                break;
            case "prev":
                if (page != 1) {
                    page--;

                    performSearch(query);
                }
                break;
        }
    }

    // Tint and wire the navigation buttons of the list footer
    private void setupIconButtons(View view) {
        // The footer repeats prev and next and adds scroll-to-top; each button is tinted and wired
        // only if the layout contains it.
        headerPrevButton = (ImageView) view.findViewById(Ids.footerPrev);
        headerNextButton = (ImageView) view.findViewById(Ids.footerNext);
        ImageView topButton = (ImageView) view.findViewById(Ids.footerTop);

        if (headerPrevButton != null) {
            headerPrevButton.setColorFilter(accentColor);
            headerPrevButton.setOnClickListener(v -> onHeaderPrevClick(v));
        }

        if (headerNextButton != null) {
            headerNextButton.setColorFilter(accentColor);
            headerNextButton.setOnClickListener(v -> onHeaderNextClick(v));
        }

        if (topButton != null) {
            topButton.setColorFilter(accentColor);
            topButton.setOnClickListener(v -> onScrollTopClick(v));
        }
    }

    private void performSearch(String text) {
        // Text shorter than 3 characters starts no search; the counter shows a message in the
        // accent color instead.
        if (text != null && text.length() >= 3) {
            View overlay = this.overlayLayout;
            if (overlay != null && overlay.getVisibility() == View.GONE) {
                this.overlayLayout.setVisibility(View.VISIBLE);
            }

            // A new query or search mode starts from the first page
            if (!lastQuery.equals(text)) {
                page = 1;
                lastQuery = text;
            }

            // A mode switch also restarts at page 1, and the new mode becomes the one later calls
            // compare against.
            if (!BibleApplication.dailyRealmName.equals(currentVersion)) {
                page = 1;
                currentVersion = BibleApplication.dailyRealmName;
            }

            query = text;

            // Every accepted query is saved, including reruns from paging, which addToHistory
            // skips as duplicates.
            addToHistory(text);

            settingsHelper.hideKeyboard(this);

            // Kept on BibleApplication, so reopening the screen reruns this query from onCreate.
            BibleApplication.extrasRealmName = query;
            startSearchTask(query);
            return;
        }

        // Query too short
        countText.setTextColor(accentColor);
        // setText with a resource id loads the string from resources.
        countText.setText(Strings.queryTooShort);
    }

    // Run the task on the worker thread and wait for its result
    private Object runOnWorkerThread(Callable task) {
        // The FutureTask carries the result or the exception back, and future.get blocks the
        // calling background thread until the worker has run it. With no worker handler, the task
        // is not run and null is returned; a thrown exception is reported and also yields null.
        FutureTask future = new FutureTask<>(task);
        Handler handler = workerHandler;
        if (handler != null) {
            handler.post(future);
            try {
                return future.get();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }
        return null;
    }

    /**
     * The close is posted to the old worker before quitSafely, which still runs messages already
     * queued, so the Realms are closed on the thread that opened them. The fields are cleared at
     * once, so later code sees no databases until startWorkerThread opens new ones.
     */
    private void releaseWorker() {
        Handler handler = workerHandler;
        if (handler != null) {
            // Local copies are captured for the posted lambda because the fields are set to null
            // below before it runs.
            Realm primary = dbPrimary;
            Realm secondary = dbSecondary;
            Realm tertiary = dbTertiary;
            handler.post(() -> closeRealms(primary, secondary, tertiary));
        }

        HandlerThread thread = workerThread;
        if (thread != null) {
            thread.quitSafely();
        }

        dbPrimary = null;
        dbSecondary = null;
        dbTertiary = null;
        workerHandler = null;
        workerThread = null;
    }

    private void onScrollTopClick(View view) {
        recyclerView.smoothScrollToPosition(0);
    }

    private void onHeaderPrevClick(View view) {
        navigatePage("prev");
    }

    private void onHeaderNextClick(View view) {
        navigatePage("next");
    }

    /**
     * A single try covers all three closes, so an exception from one skips the closes after it and
     * is only reported.
     */
    private static void closeRealms(Realm dbPrimary, Realm dbSecondary, Realm dbTertiary) {

        try {
            if (dbSecondary != null && !dbSecondary.isClosed()) {
                dbSecondary.close();
            }

            if (dbPrimary != null && !dbPrimary.isClosed()) {
                dbPrimary.close();
            }

            if (dbTertiary != null && !dbTertiary.isClosed()) {
                dbTertiary.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    // Show message on screen using SnackBar
    private void showMessage(int stringId) {
        SnackbarHelper.INSTANCE.showSnackbar(baseContext, contentView, String.valueOf(getResources().getText(stringId)), "LONG", 2);
    }

    // Open the databases; runs on the worker thread
    private void openRealms(CountDownLatch latch) {
        // Sets dbPrimary from the version name saved in preferences, or from the defaultVersion
        // string when none is saved or prefs is null. dbSecondary is opened only when
        // BibleApplication.hasRemoteExtras is set, and dbTertiary comes from
        // BibleApplication.userRealmConfig. The key passed to openRealm is produced by the
        // AppUtils and RealmManager helpers.
        try {
            String defaultName = this.baseContext.getString(Strings.defaultVersion);
            SharedPreferences prefs = this.prefs;
            String versionName = prefs != null
                    ? prefs.getString("lbabesReaping", this.baseContext.getString(Strings.defaultVersion))
                    : defaultName;

            RealmManager provider = RealmManager.INSTANCE;
            AppUtils utils = AppUtils.INSTANCE;

            dbPrimary = Realm.getInstance(provider.openRealm(
                    utils.decryptRc4(provider.getEncryptionKey(), utils.decodeToUtf8(utils.buildDecryptionKey())),
                    this.baseContext, versionName));

            if (BibleApplication.hasRemoteExtras) {
                String key = utils.decryptRc4(provider.getEncryptionKey(), utils.decodeToUtf8(utils.buildDecryptionKey()));
                Context context = this.baseContext;
                dbSecondary = Realm.getInstance(provider.openRealm(key, context,
                        context.getResources().getString(Strings.secondaryVersion)));
            }

            dbTertiary = Realm.getInstance(BibleApplication.userRealmConfig);
        } finally {
            // Counting down in finally releases the thread waiting in startWorkerThread even when
            // opening a database throws.
            latch.countDown();
        }
    }

    private void onSuggestionClick(AdapterView parent, View view, int position, long id) {
        // The clicked suggestion becomes the query and is searched as it is, without trimming.
        query = (String) parent.getItemAtPosition(position);
        performSearch(query);
    }

    // Load the requested page of matching verses from the databases
    private ArrayList queryVerses(Context context, String text, int page, String mode, Realm primary, Realm secondary) {
        // Page bounds are zero-based: page 2 gives pageEnd 100, lastIndex 99 and firstIndex 50.
        int pageEnd = page * 50;
        int lastIndex = pageEnd - 1;
        int firstIndex = pageEnd - 50;
        ArrayList pageItems = new ArrayList<>();

        // Order by book, chapter and verse; nulls last
        Comparator<VerseItem> comparator = (first, second) -> {
            if (first != null && second != null) {
                int firstBook = first.getBook();
                int secondBook = second.getBook();
                if (firstBook != secondBook) {
                    return Integer.compare(firstBook, secondBook);
                }
                int firstChapter = first.getChapter();
                int secondChapter = second.getChapter();
                if (firstChapter != secondChapter) {
                    return Integer.compare(firstChapter, secondChapter);
                }
                return Integer.compare(first.getVerse(), second.getVerse());
            }
            if (first == null && second == null) {
                return 0;
            }
            if (first == null) {
                return 1;
            }
            return -1;
        };

        int start;
        int end;
        try {
            ArrayList matches = new ArrayList<>();
            boolean wholeWord = mode.equals(context.getResources().getString(Strings.searchModeWord));

            // Word mode asks vbpweEntered for the text bounded by spaces, by the field's start or
            // end, or followed by , . : or ;. It asks preserveKidneys for the text bounded by
            // spaces or the field ends, or equal to the whole value. Phrase mode only needs the
            // text anywhere in either field. All comparisons ignore case.
            if (wholeWord) {
                if (primary != null) {
                    RealmQuery query = primary.where(BookVerseEntity.class);
                    Case sensitivity = Case.INSENSITIVE;
                    RealmResults found = query.contains("vbpweEntered", " " + text + " ", sensitivity).or()
                            .beginsWith("vbpweEntered", text + " ", sensitivity).or()
                            .endsWith("vbpweEntered", " " + text, sensitivity).or()
                            .contains("vbpweEntered", " " + text + ",", sensitivity).or()
                            .contains("vbpweEntered", " " + text + ".", sensitivity).or()
                            .contains("vbpweEntered", " " + text + ":", sensitivity).or()
                            .contains("vbpweEntered", " " + text + ";", sensitivity).or()
                            .contains("preserveKidneys", " " + text + " ", sensitivity).or()
                            .beginsWith("preserveKidneys", text + " ", sensitivity).or()
                            .endsWith("preserveKidneys", " " + text, sensitivity).or()
                            .equalTo("preserveKidneys", text, sensitivity).findAll();
                    // At most 1000 hits are kept from each database, so totalCount cannot exceed
                    // 2000.
                    int limit = Math.min(found.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        BookVerseEntity entity = (BookVerseEntity) found.get(i);
                        if (entity != null) {
                            VerseItem item = new VerseItem();
                            item.setBook(entity.getBook());
                            item.setChapter(entity.getChapter());
                            item.setVerse(entity.getVerse());
                            item.setText(entity.getText());
                            matches.add(item);
                        }
                    }
                }
            } else {
                if (primary != null) {
                    RealmQuery query = primary.where(BookVerseEntity.class);
                    Case sensitivity = Case.INSENSITIVE;
                    RealmResults found = query.contains("vbpweEntered", text, sensitivity).or()
                            .contains("preserveKidneys", text, sensitivity).findAll();
                    int limit = Math.min(found.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        BookVerseEntity entity = (BookVerseEntity) found.get(i);
                        if (entity != null) {
                            VerseItem item = new VerseItem();
                            item.setBook(entity.getBook());
                            item.setChapter(entity.getChapter());
                            item.setVerse(entity.getVerse());
                            item.setText(entity.getText());
                            matches.add(item);
                        }
                    }
                }
            }

            // The secondary database is searched only when hasRemoteExtras is set and the instance
            // is open. Its word query also lists the text followed by a period at the end of the
            // field.
            if (BibleApplication.hasRemoteExtras && secondary != null) {
                if (mode.equals(context.getResources().getString(Strings.searchModeWord))) {
                    RealmQuery query = secondary.where(BookVerseEntity.class);
                    Case sensitivity = Case.INSENSITIVE;
                    RealmResults found = query.contains("vbpweEntered", " " + text + " ", sensitivity).or()
                            .beginsWith("vbpweEntered", text + " ", sensitivity).or()
                            .endsWith("vbpweEntered", " " + text + ".", sensitivity).or()
                            .endsWith("vbpweEntered", " " + text, sensitivity).or()
                            .contains("vbpweEntered", " " + text + ",", sensitivity).or()
                            .contains("vbpweEntered", " " + text + ".", sensitivity).or()
                            .contains("vbpweEntered", " " + text + ":", sensitivity).or()
                            .contains("vbpweEntered", " " + text + ";", sensitivity).or()
                            .contains("preserveKidneys", " " + text + " ", sensitivity).or()
                            .beginsWith("preserveKidneys", text + " ", sensitivity).or()
                            .endsWith("preserveKidneys", " " + text, sensitivity).or()
                            .equalTo("preserveKidneys", text, sensitivity).findAll();
                    int limit = Math.min(found.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        BookVerseEntity entity = (BookVerseEntity) found.get(i);
                        if (entity != null) {
                            VerseItem item = new VerseItem();
                            item.setBook(entity.getBook());
                            item.setChapter(entity.getChapter());
                            item.setVerse(entity.getVerse());
                            item.setText(entity.getText());
                            matches.add(item);
                        }
                    }
                } else {
                    RealmQuery query = secondary.where(BookVerseEntity.class);
                    Case sensitivity = Case.INSENSITIVE;
                    RealmResults found = query.contains("vbpweEntered", text, sensitivity).or()
                            .contains("preserveKidneys", text, sensitivity).findAll();
                    int limit = Math.min(found.size(), 1000);
                    for (int i = 0; i < limit; i++) {
                        BookVerseEntity entity = (BookVerseEntity) found.get(i);
                        if (entity != null) {
                            VerseItem item = new VerseItem();
                            item.setBook(entity.getBook());
                            item.setChapter(entity.getChapter());
                            item.setVerse(entity.getVerse());
                            item.setText(entity.getText());
                            matches.add(item);
                        }
                    }
                }
            }

            // Hits from both databases are merged and sorted by book, chapter and verse before
            // paging, so pages follow that order whatever the source.
            Collections.sort(matches, comparator);
            totalCount = matches.size();
            // ceil keeps a partial last page: 120 hits give 3 pages, while 100 hits give 2.
            pageCount = (int) Math.ceil((double) matches.size() / 50);

            int size = matches.size();
            if (size != 0) {
                int lastAvailable = size - 1;
                // start and the page end are clamped into the list. With 120 hits, page 2 takes
                // items 50 through 99, and the last page (3) takes items 100 through 119.
                start = Math.max(0, Math.min(firstIndex, lastAvailable));
                int pageLast = Math.max(start, Math.min(lastIndex, lastAvailable));
                if (page == pageCount) {
                    end = size - 1;
                } else {
                    end = pageLast;
                }
                for (int i = start; i <= end; i++) {
                    pageItems.add(matches.get(i));
                }
            } else {
                // With no hits the bounds stay unclamped; they are never shown, because
                // publishResults takes the empty branch.
                start = firstIndex;
                end = lastIndex;
            }
        } catch (Exception | OutOfMemoryError e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return new ArrayList<>();
        }

        // rangeStart turns the zero-based start into a position. A short page ends at start plus
        // its size: page 3 of 120 gives 100 + 20 = 120. A full page takes end + 1: 99 + 1 = 100.
        rangeStart = start + 1;
        if (pageItems.size() < 50) {
            rangeEnd = start + pageItems.size();
            return pageItems;
        }
        end++;
        rangeEnd = end;
        return pageItems;
    }

    // Start a worker thread and wait until the databases are open on it
    private void startWorkerThread() {
        // The previous thread and databases are released, and a new thread and handler replace
        // these fields on every search.
        releaseWorker();
        workerThread = new HandlerThread("sntywjTirzah");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // The latch makes this background thread wait until openRealms has finished on the worker,
        // so the search sees the database fields already assigned.
        CountDownLatch latch = new CountDownLatch(1);
        workerHandler.post(() -> openRealms(latch));
        try {
            // Even after an interrupt, the search posted later to the same handler runs after
            // openRealms, because the worker handles its messages in order.
            latch.await();
        } catch (InterruptedException ignored) {}
    }

    // Set auto suggestions using saved searches
    private void refreshSuggestions() {
        // history is a HashSet, so suggestions follow the set's iteration order, not the order
        // they were saved.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                (String[]) history.toArray(new String[0]));
        searchInput.setAdapter(adapter);
        searchInput.setOnItemClickListener((parent, view, position, id) -> onSuggestionClick(parent, view, position, id));
    }

    // Update prev/next button visibility and states
    private void updateNavButtons() {
        // Results decide whether both header wrappers and the two bottom buttons are shown. Prev
        // is enabled above page 1 and next below pageCount, so page 1 of 3 greys prev and enables
        // next. Disabled buttons take disabledColor.
        if (results == null) return;

        boolean hasResult = !results.isEmpty();
        boolean isPrev = (hasResult) && (page > 1);
        boolean isNext = (hasResult) && (page < pageCount);

        if (headerView != null && bottomHeaderState != null) {
            bottomHeaderState.setVisible(hasResult);
        }
        if (headerText != null && topHeaderState != null) {
            topHeaderState.setVisible(hasResult);
        }

        prevButton.setVisibility(hasResult ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(hasResult ? View.VISIBLE : View.INVISIBLE);

        int prevColor = isPrev ? accentColor : disabledColor;
        int nextColor = isNext ? accentColor : disabledColor;

        prevButton.setColorFilter(prevColor);
        prevButton.setEnabled(isPrev);

        headerPrevButton.setColorFilter(prevColor);
        headerPrevButton.setEnabled(isPrev);

        nextButton.setColorFilter(nextColor);
        nextButton.setEnabled(isNext);

        headerNextButton.setColorFilter(nextColor);
        headerNextButton.setEnabled(isNext);
    }

    // Replace a running search with a new one
    private void startSearchTask(String text) {
        // While a search runs, a new request is dropped rather than queued; the cancel below
        // handles an older task that has not stopped.
        if (loading) {
            return;
        }
        loading = true;

        BackgroundTask task = searchTask;
        if (task != null && !task.isStopped()) {
            searchTask.cancel();
        }

        // A new task is made per search, since each SearchTask carries its own query text.
        searchTask = new SearchTask(this, text);
        searchTask.execute();
    }

}
