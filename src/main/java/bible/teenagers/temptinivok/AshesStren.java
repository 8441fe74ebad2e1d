/*
 * Shows one random verse over a random background image, lets the user step to another verse, open
 * the full reading at that verse, or share a captured image of the screen. Verse lookups and image
 * decoding run on a single-thread executor, and each result is handed to the UI thread through
 * runOnUiThread, where the fields are set and the views updated. onCreate queues loadInitialVerse,
 * which leads to onVerseLoaded, then restoreState and updateLayout; updateLayout posts runnables
 * that size the text from the measured layout height, precompute it on the executor and then
 * reveal it. Sharing checks storage permission on older Android versions, then builds a send
 * intent on a separate thread. Banner ads are shown once the layout is measured, on refresh or
 * reload callbacks, and on a cycle of next-verse taps.
 */
package bible.teenagers.temptinivok;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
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
import androidx.core.text.PrecomputedTextCompat;
import androidx.core.widget.TextViewCompat;

import bible.teenagers.CitieFlying;
import bible.teenagers.BibleApplication;
import bible.teenagers.doctorsenda.HebronGjbzh;

import app.ads2.AdController;
import app.ads2.AdManager;
import app.ads2.BannerAdManager;
import app.ads2.PangleAdLoader;

import common.AnimIds;
import app.res2.BaseActivity;
import common.DrawableIds;
import common.LayoutIds;
import common.StringIds;
import common.ViewIds;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.ViewCompat;

import model.ChapterInfo;
import model.VerseItem;

/**
 * Implements ReloadListener so AdController can call reload once ads are ready, and Refreshable so
 * BibleApplication can call refresh between onResume and onPause, which add and remove this
 * activity.
 */
public class AshesStren extends BaseActivity
        implements AdController.ReloadListener, BibleApplication.Refreshable {

    /**
     * Set to this in onCreate and passed to every ad call and to the verse-opening helper.
     */
    private AppCompatActivity activity;
    /**
     * These four ad singletons are fetched lazily in onCreate and handed together to each showAd
     * call, so every showAd needs all of them non-null.
     */
    private BannerAdManager adManager;
    private PangleAdLoader nativeAdManager;
    private AdController interstitialManager;
    private AdManager bannerLoader;

    /**
     * Holds the verse text; tapping it opens the full reading at the current verse.
     */
    private HebronGjbzh verseTextView;
    private RelativeLayout backgroundLayout;
    private LinearLayout contentLayout;
    private TextView referenceText, appNameText;
    private ProgressBar progressBar;
    private FrameLayout adContainer;

    /**
     * Last verse and book handed back from a background load; restoreState reads them in Random
     * mode to fill the text fields.
     */
    private VerseItem currentVerse;
    private ChapterInfo currentBook;

    /**
     * imageFileName and shareCaption are derived in onVerseLoaded from the book, chapter and verse
     * numbers, and shareCaption is rebuilt whenever a new verse is applied.
     */
    private String verseText, bookName, imageFileName, shareCaption;
    /**
     * Comes from the intent extra or the saved state; "Daily" changes the back behaviour and the
     * next-verse icon, and "Random" takes the verse loaded in the background.
     */
    private String verseMode;
    /**
     * The verse and background fields here are written by onSaveInstanceState and read back by
     * restoreFromBundle; textSizeLevel starts at 15 and is recomputed from the layout height.
     */
    private int verseNumber, chapterNumber, bookId, chapterQuantity, backgroundImageId, textSizeLevel, themeColor;

    /**
     * noBanner and enrichEnabled come from preferences and suppress banners; dataLoaded must be
     * true before a next-verse tap loads a new verse; pendingRestore is true when the saved state
     * came from onSaveInstanceState.
     */
    private boolean noBanner, enrichEnabled, dataLoaded, pendingRestore;

    /**
     * Static, so the list of matching share activities is queried on the first share and reused
     * for every later share in the process.
     */
    private static volatile List shareTargets;
    /**
     * Counts permission denials on this instance; on the third denial a toast is shown instead of
     * retrying.
     */
    private int shareAttempts = 0;
    /**
     * Kept so a pending post can be removed before reposting and on pause or destroy.
     */
    private Runnable styleRunnable, adRunnable;

    /**
     * Boxed so null means not yet checked; once set it is shared by every instance through the
     * static field.
     */
    private static volatile Boolean storagePermissionGranted;
    /**
     * A single thread, so background tasks run one at a time in the order they are submitted; it
     * is shut down in onDestroy, which is why callers check isShutdown before submitting.
     */
    private final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    @Override
    public boolean onSupportNavigateUp() {
        settingsHelper.finishSafely(this);
        return true;
    }

    @Override
    public void refresh() {
        // Skips the banner when the activity is going away, when there is no container, or when
        // either preference turns banners off.
        if (isFinishing() || isDestroyed() || adContainer == null || noBanner || enrichEnabled) return;
        // If ads are not ready yet, loadBanner is registered so the banner appears once the
        // controller signals readiness.
        if (AdController.adsReady.get()) {
            bannerLoader.showAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, interstitialManager, nativeAdManager);
        } else {
            AdController.register(this::loadBanner);
        }
    }

    @Override
    public void reload() {
        if (isFinishing() || isDestroyed() || adContainer == null) return;
        // Unlike refresh, this does not check noBanner or enrichEnabled before showing the banner.
        bannerLoader.showAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, interstitialManager, nativeAdManager);
    }

    // Click handler referenced from the layout's android:onClick
    public void mahijahUrijah(View v) {
        // The container may still be null if a tap arrives before onCreate looked it up.
        if (adContainer == null) {
            adContainer = findViewById(ViewIds.adContainer);
        }

        // Runs before the id check, so share and navigation taps also attach the banner layout.
        adManager.attachBannerLayout(baseContext, activity, enrichEnabled, adContainer);

        int id = v.getId();

        // Each view pair (icon and label) triggers the same action, so both ids are tested.
        if (id == ViewIds.nextVerseLabel || id == ViewIds.nextVerseIcon) {
            if (baseContext != null && backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
                // The new verse and background are loaded off the UI thread; after onDestroy the
                // executor is shut down and the tap loads nothing.
                backgroundExecutor.execute(this::fetchVerseData);
            }

            // App-wide tap counter that drives the banner cycle below.
            BibleApplication.pendingTasks.incrementAndGet();

            // With this flag set, every tap shows a banner when online and the cycle logic below
            // is skipped.
            if (BibleApplication.crashReportingEnabled) {
                if (appHelper.isNetworkAvailable(baseContext) && !noBanner && !enrichEnabled) {
                    bannerLoader.showAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, interstitialManager, nativeAdManager);
                }
                return;
            }

            // Tap interval comes from preferences, falling back to a resource string parsed as an
            // int with 5 as the final default.
            int sessionCycleMaxTapsBanners = prefs.getInt("sfashiQbscd", settingsHelper.parseIntOr(baseContext.getResources().getString(StringIds.adTapInterval), 5));
            // With an interval of 5, the 5th, 10th and 15th taps show a banner; any tap also does
            // so when the last sync is not within the past hour.
            if (BibleApplication.pendingTasks.get() % sessionCycleMaxTapsBanners == 0
                    || !settingsHelper.isWithinHours(1, BibleApplication.dailyLastSyncMillis)) {
                if (appHelper.isNetworkAvailable(baseContext) && !noBanner && !enrichEnabled) {
                    bannerLoader.showAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, interstitialManager, nativeAdManager);
                } else if (!appHelper.isNetworkAvailable(baseContext) && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    if (adContainer != null) adContainer.removeAllViews();
                }
            }
        } else if (id == ViewIds.shareAllIcon || id == ViewIds.shareAllLabel) {
            // The tag strings select the target app; shareImage maps them to permission request
            // codes 12 to 15.
            shareImage(backgroundLayout, true, "all");
        } else if (id == ViewIds.shareFacebookIcon || id == ViewIds.shareFacebookLabel) {
            shareImage(backgroundLayout, true, "fb");
        } else if (id == ViewIds.shareWhatsappIcon || id == ViewIds.shareWhatsappLabel) {
            shareImage(backgroundLayout, true, "wp");
        } else if (id == ViewIds.shareInstagramIcon || id == ViewIds.shareInstagramLabel) {
            shareImage(backgroundLayout, true, "ig");
        } else if (id == ViewIds.citieFlyingIcon || id == ViewIds.citieFlyingLabel) {
            Intent intent = new Intent(this, CitieFlying.class);
            // Uses the debounced start so repeated taps do not stack several copies of the
            // activity.
            settingsHelper.startActivityDebounced(this, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // super.onCreate may already have started finishing the activity, in which case no setup
        // is done.
        if (isFinishing()) return;

        // Window features must be requested before setContentView is called below.
        supportRequestWindowFeature(1);

        // Draws edge to edge and hides the status bar; light status bars are turned off so any
        // status icons stay light.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        wic.hide(WindowInsetsCompat.Type.statusBars());
        wic.setAppearanceLightStatusBars(false);

        activity = this;

        // Without the dark theme this screen redirects to PrincesTempted and finishes, returning
        // before any view or executor setup.
        if (!BibleApplication.darkTheme) {
            Intent intent = new Intent(this, PrincesTempted.class);
            settingsHelper.startActivityDebounced(this, intent);
            settingsHelper.finishSafely(this);
            return;
        }

        if (adManager == null) adManager = BannerAdManager.getInstance();
        if (bannerLoader == null) bannerLoader = AdManager.getInstance();
        if (interstitialManager == null) interstitialManager = AdController.getInstance();
        if (nativeAdManager == null) nativeAdManager = PangleAdLoader.getInstance();

        // The view lookups below depend on this layout, so it must be set first.
        setContentView(LayoutIds.ashesStrenActivity);

        ActionBar actionBar = getSupportActionBar();

        progressBar = findViewById(ViewIds.progressBar);
        contentLayout = findViewById(ViewIds.contentLayout);
        backgroundLayout = findViewById(ViewIds.backgroundLayout);
        adContainer = findViewById(ViewIds.adContainer);
        verseTextView = findViewById(ViewIds.verseView);
        referenceText = findViewById(ViewIds.referenceText);
        appNameText = findViewById(ViewIds.appNameText);

        Typeface typeface = settingsHelper.getTypeface(this);
        verseTextView.setTypeface(typeface, Typeface.BOLD);
        referenceText.setTypeface(typeface, Typeface.BOLD_ITALIC);

        LinearLayout colorBar = findViewById(ViewIds.bottomBar);
        LinearLayout nearTopLayout = findViewById(ViewIds.themeBar);

        // Stored so onResume can recreate the activity if the theme colour changes while it is in
        // the background.
        themeColor = settingsHelper.getThemeColor(baseContext, "inbeAupb");
        if (nearTopLayout != null) nearTopLayout.setBackgroundColor(themeColor);

        if (colorBar != null) {
            // Pads the bottom bar for the navigation bar and display cutout so its content is not
            // drawn under them.
            ViewCompat.setOnApplyWindowInsetsListener(colorBar, (v, windowInsets) -> {
                androidx.core.graphics.Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                androidx.core.graphics.Insets displayCutout = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                // Each side uses the larger of the two insets; for example a right navigation bar
                // of 48 px with no cutout gives 48 px of right padding, and the value in vertical
                // is that right-side inset.
                int horizontal = Math.max(bars.left, displayCutout.left);
                int vertical = Math.max(bars.right, displayCutout.right);
                v.setPadding(horizontal, v.getPaddingTop(), vertical, bars.bottom);
                // Insets are returned unconsumed so other views still receive them.
                return windowInsets;
            });
        }

        adManager.applyNoBannerPadding(baseContext, null, backgroundLayout, "AshesStren");

        // Text starts empty and is filled once the background load finishes; the app name label
        // shows the package name.
        if (verseTextView != null) verseTextView.setText("");
        if (referenceText != null) referenceText.setText("");
        if (appNameText != null) appNameText.setText(baseContext.getPackageName());

        if (actionBar != null) actionBar.hide();

        if (analytics != null) analytics.trackScreen(this, "After");

        enrichEnabled = prefs.getBoolean("enahashEnrich", false);
        noBanner = prefs.getBoolean("noBanner", false);
        // Attaches the banner layout only after both preferences are read, since enrichEnabled is
        // passed in.
        adManager.attachBannerLayout(baseContext, activity, enrichEnabled, adContainer);

        if (backgroundExecutor.isShutdown()) return;
        // The saved state is passed into the task so the restore can happen later on the UI
        // thread.
        backgroundExecutor.execute(() -> loadInitialVerse(savedInstanceState));

        // Although set after the task is queued, this is read in onVerseLoaded, which runs from a
        // message posted to the main thread and so only after onCreate returns.
        pendingRestore = false;
        if (savedInstanceState != null) pendingRestore = savedInstanceState.getBoolean("ubanquetPeu", false);

        verseTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves the current verse as last read and opens it, passing the current field
                // values at the moment of the tap.
                settingsHelper.saveLastReadAndOpen(activity, bookName, chapterNumber, bookId, verseNumber, chapterQuantity, 1, verseMode);
            }
        });

        referenceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsHelper.saveLastReadAndOpen(activity, bookName, chapterNumber, bookId, verseNumber, chapterQuantity, 1, verseMode);
            }
        });

        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // In Daily mode the main screen is opened before this one finishes; other modes
                // just finish.
                if (verseMode != null && verseMode.equals("Daily")) settingsHelper.goToMainActivity(baseContext, "After");
                settingsHelper.finishSafely(AshesStren.this);
            }
        };
        this.getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // If ads are not ready, this activity is registered so reload is called when they become
        // ready; onDestroy unregisters it.
        if (!AdController.adsReady.get()) {
            AdController.register(this);
        }
    }

    /**
     * Runs on the executor: picks a random verse, looks up its book, and picks and decodes a
     * background so none of that blocks the UI thread.
     */
    private void loadInitialVerse(Bundle savedInstanceState) {
        if (baseContext == null) return;

        VerseItem v = currentState.findRandomVerse(baseContext, null, null, false);
        // The book is null whenever no verse was found.
        ChapterInfo b = (v != null) ? currentState.getVerseByNumber(baseContext, v.getBook()) : null;

        backgroundImageId = imageHelper.randomBackgroundId(baseContext);
        Drawable bgDrawable = imageHelper.getBackground(baseContext, backgroundImageId);

        runOnUiThread(() -> onVerseLoaded(v, b, savedInstanceState, bgDrawable));
    }

    private void onVerseLoaded(VerseItem v, ChapterInfo b, Bundle savedInstanceState, Drawable bgDrawable) {
        // The activity may have been closed while the background work ran.
        if (isFinishing() || isDestroyed()) return;

        currentVerse = v;
        currentBook = b;

        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();

        // Remembers the background id so the drawable is decoded again only if restoreState picked
        // a different one.
        int loadedImageId = backgroundImageId;
        // With neither intent extras nor saved state, restoreState is skipped and the verse fields
        // stay at their defaults.
        if (bundle != null || savedInstanceState != null) {
            restoreState(bundle, savedInstanceState);
        }
        if (backgroundImageId != loadedImageId) bgDrawable = imageHelper.getBackground(baseContext, backgroundImageId);

        // The numbers are joined without separators; for example book 1, chapter 12 and verse 3
        // give the suffix "1123".
        imageFileName = getPackageName() + "_" + bookId + chapterNumber + verseNumber;
        String referenceBook = "\"" + verseText + "\"";
        // For example book "John", chapter 3 and verse 16 give "John 3:16".
        shareCaption = bookName + " " + chapterNumber + ":" + verseNumber;

        updateLayout(referenceBook, bgDrawable);
    }

    /**
     * Both posted runnables run after the next layout pass, when the views have real heights.
     */
    private void updateLayout(String referenceBook, Drawable background) {
        if (adContainer == null) adContainer = findViewById(ViewIds.adContainer);
        // Default level used until the measured height replaces it.
        textSizeLevel = 15;

        if (adContainer != null) {
            // Removing the earlier runnable first keeps a repeated call from showing the banner
            // twice.
            adContainer.removeCallbacks(adRunnable);
            adContainer.post(adRunnable = new Runnable() {
                @Override
                public void run() {
                    // Stores the container's measured height in dp in BibleApplication.errorCount
                    // for use elsewhere.
                    BibleApplication.errorCount = settingsHelper.pxToDp(baseContext, adContainer.getHeight());
                    if (appHelper.isNetworkAvailable(baseContext) && !noBanner && !enrichEnabled) {
                        // This path passes false as the third showAd argument, unlike the tap,
                        // refresh and reload paths, which pass true.
                        bannerLoader.showAd(baseContext.getApplicationContext(), activity, false, adContainer, adManager, interstitialManager, nativeAdManager);
                    }
                }
            });
        }

        if (backgroundLayout != null) {
            backgroundLayout.removeCallbacks(styleRunnable);
            backgroundLayout.post(styleRunnable = new Runnable() {

                @Override
                public void run() {
                    // Measured in dp, so the same size level is chosen on screens of different
                    // density.
                    int height = settingsHelper.pxToDp(baseContext, backgroundLayout.getHeight());

                    // Text size level chosen from the layout height in dp
                    if (height <= 100) textSizeLevel = 1;
                    else if (height <= 130) textSizeLevel = 2;
                    else if (height <= 180) textSizeLevel = 2;
                    else if (height <= 210) textSizeLevel = 2;
                    else if (height <= 240) textSizeLevel = 3;
                    else if (height <= 270) textSizeLevel = 4;
                    else if (height <= 300) textSizeLevel = 5;
                    else if (height <= 330) textSizeLevel = 6;
                    else if (height <= 360) textSizeLevel = 7;
                    else if (height <= 390) textSizeLevel = 8;
                    else if (height <= 420) textSizeLevel = 9;
                    else if (height <= 450) textSizeLevel = 11;
                    else if (height <= 480) textSizeLevel = 13;
                    else if (height <= 510) textSizeLevel = 15;
                    else if (height <= 540) textSizeLevel = 18;
                    else if (height <= 570) textSizeLevel = 21;
                    else if (height <= 600) textSizeLevel = 24;
                    else if (height <= 630) textSizeLevel = 27;
                    else if (height <= 660) textSizeLevel = 30;
                    else if (height <= 690) textSizeLevel = 33;
                    else if (height <= 720) textSizeLevel = 37;
                    else if (height <= 750) textSizeLevel = 41;
                    else if (height <= 780) textSizeLevel = 45;
                    else if (height <= 810) textSizeLevel = 49;
                    else if (height <= 850) textSizeLevel = 50;
                    else if (height <= 900) textSizeLevel = 51;
                    else if (height <= 950) textSizeLevel = 52;
                    else if (height <= 1000) textSizeLevel = 53;
                    else if (height <= 1100) textSizeLevel = 54;
                    else textSizeLevel = 55;

                    // The size is in scaled pixels. For example, a 500 dp layout gives level 15
                    // and anything over 1100 dp gives 55.
                    verseTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, appHelper.adjustForLength(textSizeLevel, referenceBook));
                    // The metrics are read after setTextSize, so the precomputed text is measured
                    // with the new size.
                    PrecomputedTextCompat.Params callback = TextViewCompat.getTextMetricsParams(verseTextView);
                    // Copied into locals so the lambda below captures the values as they are now.
                    String verseCaption = referenceBook;
                    String imageCaption = shareCaption;

                    // The executor may have been shut down by onDestroy before this posted
                    // runnable ran.
                    if (backgroundExecutor.isShutdown()) return;

                    backgroundExecutor.execute(() -> loadBackgroundAsync(verseCaption, callback, background, imageCaption));
                }

                // Runs on the executor; PrecomputedTextCompat.create does the text measurement off
                // the UI thread.
                private void loadBackgroundAsync(String verseChain, PrecomputedTextCompat.Params paramsCallback, Drawable bgDrawable, String finalImageCaption) {
                    PrecomputedTextCompat params = PrecomputedTextCompat.create(verseChain, paramsCallback);
                    runOnUiThread(() -> applyBackground(bgDrawable, params, finalImageCaption));
                }

                private void applyBackground(Drawable bgDrawable, PrecomputedTextCompat params, String finalImageCaption) {
                    // The activity may have closed while the text was being measured.
                    if (isFinishing() || isDestroyed()) return;

                    if (backgroundLayout != null) backgroundLayout.setBackground(bgDrawable);

                    // The params were read from this same view after its size was set, which
                    // matches the params the view expects.
                    TextViewCompat.setPrecomputedText(verseTextView, params);
                    // In child mode the verse appears without the fade-in.
                    if (!BibleApplication.childMode) {
                        Animation fadeIn = AnimationUtils.loadAnimation(baseContext, AnimIds.fadeIn);
                        verseTextView.startAnimation(fadeIn);
                    }

                    if (referenceText != null) referenceText.setText(finalImageCaption);
                    // Hides the spinner and reveals the verse, reference and app name together
                    // once the content is ready.
                    if (progressBar != null) progressBar.setVisibility(View.GONE);

                    if (verseTextView != null) verseTextView.setVisibility(View.VISIBLE);
                    if (contentLayout != null) contentLayout.setVisibility(View.VISIBLE);
                    if (appNameText != null) appNameText.setVisibility(View.VISIBLE);
                    if (referenceText != null) referenceText.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Runs on the UI thread. Intent extras take priority over saved state; with neither, the verse
     * from the background load is used or a default one is fetched.
     */
    private void restoreState(Bundle intentBundle, Bundle savedInstanceState) {
        if (intentBundle != null) {
            verseMode = intentBundle.getString("eprogeniUzhq", "");
            // Daily mode raises an app-wide flag for a premium prompt.
            if (verseMode != null && verseMode.equals("Daily")) BibleApplication.premiumPromptPending = true;

            // After a configuration change in Random mode, the saved verse replaces the freshly
            // loaded one, so the user keeps seeing the same verse.
            if (verseMode != null && verseMode.equals("Random") && pendingRestore && savedInstanceState != null) {
                dataLoaded = true;
                restoreFromBundle(savedInstanceState);
                BibleApplication.userRealmName = "Random";
            } else if (verseMode != null && verseMode.equals("Random")) {
                BibleApplication.userRealmName = "Random";
                dataLoaded = true;
                if (currentVerse != null && currentBook != null) {
                    verseText = currentVerse.getText();
                    bookName = currentBook.getName();
                    verseNumber = currentVerse.getVerse();
                    chapterNumber = currentVerse.getChapter();
                    bookId = currentBook.getNumber();

                    // chapterQuantity is taken from getVerseColor for this book id.
                    chapterQuantity = currentState.getVerseColor(baseContext, bookId);
                    // 0 is treated as no background chosen yet.
                    if (backgroundImageId == 0) backgroundImageId = imageHelper.randomBackgroundId(baseContext);
                }
            } else {
                BibleApplication.userRealmName = "Daily";
                ImageView mainCover = findViewById(ViewIds.nextVerseIcon);
                TextView notif = findViewById(ViewIds.nextVerseLabel);
                mainCover.setImageResource(DrawableIds.dailyVerseIcon);
                notif.setText(StringIds.dailyVerseLabel);
                verseText = intentBundle.getString("v_text", "");
                bookName = intentBundle.getString("b_name", "");
                verseNumber = intentBundle.getInt("v_number", 1);
                chapterNumber = intentBundle.getInt("c_number", 1);
                bookId = intentBundle.getInt("b_id", 1);
                chapterQuantity = intentBundle.getInt("ChapQuant", 1);

                // Saved state wins over the intent extra for the background; the random default is
                // evaluated before getInt runs, even when the key is present.
                if (savedInstanceState != null) {
                    backgroundImageId = savedInstanceState.getInt("imgBg", imageHelper.randomBackgroundId(baseContext));
                } else {
                    backgroundImageId = intentBundle.getInt("imgBg", imageHelper.randomBackgroundId(baseContext));
                }
            }
        } else if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
        } else if (currentVerse != null) {
            dataLoaded = true;
        } else {
            // Nothing to restore and no verse yet, so a default verse is fetched in the
            // background.
            if (!backgroundExecutor.isShutdown()) backgroundExecutor.execute(this::loadDefaultVerse);
        }
    }

    /**
     * Reads the keys written by onSaveInstanceState, so the key names in both methods must match.
     */
    private void restoreFromBundle(Bundle bundle) {
        verseText = bundle.getString("v_text", "");
        bookName = bundle.getString("b_name", "");
        verseNumber = bundle.getInt("v_number", 1);
        chapterNumber = bundle.getInt("c_number", 1);
        bookId = bundle.getInt("b_id", 1);
        chapterQuantity = bundle.getInt("ChapQuant", 1);
        // Defaults to 0, which restoreState treats as no background chosen.
        backgroundImageId = bundle.getInt("imgBg", 0);
        verseMode = bundle.getString("eprogeniUzhq", "");
        // Cleared so the saved values are applied only once.
        pendingRestore = false;
    }

    /**
     * Runs on the executor; any lookup that finds nothing leaves its result at null or 0.
     */
    private void loadDefaultVerse() {
        if (baseContext == null) return;

        VerseItem v = currentState.findRandomVerse(baseContext, null, null, false);
        ChapterInfo b = null;
        String verse = null, resultBookName = null;
        int resultVerseNumber = 0, resultChapterNumber = 0, resultBookId = 0;

        if (v != null) {
            b = currentState.getVerseByNumber(baseContext, v.getBook());
            verse = v.getText();
            resultVerseNumber = v.getVerse();
            resultChapterNumber = v.getChapter();
        }

        int resultQuantity = 0;
        if (b != null) {
            resultBookName = b.getName();
            resultBookId = b.getNumber();
            resultQuantity = currentState.getVerseColor(baseContext, resultBookId);
        }

        // Effectively final copies are needed for the lambda passed to runOnUiThread.
        ChapterInfo finalB = b;
        String finalVerse = verse;
        int finalResultVerseNumber = resultVerseNumber;
        int finalResultChapterNumber = resultChapterNumber;
        String finalResultBookName = resultBookName;
        int finalResultBookId = resultBookId;
        int finalResultQuantity = resultQuantity;

        runOnUiThread(() -> applyInitialVerse(v, finalB, finalVerse, finalResultVerseNumber, finalResultChapterNumber, finalResultBookName, finalResultBookId, finalResultQuantity));
    }

    /**
     * Applies the results on the UI thread and marks the data loaded; a new background id is
     * chosen here but not drawn.
     */
    private void applyInitialVerse(VerseItem v, ChapterInfo b, String verse, int resultVerseNumber, int resultChapterNumber, String resultBookName, int resultBookId, int resultQuantity) {
        if (baseContext == null || isFinishing() || isDestroyed()) return;
        currentVerse = v;
        currentBook = b;
        verseText = verse;
        verseNumber = resultVerseNumber;
        chapterNumber = resultChapterNumber;
        bookName = resultBookName;
        bookId = resultBookId;
        chapterQuantity = resultQuantity;
        dataLoaded = true;
        backgroundImageId = imageHelper.randomBackgroundId(baseContext);
    }

    /**
     * Runs on the executor; the new background is always loaded, but a new verse only when
     * dataLoaded is set.
     */
    private void fetchVerseData() {
        backgroundImageId = imageHelper.randomBackgroundId(baseContext);
        Drawable bgDrawable = imageHelper.getBackground(baseContext, backgroundImageId);

        VerseItem verse = null;
        ChapterInfo book = null;
        String text = null, resultBookName = null;
        int resultVerseNumber = 0, resultChapterNumber = 0, resultBookId = 0, resultQuantity = 0;

        if (dataLoaded && currentState != null) {
            verse = currentState.findRandomVerse(baseContext, null, null, false);
            if (verse != null) {
                book = currentState.getVerseByNumber(baseContext, verse.getBook());
                text = verse.getText();
                resultVerseNumber = verse.getVerse();
                resultChapterNumber = verse.getChapter();
                if (book != null) {
                    resultBookName = book.getName();
                    resultBookId = book.getNumber();
                    resultQuantity = currentState.getVerseColor(baseContext, resultBookId);
                }
            }
        }

        // Effectively final copies are needed for the lambda passed to runOnUiThread.
        VerseItem finalVerse = verse;
        ChapterInfo finalBook = book;
        String finalText = text;
        int finalResultVerseNumber = resultVerseNumber;
        int finalResultChapterNumber = resultChapterNumber;
        String finalResultBookName = resultBookName;
        int finalResultBookId = resultBookId;
        int finalResultQuantity = resultQuantity;

        runOnUiThread(() -> applyVerse(bgDrawable, finalVerse, finalBook, finalText, finalResultVerseNumber, finalResultChapterNumber, finalResultBookName, finalResultBookId, finalResultQuantity));
    }

    private void applyVerse(Drawable bgDrawable, VerseItem verse, ChapterInfo book, String verseTextValue, int verseNumberValue, int chapterNumberValue, String bookNameValue, int bookIdValue, int resultQuantity) {
        // The activity may have closed while the verse was loading.
        if (isFinishing() || isDestroyed() || baseContext == null) return;

        // The background changes even when no new verse was found.
        if (backgroundLayout != null && bgDrawable != null) {
            backgroundLayout.setBackground(bgDrawable);
        }

        // Fields and text change only when a verse came back, so a failed lookup keeps the
        // previous verse on screen.
        if (dataLoaded && verse != null) {
            currentVerse = verse;
            currentBook = book;
            verseText = verseTextValue;
            verseNumber = verseNumberValue;
            chapterNumber = chapterNumberValue;
            bookName = bookNameValue;
            bookId = bookIdValue;
            chapterQuantity = resultQuantity;

            shareCaption = bookName + " " + chapterNumber + ":" + verseNumber;
            referenceText.setText(shareCaption);
            verseTextView.setText(verseText);
        }

        // The fade applies to the whole background layout, unless child mode is on.
        if (!BibleApplication.childMode) {
            Animation fadeIn = AnimationUtils.loadAnimation(baseContext, AnimIds.fadeIn);
            backgroundLayout.startAnimation(fadeIn);
        }
    }

    /**
     * On Android 9 and lower, writing the shared image needs storage permission, so the share is
     * deferred until the permission request returns.
     */
    private void shareImage(View view, boolean profileCard, String packages) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Checked once, then reused from the static cache.
            if (storagePermissionGranted == null) {
                storagePermissionGranted = com.permissionx.guolindev.PermissionX.isGranted(baseContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!storagePermissionGranted) {
                // The request code records which target to retry after the permission result; for
                // example "wp" becomes 14.
                int requestCode = switch (packages) {
                    case "fb" -> 13;
                    case "wp" -> 14;
                    case "ig" -> 15;
                    default -> 12;
                };
                requestStoragePermission(requestCode, this);
                return;
            }
        }

        // The view is captured on the calling thread, before the work moves to a plain thread.
        Bitmap bitmap = imageHelper.captureView(view);
        new Thread(() -> prepareShareIntent(packages, bitmap, profileCard)).start();
    }

    /**
     * Runs on its own thread; it builds the intent, saves the image, then returns to the UI thread
     * for the chooser.
     */
    private void prepareShareIntent(String packages, Bitmap bitmap, boolean profileCard) {
        String shareText = settingsHelper.buildShareText(baseContext, "Other", bookName, String.valueOf(chapterNumber), String.valueOf(verseNumber), verseText);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(StringIds.shareSubject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // The image type is set before the activity query below, so the cached list holds
        // activities that accept images.
        shareIntent.setType("image/jpeg");

        // "all" matches no case, so no package is set and the chooser lists every matching app.
        switch (packages) {
            case "wp":
                if (appHelper.isWhatsAppInstalled(baseContext)) {
                    try {
                        if (analytics != null) analytics.logAction("After", "Share image", "Whatsapp");
                        // Sets the package only when that app is installed; otherwise the intent
                        // stays open to any app.
                        shareIntent.setPackage("com.whatsapp");
                    } catch (ActivityNotFoundException e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;
            case "ig":
                if (appHelper.isInstagramInstalled(baseContext)) {
                    try {
                        if (analytics != null) analytics.logAction("After", "Share image", "Instagram");
                        shareIntent.setPackage("com.instagram.android");
                    } catch (ActivityNotFoundException e) {
                        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
                break;
            case "fb":
                if (appHelper.isFacebookInstalled(baseContext)) {
                    if (analytics != null) analytics.logAction("After", "Share image", "Facebook");
                    // Tries four package names in the order listed and uses the first one
                    // installed; if none is found, no package is set.
                    if (appHelper.isPackageInstalled(baseContext, "com.facebook.katana")) {
                        shareIntent.setPackage("com.facebook.katana");
                    } else if (appHelper.isPackageInstalled(baseContext, "com.facebook.orca")) {
                        shareIntent.setPackage("com.facebook.orca");
                    } else if (appHelper.isPackageInstalled(baseContext, "com.facebook.android")) {
                        shareIntent.setPackage("com.facebook.android");
                    } else if (appHelper.isPackageInstalled(baseContext, "com.facebook.lite")) {
                        shareIntent.setPackage("com.facebook.lite");
                    }
                }
                break;
        }

        String shareDialogTitle = baseContext.getResources().getString(StringIds.shareChooserTitle);

        // Filled only on the first share and reused afterwards.
        if (shareTargets == null)
            shareTargets = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

        // With no matching activity, the intent is widened to plain text with no package.
        if (shareTargets.isEmpty()) {
            shareIntent.setPackage(null);
            shareIntent.setType("text/plain");
        } else {
            // If the image cannot be saved, only the text is shared.
            Uri bmpUri = saveBitmapToUri(bitmap, profileCard);
            if (bmpUri != null) {
                shareIntent.setType("image/jpeg");
                shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            } else {
                shareIntent.setType("text/plain");
            }
        }

        // The chooser must start on the UI thread, and startChooser checks the activity is still
        // alive.
        runOnUiThread(() -> startChooser(shareIntent, shareDialogTitle));

        // The bitmap is not used past this point in the method, so its memory is released.
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    private void startChooser(Intent shareIntent, String shareDialogTitle) {
        if (isFinishing() || isDestroyed()) return;
        try {
            startActivity(Intent.createChooser(shareIntent, shareDialogTitle));
        } catch (ActivityNotFoundException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private Uri saveBitmapToUri(Bitmap bitmap, boolean profileCard) {
        // A null bitmap yields a null Uri, which makes the caller share text only.
        return bitmap != null ? imageHelper.saveShareImage(baseContext, bitmap, profileCard, shareCaption, verseText, imageFileName, "") : null;
    }

    /**
     * Callback registered with AdController from refresh for when ads become ready.
     */
    private void loadBanner() {
        if (isFinishing() || isDestroyed()) return;
        bannerLoader.showAd(baseContext.getApplicationContext(), activity, true, adContainer, adManager, interstitialManager, nativeAdManager);
    }

    private void requestStoragePermission(int requestCode, AppCompatActivity activity) {
        // Shows a reason dialog when the library asks for one, and passes the original request
        // code through to the result handler.
        com.permissionx.guolindev.PermissionX.init(activity).permissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE).onExplainRequestReason(this::onPermissionDenied).request((allGranted, grantedList, deniedList) -> onPermissionResult(requestCode, allGranted, grantedList, deniedList));
    }

    private void onPermissionDenied(com.permissionx.guolindev.request.ExplainScope request, List deniedList) {
        // Shows the explanation dialog for the denied permission with the message and button texts
        // from resources.
        request.showRequestReasonDialog(deniedList, getString(StringIds.permissionMessage), getString(StringIds.permissionPositive), getString(StringIds.permissionNegative));
    }

    private void onPermissionResult(int requestCode, boolean allGranted, List grantedList, List deniedList) {
        if (allGranted) {
            // Routes on whether all requested permissions were granted.
            onStoragePermissionGranted(requestCode);
        } else {
            onStoragePermissionDenied(requestCode);
        }
    }

    public void onStoragePermissionGranted(int requestCode) {
        // Caches the grant so the retried shareImage call skips the permission check.
        storagePermissionGranted = true;
        analytics.logAction("Permission", "Write external", "Yes");

        // Replays the share the user first asked for, with profileCard set to true.
        switch (requestCode) {
            case 12: shareImage(backgroundLayout, true, "all"); break;
            case 13: shareImage(backgroundLayout, true, "fb"); break;
            case 14: shareImage(backgroundLayout, true, "wp"); break;
            case 15: shareImage(backgroundLayout, true, "ig"); break;
        }
    }

    public void onStoragePermissionDenied(int requestCode) {
        analytics.logAction("Permission", "Write external", "No");
        // The first two denials retry the share with profileCard false, and shareImage asks again
        // because the cached flag is still false; the third shows a toast.
        shareAttempts += 1;
        if (shareAttempts < 3) {
            switch (requestCode) {
                case 12: shareImage(backgroundLayout, false, "all"); break;
                case 13: shareImage(backgroundLayout, false, "fb"); break;
                case 14: shareImage(backgroundLayout, false, "wp"); break;
                case 15: shareImage(backgroundLayout, false, "ig"); break;
            }
        } else {
            settingsHelper.showToast(baseContext, baseContext.getString(StringIds.permissionDeniedToast), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from AdController so a late reload does not reach a destroyed activity.
        AdController.unregister(this);
        // After shutdown, every isShutdown check in this class stops new background work.
        if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) backgroundExecutor.shutdown();
        // Ads are released only when the activity is really finishing, not when it is destroyed
        // for recreation.
        if (isFinishing() && adManager != null) adManager.release(activity, interstitialManager, nativeAdManager, adManager);
        // Drops any pending layout runnables, and the nulling below prevents them from being
        // removed twice.
        if (adContainer != null && adRunnable != null) adContainer.removeCallbacks(adRunnable);
        if (backgroundLayout != null && styleRunnable != null) backgroundLayout.removeCallbacks(styleRunnable);
        styleRunnable = adRunnable = null;
    }

    @Override
    public void onPause() {
        // Stops running fades and pending layout runnables so nothing animates or loads while
        // paused.
        if (backgroundLayout != null) backgroundLayout.clearAnimation();
        if (verseTextView != null) verseTextView.clearAnimation();
        if (adManager != null) adManager.pauseAds();
        if (adContainer != null && adRunnable != null) adContainer.removeCallbacks(adRunnable);
        if (backgroundLayout != null && styleRunnable != null) backgroundLayout.removeCallbacks(styleRunnable);
        // Removed here and added back in onResume, so refresh is only called while the activity is
        // in the foreground.
        BibleApplication.removeRefreshable(this);
        super.onPause();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    public void onResume() {
        // Resumes banners paused in onPause and registers for refresh calls.
        if (adManager != null) adManager.resumeAds(this);
        BibleApplication.addRefreshable(this);
        // Recreates the activity if the theme colour changed since onCreate read it.
        if (settingsHelper.getThemeColor(this, "inbeAupb") != themeColor) recreate();
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Writes the keys that restoreFromBundle reads.
        super.onSaveInstanceState(outState);
        outState.putInt("ChapQuant", chapterQuantity);
        outState.putString("v_text", verseText);
        outState.putString("b_name", bookName);
        outState.putInt("v_number", verseNumber);
        outState.putInt("c_number", chapterNumber);
        outState.putInt("b_id", bookId);
        outState.putInt("imgBg", backgroundImageId);
        outState.putString("eprogeniUzhq", verseMode);
        // Marks the state as saved, so restoreState uses these values in Random mode.
        outState.putBoolean("ubanquetPeu", true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
