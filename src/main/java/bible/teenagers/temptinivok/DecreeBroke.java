/*
 * Runs the chapter reading screen. It takes the book, chapter and target verse from the launching
 * intent and loads that chapter's verses and headers on a worker thread. It shows them in a
 * RecyclerView built from a ConcatAdapter of a title row, the verse adapter and a row of header
 * arrows. Chapter moves from the bottom arrows, header arrows, horizontal swipes, the chapter
 * picker and openChapter all end in loadChapter, which hands its results back to onChapterLoaded
 * on the UI thread. Speech keeps one TextToSpeech in a static soft reference, queues utterances
 * under fixed ids and counts them, so the progress listener can scroll along and move to the next
 * chapter. Verse taps, long presses and context-menu choices share selectedHolder and
 * selectedVerseItem, and the bottom sheet learns the chosen verse through SharedPreferences keys.
 */
package bible.teenagers.temptinivok;

import bible.teenagers.activities.SearchActivity;

import app.ads.AppUtils;
import app.ads.BibleRepository;
import app.ads.DialogHelper;
import app.ads.DrawableLabel;
import app.ads.SnackbarHelper;
import app.ads.AdConfigStore;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.text.Html;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import b3.ChapterListener;
import b3.ActivityContext;
import app.reader.ChapterHost;

import bible.teenagers.CitieFlying;
import bible.teenagers.BibleApplication;

import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.skydoves.powermenu.AbstractPowerMenu;
import com.skydoves.powermenu.CustomPowerMenu;

import androidx.core.content.ContextCompat;
import com.facebook.share.widget.ShareDialog;
import androidx.core.graphics.Insets;

import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;

import io.realm.Realm;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;

import androidx.core.view.ViewCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.WindowInsetsCompat;

import app.res2.BaseActivity;
import bible.teenagers.R;

import app.adapter.PowerMenuIconAdapter;
import app.adapter.SingleViewAdapter;
import app.adapter.VerseListAdapter;

import app.ads2.AdController;
import app.ads2.AdManager;
import app.ads2.BannerAdManager;
import app.ads2.PangleAdLoader;

import model.ChapterInfo;
import model.VerseItem;
import model.VerseDetail;

import app.books.ChapterPicker;
import app.books.FontSizeDialog;
import app.books.VerseMenuDialog;

/**
 * The query-text methods, reload and refresh come from the implemented listener interfaces.
 * refresh is reached through the application's refreshable list, which onResume joins and onPause
 * leaves. openChapter, onChapterPicked and onNoteChanged are the other overrides through which
 * pickers and dialogs drive this screen.
 */
public class DecreeBroke extends BaseActivity
        implements SearchView.OnQueryTextListener,
        ChapterListener,
        ActivityContext,
        ChapterHost,
        AdController.ReloadListener,
        BibleApplication.Refreshable {

    /**
     * Static, so the speech engine survives when the activity is recreated without finishing;
     * onStop, onDestroy and back handling release it only while finishing. Because the reference
     * is soft, the engine can be collected under memory pressure, which is why callers check both
     * ttsRef and ttsRef.get() for null before casting.
     */
    private static SoftReference ttsRef;
    /**
     * Filled together with searchManager by loadSearchInfo on a plain background thread. onCreate
     * starts that thread while either field is still null. buildOptionsMenu attaches this info to
     * the search view only when both are set, so an early menu build simply goes without it.
     */
    private static SearchableInfo searchableInfo;
    private static SearchManager searchManager;
    /**
     * Name of the app from resources; loadChapter uses it as the database name when the
     * "lbabesReaping" preference has no value.
     */
    private static String appTitle;

    /**
     * Taken from the "Daily" extra. A value of 1 makes onCreate store the last-read chapter and
     * cancel notification 3010. changeChapter resets it to 0 on the first move, and it is passed
     * on to each new adapter and to the font size dialog.
     */
    private int dailyMode;
    /**
     * Holder of the verse row that last opened the context menu. It is set by the long-press,
     * mark, favourite and reference callbacks just before openContextMenu, and read by
     * onCreateContextMenu and the verse half of onContextItemSelected. It is cleared in onDestroy.
     */
    private VerseListAdapter.VerseViewHolder selectedHolder;
    /**
     * startSpeakChapter queues the chapter title and chapter headers only while this is 0.
     * startSpeechInit and the speech error handler set it back to 0.
     */
    private int speakStep;
    private AppCompatActivity activity;
    private int bookTotal;
    private Menu optionsMenu;
    private int accentColor;
    private RelativeLayout rootView;
    private int highlightColor;
    private LinearLayout linearLayoutBottom;
    private int speakingColor;
    private BottomSheetDialog bottomSheetDialog;
    private int disabledColor;
    private FrameLayout adFrame;
    private int themeId;
    private ViewGroup rootViewGroup;
    private int modType;
    private AlertDialog loadingDialog;
    /**
     * Counts finished utterances, silent ones included. It is compared with utterancesQueued in
     * onDone, and startSpeakChapter zeroes both before queuing a chapter.
     */
    private int utterancesDone;
    private AlertDialog contextAlert;
    /**
     * Number of utterances startSpeakChapter has queued for the current chapter, raised by one
     * after each speak or silence call. When onDone brings utterancesDone up to this count, the
     * listener schedules the move to the next chapter.
     */
    private int utterancesQueued;
    private UtteranceProgressListener speechListenerObj;
    /**
     * List position that the speech listener scrolls to. startSpeakChapter sets it to 0 or 1
     * depending on whether a spoken header row exists, and each finished "SilenceVerse" utterance
     * advances it by one.
     */
    private int currentVerse;
    /**
     * Verses of the loaded chapter as VerseItem objects, where verse n sits at index n - 1.
     * Searches display their results through a new adapter and never replace this list, so closing
     * search or clearing the query rebuilds the adapter from it.
     */
    private ArrayList verseList;
    private int orientation;
    /**
     * Per-verse detail list loaded only when remote extras are enabled. It is null otherwise, and
     * each new adapter receives it through setHeadings.
     */
    private ArrayList extraList;
    /**
     * Milliseconds between ad refreshes: 90 000 on slow devices and 60 000 otherwise. resetAdTimer
     * fills it in again if it is still 0.
     */
    private int adRefreshDelay;
    private VerseItem selectedVerseItem;
    /**
     * Read from the "pref_audio_speed" preference as an integer in tenths. startSpeechInit turns 0
     * into the default 1.1 and, for example, 12 into 1.2. onTtsInit then hands it to the engine.
     */
    private double speechRate;
    private CustomPowerMenu powerMenu;
    /**
     * Read from "pref_audio_voice" in tenths in the same way as speechRate. 0 becomes 0.8 and 7
     * becomes 0.7, and onTtsInit passes the result to setPitch.
     */
    private double pitchRate;
    /**
     * verseHeader and commentHeader hold the raw HTML headers from onChapterLoaded; commentHeader
     * is non-empty only for chapter 1. openedFrom is the origin tag read from the "eprogeniUzhq"
     * extra. fontName lets onResume notice a font change made on another screen.
     */
    private String bookName, audioLang, audioVoices, verseHeader, commentHeader, openedFrom, fontName;
    /**
     * The most recently posted delayed runnable. onPause and onDestroy remove only this one, so
     * earlier runnables that were overwritten here are not cancelled through it.
     */
    private Runnable pendingTask;
    private SearchView searchViewObj;
    private MenuItem searchItemObj;
    private Toolbar toolbarObj;
    private Typeface typefaceObj;
    /**
     * Set when the engine initialises successfully and cleared on error. onResume also clears it
     * when the "psvkfOxes" flag is set, so the next listen request builds a new engine with the
     * changed audio settings.
     */
    private boolean ttsReady;
    /**
     * Set while the toolbar search holds a query. searchVerses discards its results unless this is
     * still true and searchQuery still equals the query it ran, and speakVerse refuses to speak
     * while it is set.
     */
    private boolean searchActive;
    private String searchQuery;
    private boolean showComments, showNotes, showNumbers, showBookmarks;
    private boolean adsDisabled;
    private boolean reloadOnResume;
    /**
     * Set when the activity is restored from saved state. onChapterLoaded consumes it once to
     * scroll back to the position onPause stored under "rmolteManife".
     */
    private boolean restoreScroll;
    /**
     * speaking marks whole-chapter playback and speakingVerse marks a single verse. speaking
     * deliberately stays true across a chapter change started with stopSpeech(1), so
     * onChapterLoaded restarts reading on the new chapter.
     */
    private boolean speaking;
    private boolean speakingVerse;
    /**
     * Read from the "noBanner" preference. Together with adsDisabled it stops ad loading in
     * setupViews, the refresh task, maybeShowAds and refresh.
     */
    private boolean bannerHidden;
    /**
     * These four selection flags are set by the adapter callbacks before the context menu opens
     * and are cleared again in onContextMenuClosed. They decide which text the read-aloud and
     * copy-commentary actions use. verseTextSelected also makes the next ordinary tap on a verse
     * be ignored.
     */
    private boolean commentTextSelected;
    private boolean verseTextSelected;
    private boolean commentSelected;
    private boolean noteSelected;
    /**
     * When true, openChapter scrolls to the requested verse even if it equals the previous one,
     * and then clears the flag.
     */
    private boolean skipScroll;
    /**
     * Set when a target verse is known, in setupViews and openChapter. onChapterLoaded consumes it
     * once, after the new list is in place, to scroll to verseIndex.
     */
    private boolean scrollPending;
    private BannerAdManager adManager;
    private AdManager nativeAdHelper;
    private AdController interstitialHelper;
    private PangleAdLoader rewardHelper;
    /**
     * Single-view adapters that wrap the chapter title view and the header arrow row.
     * updateAdapter does nothing until both exist, so they are created in setupViews before the
     * first loadChapter.
     */
    private SingleViewAdapter primaryAdapter;
    private SingleViewAdapter secondaryAdapter;
    /**
     * commentSpan receives the formatted chapter introduction and headerSpan the formatted verse
     * header from onChapterLoaded. startSpeakChapter may overwrite them with trimmed plain text,
     * and each later createAdapter call passes on whichever value is current.
     */
    private CharSequence commentSpan, headerSpan;
    /**
     * bookIndex is the book's position in the book list, from 1 to bookTotal, while bookId comes
     * from ChapterInfo and keys the database queries. chapterCount is the number of chapters in
     * the current book, and verseIndex is the verse to scroll to.
     */
    private int bookIndex, chapterIndex, chapterCount, bookId, verseIndex;
    private TextView headerTitleView, subtitleView, emptyView;
    private ImageView speakButton;
    private ImageView prevBookButton, nextBookButton;
    private ImageView prevVerseButton, nextVerseButton;
    private ImageView menuButton;
    private RecyclerView versesView;
    private VerseListAdapter adapter;
    /**
     * Starts true so the first button press builds the power menu. onMenuOption sets it again
     * after a toggle, so the next press rebuilds the menu with updated labels and icons.
     */
    private boolean menuNeedsRebuild = true;
    /**
     * Guarded by synchronized blocks because preloadDrawables fills it on a background thread
     * while buildPowerMenu reads it on the UI thread.
     */
    private final SparseArray drawableCache = new SparseArray<>();
    private final SnackbarHelper toastHelper = SnackbarHelper.INSTANCE;
    private final DialogHelper audioHelper = DialogHelper.INSTANCE;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker that runs loadVerseComments for speech and persistState from onPause.
     * onDestroy shuts it down, and both submit sites check isShutdown first, so no task is
     * submitted after shutdown.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Turns a power-menu position into an action. The mapping relies on buildPowerMenu adding
     * items in this order: chapters 0, text size 1, list or grid mode 2, notes 3, verse numbers 4,
     * then the comments toggle and the bookmarks toggle when their flags allow.
     */
    private final OnMenuItemClickListener menuItemListener = new OnMenuItemClickListener() {
        @Override
        public void onItemClick(int position, Object item) {
            handleItem(position, (DrawableLabel) item);
        }

        public void handleItem(int position, DrawableLabel label) {
            // Closes the menu first, so the dialog or list refresh that follows is not drawn under
            // it.
            if (powerMenu != null && powerMenu.isShowing()) {
                powerMenu.dismiss();
            }
            if (position == 0) {
                ChapterPicker.INSTANCE.showChapterPicker(baseContext, bookIndex, bookName);
                return;
            }
            if (position == 1) {
                FontSizeDialog.INSTANCE.showFontSizeDialog(baseContext, verseIndex, bookIndex,
                        chapterIndex, chapterCount, bookName, dailyMode, "DecreeBroke");
                return;
            }
            if (position == 2) {
                // Position 2 is the list or grid mode item; the current modType and the screen tag
                // are handed to settingsHelper.
                settingsHelper.setModTypeAndOpen(baseContext, modType, "Verses");
                return;
            }
            if (position == 3) {
                onMenuOption(2);
                return;
            }
            if (position == 4) {
                onMenuOption(3);
                return;
            }
            // Position 5 is the comments toggle only when both extras flags are true, which is
            // exactly when buildPowerMenu adds that item. Otherwise position 5, or position 6
            // after the comments item, is the bookmarks item and falls through to option 4.
            if (position == 5 && BibleApplication.hasExtras && BibleApplication.extrasTextAvailable) {
                onMenuOption(1);
                return;
            }
            onMenuOption(4);
        }
    };

    public RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {};

    /**
     * Shows a native ad and then re-posts itself after adRefreshDelay, forming a repeating loop.
     * The loop ends by itself once the activity finishes, the frame is missing or ads are turned
     * off. resetAdTimer restarts it, and onPause and onDestroy remove it.
     */
    private final Runnable adRefreshTask = new Runnable() {
        @Override
        public void run() {
            if (!isFinishing() && !isDestroyed()
                    && adFrame != null && !bannerHidden && !adsDisabled && nativeAdHelper != null) {
                nativeAdHelper.showAd(baseContext.getApplicationContext(),
                        activity, true, adFrame, adManager, interstitialHelper, rewardHelper);
                uiHandler.postDelayed(this, adRefreshDelay);
            }
        }
    };


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the activity is already finishing after the superclass call, nothing else is set up.
        if (isFinishing()) return;
        // A saved state means the system recreated the screen. reloadOnResume then suppresses the
        // chapter-load ad, and restoreScroll brings back the saved list position.
        if (savedInstanceState != null) {
            reloadOnResume = true;
            restoreScroll = true;
        }
        // The window now draws behind the system bars, so the inset listeners attached further
        // down must pad the coordinator, app bar, ad frame and content frame themselves.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        try { windowController.setAppearanceLightStatusBars(false); } catch (Exception ignored) { }
        setContentView(R.layout.vermen);
        orientation = getResources().getConfiguration().orientation;

        // Without an initialised application the screen cannot load data. It opens PrincesTempted
        // instead and finishes, and the return keeps the remaining setup from touching
        // uninitialised state.
        if (!BibleApplication.isInitialized()) {
            final Intent prayer = new Intent(this, PrincesTempted.class);
            settingsHelper.startActivityDebounced(this, prayer);
            settingsHelper.finishSafely(this);
            return;
        } else if (BibleApplication.orientation == 0) {
            BibleApplication.orientation = orientation;
        } else if (BibleApplication.orientation != orientation) {
            reloadOnResume = true;
            BibleApplication.orientation = orientation;
        }
        activity = this;
        appTitle = getResources().getString(R.string.appName);

        if (searchableInfo == null || searchManager == null) {
            // Looking up the searchable configuration is done off the UI thread. Its result is
            // used only by buildOptionsMenu, which runs later from a posted task.
            new Thread(this::loadSearchInfo).start();
        }
        if (adManager == null) adManager = BannerAdManager.getInstance();
        if (nativeAdHelper == null) nativeAdHelper = AdManager.getInstance();
        if (interstitialHelper == null) interstitialHelper = AdController.getInstance();
        if (rewardHelper == null) rewardHelper = PangleAdLoader.getInstance();
        // Delay for adRefreshTask: a slow device refreshes every 90 seconds and others every 60.
        adRefreshDelay = BibleApplication.slowDevice ? 90000 : 60000;
        highlightColor = ContextCompat.getColor(baseContext, R.color.light_yellow);
        speakingColor = ContextCompat.getColor(baseContext, R.color.red);
        // accentColor tints icons, text and the speaker button. onResume compares it with the
        // current theme colour and recreates the screen when they differ.
        accentColor = settingsHelper.getThemeColor(this, "inbeAupb");
        int previousThemeColor = settingsHelper.getThemeColor(this, "janticProvoki");
        disabledColor = ContextCompat.getColor(baseContext, R.color.arrow);

        rootViewGroup = (ViewGroup) findViewById(android.R.id.content);
        linearLayoutBottom = findViewById(R.id.bottomBar);
        emptyView = findViewById(android.R.id.empty);
        adFrame = findViewById(R.id.adContainer);
        if (emptyView != null) {
            emptyView.setTextColor(accentColor);
        }
        toolbarObj = findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbarObj);
        if (toolbarObj != null && toolbarObj.getOverflowIcon() != null) {
            toolbarObj.getOverflowIcon().setTint(
                    ContextCompat.getColor(this, android.R.color.white));
        }
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            subtitleView = findViewById(R.id.lblVers);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
        // defaultPrefs holds the audio settings read by startSpeechInit and onResume, while prefs
        // holds the reading state and display toggles read below.
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        bookTotal = prefs.getInt("bookTotal", 0);
        showComments = prefs.getBoolean("showComments", true);
        showNotes = prefs.getBoolean("showNotes", true);
        showNumbers = prefs.getBoolean("showNumbers", true);
        // The bookmarks toggle is stored under "yattainCease"; onMenuOption(4) writes back to the
        // same key.
        showBookmarks = prefs.getBoolean("yattainCease", true);
        bannerHidden = prefs.getBoolean("noBanner", false);
        modType = prefs.getInt("modType", 1);
        adsDisabled = prefs.getBoolean("enahashEnrich", false);
        fontName = settingsHelper.getFontType(this);
        typefaceObj = settingsHelper.getTypeface(this);
        // The application-wide flag turns comments off for this session without writing the
        // preference, so the stored choice returns once the flag is cleared.
        if (BibleApplication.hideComments) {
            showComments = false;
        }

        if (analytics != null) {
            analytics.trackScreen(this, "Verses");
        }
        final LinearLayout bannerLayout = findViewById(R.id.adView);
        adManager.applyNoBannerPadding(baseContext, bannerLayout, null, "DecreeBroke");
        // Marks reading as active. onPause, onStop and onDestroy clear it again, with onStop and
        // onDestroy respecting BibleApplication.keepReading.
        BibleApplication.readingActive = true;

        final BaseBundle extras = getIntent().getExtras();
        // Missing extras default to book 1, chapter 1, one chapter, verse 1 and an empty book
        // name. Without any extras the fields keep their zero values.
        if (extras != null) {
            bookIndex = extras.getInt("Book", 1);
            chapterIndex = extras.getInt("Chap", 1);
            dailyMode = extras.getInt("Daily", 0);
            chapterCount = extras.getInt("ChapQuant", 1);
            bookName = extras.getString("BookName", "");
            verseIndex = extras.getInt("Ver", 1);
            openedFrom = extras.getString("eprogeniUzhq", "");
            // Arrivals tagged "Daily" or "Remember" set the application flag openedFromReminder.
            // The same tags also make onChapterLoaded skip its ad.
            if (openedFrom != null) {
                if (openedFrom.equals("Daily") || openedFrom.equals("Remember")) {
                    BibleApplication.openedFromReminder = true;
                }
            }
            // In daily mode the chapter is stored as the last one read, under "last" plus the book
            // name, and the book index under "lastBook". Then the notification with id 3010 is
            // cancelled.
            if (dailyMode == 1) {
                SharedPreferences.Editor e = prefs.edit();
                e.putString("last" + bookName, String.valueOf(chapterIndex));
                e.putInt("lastBook", bookIndex);
                e.apply();
                final NotificationManager mNotificationManager =
                        (NotificationManager) getApplicationContext().
                                getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.cancel(3010);
                }
            }
        }

        final CoordinatorLayout coordinator = findViewById(R.id.window_general);
        final AppBarLayout appBar = findViewById(R.id.appBar);
        final View contentFrame = findViewById(R.id.contentFrame);

        versesView = findViewById(R.id.rvChapters);
        settingsHelper.setEdgeColor(versesView, accentColor);

        // On slow devices change animations are switched off, so notifyItemChanged redraws a row
        // in place instead of cross-fading it.
        if (BibleApplication.slowDevice) {
            RecyclerView.ItemAnimator anim = versesView.getItemAnimator();
            if (anim instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) anim).setSupportsChangeAnimations(false);
            }
        }
        if (coordinator != null) {
            // Pads the sides by the larger of the system bar and display cutout insets. For
            // example, a left bar inset of 0 with a cutout inset of 80 px gives 80 px, while the
            // existing top and bottom padding are kept.
            ViewCompat.setOnApplyWindowInsetsListener(coordinator,
                    (v, insets) -> {
                        Insets sb =
                                insets.getInsets(WindowInsetsCompat.Type.systemBars());
                        Insets cutout =
                                insets.getInsets(WindowInsetsCompat.Type.displayCutout());
                        final int l = Math.max(sb.left, cutout.left);
                        final int r = Math.max(sb.right, cutout.right);
                        v.setPadding(l, v.getPaddingTop(), r, v.getPaddingBottom());
                        return insets;
                    });
        }
        if (versesView != null) {
            versesView.setLayoutManager(new LinearLayoutManager(this));
            versesView.addOnScrollListener(scrollListener);
        }

        if (appBar != null) {
            settingsHelper.setGradientBackground(appBar, accentColor, previousThemeColor);
            // Gives the app bar a top padding equal to the status bar height, so the toolbar
            // starts below the status bar now that the window draws behind it.
            ViewCompat.setOnApplyWindowInsetsListener(appBar,
                    (v, insets) -> {
                        Insets s = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                        v.setPadding(v.getPaddingLeft(), s.top,
                                v.getPaddingRight(), v.getPaddingBottom());
                        return insets;
                    });
        }
        if (adFrame != null) {
            ViewCompat.setOnApplyWindowInsetsListener(adFrame, this::applyBottomInset);
        }
        if (contentFrame != null) {
            ViewCompat.setOnApplyWindowInsetsListener(contentFrame, this::applyTopInset);
        }

        // Full-screen loading overlay added over the content. createAdapter makes it invisible, so
        // it disappears when the first chapter's adapter is built.
        rootView = settingsHelper.createLoadingLayout(baseContext, activity);
        if (activity != null && !(activity.isFinishing()) && !(activity.isDestroyed())) {
            rootViewGroup.addView(rootView);
        }

        final ImageView homeButton = findViewById(R.id.homeBtn);
        menuButton = findViewById(R.id.menuBtn);
        speakButton = findViewById(R.id.speakBtn);
        if (homeButton != null) {
            homeButton.setColorFilter(accentColor);
        }
        if (menuButton != null) {
            menuButton.setColorFilter(accentColor);
        }
        prevBookButton = findViewById(R.id.prevChapterBtn);
        nextBookButton = findViewById(R.id.nextChapterBtn);
        // Posted to the main looper, so the rest of the setup runs after onCreate returns.
        // homeButton is passed along because it is a local variable, not a field.
        new Handler(Looper.getMainLooper()).post(() -> setupViews(homeButton));
    }

    /**
     * Lifts the ad frame above the navigation bar: bottom margin = bottom system bar inset + 2 dp.
     * For example, 48 px of inset at density 2.0 gives 48 + 4 = 52 px. The view's layout params
     * must be MarginLayoutParams or the cast throws.
     */
    private WindowInsetsCompat applyBottomInset(View v, WindowInsetsCompat insets) {
        final Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        final ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        mlp.bottomMargin = sb.bottom + (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2.0F, getResources().getDisplayMetrics());
        v.setLayoutParams(mlp);
        return insets;
    }

    /**
     * Pushes the content below the status bar and toolbar: top margin = status bar inset + action
     * bar height + 5 dp in portrait or 10 dp in landscape. At density 2.0, a 48 px status bar with
     * a 56 dp action bar gives 48 + 112 + 10 = 170 px in portrait.
     */
    private WindowInsetsCompat applyTopInset(View v, WindowInsetsCompat insets) {
        final Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        final Insets s = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        final ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) v.getLayoutParams();

        int menuBarHeight = 0;
        final TypedValue tv = new TypedValue();
        // If the theme does not resolve the action bar size attribute, the height counts as 0 and
        // only the status bar and offset remain.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            menuBarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, getResources().getDisplayMetrics());
        }
        final int visualOffset = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 10 : 5,
                getResources().getDisplayMetrics());

        mlp.topMargin = s.top + (menuBarHeight + visualOffset);
        mlp.bottomMargin = sb.bottom;
        v.setLayoutParams(mlp);
        return insets;
    }


    private void setupViews(final ImageView homeButton) {
        // With banners hidden or ads disabled the frame is emptied and removed from the layout
        // before attachBannerLayout runs below.
        if (bannerHidden || adsDisabled) {
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                if (adFrame != null) {
                    adFrame.removeAllViews();
                    adFrame.setVisibility(View.GONE);
                }
            }
        }

        if (adFrame != null) {
            adManager.attachBannerLayout(baseContext, activity, adsDisabled, adFrame);
            adFrame.setBackgroundColor(accentColor);
        }

        // bookId, the key the database queries use, is looked up from the book's position. If no
        // entry is found, the previous bookId stays.
        ChapterInfo book = currentState.getVerseEntry(baseContext, bookIndex);
        if (book != null) bookId = book.getBookId();
        // A non-zero verse index asks onChapterLoaded to scroll to that verse once the list is
        // filled.
        if (verseIndex != 0) {
            scrollPending = true;
        }

        if (homeButton != null) homeButton.setOnClickListener(this::openHomeActivity);
        if (prevBookButton != null) prevBookButton.setOnClickListener(this::onPrevClick);
        if (nextBookButton != null) nextBookButton.setOnClickListener(this::onNextIconClick);
        if (speakButton != null) speakButton.setOnClickListener(this::onSpeakClick);
        if (subtitleView != null) {
            subtitleView.setOnClickListener(this::onChapterModalClick);
        }
        if (versesView != null) {
            // The swipe listener is attached to the list itself, so horizontal flings anywhere
            // over the verses can change the chapter.
            versesView.setOnTouchListener(new SwipeTouchListener(baseContext));
        }

        headerTitleView = settingsHelper.createDefaultTextView(baseContext, "");
        if (headerTitleView != null) headerTitleView.setTypeface(typefaceObj);
        final LayoutInflater li =
                (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        // The arrow row is inflated with no parent and becomes the last section of the
        // ConcatAdapter through secondaryAdapter.
        final View buttonsView = li.inflate(R.layout.texver, null, false);
        // Assigns prevVerseButton and nextVerseButton. updateNavigationButtons uses them without
        // null checks, so this must run before the first chapter finishes loading.
        bindHeaderButtons(buttonsView);
        if (headerTitleView != null) {
            primaryAdapter = new SingleViewAdapter(headerTitleView);
        }
        secondaryAdapter = new SingleViewAdapter(buttonsView);
        setupBackPressed();
        // Both wrapper adapters exist at this point, so updateAdapter in onChapterLoaded can
        // combine them with the verse adapter.
        loadChapter();
        // Inflates the verse action sheet ahead of time, so it is usually ready for the first
        // verse tap.
        showBottomSheet();
        // Builds the power-menu icons on a background thread; the menu itself is then built on the
        // UI thread.
        preloadIcons(baseContext);
        if (menuButton != null) {
            menuButton.setOnClickListener(this::onMenuButtonClick);
        }
    }

    // Horizontal swipes on the verse list move to the previous or next chapter.
    private class SwipeTouchListener implements View.OnTouchListener {
        final Context mContext;
        float startX, startY;

        SwipeTouchListener(final Context context) {
            super();
            mContext = context;
        }

        /**
         * A horizontal swipe counts when its distance beats the vertical drift and 50 px. Down at
         * (300, 400) and up at (200, 420) gives deltaX = -100 and deltaY = 20, a leftward swipe to
         * the next chapter. Returning false lets the list still scroll and deliver clicks.
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(final View view, final MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startX = event.getX();
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    final float endX = event.getX();
                    final float endY = event.getY();
                    final float deltaX = endX - startX;
                    final float deltaY = Math.abs(endY - startY);
                    if (Math.abs(deltaX) > deltaY && Math.abs(deltaX) > 50) {
                        if (endX > startX) {
                            // The arrows' enabled state, maintained by updateNavigationButtons, is
                            // what stops a swipe past the first or last chapter of the Bible.
                            if (prevBookButton != null && prevBookButton.isEnabled()) {
                                // stopSpeech(1) halts the engine but leaves speaking set, so
                                // chapter reading carries on into the newly loaded chapter.
                                stopSpeech(1);
                                changeChapter("prev");
                            }
                        } else if (nextBookButton != null && nextBookButton.isEnabled()) {
                            stopSpeech(1);
                            changeChapter("next");
                        }
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * The header row's next arrow. Like the other arrows it stops speech with id 1, so chapter
     * reading resumes on the new chapter.
     */
    private void onNextClick(View view) { stopSpeech(1); changeChapter("next"); }
    /**
     * Animates the bottom bar back into view; any exception is sent to Crashlytics instead of
     * escaping.
     */
    private void restoreBottomBar() {
        try {
            settingsHelper.setVisibilityAnimated(linearLayoutBottom, View.VISIBLE);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void onPrevClick(View view) { stopSpeech(1); changeChapter("prev"); }

    /**
     * Jumps to list position 0, the chapter title row, then shows the bottom bar 200 ms later. The
     * runnable is stored in pendingTask so onDestroy can remove it from the list.
     */
    private void onScrollTopClick(View view) {
        versesView.scrollToPosition(0);
        versesView.postDelayed(pendingTask = () -> restoreBottomBar(), 200L);
    }

    /**
     * Three cases. If the engine is speaking it is stopped, and the flags and button colour are
     * reset. If the engine is ready the chapter is read. Otherwise a new engine is built with
     * choice 1, which reads the chapter once initialisation succeeds.
     */
    private void onSpeakClick(View view) {
        if (ttsRef != null && ttsRef.get() != null && ((TextToSpeech) ttsRef.get()).isSpeaking()) {
            ((TextToSpeech) ttsRef.get()).stop();
            speaking = false;
            speakingVerse = false;
            speakButton.setColorFilter(accentColor);
            if (adapter != null) {
                // The verse adapter is told to show its hidden state again and row 0 is redrawn.
                // The adapter's handling of this is not part of this class.
                adapter.setHidden(false);
                adapter.notifyItemChanged(0);
            }
        } else if (ttsReady) {
            startSpeakChapter(verseList);
        } else {
            startSpeechInit(1, "", "");
        }
    }

    private void onNextIconClick(View view) { stopSpeech(1); changeChapter("next"); }
    private void onPrevVerseClick(View view) { stopSpeech(1); changeChapter("prev"); }
    private void onChapterModalClick(View view) { ChapterPicker.INSTANCE.showChapterPicker(baseContext, bookIndex, bookName); }
    private void openHomeActivity(View view) {
        Intent i = new Intent(this, CitieFlying.class);
        // stopSpeech(0) also clears speaking, so reading does not restart after leaving for the
        // home screen.
        stopSpeech(0);
        settingsHelper.startActivityDebounced(this, i);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onResume() {
        super.onResume();
        // Joins the application's refreshable list, so refresh can reach this screen while it is
        // in the foreground; onPause leaves the list again.
        BibleApplication.addRefreshable(this);
        if (adManager != null) {
            adManager.resumeAds(this);
        }

        if (speaking || speakingVerse) {
            speakButton.setColorFilter(speakingColor);
        }

        // Applies note, mark, favourite and note-date changes made on other screens. Because of
        // short-circuiting, consumeDirty is not called while the adapter or list is missing, so a
        // pending change waits for a later resume.
        if (adapter != null && verseList != null && AdConfigStore.INSTANCE.consumeDirty()) {
            for (Object o : verseList) {
                VerseItem verseItem = (VerseItem) o;
                VerseDetail details = AdConfigStore.INSTANCE.get(
                        verseItem.getBook(), verseItem.getChapter(), verseItem.getVerse());
                if (details != null) {
                    verseItem.setNote(details.getNote());
                    verseItem.setMark(details.getMark());
                    verseItem.setFlagged(details.isFlagged());
                    verseItem.setNoteDate(details.getNoteDate());
                }
            }
            adapter.notifyDataSetChanged();
        }

        // The "psvkfOxes" flag asks for audio settings to be reloaded: language, voice and the
        // bookmarks toggle are read again and ttsReady is cleared, forcing a fresh engine on the
        // next listen request. The finally block clears the flag even if reading a preference
        // throws.
        try {
            if (prefs.getBoolean("psvkfOxes", false)) {
                if (defaultPrefs == null) {
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                }
                audioLang = defaultPrefs.getString("pref_audio_lang", getString(R.string.language));
                audioVoices = defaultPrefs.getString("pref_audio_voices", null);
                showBookmarks = prefs.getBoolean("yattainCease", true);
                ttsReady = false;
            }
        } finally {
            prefs.edit().putBoolean("psvkfOxes", false).apply();
        }

        final String checkFont = settingsHelper.getFontType(baseContext);
        // A font changed elsewhere is applied to the existing adapter and title without rebuilding
        // the list. The typeface may come back null, in which case the adapter keeps its old one.
        if (!checkFont.equals(fontName)) {
            fontName = checkFont;
            final Typeface typeface = settingsHelper.getTypefaceByName(checkFont);
            if (adapter != null && typeface != null) {
                adapter.setTypeface(typeface);
            }
            if (headerTitleView != null) {
                headerTitleView.setTypeface(typeface);
            }
        }

        final int themeColor = settingsHelper.getThemeColor(this, "inbeAupb");
        // A changed theme colour rebuilds the whole activity through recreate. The else branch,
        // which dismisses the bottom sheet and reloads the ad, runs only when the colour is
        // unchanged.
        if (themeColor != accentColor) {
            recreate();
        } else {
            BibleApplication.readingActive = true;
            if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
                bottomSheetDialog.dismiss();
            }
            if (adFrame == null) {
                adFrame = findViewById(R.id.adContainer);
            }
            if (adFrame != null) {
                final FrameLayout frame = adFrame;
                // Posting to the frame defers the ad check until after the next layout pass, when
                // isShown and the child views reflect the resumed screen.
                frame.post(() -> loadAdAfterLayout(frame));
            }
        }
    }

    /**
     * Shows a cancellable progress dialog, reads the audio settings and replaces the engine with a
     * new one. choice 1 reads the chapter and choice 2 reads one verse, with title holding the
     * verse text and text the verse number. Any other choice only closes the dialog once
     * initialisation finishes.
     */
    private void startSpeechInit(int choice, String title, String text) {
        final LinearLayout layout = new LinearLayout(baseContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 50);

        final ProgressBar mProgress = new ProgressBar(baseContext);
        mProgress.setPadding(0, 50, 0, 50);
        mProgress.setIndeterminateTintList(
                ColorStateList.valueOf(accentColor)
        );
        layout.addView(mProgress);

        // On mobile data the dialog adds a bold line with the mb_msg string under the spinner.
        if (appHelper.isMobileData(baseContext)) {
            final TextView mb = new TextView(baseContext);
            mb.setPadding(0, 30, 0, 0);
            mb.setGravity(Gravity.CENTER);
            mb.setText(getResources().getString(R.string.mb_msg));
            mb.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    baseContext.getResources().getDimension(R.dimen.default_text_size));
            mb.setTypeface(mb.getTypeface(), Typeface.BOLD);
            layout.addView(mb);
        }

        // A non-empty text argument means a single verse, so for choice 2 the dialog is titled
        // listen_verse; chapter reads pass "" and get listen_chapter.
        String title_ = (text != null && !text.isEmpty())
                ? getResources().getString(R.string.listen_verse)
                : getResources().getString(R.string.listen_chapter);
        loadingDialog = new AlertDialog.Builder(baseContext, R.style.AlertDialogCustom)
                .setTitle(title_)
                .setMessage(getResources().getString(R.string.download_speech))
                .setView(layout)
                .setCancelable(true)
                .create();
        // The dialog is created regardless but shown only while the activity is not finishing.
        if (activity != null && !(activity.isFinishing())) {
            loadingDialog.show();
        }

        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }
        audioLang = defaultPrefs.getString("pref_audio_lang", getString(R.string.language));
        audioVoices = defaultPrefs.getString("pref_audio_voices", null);
        speechRate = defaultPrefs.getInt("pref_audio_speed", 0);
        pitchRate = defaultPrefs.getInt("pref_audio_voice", 0);

        // Converts the stored tenths into engine rates. 0 keeps the default 1.1 for speed and 0.8
        // for pitch, and a stored 15 becomes 1.5.
        if (speechRate == 0.0) {
            speechRate = 1.1;
        } else {
            speechRate = (float) speechRate / 10.0F;
        }
        if (pitchRate == 0.0) {
            pitchRate = 0.8;
        } else {
            pitchRate = (float) pitchRate / 10.0F;
        }

        // The previous engine is stopped and shut down before the reference is replaced, so a
        // repeated listen request does not leave two engines running.
        if (ttsRef != null && ttsRef.get() != null) {
            ((TextToSpeech) ttsRef.get()).stop();
            ((TextToSpeech) ttsRef.get()).shutdown();
        }
        // The engine is bound to the package named in the constructor. Its init callback forwards
        // choice, title and text to onTtsInit, so the requested playback starts as soon as
        // initialisation succeeds.
        ttsRef =
                new SoftReference<>(
                        new
                                TextToSpeech(getApplicationContext(),
                                status -> onTtsInit(choice, title, text, status),
                                "com.google.android.tts"));

        // The progress listener is attached right after construction, before initialisation
        // completes. It is also kept in speechListenerObj, which onPause and onStop clear.
        if (ttsRef.get() != null) {
            speakStep = 0;
            ((TextToSpeech) ttsRef.get()).setOnUtteranceProgressListener(
                    speechListenerObj = new UtteranceProgressListener() {
                        // Restores the idle colour of the speaker button.
                        private void e() { speakButton.setColorFilter(accentColor); }
                        // Scrolls so that the row just before currentVerse is at the top. With
                        // currentVerse at 5, position 4 is aligned to the top edge. Errors are
                        // logged instead of thrown, since this runs from a posted task.
                        private void f() {
                            try {
                                final LinearLayoutManager layoutManager =
                                        (LinearLayoutManager) versesView.getLayoutManager();
                                if (layoutManager != null) {
                                    layoutManager.scrollToPositionWithOffset(
                                            Math.max(0, currentVerse - 1), 0);
                                }
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                        // Runs once the whole queue has played. If the next-chapter arrow is
                        // enabled, speaking is kept true and changeChapter loads the next chapter,
                        // whose onChapterLoaded restarts reading. At the last chapter of the last
                        // book playback ends and the button returns to its idle colour.
                        private void g() {
                            try {
                                if (nextBookButton.isEnabled()) {
                                    speaking = true;
                                    changeChapter("next");
                                } else {
                                    speaking = false;
                                    speakButton.setColorFilter(accentColor);
                                }
                            } catch (Exception ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                            }
                        }
                        // Error handling on the UI thread: resets the speech state, closes the
                        // loading dialog, shows the first tts_v message and restores the button.
                        private void h() {
                            speakStep = 0;
                            ttsReady = false;
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            settingsHelper.showToast(activity,
                                    getResources().getStringArray(R.array.tts_v)[0], Toast.LENGTH_LONG,
                                    Gravity.CENTER);
                            speakingVerse = false;
                            speakButton.setColorFilter(accentColor);
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // "SilenceFinalVerse" closes single-verse playback queued by
                            // speakVerse, so the verse flag is cleared and the button is
                            // recoloured on the UI thread.
                            if (utteranceId.equals("SilenceFinalVerse")) {
                                speakingVerse = false;
                                activity.runOnUiThread(this::e);
                            }
                            // Every finished utterance is counted, silences included, so the
                            // totals line up with the increments in startSpeakChapter.
                            utterancesDone++;
                            // A "SilenceVerse" pause follows each spoken verse, so currentVerse
                            // moves one row and the scroll runs 150 ms later on the list's queue.
                            if (utteranceId.equals("SilenceVerse")) {
                                currentVerse++;
                                versesView.postDelayed(pendingTask = this::f, 150L);
                            }
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            // When the finished count reaches the queued count the chapter is
                            // over, and the next-chapter step g runs 3 seconds later.
                            if (utterancesDone == utterancesQueued) {
                                versesView.postDelayed(pendingTask = this::g, 3000L);
                            }
                        }

                        @Override
                        public void onError(String utteranceId) {
                            // Errors reported after the activity has finished or been destroyed
                            // are ignored, so nothing is posted to a dead screen.
                            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                                return;
                            }
                            activity.runOnUiThread(this::h);
                        }

                        @Override
                        public void onRangeStart(String utteranceId, int start, int end, int frame) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }

                        @Override
                        public void onStart(String utteranceId) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                        }
                    });
        }
    }

    /**
     * Rebuilds the menu when it is missing or marked stale by onMenuOption, then drops it down 370
     * px to the left of the button's left edge.
     */
    @SuppressLint("RestrictedApi")
    private void onMenuButtonClick(View view) {
        if (powerMenu == null || menuNeedsRebuild) {
            powerMenu = buildPowerMenu();
            menuNeedsRebuild = false;
        }
        powerMenu.showAsDropDown(menuButton, -370, 0);
    }

    /**
     * Callback for the asynchronous inflation started by showBottomSheet. It creates the sheet
     * once, only while the activity is alive, and tints the five action icons with the accent
     * colour. The sheet is shown later by showVerseActions; its clicks are handled by
     * egoingsProfess, which branches on the view id.
     */
    private void setupBottomSheet(final View view, final int resource,
                                  final ViewGroup root) {
        if (bottomSheetDialog != null) return;
        if (isFinishing() || isDestroyed()) return;

        bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(view);
        ColorStateList colorStateList =
                ColorStateList.valueOf(accentColor);

        final ImageView iconFavorite = view.findViewById(R.id.iconFavorite);
        final ImageView iconCopy = view.findViewById(R.id.iconCopy);
        final ImageView iconNotes = view.findViewById(R.id.iconNotes);
        final ImageView iconShare = view.findViewById(R.id.iconShare);
        final ImageView iconShareImage = view.findViewById(R.id.iconShareImage);
        if (iconFavorite != null) iconFavorite.setImageTintList(colorStateList);
        if (iconCopy != null) iconCopy.setImageTintList(colorStateList);
        if (iconNotes != null) iconNotes.setImageTintList(colorStateList);
        if (iconShare != null) iconShare.setImageTintList(colorStateList);
        if (iconShareImage != null) iconShareImage.setImageTintList(colorStateList);
    }

    private void showBottomSheet() {
        // Skips inflation when a sheet already exists. The inflation runs off the UI thread and
        // setupBottomSheet receives the view on the main thread.
        if (bottomSheetDialog != null) return;
        final AsyncLayoutInflater mInflater =
                new AsyncLayoutInflater(this);
        mInflater.inflate(R.layout.speven, null, this::setupBottomSheet);
    }

    @SuppressLint("RestrictedApi")
    private void showTopToast(int resource) {
        // Shows the given string resource as a long snackbar on the content root; used by
        // onNewIntent after a note is saved or removed.
        toastHelper.showSnackbar(baseContext, rootViewGroup,
                String.valueOf(getResources().getText(resource)),
                "LONG", 2);
    }

    /**
     * Shows the first entry of the tts_v array as a long centred toast; called when the engine is
     * not ready.
     */
    private void showTtsUnavailable() {
        settingsHelper.showToast(activity,
                getResources().getStringArray(R.array.tts_v)[0], Toast.LENGTH_LONG,
                Gravity.CENTER);
    }

    /**
     * Greys out and disables both previous arrows at chapter 1 of book 1, and both next arrows at
     * the last chapter of the last book. The swipe handler and the speech auto-advance check
     * isEnabled, so this also stops them at the ends.
     */
    private void updateNavigationButtons() {
        if (bookIndex == 1 && chapterIndex == 1) {
            prevBookButton.setColorFilter(disabledColor);
            prevBookButton.setEnabled(false);
            prevVerseButton.setColorFilter(disabledColor);
            prevVerseButton.setEnabled(false);
        } else {
            prevBookButton.setColorFilter(accentColor);
            prevBookButton.setEnabled(true);
            prevVerseButton.setColorFilter(accentColor);
            prevVerseButton.setEnabled(true);
        }
        if (bookIndex == bookTotal && chapterIndex == chapterCount) {
            nextBookButton.setColorFilter(disabledColor);
            nextBookButton.setEnabled(false);
            nextVerseButton.setColorFilter(disabledColor);
            nextVerseButton.setEnabled(false);
        } else {
            nextBookButton.setColorFilter(accentColor);
            nextBookButton.setEnabled(true);
            nextVerseButton.setColorFilter(accentColor);
            nextVerseButton.setEnabled(true);
        }
    }

    /**
     * Brings the bottom bar back over 300 ms and plays the chapter-change animation on the list
     * while the new chapter loads.
     */
    private void animateChapterChange() {
        if (linearLayoutBottom != null) {
            settingsHelper.animateVisibility(linearLayoutBottom, View.VISIBLE, 300L);
        }
        final Animation out = AnimationUtils.loadAnimation(baseContext,
                R.anim.hyper_space_jump);
        versesView.startAnimation(out);
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onContextMenuClosed(Menu menu) {
        // Clears the selection flags after the menu closes, so the next context menu starts with
        // the plain verse-text choices.
        super.onContextMenuClosed(menu);
        verseTextSelected = false;
        commentSelected = false;
        noteSelected = false;
        commentTextSelected = false;
    }

    private void preloadIcons(Context context) {
        // The Context argument is not used. A plain thread runs preloadDrawables, which is why
        // drawableCache is locked.
        new Thread(this::preloadDrawables).start();
    }

    /**
     * Called from a task posted by onCreateOptionsMenu. It adds a collapsible search action backed
     * by a SearchView and a second item with id 3 whose action view opens this activity's context
     * menu when clicked. Nothing is added once the activity is finishing.
     */
    private void buildOptionsMenu(Menu menu) {
        if (isFinishing() || isDestroyed()) return;

        MenuCompat.setGroupDividerEnabled(menu, true);
        searchItemObj = menu.add(0, R.id.action_search, 0, R.string.menu_search);
        searchItemObj.setIcon(R.drawable.ic_search_white_24);
        searchItemObj.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM |
                        MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        if (toolbarObj != null) {
            searchViewObj = new SearchView(toolbarObj.getContext());
            searchItemObj.setActionView(searchViewObj);
        }

        if (searchViewObj != null) {
            // The hint ends with the current book and chapter; for book "John" at chapter 3 it
            // ends in " John 3...".
            searchViewObj.setQueryHint(
                    getString(R.string.search_placeholder)
                            + " " + bookName + " " + chapterIndex + "...");
            if (searchManager != null && searchableInfo != null) {
                searchViewObj.setSearchableInfo(searchableInfo);
            }
            searchViewObj.setSubmitButtonEnabled(true);
            searchViewObj.setOnQueryTextListener(DecreeBroke.this);

            final MenuItem dailyItem = menu.add(0, 3, 0, R.string.bible_checker);
            dailyItem.setActionView(R.layout.spoke);
            dailyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            final View view1 = dailyItem.getActionView();
            if (view1 != null) {
                // Registering the action view lets openContextMenu on it reach
                // onCreateContextMenu, which builds the chapter options menu only when the view's
                // id is R.id.mainOptions.
                registerForContextMenu(view1);
                view1.setOnClickListener(this::openContextMenu);
            }
            // The collapse listener is attached only when a SearchView was created, because it
            // undoes search results shown through that view.
            searchItemObj.setOnActionExpandListener(new SearchExpandListener());
        }
    }

    // Restores the full chapter list when the search view is closed.
    private class SearchExpandListener implements MenuItem.OnActionExpandListener {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        /**
         * Collapsing the search view ends the search and rebuilds the adapter from verseList, the
         * full chapter that searches never replace. Returning true lets the collapse go ahead.
         */
        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            searchActive = false;
            adapter = createAdapter(showComments, showNotes, showNumbers, showBookmarks, verseList);
            updateAdapter();
            return true;
        }
    }

    @Override
    public boolean onQueryTextSubmit(final String newText) {
        // Returning false leaves submit handling to the SearchView itself; filtering happens as
        // the text changes.
        return false;
    }


    /**
     * Handles clicks in the verse action sheet. It reads the verse that showVerseActions stored in
     * prefs, finds its VerseItem and then marks, favourites, edits notes, copies, shares or shares
     * as an image according to the clicked view's id. Nothing runs while prefs or currentState is
     * missing.
     */
    public void egoingsProfess(final View view) {
        if (prefs == null || currentState == null) return;
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }

        // The verse number stored by showVerseActions is 1-based and defaults to 1.
        final int verNum = prefs.getInt("syourseWealthber", 1);
        // These keys hold the book and chapter written by showVerseActions.
        final int savedBookId = prefs.getInt("obedienTenonsColores", 1);
        final int savedChapter = prefs.getInt("tabernacIncreaseColores", 1);

        // Verse n maps to index n - 1. A stored verse 5 with only 4 loaded verses yields null, and
        // then the marking and favourite branches do nothing.
        if (verseList != null && verNum > 0 && (verNum - 1) < verseList.size()) {
            selectedVerseItem = (VerseItem) verseList.get(verNum - 1);
        } else {
            selectedVerseItem = null;
        }

        final String verseText = prefs.getString("ver_text", "");
        prefs.getInt("ver_position_color", 0);

        final String verseText_ = settingsHelper.buildShareText(baseContext,
                "Other", bookName,
                String.valueOf(chapterIndex),
                String.valueOf(verNum), verseText);

        final int viewId = view.getId();
        // appHelper maps the view id to a key. A non-null key takes the marking branch, while null
        // falls through to the icon and button ids below.
        final String color = appHelper.getSourceKeyById(viewId);
        if (color != null) {
            if (selectedVerseItem != null) {
                final int newColor = appHelper.getSourceIndex(color);
                final int color2;
                if (selectedVerseItem.getMark() == 0) color2 = newColor;
                else color2 = 0;
                currentState.saveVerseMark(savedBookId, savedChapter, verNum, newColor);
                selectedVerseItem.setMark(color2);
                if (adapter != null) {
                    adapter.refreshItem(verNum, selectedVerseItem);
                }
                if (color2 != 0) {
                    toastHelper.showSnackbar(
                            baseContext,
                            rootViewGroup,
                            String.valueOf(
                                    getResources()
                                            .getText(R.string.verse_marked)),
                            "SHORT",
                            3
                    );
                }
            }
        } else {
            // Icon and button ids share a branch, so the same action can be reached from both
            // kinds of view in the sheet.
            if (viewId == R.id.iconFavorite || viewId == R.id.btnFavorite) {
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Bottom menu", "Favorites");
                }
                if (selectedVerseItem != null) {
                    // The flag is toggled in storage and the in-memory item is flipped to match,
                    // so the row redraws without a reload. The snackbar follows the old value:
                    // false shows favourite_added.
                    boolean isFavPrev = selectedVerseItem.isFlagged();
                    currentState.toggleVerseFlag(savedBookId, savedChapter, verNum);
                    selectedVerseItem.setFlagged(!isFavPrev);
                    if (!isFavPrev) {
                        toastHelper.showSnackbar(
                                baseContext,
                                rootViewGroup,
                                getString(R.string.favorite_added),
                                "SHORT",
                                1
                        );
                    } else {
                        toastHelper.showSnackbar(
                                baseContext,
                                rootViewGroup,
                                getString(R.string.favorite_removed),
                                "SHORT",
                                1
                        );
                    }
                    if (adapter != null) {
                        adapter.refreshItem(verNum, selectedVerseItem);
                    }
                }
            } else if (viewId == R.id.iconNotes || viewId == R.id.btnNotes) {
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Bottom menu", "Notes");
                }
                // Notes use the current chapter's bookId and chapterIndex, not the stored book and
                // chapter keys.
                VerseMenuDialog.INSTANCE.showVerseMenu(
                        baseContext, bookId, chapterIndex, verNum, "Vers");
            } else if (viewId == R.id.iconCopy || viewId == R.id.btnCopy) {
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Copy");
                }
                // Copies the raw "ver_text" value, without the share formatting that the
                // context-menu copy applies.
                final ClipboardManager clipboardManager =
                        (ClipboardManager)
                                getApplicationContext()
                                        .getSystemService(Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    final ClipData clip =
                            ClipData.newPlainText(getResources().getText(R.string.my_label),
                                    verseText);
                    clipboardManager.setPrimaryClip(clip);
                    toastHelper.showSnackbar(
                            baseContext,
                            rootViewGroup,
                            String.valueOf(
                                    getResources().getText(R.string.content_copied)),
                            "SHORT",
                            0
                    );
                }
            } else if (viewId == R.id.iconShare || viewId == R.id.btnShare) {
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Share");
                }
                final Intent txtIntent = new Intent();
                txtIntent.setAction(Intent.ACTION_SEND);
                txtIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_share));
                txtIntent.putExtra(Intent.EXTRA_TEXT, verseText_);
                txtIntent.setType("text/plain");
                // stopSpeech(0) ends chapter reading entirely before another app takes the
                // foreground.
                stopSpeech(0);
                startActivity(
                        Intent.createChooser(txtIntent,
                        getResources().getString(R.string.share_chapter)));
            } else if (viewId == R.id.iconShareImage || viewId == R.id.btnShareImage) {
                if (analytics != null) {
                    analytics.logEvent("Chapter", "Menu", "Share as img");
                }
                stopSpeech(0);
                // A background image is picked at random the first time and then reused for later
                // image shares from this screen.
                if (themeId == 0) {
                    themeId = imageHelper.randomBackgroundId(baseContext);
                }
                settingsHelper.openVerseActivity(baseContext, "Verse",
                        chapterCount, verseText, bookName,
                        verNum, chapterIndex, bookIndex, themeId);
            }
        }
        view.setSelected(true);
    }

    /**
     * An empty query restores the full chapter and ends the search. A query shorter than 3
     * characters searches nothing and leaves the list unchanged: "lo" does nothing, "lov" starts a
     * search on a new thread. A null query is treated as "" and also does nothing.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        searchActive = true;
        searchQuery = newText;
        if (newText != null && newText.isEmpty()) {
            adapter = createAdapter(showComments, showNotes, showNumbers,
                    showBookmarks, verseList);
            updateAdapter();
            searchActive = false;
        } else {
            if (newText == null) {
                newText = "";
            }
            if (newText.length() >= 3) {
                final String query = newText;
                new Thread(() -> searchVerses(query)).start();
            }
        }
        return true;
    }

    /**
     * Builds one of two menus. A view with id R.id.mainOptions gets the chapter options, with
     * titles that reflect the current toggles. Any other view gets the verse menu, tuned to the
     * verse in selectedHolder. Exceptions from missing menu items are logged instead of crashing
     * the menu.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View
            view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater mi = getMenuInflater();

        if (view.getId() == R.id.mainOptions) {
            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                mi.inflate(R.menu.chapter_options, menu);
                MenuItem commentsItem = menu.findItem(R.id.optShowComment);
                MenuItem notesItem = menu.findItem(R.id.optShowNotes);
                MenuItem numbersItem = menu.findItem(R.id.optShowVerseNumbers);
                MenuItem bookmarksItem = menu.findItem(R.id.opBookmarks);
                // A toggle whose content is currently shown gets the matching hide title.
                if (showComments) {
                    commentsItem.setTitle(getResources().getString(R.string.hide_comments)); }
                if (showNotes) {
                    notesItem.setTitle(getResources().getString(R.string.hide_notes)); }
                if (showNumbers) {
                    numbersItem.setTitle(getResources().getString(R.string.hide_verse_numbers)); }
                // In mode 2 the bookmarks item is titled with the grid mode string.
                if (modType == 2) {
                    bookmarksItem.setTitle(getResources().getString(R.string.grid_mode));
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        } else {
            try {
                MenuCompat.setGroupDividerEnabled(menu, true);
                mi.inflate(R.menu.verse_options, menu);
                MenuItem mFav = menu.findItem(R.id.opFav);
                MenuItem mColor = menu.findItem(R.id.opColor);
                MenuItem mwa = menu.findItem(R.id.opwa);
                MenuItem mCard = menu.findItem(R.id.opCard);
                MenuItem mCopyCM = menu.findItem(R.id.opCopyCommentary);
                MenuItem mListen = menu.findItem(R.id.opListen);

                final VerseListAdapter.VerseViewHolder itemHolder = selectedHolder;
                if (itemHolder != null) {
                    // The holder's verse number picks the VerseItem; an out-of-range number leaves
                    // it null, so the note and favourite titles keep their inflated text.
                    if (verseList != null && itemHolder.verseNumber > 0
                            && (itemHolder.verseNumber - 1) < verseList.size()) {
                        selectedVerseItem = (VerseItem) verseList.get(itemHolder.verseNumber - 1);
                    } else {
                        selectedVerseItem = null;
                    }

                    final String commentText =
                            String.valueOf(itemHolder.crossRefView.getText());
                    String note = "";
                    if (selectedVerseItem != null) {
                        note = selectedVerseItem.getNote();
                    }

                    // Copy commentary is hidden when the comment source resource is "0", or when
                    // the row's cross-reference text is empty or reads the same as the
                    // content_copied string.
                    if (getResources().getString(R.string.comment_source)
                            .equals("0"))
                        mCopyCM.setVisible(false);
                    if (commentText.isEmpty() || commentText.contentEquals(
                            baseContext.getResources().getText(R.string.content_copied)))
                        mCopyCM.setVisible(false);

                    if (selectedVerseItem != null) {
                        // The note item reads edit_note only when the f_wiki resource is "1" and
                        // the verse has a note that differs from the no_comment text; otherwise it
                        // reads add_note.
                        if (baseContext.getResources().getString(R.string.f_wiki).equals("1")
                                && note != null && !note.isEmpty()
                                && !note.equals(baseContext.getResources().getString(R.string.no_comment))) {
                            mCard.setTitle(getResources().getText(R.string.edit_note));
                        } else {
                            mCard.setTitle(getResources().getText(R.string.add_note));
                        }
                    }
                    // The share item for the messaging app is visible only when appHelper reports
                    // that app as installed.
                    mwa.setVisible(appHelper.isWhatsAppInstalled(baseContext));
                    if (selectedVerseItem != null) {
                        if (selectedVerseItem.isFlagged()) {
                            mFav.setTitle(
                                    getResources().getText(R.string.remove_fav));
                        } else {
                            mFav.setTitle(
                                    getResources().getText(R.string.add_fav));
                        }
                    }

                    // A row background colour that is neither the default highlight nor the accent
                    // counts as a highlighted verse, so the menu offers remove_highlight.
                    int verseHighlight = highlightColor;
                    final Drawable background = itemHolder.itemView.getBackground();
                    if (background instanceof ColorDrawable) {
                        verseHighlight = ((ColorDrawable) background).getColor();
                    }
                    if (verseHighlight != highlightColor && verseHighlight != accentColor) {
                        mColor.setTitle(getResources().getText(R.string.remove_highlight));
                    } else {
                        mColor.setTitle(getResources().getText(R.string.highlight));
                    }

                    // The listen item offers stop_listening while either chapter or verse playback
                    // is active.
                    if (!speaking && !speakingVerse) {
                        mListen.setTitle(getResources().getText(R.string.listen_verse));
                    } else {
                        mListen.setTitle(getResources().getText(R.string.stop_listening));
                    }
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation goes through the back dispatcher, so the callback from setupBackPressed
        // runs, including its return to HandsSurel for reminder arrivals.
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wires the arrows and the scroll-to-top button in the row shown at the end of the list. Both
     * arrows are tinted here; updateNavigationButtons later changes their tint and enabled state
     * together with the bottom arrows.
     */
    private void bindHeaderButtons(final View buttonsView) {
        prevVerseButton = buttonsView.findViewById(R.id.prevVerse);
        nextVerseButton = buttonsView.findViewById(R.id.nextVerse);
        final ImageView scrollTopView = buttonsView.findViewById(R.id.scrollTop);
        if (prevVerseButton != null) {
            prevVerseButton.setColorFilter(accentColor);
            prevVerseButton.setOnClickListener(this::onPrevVerseClick);
        }
        if (nextVerseButton != null) {
            nextVerseButton.setColorFilter(accentColor);
            nextVerseButton.setOnClickListener(this::onNextClick);
        }
        if (scrollTopView != null) {
            scrollTopView.setColorFilter(accentColor);
            scrollTopView.setOnClickListener(this::onScrollTopClick);
        }
    }

    /**
     * Returns one shared Drawable per resource id. buildPowerMenu calls setTint on the cached
     * object, so a tint stays on it for later menus. A null result is stored but reads back as a
     * miss, so the lookup is repeated on the next call.
     */
    private Drawable getCachedDrawable(int res) {
        synchronized (drawableCache) {
            Drawable d = (Drawable) drawableCache.get(res);
            if (d != null) return d;
            d = ContextCompat.getDrawable(baseContext, res);
            drawableCache.put(res, d);
            return d;
        }
    }

    /**
     * Builds the power menu once after the icons are preloaded, unless one already exists or the
     * activity is going away.
     */
    private void showPowerMenuIfNeeded() {
        if (powerMenu != null) return;
        if (isFinishing() || isDestroyed()) return;
        powerMenu = buildPowerMenu();
        menuNeedsRebuild = false;
    }

    /**
     * Assembles the dropdown menu. Chapters, text size, mode, notes and numbers come first, then
     * the comments and bookmarks toggles when their extras flags allow, and this order is what
     * menuItemListener's positions rely on. A drawable that fails to load drops its item from the
     * menu.
     */
    @SuppressLint("RestrictedApi")
    private CustomPowerMenu buildPowerMenu() {
        final Drawable chaptersDrawable = getCachedDrawable(R.drawable.ic_chapters);
        final Drawable textSizeDrawable = getCachedDrawable(R.drawable.ic_text_size);
        Drawable notesDrawable = getCachedDrawable(R.drawable.ic_notes);
        Drawable numbersDrawable = getCachedDrawable(R.drawable.ic_numbers);
        Drawable modeDrawable = getCachedDrawable(R.drawable.ic_list_mode);
        String modeLabel = getString(R.string.list_mode);
        // Mode 2 swaps in the grid icon and grid_mode label; any other modType keeps the list mode
        // pair.
        if (modType == 2) {
            modeDrawable = getCachedDrawable(R.drawable.ic_grid_mode);
            modeLabel = getString(R.string.grid_mode);
        }

        String notesLabel = getString(R.string.hide_notes);
        String numbersLabel = getString(R.string.hide_verse_numbers);

        DrawableLabel notesItem = null;
        DrawableLabel chaptersItem = null;
        if (chaptersDrawable != null) {
            chaptersDrawable.setTint(accentColor);
            chaptersItem = new DrawableLabel(chaptersDrawable, getString(R.string.chapters));
        }

        DrawableLabel textSizeItem = null;
        if (textSizeDrawable != null) {
            textSizeDrawable.setTint(accentColor);
            textSizeItem = new DrawableLabel(textSizeDrawable, getString(R.string.text_size));
        }

        DrawableLabel modeItem = null;
        if (modeDrawable != null) {
            modeDrawable.setTint(accentColor);
            modeItem = new DrawableLabel(modeDrawable, modeLabel);
        }

        // Turned-off toggles use the "off" icon with the show label and are left untinted, so they
        // look inactive next to the tinted items.
        if (!showNumbers) {
            numbersDrawable = getCachedDrawable(R.drawable.ic_numbers_off);
            numbersLabel = getString(R.string.show_verse_numbers);
        }

        DrawableLabel numbersItem = null;
        if (numbersDrawable != null) {
            if (showNumbers) {
                numbersDrawable.setTint(accentColor);
            }
            numbersItem = new DrawableLabel(numbersDrawable, numbersLabel);
        }

        if (!showNotes) {
            notesDrawable = getCachedDrawable(R.drawable.ic_notes_off);
            notesLabel = getString(R.string.show_notes);
        }

        if (notesDrawable != null) {
            if (showNotes) {
                notesDrawable.setTint(accentColor);
            }
            notesItem = new DrawableLabel(notesDrawable, notesLabel);
        }

        // Width from the full system display: a third of the width divided by 2.8, times 2.4 in
        // portrait (orientation 1) or 1.2 otherwise. A 1080 px wide portrait screen gives 1080 /
        // 2.8 * 2.4 = 925 px; a 2340 px landscape width gives about 1002 px.
        final int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        double base;
        double factor;
        if (orientation == 1) {
            base = screenWidth / 2.8;
            factor = 2.4;
        } else {
            base = screenWidth / 2.8;
            factor = 1.2;
        }
        int menuWidth = (int) (base * factor);

        // 4 dp converted to pixels, used as the menu's padding.
        int pMItemHeight = settingsHelper.dpToPx(baseContext, 4.0F);

        CustomPowerMenu.Builder builder = new
                CustomPowerMenu.Builder(
                baseContext,
                new
                        PowerMenuIconAdapter());
        if (chaptersItem != null) {
            builder.addItem(chaptersItem);
        }
        if (textSizeItem != null) {
            builder.addItem(textSizeItem);
        }
        if (modeItem != null) {
            builder.addItem(modeItem);
        }
        if (notesItem != null) {
            builder.addItem(notesItem);
        }
        if (numbersItem != null) {
            builder.addItem(numbersItem);
        }
        builder.setPadding(pMItemHeight);
        builder.setOnMenuItemClickListener(menuItemListener);
        builder.setAnimation(MenuAnimation.DROP_DOWN);
        builder.setMenuRadius(30.0F);
        builder.setMenuShadow(10.0F);
        builder.setAutoDismiss(true);
        builder.setWidth(menuWidth);
        // The builder gets the light highlight colour, but the built menu's background is then set
        // to black.
        builder.setBackgroundColor(highlightColor);

        // The comments toggle joins only when both extras flags are true, matching the check in
        // menuItemListener.
        if (BibleApplication.hasExtras && BibleApplication.extrasTextAvailable) {
            Drawable commentsDrawable = getCachedDrawable(R.drawable.ic_comments);
            String commentsLabel = getString(R.string.hide_comments);
            if (!showComments) {
                commentsDrawable = getCachedDrawable(R.drawable.ic_comments_off);
                commentsLabel = getString(R.string.show_comments);
            } else if (commentsDrawable != null) {
                commentsDrawable.setTint(accentColor);
            }
            if (commentsDrawable != null) {
                builder.addItem(new
                        DrawableLabel(commentsDrawable,
                        commentsLabel));
            }
        }

        // The bookmarks toggle depends on remote extras alone and always follows the comments item
        // when both are present.
        if (BibleApplication.hasRemoteExtras) {
            Drawable bookmarkDrawable = getCachedDrawable(R.drawable.ic_bookmarks);
            String bookmarkText = getString(R.string.bookmarks);
            if (!showBookmarks) {
                bookmarkDrawable = getCachedDrawable(R.drawable.ic_bookmarks_off);
                bookmarkText = getString(R.string.show_bookmarks);
            } else if (bookmarkDrawable != null) {
                bookmarkDrawable.setTint(accentColor);
            }
            if (bookmarkDrawable != null) {
                builder.addItem(new DrawableLabel(bookmarkDrawable, bookmarkText));
            }
        }
        CustomPowerMenu menu = builder.build();
        menu.setBackgroundColor(Color.BLACK);
        return menu;
    }

    /**
     * Toggles one display option and rebuilds the list: 1 comments, 2 notes, 3 verse numbers, 4
     * bookmarks. Each new value is written to prefs. Notes change only when currentState reports
     * user data; otherwise a snackbar shows the none string and nothing changes. Afterwards the
     * power menu is marked for rebuilding.
     */
    private void onMenuOption(int optionValue) {
        AbstractPowerMenu menu = powerMenu;
        if (menu != null && menu.isShowing()) {
            powerMenu.dismiss();
        }
        settingsHelper.animateVisibility(emptyView, View.GONE, 300L);
        MenuItem commentsItem = null;
        MenuItem notesItem = null;
        MenuItem numbersItem = null;
        // findItem returns null when the options menu holds no item with that id, which is why
        // each title update is guarded.
        if (optionsMenu != null) {
            commentsItem = optionsMenu.findItem(R.id.optShowComment);
            notesItem = optionsMenu.findItem(R.id.optShowNotes);
            numbersItem = optionsMenu.findItem(R.id.optShowVerseNumbers);
        }
        switch (optionValue) {
            case 1:
                if (showComments) {
                    showComments = false;
                    if (commentsItem != null) {
                        commentsItem.setTitle(getResources().getString(R.string.show_comments));
                    }
                } else {
                    showComments = true;
                    if (commentsItem != null) {
                        commentsItem.setTitle(getResources().getString(R.string.hide_comments));
                    }
                }
                prefs.edit().putBoolean("showComments", showComments).apply();
                break;
            case 2:
                if (!currentState.isUserDataPresent()) {
                    toastHelper.showSnackbar(
                            baseContext,
                            rootViewGroup,
                            String.valueOf(getResources().getText(R.string.none)),
                            "LONG",
                            2
                    );
                } else {
                    if (showNotes) {
                        showNotes = false;
                        if (notesItem != null) {
                            notesItem.setTitle(getResources().getString(R.string.show_notes));
                        }
                    } else {
                        showNotes = true;
                        if (notesItem != null) {
                            notesItem.setTitle(getResources().getString(R.string.hide_notes));
                        }
                    }
                    prefs.edit().putBoolean("showNotes", showNotes).apply();
                }
                break;
            case 3:
                if (showNumbers) {
                    showNumbers = false;
                    if (numbersItem != null) {
                        numbersItem.setTitle(getResources().getString(R.string.show_verse_numbers));
                    }
                } else {
                    showNumbers = true;
                    if (numbersItem != null) {
                        numbersItem.setTitle(getResources().getString(R.string.hide_verse_numbers));
                    }
                }
                prefs.edit().putBoolean("showNumbers", showNumbers).apply();
                break;
            case 4:
                showBookmarks = !showBookmarks;
                prefs.edit()
                        .putBoolean("yattainCease", showBookmarks)
                        .apply();
                break;
            default:
                break;
        }
        // A new adapter carries the changed flags; the old one is replaced by updateAdapter, and
        // the list fades back in over 650 ms.
        adapter = createAdapter(showComments, showNotes, showNumbers, showBookmarks, verseList);
        updateAdapter();
        settingsHelper.fadeInView(versesView, 650);
        menuNeedsRebuild = true;
    }

    /**
     * Displays search results. An empty list swaps the RecyclerView for the empty view and a
     * non-empty one swaps them back. verseList is untouched, so the full chapter can be restored
     * later.
     */
    private void updateVerseList(ArrayList verses) {
        if (isFinishing() || isDestroyed()) return;
        if (verses.isEmpty()) {
            settingsHelper.animateVisibility(versesView, View.GONE, 0L);
            settingsHelper.animateVisibility(emptyView, View.VISIBLE, 0L);
        } else {
            settingsHelper.animateVisibility(versesView, View.VISIBLE, 0L);
            settingsHelper.animateVisibility(emptyView, View.GONE, 0L);
        }
        adapter = createAdapter(showComments, showNotes, showNumbers, showBookmarks, verses);
        updateAdapter();
    }

    /**
     * Builds a fresh verse adapter from the given flags and list and wires all verse callbacks
     * back to this activity. As a side effect it makes the loading overlay invisible, so rootView
     * must already exist.
     */
    private VerseListAdapter createAdapter(boolean showComments, boolean showNotes,
                                           boolean showNumbers, boolean showBookmarks,
                                           ArrayList verses) {
        final VerseListAdapter newAdapter = new VerseListAdapter(getFontContext(), this, verses);
        newAdapter.setVerseState(showComments, showNotes, showNumbers,
                showBookmarks, dailyMode, verseIndex, modType, openedFrom, speaking,
                commentSpan, headerSpan);
        newAdapter.setHeadings(extraList);
        newAdapter.setClickListener(this::onVerseClick);
        newAdapter.setLongClickListener(this::onVerseLongClick);
        newAdapter.setContextMenuListener(this::onVerseContextClick);
        newAdapter.setPageListener(this::openNotesEditor);
        // Handles clicks on the reference part of a row. The logic matches onVerseClick: an
        // unmarked verse opens the action sheet and a marked verse has its mark cleared.
        newAdapter.setSelectionListener(new VerseListAdapter.ReferenceSelectionListener() {
            @Override
            public void onReferenceClick(int position, View view, int book, int chapterNum, int verseNum, String verseText) {
                final int defaultColor = highlightColor;
                final Drawable background = view.getBackground();
                int verseHighlight = background instanceof ColorDrawable
                        ? ((ColorDrawable) background).getColor() : defaultColor;
                if (verseList != null && verseNum > 0 && (verseNum - 1) < verseList.size()) {
                    selectedVerseItem = (VerseItem) verseList.get(verseNum - 1);
                } else {
                    selectedVerseItem = null;
                }

                final int color = selectedVerseItem != null ? selectedVerseItem.getMark() : 0;
                if (color == 0) {
                    // The row position plus one is stored as the sheet's position key.
                    showVerseActions(book, chapterNum, position + 1, verseHighlight, verseNum, verseText);
                    return;
                }
                currentState.saveVerseMark(book, chapterNum, verseNum, 0);
                if (selectedVerseItem != null) {
                    selectedVerseItem.setMark(0);
                    if (adapter != null) {
                        adapter.notifyItemChanged(position);
                        adapter.refreshItem(verseNum, selectedVerseItem);
                    }
                }
                toastHelper.showSnackbar(baseContext, rootViewGroup,
                        String.valueOf(getResources().getText(R.string.verse_unmarked)),
                        "SHORT", 3);
            }

            @Override
            public boolean onReferenceLongClick(View view, VerseListAdapter.VerseViewHolder holder) {
                selectedHolder = holder;
                verseTextSelected = true;
                openContextMenu(view);
                return true;
            }
        });
        newAdapter.setTouchListener(this::onVerseMarkClick);
        newAdapter.setMenuListener(this::onVerseFavoriteClick);
        rootView.setVisibility(View.INVISIBLE);
        return newAdapter;
    }

    /**
     * Combines the title row, the verses and the arrow row into one list, in that order. Verse n
     * therefore sits at list position n, with the title at 0, which the scroll helpers rely on.
     * Nothing happens until all three adapters exist.
     */
    private void updateAdapter() {
        if (primaryAdapter == null || secondaryAdapter == null || adapter == null) {
            return;
        }

        final ConcatAdapter combinedAdapter =
                new ConcatAdapter(primaryAdapter, adapter, secondaryAdapter);
        if (versesView != null) versesView.setAdapter(combinedAdapter);
    }

    /**
     * A tap on an unmarked verse opens the action sheet. A tap on a marked verse clears its mark:
     * verse 7 with mark 3 is saved with mark 0, its row is redrawn and verse_unmarked is shown. A
     * tap right after a reference long press is swallowed once.
     */
    private void onVerseClick(final int position, final View view,
                              final VerseListAdapter.VerseViewHolder holder) {
        if (verseTextSelected) {
            verseTextSelected = false;
            return;
        }

        final String verseText = holder.verseTitle;
        final int book = holder.bookId, chapter = holder.chapterNumber, verse = holder.verseNumber;
        if (verseList != null && verse > 0 && (verse - 1) < verseList.size()) {
            selectedVerseItem = (VerseItem) verseList.get(verse - 1);
        } else {
            selectedVerseItem = null;
        }

        final int color = selectedVerseItem != null ? selectedVerseItem.getMark() : 0;
        // The row's current background colour, or the default highlight when the background is not
        // a plain colour, is passed to the sheet as the prior colour.
        int verseHighlight = highlightColor;
        final Drawable background = view.getBackground();
        if (background instanceof ColorDrawable) {
            verseHighlight = ((ColorDrawable) background).getColor();
        }

        if (color == 0) {
            showVerseActions(book, chapter, position + 1, verseHighlight, verse, verseText);
            return;
        }
        currentState.saveVerseMark(book, chapter, verse, 0);
        if (selectedVerseItem != null) {
            selectedVerseItem.setMark(0);
            if (adapter != null) {
                adapter.notifyItemChanged(position);
                adapter.refreshItem(verse, selectedVerseItem);
            }
        }
        toastHelper.showSnackbar(baseContext, rootViewGroup,
                String.valueOf(getResources().getText(R.string.verse_unmarked)),
                "SHORT", 3);
    }

    /**
     * Long press on a row: remembers the holder for the context menu and consumes the event.
     */
    private boolean onVerseLongClick(final int position, final View view,
                                     final VerseListAdapter.VerseViewHolder holder) {
        selectedHolder = holder;
        openContextMenu(view);
        return true;
    }

    /**
     * Context-menu request from the adapter, handled like a long press but without a return value.
     */
    private void onVerseContextClick(final View view,
                                     final VerseListAdapter.VerseViewHolder holder) {
        selectedHolder = holder;
        openContextMenu(view);
    }

    private void openNotesEditor(final int book, final int chapter, final int verse) {
        VerseMenuDialog.INSTANCE.showVerseMenu(
                baseContext, book, chapter, verse, "Vers");
    }

    /**
     * Marks whether the note or the comment part was pressed. The read-aloud and copy-commentary
     * actions then use the chapter introduction, verse header or comment text instead of the verse
     * text.
     */
    private boolean onVerseMarkClick(final View view, final boolean isNotes,
                                     final VerseListAdapter.VerseViewHolder holder) {
        selectedHolder = holder;
        if (isNotes) {
            noteSelected = true;
        } else {
            commentSelected = true;
        }
        openContextMenu(view);
        return true;
    }

    /**
     * Sets commentTextSelected, so read-aloud keeps the row's cross-reference text instead of
     * falling back to the verse text.
     */
    private boolean onVerseFavoriteClick(final View view,
                                         final VerseListAdapter.VerseViewHolder holder) {
        selectedHolder = holder;
        commentTextSelected = true;
        openContextMenu(view);
        return true;
    }

    /**
     * Hands the verse to the action sheet through prefs, because egoingsProfess reads these same
     * keys when a sheet icon is tapped. If the sheet has not been built yet, this call starts
     * building it instead of showing it.
     */
    private void showVerseActions(final int book, final int chapter, final int verseNum,
                                  final int highlightColor, final int verse, final String verseText) {
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            e.putInt("ver_position_color", verseNum);
            e.putInt("ver_prior_color", highlightColor);
            e.putInt("obedienTenonsColores", book);
            e.putInt("tabernacIncreaseColores", chapter);
            e.putInt("syourseWealthber", verse);
            e.putString("ver_text", verseText);
            e.apply();
        }

        if (bottomSheetDialog == null) {
            showBottomSheet();
        } else if (activity != null && !activity.isFinishing()) {
            bottomSheetDialog.show();
        }
    }

    /**
     * Handles both context menus. Items in the options, Bible, book and content groups are
     * chapter-level actions: navigation, listening and toggles. Everything else acts on the verse
     * in selectedHolder. opFav and opColor ids occur in both halves, so the group test decides
     * which meaning applies.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int group = item.getGroupId(), chosenItem = item.getItemId();
        if (group == R.id.groupOptions || group == R.id.groupBible
                || group == R.id.groupBook || group == R.id.groupContent) {
            if (chosenItem == R.id.opHome) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Home");
                final Intent intent = new Intent(this, CitieFlying.class);
                stopSpeech(0);
                settingsHelper.startActivityDebounced(this, intent);
            } else if (chosenItem == R.id.opFav) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Favorites");
                final Intent intent = new Intent(this, PlantiCloth.class);
                stopSpeech(0);
                settingsHelper.startActivityDebounced(this, intent);
            } else if (chosenItem == R.id.opNotesList) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Notes");
                final Intent intent = new Intent(this, BeseechHonesty.class);
                stopSpeech(0);
                settingsHelper.startActivityDebounced(this, intent);
            } else if (chosenItem == R.id.opColor) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Highlighted");
                final Intent intent = new Intent(this,
                        FolloweHorseme.class);
                stopSpeech(0);
                settingsHelper.startActivityDebounced(this, intent);
            } else if (chosenItem == R.id.optModal) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Chap modal");
                ChapterPicker.INSTANCE
                        .showChapterPicker(baseContext,
                                bookIndex, bookName);
            } else if (chosenItem == R.id.opSearch) {
                if (analytics != null) analytics.logEvent("Home menu", "Click", "Search");
                final Intent intent = new Intent(this, SearchActivity.class);
                stopSpeech(0);
                BibleApplication.extrasRealmName = "";
                settingsHelper.startActivityDebounced(this, intent);
            } else if (chosenItem == R.id.opListen) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Listen");
                // Chapter-level listen: stops playback that is running, otherwise reads the
                // chapter, first building the engine if it is not ready.
                if (ttsRef != null && ttsRef.get() != null &&
                        ((TextToSpeech) ttsRef.get()).isSpeaking()) {
                    ((TextToSpeech) ttsRef.get()).stop();
                    speaking = false;
                    speakingVerse = false;
                    speakButton.setColorFilter(accentColor);
                    item.setTitle(getResources().getString(R.string.stop_listening));
                } else {
                    if (ttsReady) {
                        startSpeakChapter(verseList);
                    } else {
                        startSpeechInit(1, "", "");
                    }
                    item.setTitle(getResources().getString(R.string.listen_chapter));
                }
            } else if (chosenItem == R.id.optShowComment) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Show comments");
                onMenuOption(1);
            } else if (chosenItem == R.id.optShowNotes) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Show notes");
                onMenuOption(2);
            } else if (chosenItem == R.id.optShowVerseNumbers) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Show numbers");
                onMenuOption(3);
            } else if (chosenItem == R.id.optDaily) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Daily");
                // The stored daily entry needs at least 8 fields: index 0 chapter count, 1 verse
                // text, 2 book id, 3 book name, 4 verse, 5 chapter, 7 background id. Numbers that
                // do not parse fall back to 1, or 0 for the background. A shorter list does
                // nothing.
                final ArrayList dailyList = settingsHelper.getStoredEntry(baseContext, "qjointRests");
                if (dailyList.size() >= 8) {
                    final int dailyChapterCount = settingsHelper.parseIntOr((String) dailyList.get(0), 1);
                    final int dailyBookId = settingsHelper.parseIntOr((String) dailyList.get(2), 1);
                    final int dailyVerse = settingsHelper.parseIntOr((String) dailyList.get(4), 1);
                    final int dailyChapter = settingsHelper.parseIntOr((String) dailyList.get(5), 1);
                    final int dailyBackgroundId = settingsHelper.parseIntOr((String) dailyList.get(7), 0);
                    final String verseText = (String) dailyList.get(1);
                    final String bookName = (String) dailyList.get(3);
                    stopSpeech(0);
                    settingsHelper.openVerseActivity(baseContext, "Verse",
                            dailyChapterCount, verseText, bookName,
                            dailyVerse, dailyChapter, dailyBookId, dailyBackgroundId);
                }
            } else if (chosenItem == R.id.optRandom) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Random");
                final Intent intent = new Intent(this, AshesStren.class);
                // The origin tag "Random" goes to AshesStren under the same key this screen reads
                // its own origin from.
                intent.putExtra("eprogeniUzhq", "Random");
                stopSpeech(0);
                settingsHelper.startActivityDebounced(this, intent);
            } else if (chosenItem == R.id.optFontSize) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Text size");
                FontSizeDialog.INSTANCE.showFontSizeDialog(
                        baseContext, verseIndex, bookIndex, chapterIndex, chapterCount, bookName, dailyMode, getClass().getSimpleName());
            } else if (chosenItem == R.id.optRemoveAds) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Remove ads");
                final Intent intent = new Intent(this, SubscriptionActivity.class);
                stopSpeech(0);
                settingsHelper.startActivityDebounced(this, intent);
            } else if (chosenItem == R.id.optSettings) {
                if (analytics != null) analytics.logEvent("Chapter", "Top Menu", "Settings");
                final Intent intent = new Intent(this, SettingsActivity.class);
                stopSpeech(0);
                settingsHelper.startActivityDebounced(this, intent);
            } else if (chosenItem == R.id.opBookmarks) {
                settingsHelper.setModTypeAndOpen(baseContext, modType, "Verses");
            } else {
                // The home id finishes the screen and then still passes the item to the
                // superclass.
                if (chosenItem == android.R.id.home) {
                    settingsHelper.finishSafely(this);
                    return super.onContextItemSelected(item);
                }
                return super.onContextItemSelected(item);
            }
            return true;
        }

        final RecyclerView.ViewHolder holder = selectedHolder;
        // Without a remembered holder there is no verse to act on, so the item goes to the
        // superclass.
        if (holder == null) {
            return super.onContextItemSelected(item);
        }
        // The holder's position inside the verse adapter, not inside the combined list; it is used
        // for notifyItemChanged and for the sheet's position key.
        final int position = holder.getBindingAdapterPosition();
        final VerseListAdapter.VerseViewHolder itemHolder = selectedHolder;
        final int book = itemHolder.bookId;
        final int chapter = itemHolder.chapterNumber;
        final int verse = itemHolder.verseNumber;
        if (verseList != null && verse > 0 && (verse - 1) < verseList.size()) {
            selectedVerseItem = (VerseItem) verseList.get(verse - 1);
        } else {
            selectedVerseItem = null;
        }
        // After a reference long press the heading view supplies the text; otherwise the row's
        // main text view does.
        final TextView textView = verseTextSelected ? itemHolder.headingTextView : itemHolder.textView;
        final String verseNumber = String.valueOf(itemHolder.verseNumber);
        final String verseText = String.valueOf(textView.getText());
        String commentText = String.valueOf(itemHolder.crossRefView.getText());
        final String wiki = String.valueOf(itemHolder.subtitleView.getText());

        if (chosenItem == R.id.opFav) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Favorites");
            if (selectedVerseItem != null) {
                boolean isFavPrev = selectedVerseItem.isFlagged();
                currentState.toggleVerseFlag(book, chapter, verse);
                selectedVerseItem.setFlagged(!isFavPrev);
                if (!isFavPrev) {
                    toastHelper.showSnackbar(
                            baseContext,
                            rootViewGroup,
                            getString(R.string.favorite_added),
                            "SHORT",
                            1
                    );
                } else {
                    toastHelper.showSnackbar(
                            baseContext,
                            rootViewGroup,
                            getString(R.string.favorite_removed),
                            "SHORT",
                            1
                    );
                }
                if (adapter != null) {
                    adapter.refreshItem(verse, selectedVerseItem);
                }
            }
            return true;
        }
        if (chosenItem == R.id.opColor) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Mark");
            int verseHighlight = highlightColor;
            final Drawable background = itemHolder.itemView.getBackground();
            if (background instanceof ColorDrawable) {
                verseHighlight = ((ColorDrawable) background).getColor();
            }
            // A verse without a mark opens the sheet to choose one. A marked verse has its mark
            // cleared in storage and in memory, and the row is refreshed afterwards in both cases.
            if ((selectedVerseItem != null ? selectedVerseItem.getMark() : 0) == 0) {
                showVerseActions(book, chapter,
                        position, verseHighlight, verse,
                        verseText);
            } else {
                currentState.saveVerseMark(book, chapter, verse, 0);
                if (selectedVerseItem != null) {
                    selectedVerseItem.setMark(0);
                    if (adapter != null) {
                        adapter.notifyItemChanged(position);
                    }
                }
                toastHelper.showSnackbar(
                        baseContext,
                        rootViewGroup,
                        String.valueOf(getResources()
                                .getText(R.string.verse_unmarked)),
                        "SHORT",
                        3
                );
            }
            if (adapter != null) {
                adapter.refreshItem(verse, selectedVerseItem);
            }
            return true;
        }
        if (chosenItem == R.id.opReadText) {
            // Chooses the text to show: the chapter introduction for a note press, the verse
            // header for a comment press, the row's comment text for a favourite press that has
            // text, and the verse text otherwise. The HTML dialog is kept in contextAlert so
            // onDestroy can close it.
            if (noteSelected && commentHeader != null && !commentHeader.isEmpty()) {
                commentText = commentHeader;
            } else if (commentSelected && verseHeader != null && !verseHeader.isEmpty()) {
                commentText = verseHeader;
            } else if (!commentTextSelected || commentText.isEmpty()) {
                commentText = verseText;
            }
            if (!commentText.isEmpty()) {
                contextAlert = audioHelper.createHtmlDialog(
                        baseContext,
                        activity,
                        commentText,
                        typefaceObj
                );
            }
            return true;
        }
        if (chosenItem == R.id.opListen) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Listen");
            if (ttsRef != null && ttsRef.get() != null &&
                    ((TextToSpeech) ttsRef.get()).isSpeaking()) {
                ((TextToSpeech) ttsRef.get()).stop();
                speakingVerse = false;
                speaking = false;
                speakButton.setColorFilter(accentColor);
            } else if (ttsReady) {
                // Single-verse playback. If the engine is not ready it is built with choice 2, and
                // onTtsInit then calls speakVerse with the verse text and number passed here.
                speakVerse(verseText, verseNumber);
            } else {
                startSpeechInit(2, verseText, verseNumber);
            }
            return true;
        }
        if (chosenItem == R.id.opCard) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Notes");
            // The verse number parsed from the row falls back to 1 when it is not a number.
            VerseMenuDialog.INSTANCE
                    .showVerseMenu(
                    baseContext, bookId, chapterIndex,
                            settingsHelper.parseIntOr
                                    (verseNumber, 1),
                            "Vers");
            return true;
        }
        // Copies the row's subtitle text as displayed, without share formatting.
        if (chosenItem == 7510) {
            final ClipboardManager clipboardManager = (ClipboardManager)
                    getApplicationContext().getSystemService(
                            Context.CLIPBOARD_SERVICE);
            if (clipboardManager != null) {
                final ClipData clip = ClipData.newPlainText(
                        getResources().getText(R.string.my_label), wiki);
                clipboardManager.setPrimaryClip(clip);
                toastHelper.showSnackbar(
                        baseContext,
                        rootViewGroup,
                        String.valueOf(getResources()
                                .getText(R.string.content_copied)),
                        "SHORT",
                        0
                );
            }
            return true;
        }
        if (chosenItem == R.id.opwa) {
            if (appHelper.isWhatsAppInstalled(baseContext)) {
                try {
                    if (analytics != null) analytics.logEvent("Chapter", "Menu", "Whatsapp");
                    // Share text is built with the "WA" format and the intent targets that app's
                    // package directly; a missing activity is logged instead of crashing.
                    final String verseText_ = settingsHelper.buildShareText(baseContext,
                            "WA", bookName,
                            String.valueOf(chapterIndex),
                            verseNumber, verseText);
                    final Intent txtIntent = new Intent();
                    txtIntent.setAction(Intent.ACTION_SEND);
                    txtIntent.setPackage("com.whatsapp");
                    txtIntent.putExtra(Intent.EXTRA_TEXT, verseText_);
                    txtIntent.setType("text/plain");
                    stopSpeech(0);
                    settingsHelper.startActivityDebounced(this, txtIntent);
                } catch (ActivityNotFoundException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            return true;
        }
        if (chosenItem == R.id.opShare) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Share");
            final String verseText_ = settingsHelper.buildShareText(baseContext,
                    "Other", bookName,
                    String.valueOf(chapterIndex),
                    verseNumber, verseText);
            final Intent txtIntent = new Intent();
            txtIntent.setAction(Intent.ACTION_SEND);
            txtIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.menu_share));
            txtIntent.putExtra(Intent.EXTRA_TEXT, verseText_);
            txtIntent.setType("text/plain");
            stopSpeech(0);
            startActivity(
                    Intent.createChooser(txtIntent,
                    getResources().getString(R.string.share_chapter)));
            return true;
        }
        if (chosenItem == R.id.opFb) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Facebook");
            // Builds a link share with the formatted verse as the quote and an app store page for
            // this package, with referral parameters, as the link. Any exception from the share
            // dialog is logged.
            final String verseText_ = settingsHelper.buildShareText(baseContext,
                    "FB", bookName,
                    String.valueOf(chapterIndex),
                    verseNumber, verseText);
            try {
                final ShareLinkContent content =
                        ((ShareLinkContent.Builder) new
                                ShareLinkContent.Builder()
                                .setQuote(verseText_)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/"
                                        + "details?id="
                                        + getPackageName()
                                        + "&referrer="
                                        + "utm_source%3D"
                                        + "app%26utm_medium%3Dfb%26"
                                        + "utm_term%3D"
                                        + getPackageName())))
                                .build();
                final ShareDialog shareHandler =
                        new ShareDialog(this);
                shareHandler.show(content);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return true;
        }
        if (chosenItem == R.id.opCopy) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Copy");
            final ClipboardManager clipboardManager = (ClipboardManager)
                    getApplicationContext().getSystemService(
                            Context.CLIPBOARD_SERVICE);
            // Unlike the bottom-sheet copy, this copies the share-formatted text, with book,
            // chapter and verse number added by buildShareText.
            final String verseText_ = settingsHelper.buildShareText(baseContext,
                    "Other", bookName,
                    String.valueOf(chapterIndex),
                    verseNumber, verseText);
            if (clipboardManager != null) {
                final ClipData clip = ClipData.newPlainText(
                        getResources().getText(R.string.my_label), verseText_);
                clipboardManager.setPrimaryClip(clip);
                toastHelper.showSnackbar(
                        baseContext,
                        rootViewGroup,
                        String.valueOf(getResources()
                                .getText(R.string.content_copied)),
                        "SHORT",
                        0
                );
            }
            return true;
        }
        if (chosenItem == R.id.opCopyCommentary) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Copy commentary");
            // The comment press copies the subtitle view's text and the note press the note
            // view's; otherwise the cross-reference text read earlier is kept. Empty text copies
            // nothing.
            if (commentSelected) {
                commentText = String.valueOf(itemHolder.subtitleTextView.getText());
            } else if (noteSelected) {
                commentText = String.valueOf(itemHolder.noteView.getText());
            }
            if (!commentText.isEmpty()) {
                final ClipboardManager clipboardManager =
                        (ClipboardManager)
                                getApplicationContext().getSystemService(
                                        Context.CLIPBOARD_SERVICE);
                if (clipboardManager != null) {
                    final ClipData clip =
                            ClipData.newPlainText(getResources()
                                    .getText(R.string.my_label),
                                    commentText);
                    clipboardManager.setPrimaryClip(clip);
                    toastHelper.showSnackbar(
                            baseContext,
                            rootViewGroup,
                            String.valueOf(getResources()
                                    .getText(R.string.content_copied)),
                            "SHORT",
                            0
                    );
                }
            }
            return true;
        }
        if (chosenItem == R.id.opShareWithImg) {
            if (analytics != null) analytics.logEvent("Chapter", "Menu", "Share with img");
            stopSpeech(0);
            if (themeId == 0) {
                themeId = imageHelper.randomBackgroundId(baseContext);
            }
            AppUtils utils = settingsHelper;
            utils.openVerseActivity(baseContext, "Verse",
                    chapterCount, verseText, bookName,
                    utils.parseIntOr
                            (verseNumber, 1),
                    chapterIndex, bookIndex, themeId);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Turns the light status bar appearance off, so the status bar icons suit a dark bar. Failures
     * are ignored. onConfigurationChanged posts it again.
     */
    @SuppressLint("RestrictedApi")
    private void setLightStatusBar() {
        final WindowInsetsControllerCompat windowController = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        try { windowController.setAppearanceLightStatusBars(false); } catch (Exception ignored) { }
    }


    /**
     * Moves one chapter forward or back, crossing into the next or previous book at the ends. It
     * may show an ad, leaves daily mode, closes the action sheet, stores the new position and then
     * reloads and animates. The reload runs even when prefs is null or no move was possible.
     */
    private void changeChapter(String movement) {
        BibleApplication.readingActive = true;
        maybeShowAds();
        if (dailyMode == 1) {
            dailyMode = 0;
        }
        if (bottomSheetDialog != null && bottomSheetDialog.isShowing()) {
            bottomSheetDialog.dismiss();
        }
        if (prefs != null) {
            final SharedPreferences.Editor e = prefs.edit();
            String book = "";
            switch (movement) {
                case "next":
                    reloadOnResume = false;
                    // Within a book only the chapter changes: chapter 4 of 10 becomes 5, stored as
                    // the string "5" under "last" plus the book name.
                    if (chapterIndex != chapterCount) {
                        e.putString("last" + bookName, String.valueOf(chapterIndex + 1));
                        chapterIndex++;
                        openedFrom = "Verse";
                    } else {
                        // Past the last chapter the next book opens at chapter 1, and its chapter
                        // count comes from currentState.getVerseColor. At the last book nothing
                        // moves and the same chapter reloads. A missing ChapterInfo leaves the
                        // book name as "".
                        final int nextBook = bookIndex + 1;
                        if (nextBook <= bookTotal) {
                            ChapterInfo info = currentState.getVerseEntry(baseContext, nextBook);
                            if (info != null) {
                                book = info.getName();
                                bookId = info.getBookId();
                            }
                            final int lastChapter = currentState.getVerseColor(baseContext, nextBook);
                            e.putInt("lastBook", nextBook);
                            e.putString("last" + book, String.valueOf(1));
                            bookIndex = nextBook;
                            chapterIndex = 1;
                            chapterCount = lastChapter;
                            bookName = book;
                            openedFrom = "Verse";
                        }
                    }
                    break;
                case "prev":
                    reloadOnResume = false;
                    if (chapterIndex != 1) {
                        e.putString("last" + bookName, String.valueOf(chapterIndex - 1));
                        chapterIndex--;
                        openedFrom = "Verse";
                    } else {
                        // Before chapter 1 the previous book opens at its last chapter, which also
                        // becomes chapterCount. At book 1, previousBook is 0 and nothing moves.
                        final int previousBook = bookIndex - 1;
                        if (previousBook != 0) {
                            ChapterInfo info = currentState.getVerseEntry(baseContext, previousBook);
                            if (info != null) {
                                book = info.getName();
                                bookId = info.getBookId();
                            }
                            final int lastChapter = currentState.getVerseColor(baseContext, previousBook);
                            e.putInt("lastBook", previousBook);
                            e.putString("last" + book, String.valueOf(lastChapter));
                            bookIndex = previousBook;
                            chapterIndex = lastChapter;
                            chapterCount = lastChapter;
                            bookName = book;
                            openedFrom = "Verse";
                        }
                    }
                    break;
                default:
                    break;
            }
            e.apply();
        }
        loadChapter();
        animateChapterChange();
    }

    /**
     * Decides whether this chapter move shows an ad. With BibleApplication.crashReportingEnabled
     * set, one is shown on every move while online and allowed. Otherwise one is shown when the
     * load counter is a multiple of the stored rate, or when the last sync is not within one hour.
     */
    private void maybeShowAds() {
        if (BibleApplication.crashReportingEnabled) {
            if (appHelper.isNetworkAvailable(baseContext) && !bannerHidden && !adsDisabled) {
                resetAdTimer();
                nativeAdHelper.showAd(baseContext.getApplicationContext(),
                        activity,
                        true,
                        adFrame,
                        adManager,
                        interstitialHelper,
                        rewardHelper);
            }
            return;
        }
        // The rate comes from "sfashiQbscd", defaulting to the ads_rarity resource parsed as a
        // number, or 5. With a rate of 5 a counter of 10 shows an ad and 11 does not. The counter
        // seen here is the previous load's, since loadChapter increments it afterwards.
        final int adsInt = prefs.getInt(
                "sfashiQbscd",
                settingsHelper.parseIntOr(baseContext
                                .getResources()
                                .getString(R.string.ads_rarity),
                        5));
        if (BibleApplication.pendingTasks.get() % adsInt == 0
                || !settingsHelper.isWithinHours(1, BibleApplication.dailyLastSyncMillis)) {
            if (appHelper.isNetworkAvailable(baseContext) && !bannerHidden && !adsDisabled) {
                resetAdTimer();
                nativeAdHelper.showAd(baseContext.getApplicationContext(),
                        activity,
                        true,
                        adFrame,
                        adManager,
                        interstitialHelper,
                        rewardHelper);
                return;
            }
            // When offline, the ad frame is emptied instead of keeping a stale ad.
            if (!appHelper.isNetworkAvailable(baseContext)) {
                if (activity != null && !activity.isFinishing()
                        && !activity.isDestroyed() && adFrame != null) {
                    adFrame.removeAllViews();
                }
            }
        }
    }

    /**
     * Opens a chapter or verse picked elsewhere. A different book or chapter may show an ad and
     * starts a reload with scrollPending set. A new verse, or skipScroll, scrolls right away.
     */
    @Override
    public void openChapter(String bkName, int chNum, int bkIndex, int verseNum, int chQuant,
                                         int dMode, String from) {
        bookName = bkName;
        final int previousVerse = verseIndex;
        verseIndex = verseNum;
        dailyMode = dMode;
        // When the chapter changes, the scroll calls below act on the old list because loading is
        // asynchronous; scrollPending makes onChapterLoaded scroll again once the new verses
        // arrive.
        if (bookIndex != bkIndex || chapterIndex != chNum) {
            adManager.showAdIfReady(baseContext,
                    activity,
                    adsDisabled,
                    nativeAdHelper,
                    interstitialHelper,
                    rewardHelper);
            chapterIndex = chNum;
            bookIndex = bkIndex;
            chapterCount = chQuant;
            openedFrom = from;
            ChapterInfo info = currentState.getVerseEntry(baseContext, bkIndex);
            if (info != null) bookId = info.getBookId();
            scrollPending = true;
            loadChapter();
            animateChapterChange();
        }

        // previousVerse holds the verse before this call, so a different verse or skipScroll
        // makes this branch run.
        if (previousVerse != verseNum || skipScroll) {
            verseIndex = verseNum;
            dailyMode = dMode;
            skipScroll = false;
            // Verse n sits at list position n because the title row is at 0. The immediate
            // scrollToPosition follows the smooth scroll.
            versesView.smoothScrollToPosition(verseNum);
            versesView.scrollToPosition(verseNum);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up navigation finishes the screen directly, without the back callback's reminder
        // handling.
        settingsHelper.finishSafely(this);
        return true;
    }

    /**
     * Shows a fresh ad when the ad SDK reports ready and restarts the refresh timer. Otherwise it
     * registers for AdController's reload callback, which onDestroy unregisters.
     */
    @Override
    public void refresh() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (adFrame == null || bannerHidden || adsDisabled) {
            return;
        }
        if (AdController.adsReady.get()) {
            resetAdTimer();
            nativeAdHelper.showAd(baseContext.getApplicationContext(),
                    activity, true, adFrame, adManager, interstitialHelper, rewardHelper);
            return;
        }
        AdController.register(this);
    }

    private void loadBannerAd() {
        if (isFinishing() || isDestroyed()) return;
        resetAdTimer();
        nativeAdHelper.showAd(baseContext.getApplicationContext(),
                activity, true, adFrame, adManager, interstitialHelper, rewardHelper);
    }

    /**
     * Called after a note is edited. It stores the new text on the verse's item and refreshes that
     * row; an out-of-range verse passes a null item to refreshItem.
     */
    @Override
    public void onNoteChanged(int verseToUpdate, String text, String noteId) {
        if (verseList != null && verseToUpdate > 0 && (verseToUpdate - 1) < verseList.size()) {
            selectedVerseItem = (VerseItem) verseList.get(verseToUpdate - 1);
        } else {
            selectedVerseItem = null;
        }

        if (selectedVerseItem != null) {
            selectedVerseItem.setNote(text);
        }
        if (adapter != null) {
            adapter.refreshItem(verseToUpdate, selectedVerseItem);
        }
    }

    /**
     * Opens another chapter of the same book; chapterCount is not changed. stopSpeech(1) keeps
     * chapter reading going on the picked chapter.
     */
    @Override
    public void onChapterPicked(int chapter) {
        stopSpeech(1);
        chapterIndex = chapter;
        animateChapterChange();
        loadChapter();
    }

    /**
     * Queues a whole chapter for speech and counts every queued utterance in utterancesQueued, so
     * onDone can tell when the chapter is over. Verse headers missing from the list are fetched on
     * the worker in parallel. Ids "Silence" and "Header" mark plain pauses and extra text;
     * "SilenceVerse" follows each verse and moves the scroll position.
     */
    private void startSpeakChapter(ArrayList verses) {
        if (analytics != null) {
            analytics.logEvent("Chapter", "TTS", bookName);
        }
        if (!ttsReady) {
            activity.runOnUiThread(this::showTtsUnavailable);
            return;
        }
        // Spoken comments are controlled by the default preferences, separately from the on-screen
        // comments toggle; both must be on.
        final boolean audioComments = PreferenceManager.getDefaultSharedPreferences(baseContext)
                .getBoolean("pref_audio_comments", false);
        if (ttsRef == null || ttsRef.get() == null) return;

        // If any verse lacks secondary text, the extras database is queried on the worker while
        // the title is queued, instead of once per verse.
        boolean needsDB = false;
        if (verses != null) {
            for (Object obj : verses) {
                String title = ((VerseItem) obj).getSecondaryText();
                if (title == null || title.isEmpty()) {
                    needsDB = true;
                    break;
                }
            }
        }

        Future extrasFuture = null;
        if (needsDB && !backgroundExecutor.isShutdown()) {
            extrasFuture = backgroundExecutor.submit(
                    this::loadVerseComments);
        }

        if (appHelper.isMobileData(baseContext)) {
            toastHelper.showSnackbar(
                    baseContext,
                    rootViewGroup,
                    String.valueOf(
                            getResources().getText(R.string.mb_msg)),
                    "SHORT",
                    4
            );
        }

        speakButton.setColorFilter(speakingColor);
        utterancesDone = 0;
        utterancesQueued = 0;
        // The title utterance reads book and chapter, for example "John 3", followed by a
        // one-second pause.
        if (speakStep == 0) {
            ((TextToSpeech) ttsRef.get()).speak(
                    bookName + " " + chapterIndex,
                    TextToSpeech.QUEUE_ADD, null, "Titulo");
            utterancesQueued++;

            ((TextToSpeech) ttsRef.get()).playSilentUtterance(
                    1000L, TextToSpeech.QUEUE_ADD, "Silence");
            utterancesQueued++;
            currentVerse = 0;
            // Chapter headers are spoken only when comments are both shown and set to be read
            // aloud.
            if (audioComments && showComments) {
                // The trimmed plain text replaces commentSpan, which later createAdapter calls
                // pass on to the adapter.
                if (commentHeader != null && !commentHeader.isEmpty()
                        && (commentSpan = Html.fromHtml(commentHeader).toString().trim()).length() > 0) {
                    ((TextToSpeech) ttsRef.get()).speak(commentSpan.toString(),
                            TextToSpeech.QUEUE_ADD, null, "Header");
                    utterancesQueued++;
                    // If a verse header follows, a plain pause is used. Otherwise the pause is
                    // "SilenceVerse", so the scroll moves past the introduction row.
                    if (verseHeader != null && !verseHeader.isEmpty()) {
                        ((TextToSpeech) ttsRef.get()).playSilentUtterance(
                                1000L, TextToSpeech.QUEUE_ADD, "Silence");
                    } else {
                        ((TextToSpeech) ttsRef.get()).playSilentUtterance(
                                1000L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
                    }
                    utterancesQueued++;
                }

                if (verseHeader != null && !verseHeader.isEmpty()
                        && (headerSpan = Html.fromHtml(verseHeader).toString().trim()).length() > 0) {
                    ((TextToSpeech) ttsRef.get()).speak(headerSpan.toString(), TextToSpeech.QUEUE_ADD, null, "Header");
                    utterancesQueued++;
                    ((TextToSpeech) ttsRef.get())
                            .playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
                    utterancesQueued++;
                }
            }
        }
        // A null list queues only the title and headers and does not set speaking.
        if (verses != null) {
            Map extrasMap = null;
            // Waits at most 500 ms for the worker's map. A timeout or failure leaves it null, and
            // those verses are read without the missing header.
            if (needsDB && extrasFuture != null) {
                try {
                    extrasMap = (Map) extrasFuture.get(500L, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                    extrasMap = null;
                }
            }

            for (Object obj : verses) {
                VerseItem verseItem = (VerseItem) obj;
                String chapterTitle = verseItem.getSecondaryText();
                // The map is keyed by verse number, so it only fills headers the list lacks.
                if ((chapterTitle == null || chapterTitle.isEmpty()) && extrasMap != null) {
                    chapterTitle = (String) extrasMap.get(verseItem.getVerse());
                }
                if (chapterTitle != null && !chapterTitle.isEmpty()) {
                    ((TextToSpeech) ttsRef.get()).speak(chapterTitle, TextToSpeech.QUEUE_ADD, null, "Header");
                    utterancesQueued++;
                    ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "Silence");
                    utterancesQueued++;
                }
                String verseText = verseItem.getText();
                // A verse is read lowercased with the "Chapter" id. When spoken comments are on
                // and the verse has one, the comment follows between pauses; the closing
                // "SilenceVerse" advances the scroll either way. Two verses with no headers or
                // comments queue 2 + 2 × 2 = 6 utterances.
                if (verseText != null && !verseText.isEmpty()) {
                    ((TextToSpeech) ttsRef.get()).speak(verseText.toLowerCase(), TextToSpeech.QUEUE_ADD, null, "Chapter");
                    utterancesQueued++;
                    if (audioComments && showComments) {
                        CharSequence comment = verseItem.getFormattedExtraText();
                        if (comment != null && comment.length() > 0) {
                            ((TextToSpeech) ttsRef.get()).playSilentUtterance(800L, TextToSpeech.QUEUE_ADD, "Silence");
                            utterancesQueued++;
                            ((TextToSpeech) ttsRef.get()).speak(comment.toString(), TextToSpeech.QUEUE_ADD, null, "Header");
                            utterancesQueued++;
                            ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
                            utterancesQueued++;
                        }
                    } else {
                        ((TextToSpeech) ttsRef.get()).playSilentUtterance(800L, TextToSpeech.QUEUE_ADD, "SilenceVerse");
                        utterancesQueued++;
                    }
                }
            }

            // The first list row is the header row when a spoken chapter header exists.
            int hasHeader;
            // Spoken comments with a non-empty chapter introduction or verse header mean a header
            // row is read first.
            if (audioComments && showComments) {
                if ((commentHeader != null && !commentHeader.isEmpty())
                        || (verseHeader != null && !verseHeader.isEmpty())) {
                    hasHeader = 1;
                } else {
                    hasHeader = 0;
                }
            } else {
                hasHeader = 0;
            }
            // The XOR flips 1 and 0: with a header row currentVerse starts at 0, without one at 1.
            currentVerse = hasHeader ^ 1;

            speaking = true;
            // The scroll runs after the current layout pass so the child views it inspects are
            // attached.
            versesView.post(pendingTask = () -> scrollToCurrentVerse(audioComments));
            ((TextToSpeech) ttsRef.get()).speak(null, TextToSpeech.QUEUE_FLUSH, null, "Chapter");
        }
    }

    /**
     * Uses the child at index currentVerse among the views currently on screen, not an adapter
     * position. When comments are not read aloud it hides that row's comment views, then puts the
     * row before currentVerse at the top.
     */
    private void scrollToCurrentVerse(boolean audioComments) {
        View focusedView = versesView.getChildAt(currentVerse);
        if (focusedView != null && (!audioComments || !showComments)) {
            View inflated = focusedView.findViewById(R.id.commentComplete);
            if (inflated != null) {
                inflated.setVisibility(View.GONE);
            }
            View inflated2 = focusedView.findViewById(R.id.comTxtComplete);
            if (inflated2 != null) {
                inflated2.setVisibility(View.GONE);
            }
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) versesView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(Math.max(0, currentVerse - 1), 0);
        }
    }

    /**
     * Runs on backgroundExecutor and returns extra texts for the current chapter, keyed by verse
     * number.
     */
    private Map loadVerseComments() {
        return currentState.loadExtraMap(bookId, chapterIndex, null);
    }

    /**
     * Reads one verse: "book chapter verse", a pause, the verse's comment if any, the lowercased
     * verse text, and a closing "SilenceFinalVerse" that lets onDone clear speakingVerse.
     * Everything is added after whatever is already queued. It refuses with the tts_v message when
     * the engine is not ready or a search is active.
     */
    private void speakVerse(String text, String verseNum) {
        if (analytics != null) {
            analytics.logEvent("Chapter", "TTS", bookName + " " + chapterIndex);
        }
        if (!ttsReady || searchActive
                || ttsRef == null || ttsRef.get() == null) {
            settingsHelper.showToast(activity,
                    getResources().getStringArray(R.array.tts_v)[0], Toast.LENGTH_LONG,
                    Gravity.CENTER);
            return;
        }
        if (appHelper.isMobileData(baseContext)) {
            toastHelper.showSnackbar(
                    baseContext,
                    rootViewGroup,
                    String.valueOf(
                            getResources().getText(R.string.mb_msg)),
                    "SHORT",
                    4
            );
        }
        speakButton.setColorFilter(speakingColor);

        ((TextToSpeech) ttsRef.get()).speak(
                bookName + " " + chapterIndex + " " + verseNum,
                TextToSpeech.QUEUE_ADD, null, "Header");
        ((TextToSpeech) ttsRef.get()).playSilentUtterance(1000L, TextToSpeech.QUEUE_ADD, "Silence");

        String comment;
        int verseIdx;
        // The verse number string becomes a list index: "12" gives 11, and a non-number falls back
        // to 1, giving index 0.
        if (verseList != null && (verseIdx = settingsHelper.parseIntOr(verseNum, 1) - 1) >= 0
                && verseIdx < verseList.size()) {
            comment = ((VerseItem) verseList.get(verseIdx)).getSecondaryText();
        } else {
            comment = "";
        }
        // A verse with no secondary text in the list gets its comment from the extras store
        // instead.
        if (comment == null || comment.isEmpty()) {
            comment = currentState.getExtraTextValue(
                    bookId,
                    chapterIndex,
                    settingsHelper.parseIntOr(verseNum, 1));
        }
        if (comment != null && !comment.isEmpty()) {
            ((TextToSpeech) ttsRef.get()).speak(comment, TextToSpeech.QUEUE_ADD, null, "Header");
            ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "Silence");
        }

        speakingVerse = true;
        ((TextToSpeech) ttsRef.get()).speak(
                text.toLowerCase(),
                TextToSpeech.QUEUE_ADD,
                null,
                "Verse");
        ((TextToSpeech) ttsRef.get()).playSilentUtterance(900L, TextToSpeech.QUEUE_ADD, "SilenceFinalVerse");
    }

    /**
     * Registers an always-enabled back handler. It first closes an open power menu and stops
     * there. Arrivals tagged "Remember" or "cinfidelSavoury" open HandsSurel with the book, and
     * the screen then finishes.
     */
    private void setupBackPressed() {
        OnBackPressedCallback callback =
                new
                        OnBackPressedCallback(true) {
                            @Override
                            public void handleOnBackPressed() {
                                if (powerMenu != null && powerMenu.isShowing()) {
                                    powerMenu.dismiss();
                                    return;
                                }
                                if (isFinishing()) {
                                    releaseSpeech();
                                }
                                if (openedFrom != null &&
                                        (openedFrom.equals("Remember") ||
                                                openedFrom.equals("cinfidelSavoury"))) {
                                    final Intent intent = new Intent(DecreeBroke.this, HandsSurel.class);
                                    intent.putExtra("Book", bookIndex);
                                    intent.putExtra("BookName", bookName);
                                    intent.putExtra("eprogeniUzhq", "Remember");
                                    settingsHelper.startActivityDebounced(DecreeBroke.this, intent);
                                }
                                settingsHelper.finishSafely(DecreeBroke.this);
                            }
                        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Clears the static reference and the playback flags first, so later checks see no engine,
     * then stops and shuts the engine down on a separate thread.
     */
    private void releaseSpeech() {
        if (ttsRef != null && ttsRef.get() != null) {
            final TextToSpeech speech = (TextToSpeech) ttsRef.get();
            ttsRef = null;
            speaking = false;
            speakingVerse = false;
            new Thread(() -> {
                speech.stop();
                speech.shutdown();
            }).start();
        }
        if (speechListenerObj != null) {
            speechListenerObj = null;
        }
        if (speakButton != null) {
            speakButton.setColorFilter(accentColor);
        }
    }

    @Override
    public void onDestroy() {
        // Shuts the worker down; a task already submitted can still finish.
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
            backgroundExecutor.shutdown();
        }
        AdController.unregister(this);
        // Ads and speech are released only when the activity is really finishing, so a recreated
        // screen keeps the static engine and shared ad objects.
        if (isFinishing()) {
            if (adManager != null) {
                adManager.release(activity, interstitialHelper, rewardHelper, adManager);
            }
        }
        if (isFinishing()) {
            releaseSpeech();
        }
        if (versesView != null) {
            // Detaching the adapter and removing posted runnables from both the list and the
            // handler keeps no callback pointing at this destroyed activity.
            versesView.setAdapter(null);
        }
        if (versesView != null && pendingTask != null) {
            versesView.removeCallbacks(pendingTask);
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacks(adRefreshTask);
            if (pendingTask != null) {
                uiHandler.removeCallbacks(pendingTask);
            }
        }
        if (selectedHolder != null) selectedHolder = null;
        if (adapter != null) adapter = null;
        if (contextAlert != null) {
            try {
                if (contextAlert.isShowing()) {
                    contextAlert.dismiss();
                    contextAlert.cancel();
                }
            } catch (Exception ignored) {
            }

            contextAlert = null;
        }
        if (loadingDialog != null) {
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog.cancel();
                }
            } catch (Exception ignored) {
            }
            loadingDialog = null;
        }
        if (bottomSheetDialog != null) {
            try {
                if (bottomSheetDialog.isShowing()) {
                    bottomSheetDialog.dismiss();
                    bottomSheetDialog.cancel();
                }
            } catch (Exception ignored) {
            }

            bottomSheetDialog = null;
        }
        // keepReading is a one-shot flag: when set, this destroy leaves readingActive alone and
        // resets the flag; otherwise reading is marked inactive.
        if (BibleApplication.keepReading) {
            BibleApplication.keepReading = false;
        } else {
            BibleApplication.readingActive = false;
        }
        if (powerMenu != null) {
            try {
                if (powerMenu.isShowing()) {
                    powerMenu.dismiss();
                }
            } catch (Exception ignored) { }
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        BibleApplication.removeRefreshable(this);

        if (versesView != null) {
            versesView.clearAnimation();

            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) versesView.getLayoutManager();
            if (layoutManager != null && prefs != null) {
                // The first visible list position is stored under "rmolteManife", which
                // onChapterLoaded restores after recreation or for "cinfidelSavoury" arrivals.
                int firstVisibleVerse = layoutManager.findFirstVisibleItemPosition();
                prefs.edit().putInt("rmolteManife", firstVisibleVerse).apply();
            }
        }

        if (!backgroundExecutor.isShutdown()) {
            backgroundExecutor.execute(this::persistState);
        }
        if (adManager != null) {
            adManager.pauseAds();
        }
        super.onPause();

        // Cleared after the superclass call. onResume and loadChapter-related paths set it true
        // again when reading resumes.
        BibleApplication.readingActive = false;
        if (speechListenerObj != null) {
            speechListenerObj = null;
        }
        if (speakButton != null) {
            if (!speaking && !speakingVerse) {
                speakButton.setColorFilter(accentColor);
            }
        }

        // Stops the ad refresh loop and the last posted runnable while the screen is not in the
        // foreground; onResume and resetAdTimer restart ads.
        if (uiHandler != null) {
            uiHandler.removeCallbacks(adRefreshTask);
            if (pendingTask != null) {
                uiHandler.removeCallbacks(pendingTask);
            }
        }

        if (bottomSheetDialog != null) {
            try {
                if (bottomSheetDialog.isShowing()) {
                    bottomSheetDialog.dismiss();
                }
            } catch (Exception ignored) {
            }
        }

        if (powerMenu != null) {
            try {
                if (powerMenu.isShowing()) {
                    powerMenu.dismiss();
                }
            } catch (Exception ignored) { }
        }
    }

    /**
     * Runs on backgroundExecutor from onPause and tells appHelper that the app is not exiting.
     */
    private void persistState() {
        appHelper.setExitingApp(false, baseContext);
    }

    /**
     * Posted after a configuration change; it passes false as the third showAd argument where the
     * other ad paths pass true.
     */
    private void reloadAds() {
        if (isFinishing() || isDestroyed()) return;
        nativeAdHelper.showAd(baseContext.getApplicationContext(),
                activity,
                false, adFrame, adManager, interstitialHelper, rewardHelper);
    }

    /**
     * AdController calls back here after refresh registered the screen; it restarts the timer and
     * shows an ad if the frame exists.
     */
    @Override
    public void reload() {
        if (isFinishing() || isDestroyed()) return;
        if (adFrame == null) return;
        resetAdTimer();
        nativeAdHelper.showAd(baseContext.getApplicationContext(),
                activity,
                true, adFrame, adManager, interstitialHelper, rewardHelper);
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        // Re-applies the status bar appearance after the next frame, stores the new orientation,
        // rebuilds a visible power menu so its width suits the new orientation, and restarts ads.
        super.onConfigurationChanged(config);
        getWindow().getDecorView().post(this::setLightStatusBar);
        orientation = config.orientation;
        if (powerMenu != null && powerMenu.isShowing()) {
            powerMenu.dismiss();
            powerMenu = buildPowerMenu();
            menuNeedsRebuild = false;
            powerMenu.showAsDropDown(menuButton, -370, 0);
        }

        resetAdTimer();

        new Handler(Looper.getMainLooper()).post(this::reloadAds);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent replaces the old one for later getIntent calls, and reloadOnResume
        // suppresses the chapter-load ad.
        setIntent(intent);
        reloadOnResume = true;
        BaseBundle options = intent.getExtras();
        if (options == null) return;
        // The key is read as an int here. A string under it, as onCreate reads it, yields 0, and
        // nothing is shown. Value 1 (a note saved) shows the saved-notes message and any other
        // non-zero value (2, a note deleted) the removed message, 300 ms later.
        int itemValue = options.getInt("eprogeniUzhq", 0);
        if (itemValue == 0) return;
        int messageRes = (itemValue == 1) ? R.string.saved_notes : R.string.remove_bookmark;
        pendingTask = () -> showTopToast(messageRes);
        uiHandler.postDelayed(pendingTask, 300L);
    }

    @Override
    protected void onStop() {
        // When finishing, the engine is released here already, so speech stops as soon as the
        // screen leaves view.
        if (isFinishing()) {
            releaseSpeech();
        }

        if (!BibleApplication.keepReading) {
            BibleApplication.readingActive = false;
        }
        if (speechListenerObj != null) {
            speechListenerObj = null;
        }
        if (speakButton != null) {
            speakButton.setColorFilter(accentColor);
        }
        super.onStop();

        if (powerMenu != null && powerMenu.isShowing()) {
            powerMenu.dismiss();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Starts loading the current chapter. The shared counter is incremented and copied to
     * readingState; maybeShowAds reads the same counter. The database name comes from
     * "lbabesReaping", falling back to the app title, and the loading itself runs on a new thread.
     */
    private void loadChapter() {
        BibleApplication.readingState = BibleApplication.pendingTasks.incrementAndGet();
        if (versesView != null) {
            versesView.requestFocus();
        }
        settingsHelper.hideKeyboard(this);
        final String dbPath = prefs.getString("lbabesReaping", appTitle);
        new Thread(() -> loadChapterData(dbPath)).start();
    }

    /**
     * Runs on a worker thread. It opens the three Realm databases here and closes them in finally,
     * because Realm instances are confined to the thread that opened them. Results are handed to
     * onChapterLoaded on the UI thread; after an exception nothing is handed over and the screen
     * keeps its previous content.
     */
    private void loadChapterData(String dbPath) {
        Realm biblePrayerDb = null;
        Realm extraVersesDb = null;
        Realm userNotesDb = null;
        try {
            biblePrayerDb = BibleApplication.getRealmForName(dbPath);
            extraVersesDb = BibleApplication.getRealmForName("extras");
            userNotesDb = BibleApplication.getRealmForName("user");

            ArrayList verses = currentState.getVerseList(baseContext, bookId, chapterIndex,
                    "DecreeBroke", biblePrayerDb, extraVersesDb, userNotesDb);
            String verseHeader = currentState.getExtraText(bookId, chapterIndex, extraVersesDb);
            // Only chapter 1 has an introduction, stored as chapter 0 of the book; other chapters
            // use "".
            String chapterHeader = chapterIndex == 1 ? currentState.getExtraText(bookId, 0, extraVersesDb) : "";

            // The verse header is formatted only when it is non-empty and differs from the
            // introduction, so the same text is not shown twice. Links are wrapped in bold: "<a
            // href=x>y</a>" becomes "<b><a href=x>y</a></b>".
            CharSequence chapterSpan =
                    verseHeader != null && !verseHeader.isEmpty() && !verseHeader.equals(chapterHeader) ?
                            Html.fromHtml(verseHeader.replaceAll("<a ", "<b><a ")
                                    .replaceAll("</a>", "</a></b>")) :
                            null;
            CharSequence introSpan =
                    chapterHeader != null && !chapterHeader.isEmpty() ?
                            Html.fromHtml(chapterHeader.replaceAll("<a ", "<b><a ")
                                    .replaceAll("</a>", "</a></b>")) :
                            null;
            ArrayList commentList = null;
            if (BibleApplication.hasRemoteExtras) {
                commentList = currentState.loadVerseDetails(baseContext, bookId, chapterIndex,
                        baseContext.getResources().getString(R.string.db_pattern), biblePrayerDb);
                // Secondary references are merged into the detail items by verse number; verses
                // with no entry keep their current secondary text.
                if (BibleApplication.hasSecondary) {
                    Map twVerses = currentState.getExtrasSecondary(bookId, chapterIndex);
                    for (Object tw : commentList) {
                        VerseItem verseItem = (VerseItem) tw;
                        String refs = (String) twVerses.get(verseItem.getVerse());
                        if (refs != null) verseItem.setSecondaryText(refs);
                    }
                }
            }

            final ArrayList verses_ = verses;
            final String verseHeader_ = verseHeader;
            final String chapterHeader_ = chapterHeader;
            final CharSequence introSpan_ = introSpan;
            final CharSequence chapterSpan_ = chapterSpan;
            final ArrayList commentList_ = commentList;

            // The introduction span is passed as commentSpan and the verse-header span as
            // headerSpan in onChapterLoaded.
            runOnUiThread(() ->
                    onChapterLoaded(verses_, verseHeader_, chapterHeader_,
                            introSpan_, chapterSpan_, commentList_));

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (biblePrayerDb != null) biblePrayerDb.close();
            if (extraVersesDb != null) extraVersesDb.close();
            if (userNotesDb != null) userNotesDb.close();
        }
    }

    /**
     * Applies a loaded chapter on the UI thread. It stores the texts, sets the title "book
     * chapter", rebuilds the list, scrolls once if asked and restarts chapter speech if it was
     * running. It then updates the arrows and may show an ad. A result that arrives after the
     * activity is finishing is dropped.
     */
    private void onChapterLoaded(ArrayList verses, String verseHeader,
                                 String chapterHeader, CharSequence commentSpan,
                                 CharSequence headerSpan, ArrayList commentList) {
        if (isFinishing() || isDestroyed()) return;

        verseList = verses;
        this.verseHeader = verseHeader;
        commentHeader = chapterHeader;
        this.commentSpan = commentSpan;
        this.headerSpan = headerSpan;
        extraList = commentList;

        final String title = bookName + " " + chapterIndex;
        if (subtitleView != null) subtitleView.setText(title);
        if (headerTitleView != null) headerTitleView.setText(title);

        if (verseList != null) {
            adapter = createAdapter(showComments, showNotes, showNumbers,
                    showBookmarks, verseList);
            updateAdapter();

            if (scrollPending) {
                scrollPending = false;
                // With a verse header and verse 1 the list starts at the top; otherwise it scrolls
                // to verseIndex 200 ms later, once the new rows are laid out.
                final int offset = (this.verseHeader != null && verseIndex == 1) ? 0 : verseIndex;
                if (versesView != null) {
                    versesView.postDelayed(() -> scrollToVerse(offset), 200L);
                }
            } else if (restoreScroll || "cinfidelSavoury".equals(openedFrom)) {
                restoreScroll = false;
                // A saved position of 0 means the top, so nothing is scrolled.
                final int savedPosition = prefs.getInt("rmolteManife", 0);
                if (savedPosition > 0 && versesView != null) {
                    versesView.post(() -> scrollToSavedPosition(savedPosition));
                }
            }
        }

        // Chapter reading that survived the move is restarted on the new verses; stopSpeech(0)
        // clears the old queue and flag before startSpeakChapter sets them again.
        if (speaking) {
            stopSpeech(0);
            startSpeakChapter(verseList);
        } else {
            speakButton.setColorFilter(accentColor);
        }

        updateNavigationButtons();
        adManager.attachBannerLayout(baseContext, activity, adsDisabled, adFrame);
        // Arrivals with no origin tag, after recreation or a new intent, or from "After", "Daily"
        // or "Remember" return before any ad is shown.
        if (openedFrom == null || reloadOnResume ||
                openedFrom.equals("After") ||
                openedFrom.equals("Daily") ||
                openedFrom.equals("Remember")) {
            return;
        }
        if (!adsDisabled && !speaking) {
            adManager.showAdIfReady(baseContext,
                    activity,
                    adsDisabled, nativeAdHelper, interstitialHelper, rewardHelper);
        }
    }

    /**
     * Stops playback only when an engine reference exists and a chapter or verse is playing.
     * speechId 0 also clears speaking. Other ids keep it, so onChapterLoaded restarts chapter
     * reading after a chapter move. Keep-screen-on, set by onTtsInit, is cleared here.
     */
    public void stopSpeech(final int speechId) {
        if (ttsRef != null && (speakingVerse || speaking)) {
            if (ttsRef.get() != null) {
                ((TextToSpeech) ttsRef.get()).stop();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (speechId == 0) speaking = false;
                speakingVerse = false;
            }
            speakButton.setColorFilter(accentColor);
            speakButton.setEnabled(true);
        }
    }

    /**
     * Runs on a new thread and queries the current chapter with the search text. A null result
     * becomes an empty list, which shows the empty view. Results for an outdated query are
     * dropped: if "love" finishes after the user typed "loves", nothing changes.
     */
    private void searchVerses(final String query) {
        ArrayList found = currentState.getVerseList(baseContext, bookId, chapterIndex, query, null, null, null);
        final ArrayList results = found == null ? new ArrayList<>() : found;
        runOnUiThread(() -> {
            if (searchActive && query.equals(searchQuery)) updateVerseList(results);
        });
    }

    /**
     * Fills the static search fields from a background thread; any exception leaves them unset,
     * and buildOptionsMenu then skips the searchable info.
     */
    private void loadSearchInfo() {
        try {
            SearchManager sm =
                    (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            searchManager = sm;
            if (sm != null) {
                searchableInfo = sm.getSearchableInfo(getComponentName());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes any pending refresh before posting one, so a single refresh loop runs at a time,
     * starting a full delay from now.
     */
    private void resetAdTimer() {
        if (uiHandler == null || adRefreshTask == null) return;
        if (adRefreshDelay == 0) {
            adRefreshDelay = BibleApplication.slowDevice ? 90000 : 60000;
        }
        uiHandler.removeCallbacks(adRefreshTask);
        uiHandler.postDelayed(adRefreshTask, adRefreshDelay);
    }

    /**
     * Loads the twelve menu icons into the cache on the preload thread, then builds the power menu
     * on the UI thread unless one already exists.
     */
    private void preloadDrawables() {
        getCachedDrawable(R.drawable.ic_chapters);
        getCachedDrawable(R.drawable.ic_text_size);
        getCachedDrawable(R.drawable.ic_notes);
        getCachedDrawable(R.drawable.ic_notes_off);
        getCachedDrawable(R.drawable.ic_numbers);
        getCachedDrawable(R.drawable.ic_numbers_off);
        getCachedDrawable(R.drawable.ic_grid_mode);
        getCachedDrawable(R.drawable.ic_list_mode);
        getCachedDrawable(R.drawable.ic_comments);
        getCachedDrawable(R.drawable.ic_comments_off);
        getCachedDrawable(R.drawable.ic_bookmarks);
        getCachedDrawable(R.drawable.ic_bookmarks_off);
        runOnUiThread(this::showPowerMenuIfNeeded);
    }

    /**
     * Finishes engine setup and starts the requested playback. On success it settles the language,
     * pitch, rate and voice, marks the engine ready, keeps the screen on and dispatches the
     * choice. On error it resets the state and shows the tts_v message.
     */
    private void onTtsInit(int choice, String title, String text, int status) {
        if (status == TextToSpeech.SUCCESS) {
            try {
                if (ttsRef != null && ttsRef.get() != null) {
                    // An unavailable language falls back once: "tl" to "fil", "gu" to "gu_IN",
                    // anything else to the app's language resource; the fallback is not checked
                    // again.
                    if (((TextToSpeech) ttsRef.get()).isLanguageAvailable(new Locale(audioLang))
                            != TextToSpeech.LANG_AVAILABLE) {
                        if (audioLang.equals("tl")) {
                            audioLang = "fil";
                        } else if (audioLang.equals("gu")) {
                            audioLang = "gu_IN";
                        } else {
                            audioLang = baseContext.getResources().getString(R.string.language);
                        }
                    }
                    final Locale locale = new Locale(audioLang);
                    ((TextToSpeech) ttsRef.get()).setLanguage(locale);
                    ((TextToSpeech) ttsRef.get()).setPitch((float) pitchRate);
                    ((TextToSpeech) ttsRef.get()).setSpeechRate((float) speechRate);
                    // With no stored voice description, the engine's current voice is saved as six
                    // ";"-separated fields: name, locale, quality, latency, network flag and
                    // feature set. audioVoices is not updated here, so the saved description is
                    // used on a later initialisation.
                    if (audioVoices == null || !audioVoices.contains(";")) {
                        final Voice v = ((TextToSpeech) ttsRef.get()).getVoice();
                        if (v != null) {
                            final String voiceDescription =
                                    v.getName() + ";" +
                                            v.getLocale() + ";" +
                                            v.getQuality() + ";" +
                                            v.getLatency() + ";" +
                                            v.isNetworkConnectionRequired() + ";" +
                                            v.getFeatures();
                            settingsHelper.putTrimmedString(defaultPrefs, voiceDescription, "pref_audio_voices");
                        }
                    }
                }
                // Rebuilds a Voice from a stored description with at least six fields and a locale
                // such as "en_US". The feature field is stripped of its first and last characters
                // and split on commas, so "[a, b]" yields "a" and " b".
                if (audioVoices != null && audioVoices.contains(";") && audioVoices.length() > 1) {
                    final String[] param = audioVoices.split(";");
                    if (param.length >= 6) {
                        final String[] language = param[1].split("_");
                        final String str = param[5];
                        String ff = str.substring(1, str.length() - 1);
                        final String[] features = ff.split(",");
                        if (language.length > 1 && features.length > 0) {
                            final Set<String> featuresLst =
                                    new
                                            HashSet<>(Arrays.asList(features));
                            // "female" is tested first because "female" also contains "male".
                            if (param[0].contains("female")) {
                                featuresLst.add("female");
                            } else if (param[0].contains("male")) {
                                featuresLst.add("male");
                            }
                            final Voice voice =
                                    new
                                            Voice(param[0],
                                            new
                                                    Locale(language[0], language[1]),
                                            Integer.parseInt(param[2]),
                                            Integer.parseInt(param[3]),
                                            Boolean.parseBoolean(param[4]),
                                            featuresLst);
                            if (ttsRef != null && ttsRef.get() != null) {
                                ((TextToSpeech) ttsRef.get()).setVoice(voice);
                            }
                        }
                    }
                }
                ttsReady = true;
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                // choice 1 reads the chapter, choice 2 reads the verse given by title and text,
                // and any other choice only closes the loading dialog.
                if (choice == 1) {
                    startSpeakChapter(verseList);
                } else if (choice == 2) {
                    speakVerse(title, text);
                } else if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (NullPointerException npe) {
                FirebaseCrashlytics.getInstance().recordException(npe);
            }
        } else if (status == TextToSpeech.ERROR) {
            ttsReady = false;
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            settingsHelper.showToast(activity,
                    getResources().getStringArray(R.array.tts_v)[0], Toast.LENGTH_LONG,
                    Gravity.CENTER);
            speakingVerse = false;
            speakButton.setColorFilter(accentColor);
        }
    }

    /**
     * Puts the row before the target at the top. Position 10 is verse 10 because the title row is
     * at 0, so verse 9 is aligned to the top edge.
     */
    private void scrollToVerse(int position) {
        versesView.scrollToPosition(position);
        try {
            LinearLayoutManager layoutManager =
                    (LinearLayoutManager) versesView.getLayoutManager();
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(Math.max(0, position - 1), 0);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The saved first visible position p is restored with row p - 1 at the top; a saved 8 shows
     * row 7 first.
     */
    private void scrollToSavedPosition(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) versesView.getLayoutManager();
        if (layoutManager != null) {
            layoutManager.scrollToPositionWithOffset(Math.max(0, position - 1), 0);
        }
    }

    /**
     * Loads an ad only while the frame is attached and visible. A load clears
     * BibleApplication.adReloadPending and restarts the refresh timer.
     */
    private void loadAdIfVisible(FrameLayout adFrame, boolean needsAd) {
        if (adFrame.getWindowToken() != null && adFrame.isShown()) {
            if (needsAd) {
                BibleApplication.adReloadPending = false;
                resetAdTimer();
                nativeAdHelper.showAd(getApplicationContext(), this,
                        false, adFrame, adManager, interstitialHelper, rewardHelper);
            }
        }
    }

    private void loadAdAfterLayout(FrameLayout adFrame) {
        // An ad is needed when the frame is empty, a reload was requested elsewhere, or its first
        // child is a native ad view without a headline. The answer is computed now and checked
        // again after 2 s on slow devices or 0.5 s otherwise.
        final boolean needsAd =
                adFrame.getChildCount() == 0 ||
                        BibleApplication.adReloadPending ||
                        (adFrame.getChildCount() > 0 &&
                                adFrame.getChildAt(0) instanceof NativeAdView &&
                                ((NativeAdView)
                                        adFrame.getChildAt(0))
                                        .getHeadlineView() == null);
        int adDelay = BibleApplication.slowDevice ? 2000 : 500;
        adFrame.postDelayed(() -> loadAdIfVisible(adFrame, needsAd), adDelay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is kept for onMenuOption's title updates and filled by a posted task; returning
        // true lets it be shown.
        optionsMenu = menu;
        new Handler(Looper.getMainLooper()).post(() -> {
            buildOptionsMenu(menu);
        });
        return true;
    }

    private boolean navigationToggled;

    /**
     * Package-level helpers that let other classes in this package read and drive this activity's
     * private state: navigation views, chapter moves, search state, the verse list and list
     * rebuilding.
     */
    static void setNavigationToggled(DecreeBroke owner, boolean toggled) { owner.navigationToggled = toggled; }
    static View getNavigationBar(DecreeBroke owner) { return owner.linearLayoutBottom; }
    static ImageView getNextButton(DecreeBroke owner) { return owner.nextBookButton; }
    static ImageView getPrevButton(DecreeBroke owner) { return owner.prevBookButton; }
    static void changeChapter(DecreeBroke owner, String movement) { owner.changeChapter(movement); }
    void prepareChapterChange(int speechId) { stopSpeech(speechId); }
    static void setSearching(DecreeBroke owner, boolean searching) { owner.searchActive = searching; }
    static void setVerses(DecreeBroke owner, ArrayList verses) { owner.verseList = verses; }
    /**
     * Runs the same verse query as loadChapterData with the caller's databases and no user
     * database.
     */
    static ArrayList loadVerses(DecreeBroke owner, int book, int chapter, String query, Realm bibleDb, Realm extrasDb) {
        return owner.currentState.getVerseList(owner.baseContext, book, chapter, query, bibleDb, extrasDb, null);
    }
    static int getCurrentBook(DecreeBroke owner) { return owner.bookId; }
    static int getCurrentChapter(DecreeBroke owner) { return owner.chapterIndex; }
    /**
     * Returns the tag that loadChapterData passes to getVerseList as its query argument.
     */
    static String getCurrentVersion(DecreeBroke owner) { return "DecreeBroke"; }
    static Realm getStartVerse(DecreeBroke owner) { return null; }
    static Realm getEndVerse(DecreeBroke owner) { return null; }
    /**
     * Rebuilds the adapter from verseList with the current toggles, as closing the search view
     * does.
     */
    static void refreshChapter(DecreeBroke owner) {
        owner.adapter = owner.createAdapter(owner.showComments, owner.showNotes, owner.showNumbers, owner.showBookmarks, owner.verseList);
        owner.updateAdapter();
    }
    static View getChapterNavigation(DecreeBroke owner) { return owner.linearLayoutBottom; }
    static View getSearchResultsView(DecreeBroke owner) { return owner.emptyView; }
}
