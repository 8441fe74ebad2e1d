/*
 * Shows a list of marked verses and lets the user act on one row through a context menu. onCreate
 * builds the views and submits loadVerses to a single-thread executor; loadVerses reads the lists
 * from currentState and passes them to showVerses on the UI thread, which attaches a ConcatAdapter
 * of a header row and the verse adapter. A tap or long press stores the row's holder in
 * selectedHolder, and onCreateContextMenu and onContextItemSelected both read it, looking up the
 * verse's VerseDetail first in the shared AdConfigStore cache and then in currentState.
 * onNewIntent and onResume use the same cache to keep the in-memory list in step with note and
 * mark changes made on other screens, and the options menu opens other screens.
 */
package bible.teenagers.temptinivok;

import bible.teenagers.activities.SearchActivity;

import app.ads.AdConfigStore;
import app.ads.DialogHelper;
import app.ads.PanelFactory;
import app.ads.SnackbarHelper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b3.ActivityContext;

import bible.teenagers.CitieFlying;
import bible.teenagers.BibleApplication;

import com.facebook.share.model.ShareLinkContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import com.facebook.share.widget.ShareDialog;

import app.res2.BaseActivity;
import app.res2.ResIdsC;
import app.res2.ResIdsU;
import app.res2.ResIdsX;
import app.res2.ResIdsY;
import app.res2.MenuRes;

import app.adapter.SingleViewAdapter;
import app.adapter.VerseAdapter;

import model.ChapterInfo;
import model.VerseDetail;
import model.VerseItem;

import app.books.VerseMenuDialog;

public class FolloweHorseme extends BaseActivity implements ActivityContext {

    /**
     * Shared singleton used for every snackbar on this screen.
     */
    private final SnackbarHelper messageBar = SnackbarHelper.INSTANCE;

    /**
     * A single background thread, so the verse load runs off the main thread. onCreate submits
     * work only while the executor is not shut down, and onDestroy shuts it down.
     */
    private final ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();

    /**
     * VerseDetail of the verse whose context menu is open. Both context-menu callbacks set it, and
     * it is null when neither the cache nor currentState has an entry for that verse.
     */
    private VerseDetail selectedNote;

    /**
     * Layout built by settingsHelper and added to the root content view. It stays visible while
     * loading, is hidden once rows are shown, and is shown again when the last row is removed.
     */
    private RelativeLayout emptyView;

    /**
     * verses holds the VerseItem rows the verse adapter shows, and the code treats its indexes as
     * the adapter's own positions when it removes or refreshes rows. marks is the second list
     * handed to the panel factory and is null unless BibleApplication.hasRemoteExtras is set.
     */
    private ArrayList marks, verses;

    /**
     * verseNumber comes from the "Ver" extra and is the scroll target on start, with 0 meaning no
     * scroll. highlightColor is compared with a row's background to choose the title of one
     * context-menu item.
     */
    private int verseNumber, highlightColor;
    /**
     * Theme color read in onCreate. onResume recreates the activity when a newly read value
     * differs from it.
     */
    private int accentColor;

    /**
     * Font setting last applied. onResume compares a fresh read against it to decide whether to
     * re-apply the typeface.
     */
    private String fontKey;

    /**
     * Dialog created by one context-menu branch. It is kept so that onPause and onDestroy can
     * dismiss it.
     */
    private AlertDialog dialog;

    private ViewGroup rootView;

    private TextView headerView;

    private ConcatAdapter concatAdapter;

    /**
     * Context from getFontContext, passed to the panel factory. It is refreshed in each onResume,
     * and onCreate falls back to baseContext when it is null.
     */
    private Context dialogContext;
    private AppCompatActivity hostActivity;

    private SingleViewAdapter headerAdapter;

    /**
     * Scroll state saved from layoutManager in onPause and restored in onResume.
     */
    private Parcelable listState;

    private VerseAdapter verseAdapter;

    private Typeface typeface;

    private LinearLayoutManager layoutManager;
    /**
     * Holder of the row last tapped or long-pressed. The context-menu callbacks read book,
     * lineNumber and verse from it, and it is cleared in onDestroy.
     */
    private VerseAdapter.VerseHolder selectedHolder;

    /**
     * Tap handler. It records the holder first and then opens the context menu on the
     * RecyclerView, so onCreateContextMenu already sees the row that was tapped.
     */
    private void showVerseMenu(int position, View view, VerseAdapter.VerseHolder holder) {
        selectedHolder = holder;
        recyclerView.showContextMenu();
    }

    /**
     * Long-press handler. It does the same as the tap handler but anchors the menu on the row
     * view, and returning true consumes the long press.
     */
    private boolean openVerseMenu(int position, View view, VerseAdapter.VerseHolder holder) {
        selectedHolder = holder;
        openContextMenu(view);
        return true;
    }

    /**
     * Receives the lists that loadVerses posts to the main thread. It does nothing once the
     * activity is finishing or destroyed, since the load can complete after the screen has gone.
     */
    private void showVerses(ArrayList verseList, ArrayList markList) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        verses = verseList;
        marks = markList;
        // With no rows, no adapter is attached at all; the user gets a long snackbar instead and
        // the loading view is hidden.
        if (verses.isEmpty()) {
            messageBar.showSnackbar(this.baseContext, rootView, String.valueOf(getResources().getText(ResIdsC.E0)), "LONG", 0);
            emptyView.setVisibility(View.INVISIBLE);
            return;
        }

        // A new layout manager for each load; onPause saves its state and onResume restores it.
        layoutManager = new LinearLayoutManager(this.baseContext);
        recyclerView.setLayoutManager(layoutManager);

        verseAdapter = PanelFactory.INSTANCE.createPanel(dialogContext, verses, marks, emptyView, "Mark");
        verseAdapter.setClickListener((position, view, holder) -> showVerseMenu(position, view, holder));
        verseAdapter.setLongClickListener((position, view, holder) -> openVerseMenu(position, view, holder));
        // The header comes first, so verse rows sit one position lower in the RecyclerView.
        // Holders report getBindingAdapterPosition relative to verseAdapter, and that is why those
        // positions can index verses directly.
        concatAdapter = new ConcatAdapter(new RecyclerView.Adapter[]{headerAdapter, verseAdapter});
        recyclerView.setAdapter(concatAdapter);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * Runs on loaderExecutor. It returns early without a context, and otherwise reads both lists
     * before handing them to the main thread.
     */
    private void loadVerses() {
        if (this.baseContext == null) {
            return;
        }
        // The first list is always read. The second uses a string resource as its argument and is
        // read only when BibleApplication.hasRemoteExtras is set.
        final ArrayList verseList = currentState.loadMarkedVerses(this.baseContext, "");
        ArrayList markList;
        if (BibleApplication.hasRemoteExtras) {
            markList = currentState.loadMarkedVerses(this.baseContext, this.baseContext.getResources().getString(ResIdsC.Z0));
        } else {
            markList = null;
        }
        // Views and adapters may only be touched on the main thread, so the results are posted
        // there.
        runOnUiThread(() -> showVerses(verseList, markList));
    }

    /**
     * verseNumber is used directly as a ConcatAdapter position, and that position count includes
     * the header at position 0; for example, "Ver" 5 scrolls to RecyclerView position 5.
     */
    private void scrollToVerse() {
        recyclerView.scrollToPosition(verseNumber);
    }

    /**
     * Passes the chosen suggestion text to openSecondaryActivity, the same call the search box and
     * search icon make.
     */
    private void onSuggestionClicked(AdapterView parent, View view, int position, long id) {
        String selectedItem = (String) parent.getItemAtPosition(position);
        settingsHelper.openSecondaryActivity(this.baseContext, selectedItem);
    }

    @Override
    public void onNoteChanged(int position, String note, String tags) {

    }

    /**
     * Handles every context-menu item for selectedHolder. Without a holder the call is passed to
     * the superclass. Each handled branch returns true, even when it does nothing because
     * selectedNote is null or a check fails.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        if (selectedHolder == null) {
            return super.onContextItemSelected(item);
        }

        // The local verseNumber hides the field of the same name, so nothing here changes the
        // scroll target.
        int bookNumber = 0, verseNumber = 0, chapterNumber = 0, pos;

        // Position within verseAdapter, not within the ConcatAdapter. Both notifyItemChanged and
        // verses.remove use it.
        pos = selectedHolder.getBindingAdapterPosition();

        bookNumber = selectedHolder.book;
        chapterNumber = selectedHolder.lineNumber;
        verseNumber = selectedHolder.verse;

        // The cache is tried first. Only non-null results from currentState are stored in it, and
        // an exception is logged and leaves selectedNote as it was.
        AdConfigStore noteCache = AdConfigStore.INSTANCE;
        String note = "";
        if (noteCache.contains(bookNumber, chapterNumber, verseNumber)) {
            selectedNote = noteCache.get(bookNumber, chapterNumber, verseNumber);
        } else {
            try {
                selectedNote = currentState.getVerseMark(bookNumber, chapterNumber, verseNumber);
                if (selectedNote != null) {
                    noteCache.put(bookNumber, chapterNumber, verseNumber, selectedNote);
                }
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
        // The share text is built from what the row currently displays, not from stored data.
        String verse = String.valueOf(selectedHolder.verse);
        String content = String.valueOf(selectedHolder.textView.getText());
        String title = String.valueOf(selectedHolder.titleView.getText());
        String number = String.valueOf(chapterNumber);
        number = number.replace(":", "");
        if (selectedNote != null) {
            note = selectedNote.getNote();
        }
        int id = item.getItemId();
        // Toggles the flag in currentState and mirrors the change on the cached VerseDetail, so
        // the next menu shows the right title. The snackbar is picked from the value before the
        // toggle.
        if (id == ResIdsX.o0) {
            if (selectedNote != null) {
                boolean flagged = selectedNote.isFlagged();
                currentState.toggleVerseFlag(bookNumber, chapterNumber, verseNumber);
                selectedNote.setFlagged(!flagged);

                if (!flagged) {
                    messageBar.showSnackbar(this.baseContext, rootView, getString(ResIdsC.M), "SHORT", 1);
                } else {
                    messageBar.showSnackbar(this.baseContext, rootView, getString(ResIdsC.x1), "SHORT", 1);
                }
                if (verseAdapter != null) {
                    verseAdapter.notifyItemChanged(pos);
                }
            }
            return true;
        } else if (id == ResIdsX.d2) {
            try {
                String stringToShare = settingsHelper.buildShareText(this.baseContext, "Other", title, number, verse, content);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(ResIdsC.l));
                sendIntent.putExtra(Intent.EXTRA_TEXT, stringToShare);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(ResIdsC.h0)));
            } catch (Resources.NotFoundException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
            return true;
        } else if (id == ResIdsX.e1) {
            // This runs only when appHelper reports the app installed. The intent is bound to that
            // package and started through the debounced helper, and a missing activity is logged.
            if (appHelper.isWhatsAppInstalled(this.baseContext)) {
                try {
                    String stringToShare = settingsHelper.buildShareText(this.baseContext, "WA", title, number, verse, content);
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, stringToShare);
                    sendIntent.setType("text/plain");
                    settingsHelper.startActivityDebounced(this, sendIntent);
                } catch (android.content.ActivityNotFoundException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
            return true;
        } else if (id == ResIdsX.k0) {
            // Builds a link share whose quote is the verse text and whose URL is a store listing
            // built from this package name with referral parameters. Any failure is logged.
            try {
                String stringToShare = settingsHelper.buildShareText(this.baseContext, "FB", title, number, verse, content);
                ShareLinkContent shareContent;
                shareContent = ((ShareLinkContent.Builder) new ShareLinkContent.Builder()
                        .setQuote(stringToShare)
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()
                                + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))).build();

                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(shareContent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return true;
        } else if (id == ResIdsX.f1) {
            VerseMenuDialog.INSTANCE.showVerseMenu(this.baseContext, bookNumber, chapterNumber, verseNumber, "Mark");
            return true;
        } else if (id == ResIdsX.g1) {
            // Copies the share text. If there is no clipboard service, nothing is copied and no
            // snackbar appears.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            String stringToShare = settingsHelper.buildShareText(this.baseContext, "Other", title, number, verse, content);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(ResIdsC.e), stringToShare);

                clipboard.setPrimaryClip(clip);
                messageBar.showSnackbar(this.baseContext, rootView, String.valueOf(getResources().getText(ResIdsC.D0)), "SHORT", 0);
            }
            return true;
        } else if (id == 7211) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(ResIdsC.e), note);

                clipboard.setPrimaryClip(clip);
                messageBar.showSnackbar(this.baseContext, rootView, String.valueOf(getResources().getText(ResIdsC.D0)), "SHORT", 0);
            }
            return true;
        } else if (id == ResIdsX.h2) {
            // Acts only when the verse has a non-zero mark. It saves mark 0, updates the cached
            // VerseDetail, and removes the row at pos from verses and the adapter. The loading
            // view is shown again when no rows remain.
            if (selectedNote != null) {
                if (selectedNote.getMark() != 0) {
                    currentState.saveVerseMark(bookNumber, chapterNumber, verseNumber, 0);
                    selectedNote.setMark(0);

                    messageBar.showSnackbar(this.baseContext, rootView, String.valueOf(getResources().getText(ResIdsC.f1)), "SHORT", 3);

                    verses.remove(pos);
                    if (verseAdapter != null) {
                        verseAdapter.notifyItemRemoved(pos);
                    }
                    if (verses.isEmpty()) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
            return true;
        } else if (id == ResIdsX.x1) {
            // The returned dialog is stored so that onPause and onDestroy can dismiss it.
            dialog = DialogHelper.INSTANCE.createHtmlDialog(this.baseContext, hostActivity, content, typeface);
            return true;
        } else if (id == ResIdsX.M) {
            // chapterNumber is reused here. It starts at 1 and is replaced by the ChapterInfo
            // number for the book when one exists. That value is passed to getVerseColor, and the
            // result goes out as bookName. The verse and number strings are parsed with 1 as the
            // fallback.
            chapterNumber = 1;
            final ChapterInfo verseProp = currentState.getVerseByNumber(this.baseContext, bookNumber);
            if (verseProp != null) {
                chapterNumber = verseProp.getNumber();
            }

            int bookName = currentState.getVerseColor(this.baseContext, chapterNumber);
            settingsHelper.openVerseActivity(this.baseContext, "Verse", bookName, content, title, settingsHelper.parseIntOr(verse, 1), settingsHelper.parseIntOr(number, 1), chapterNumber, imageHelper.randomBackgroundId(this.baseContext));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup is skipped when the activity is already finishing.
        if (!isFinishing()) {
            // The window draws edge to edge, so the three inset listeners below supply the padding
            // the system bars would otherwise reserve.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            hostActivity = this;
            setContentView(ResIdsY.x);
            dialogContext = getFontContext();
            if (defaultPrefs == null) {
                defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            }
            fontKey = settingsHelper.getFontType(this);
            Toolbar toolbar = (Toolbar) findViewById(ResIdsX.M1);
            setSupportActionBar(toolbar);
            if (toolbar != null && toolbar.getOverflowIcon() != null) {
                toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
            }

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);

                TextView textView = (TextView) findViewById(ResIdsX.B1);
                if (textView != null) {
                    textView.setText(baseContext.getResources().getString(ResIdsC.d0));
                }
            }
            if (analytics != null) {
                analytics.trackScreen(this, "Highlighted");
            }
            accentColor = settingsHelper.getThemeColor(this, "inbeAupb");
            int accentColor2 = settingsHelper.getThemeColor(this, "janticProvoki");
            highlightColor = ContextCompat.getColor(baseContext, ResIdsU.r);
            rootView = (ViewGroup) findViewById(android.R.id.content);
            typeface = settingsHelper.getTypeface(this.baseContext);

            // "Ver" defaults to 0 when the extras lack it, and a missing Bundle leaves the field
            // at 0 as well; either way no scroll is posted.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                verseNumber = extras.getInt("Ver", 0);
            }

            recyclerView = findViewById(ResIdsX.T);
            settingsHelper.setEdgeColor(recyclerView, accentColor);

            CoordinatorLayout coordinatorLayout = findViewById(ResIdsX.N0);
            AppBarLayout appBarLayout = findViewById(ResIdsX.h);
            if (coordinatorLayout != null) {
                // Horizontal padding is the larger of the system-bar and cutout insets on each
                // side. For example, a left bar inset of 0 and a left cutout inset of 88 give a
                // left padding of 88. Top and bottom padding are kept.
                ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (v, windowInsets) -> {
                    Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    Insets systemGestureInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

                    int leftInset = Math.max(systemBarInsets.left, systemGestureInsets.left);
                    int rightInset = Math.max(systemBarInsets.right, systemGestureInsets.right);

                    v.setPadding(leftInset, v.getPaddingTop(), rightInset, v.getPaddingBottom());
                    return windowInsets;
                });
            }
            if (recyclerView != null) {
                // Bottom padding equals the system-bar inset, so the last row can scroll clear of
                // the navigation bar. Returning CONSUMED stops the insets from reaching the list's
                // children.
                ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (v, windowInsets) -> {
                    Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemBarInsets.bottom);
                    return WindowInsetsCompat.CONSUMED;
                });
            }
            if (appBarLayout != null) {
                settingsHelper.setGradientBackground(appBarLayout, accentColor, accentColor2);

                // Pushes the app bar content below the status bar by its top inset.
                ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (v, windowInsets) -> {
                    Insets systemBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                    v.setPadding(v.getPaddingLeft(), systemBarInsets.top, v.getPaddingRight(), v.getPaddingBottom());
                    return windowInsets;
                });
            }

            // The loading view is added only while the activity is alive. It stays visible until
            // showVerses runs.
            emptyView = settingsHelper.createLoadingLayout(baseContext, hostActivity);
            if (!hostActivity.isFinishing() && !hostActivity.isDestroyed()) {
                rootView.addView(emptyView);
            }

            headerView = settingsHelper.createTextView(baseContext, getResources().getString(ResIdsC.d0), 10);
            if (headerView != null) {
                headerView.setTypeface(typeface);
            }
            // Wraps the header TextView so that it can be the first part of the ConcatAdapter.
            headerAdapter = new SingleViewAdapter(headerView);
            emptyView.setVisibility(View.VISIBLE);

            if (!loaderExecutor.isShutdown()) {
                // The load is submitted before the fallback below. showVerses is posted to the
                // main thread from another thread, so it runs only after onCreate returns and sees
                // dialogContext already set.
                loaderExecutor.execute(() -> loadVerses());
                if (dialogContext == null) {
                    dialogContext = this.baseContext;
                }
                // Registration is what makes showContextMenu and openContextMenu lead to
                // onCreateContextMenu.
                registerForContextMenu(recyclerView);

                if (verseNumber != 0) {
                    // Posted so that the scroll request runs after the RecyclerView has been
                    // attached and laid out.
                    recyclerView.post(() -> scrollToVerse());
                }

                // Back presses go through settingsHelper.finishSafely. The toolbar home button
                // reaches this same callback through the dispatcher.
                OnBackPressedCallback callback = new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        settingsHelper.finishSafely(FolloweHorseme.this);
                    }
                };
                getOnBackPressedDispatcher().addCallback(this, callback);

                ImageView searchIcon = (ImageView) findViewById(ResIdsX.w);
                autoCompleteView = (AutoCompleteTextView) findViewById(ResIdsX.V1);
                if (autoCompleteView != null) {
                    // Only the IME search action is handled. It starts a search with the trimmed
                    // text and closes the suggestion dropdown, and returning false for other
                    // actions leaves them to the default handling.
                    autoCompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v2, int actionId, KeyEvent event) {
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                String enteredText = String.valueOf(autoCompleteView.getText()).trim();
                                settingsHelper.openSecondaryActivity(FolloweHorseme.this.baseContext, enteredText);

                                autoCompleteView.dismissDropDown();
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                }

                if (searchIcon != null) {
                    searchIcon.setImageTintList(ColorStateList.valueOf(accentColor));
                    // The search icon does the same as the IME search action, but leaves the
                    // dropdown as it is.
                    searchIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v2) {
                            String toSearch = String.valueOf(autoCompleteView.getText()).trim();
                            settingsHelper.openSecondaryActivity(FolloweHorseme.this.baseContext, toSearch);
                        }
                    });
                }
            }
        }
    }

    /**
     * Inflates the verse menu and adjusts it for selectedHolder, fetching selectedNote with the
     * same cache-then-store lookup as onContextItemSelected. With no holder, the menu is shown
     * unchanged.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.d, menu);

        MenuItem flagCommentItem = menu.findItem(ResIdsX.o0);
        MenuItem markLineItem = menu.findItem(ResIdsX.h2);
        MenuItem copyWhatsappItem = menu.findItem(ResIdsX.e1);
        MenuItem addNoteItem = menu.findItem(ResIdsX.f1);
        MenuItem verseLinkItem = menu.findItem(ResIdsX.u1);
        MenuItem verseListenItem = menu.findItem(ResIdsX.h1);

        if (selectedHolder != null) {
            AdConfigStore noteCache = AdConfigStore.INSTANCE;
            if (noteCache.contains(selectedHolder.book, selectedHolder.lineNumber, selectedHolder.verse)) {
                selectedNote = noteCache.get(selectedHolder.book, selectedHolder.lineNumber, selectedHolder.verse);
            } else {
                try {
                    selectedNote = currentState.getVerseMark(selectedHolder.book, selectedHolder.lineNumber, selectedHolder.verse);
                    if (selectedNote != null) {
                        noteCache.put(selectedHolder.book, selectedHolder.lineNumber, selectedHolder.verse, selectedNote);
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }

            String note = "";
            if (selectedNote != null) {
                note = selectedNote.getNote();
            }

            // These two items are hidden on this screen whatever the selected verse.
            verseListenItem.setVisible(false);

            verseLinkItem.setVisible(false);

            // When this resource string equals "0", the note item is hidden. Otherwise a non-empty
            // note that differs from the ResIdsC.S0 text retitles the item and adds the extra item
            // with id 7211 at order 9.
            String labelText = getResources().getString(ResIdsC.L0);
            if (labelText.equals("0")) {
                addNoteItem.setVisible(false);
            } else if (!note.isEmpty() && !note.contentEquals(baseContext.getResources().getText(ResIdsC.S0))) {
                addNoteItem.setTitle(getResources().getText(ResIdsC.s1));
                menu.add(0, 7211, 9, baseContext.getResources().getText(ResIdsC.a0));
            }

            copyWhatsappItem.setVisible(appHelper.isWhatsAppInstalled(this.baseContext));

            if (selectedNote != null) {
                if (selectedNote.isFlagged()) {
                    flagCommentItem.setTitle(getResources().getText(ResIdsC.z1));
                } else {
                    flagCommentItem.setTitle(getResources().getText(ResIdsC.r0));
                }
            }

            // The row color is taken from the background when it is a ColorDrawable and is
            // highlightColor otherwise. A row with any other background therefore counts as
            // highlighted and gets the ResIdsC.M0 title.
            int defaultColor = highlightColor;
            Drawable bg = selectedHolder.itemView.getBackground();
            int rowColor = (bg instanceof ColorDrawable) ? ((ColorDrawable) bg).getColor() : defaultColor;

            if (rowColor == highlightColor) {
                markLineItem.setTitle(getResources().getText(ResIdsC.M0));
            } else {
                markLineItem.setTitle(getResources().getText(ResIdsC.w));
            }
        }
    }

    /**
     * Inflates the options menu with group dividers. Items tied to the "str" and "vid" feature
     * checks are hidden when those checks fail, and the item with the same id as the context
     * menu's mark item is always hidden here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(MenuRes.c, menu);
        MenuItem markLineItem, menuItem2, menuItem3;
        markLineItem = menu.findItem(ResIdsX.h2);
        menuItem2 = menu.findItem(ResIdsX.h0);
        menuItem3 = menu.findItem(ResIdsX.W);

        if (!appHelper.isFeatureEnabled(baseContext, "str")) {
            menuItem2.setVisible(false);
        }

        if (!appHelper.isFeatureEnabled(baseContext, "vid")) {
            menuItem3.setVisible(false);
        }
        markLineItem.setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets a running load finish. Its result is then dropped by the isDestroyed check
        // in showVerses.
        if (loaderExecutor != null && !loaderExecutor.isShutdown()) {
            loaderExecutor.shutdown();
        }
        if (verseAdapter != null) {
            verseAdapter = null;
        }
        // Detaching the adapter releases its hold on the rows and views.
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        if (selectedHolder != null) {
            selectedHolder = null;
        }
        // Dismisses the dialog if it is still showing, ignores any failure while doing so, and
        // drops the reference.
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    dialog.cancel();
                }
            } catch (Exception ignored) {
            }
            dialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent in step with the newest intent.
        setIntent(intent);

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // A refresh value of 1 applies a new note to the given verse and 2 clears the note on
            // its row; any other value changes nothing. Book, chapter and verse default to 1.
            int refresh = bundle.getInt("eprogeniUzhq", 0);
            int bookNumber = bundle.getInt("obedienTenonsColores", 1);
            int chapterNumber = bundle.getInt("Chap", 1);
            int verseNumber = bundle.getInt("Ver", 1);

            if (refresh == 1) {
                String note = bundle.getString("xpraisFoolis", "");

                AdConfigStore noteCache = AdConfigStore.INSTANCE;
                // An existing cache entry is changed in place; otherwise a new entry is made
                // through update, carrying the note.
                VerseDetail noteDetail = noteCache.get(bookNumber, chapterNumber, verseNumber);
                if (noteDetail != null) {
                    noteDetail.setNote(note);
                } else {
                    noteCache.update(bookNumber, chapterNumber, verseNumber, 0, true, note, "");
                }

                if (verses != null) {
                    // Only the first row matching book, chapter and verse is updated. Its index in
                    // verses is also its position in verseAdapter.
                    for (int i = 0; i < verses.size(); i++) {
                        VerseItem item = (VerseItem) verses.get(i);
                        if (item.getBook() == bookNumber
                                && item.getChapter() == chapterNumber
                                && item.getVerse() == verseNumber) {

                            item.setNote(note);

                            if (verseAdapter != null) {
                                verseAdapter.notifyItemChanged(i);
                            }
                            break;
                        }
                    }
                }

                messageBar.showSnackbar(this.baseContext, rootView, String.valueOf(getResources().getText(ResIdsC.V1)), "LONG", 2);
            } else if (refresh == 2) {
                // The row's note is cleared, but the cache entry is not touched in this branch.
                if (verses != null) {
                    for (int i = 0; i < verses.size(); i++) {
                        VerseItem item = (VerseItem) verses.get(i);
                        if (item.getBook() == bookNumber
                                && item.getChapter() == chapterNumber
                                && item.getVerse() == verseNumber) {

                            item.setNote("");

                            if (verseAdapter != null) {
                                verseAdapter.notifyItemChanged(i);
                            }
                            break;
                        }
                    }
                }

                messageBar.showSnackbar(this.baseContext, rootView, String.valueOf(getResources().getText(ResIdsC.a)), "LONG", 2);
            }
        }
    }

    /**
     * Each handled item returns true and unknown ids go to the superclass. The home button is
     * routed to the back dispatcher, so it ends in finishSafely.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ResIdsX.o0) {
            Intent intent = new Intent(this, PlantiCloth.class);
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.O) {
            Intent intent = new Intent(this, BeseechHonesty.class);
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.Z1) {
            try {
                // Email intent, with the address and subject read from resources and the package
                // name added to the subject. A missing handler is logged.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(ResIdsC.X1)});
                intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(ResIdsC.l1) + ": " + getPackageName());

                intent.setType("message/rfc822");
                startActivity(Intent.createChooser(intent, getResources().getString(ResIdsC.C)));
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (id == ResIdsX.K1) {
            Intent intent = new Intent(this, SearchActivity.class);
            // extrasRealmName is reset before the search screen starts.
            BibleApplication.extrasRealmName = "";
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.P1) {
            Intent intent = new Intent(this, SettingsActivity.class);
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == ResIdsX.h0) {
            // These two use the same "str" and "vid" keys that control the visibility of these
            // items in onCreateOptionsMenu.
            settingsHelper.openInWebView(this.baseContext, "str");
        } else if (id == ResIdsX.W) {
            settingsHelper.openInWebView(this.baseContext, "vid");
        } else if (id == ResIdsX.X) {
            if (analytics != null) {
                analytics.logAction("High menu", "Click", "Remove ads");
            }
            String adsRemove = baseContext.getResources().getString(ResIdsC.F0);
            // The subscription screen opens only when this resource string is non-empty. The
            // analytics event is logged either way.
            if (!adsRemove.isEmpty()) {
                Intent intent = new Intent(this, SubscriptionActivity.class);
                settingsHelper.startActivityDebounced(this, intent);
            }
        } else if (id == ResIdsX.V0) {
            Intent intent = new Intent(this, CitieFlying.class);
            settingsHelper.startActivityDebounced(this, intent);
        } else if (id == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll state so that onResume can restore it.
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
        }

        // The dialog is dismissed and dropped here, so it never outlives the paused screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        dialogContext = getFontContext();
        if (prefs != null) {
            // The stored suggestion set is copied into a LinkedHashSet and then into an array for
            // the dropdown adapter. Without prefs, no suggestions are set.
            Set set = prefs.getStringSet("gnamesHeigh", new LinkedHashSet());
            LinkedHashSet hashSet = new LinkedHashSet(set);
            String[] array = (String[]) hashSet.toArray(new String[0]);

            ArrayAdapter autoCompleteAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, array);
            if (autoCompleteView != null) {
                autoCompleteView.setAdapter(autoCompleteAdapter);

                autoCompleteView.setOnItemClickListener((parent, view, position, id) -> onSuggestionClicked(parent, view, position, id));
            }

            // This key is reset to an empty string on every resume.
            prefs.edit().putString("sfygIqpjn", "").apply();

            if (prefs.getBoolean("psvkfOxes", false)) {
                if (defaultPrefs == null) {
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                }
            }
        }

        String newFontKey = settingsHelper.getFontType(this.baseContext);
        // The typeface is re-applied only when the font setting has changed. The verse adapter
        // gets a new typeface only when one is found, while the header gets whatever was returned.
        if (!newFontKey.equals(fontKey)) {
            fontKey = newFontKey;
            Typeface newTypeface = settingsHelper.getTypefaceByName(fontKey);
            if (verseAdapter != null) {
                if (newTypeface != null) {
                    verseAdapter.setTypeface(newTypeface);
                }
            }

            if (headerView != null) {
                headerView.setTypeface(newTypeface);
            }
        }

        int newAccentColor = settingsHelper.getThemeColor(this, "inbeAupb");
        // A changed theme color makes the activity recreate itself so that the theme is applied
        // again.
        if (newAccentColor != accentColor) {
            recreate();
        }

        if (layoutManager != null && listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        }

        if (verses != null && !verses.isEmpty()) {
            int size = verses.size();

            // Walks the list backwards so that removing an index does not shift rows still to be
            // checked. For example, with 3 rows where rows 0 and 2 are unmarked in the cache,
            // index 2 is removed first and then index 0, and row 1 is kept. Only rows with a cache
            // entry whose mark is 0 are removed.
            for (int i = size - 1; i >= 0; i--) {
                VerseItem item = (VerseItem) verses.get(i);
                int bookNumber = item.getBook();
                int chapterNumber = item.getChapter();
                int verseNumber = item.getVerse();

                AdConfigStore noteCache = AdConfigStore.INSTANCE;
                if (noteCache.contains(bookNumber, chapterNumber, verseNumber)) {
                    VerseDetail cachedNote = noteCache.get(bookNumber, chapterNumber, verseNumber);
                    if (cachedNote != null && cachedNote.getMark() == 0) {
                        verses.remove(i);

                        if (verseAdapter != null) {
                            verseAdapter.notifyItemRemoved(i);
                        }
                    }
                }
            }

            // A snackbar tells the user once the list has become empty, but the loading view is
            // not shown again on this path.
            if (verses.isEmpty()) {
                messageBar.showSnackbar(this.baseContext, rootView, String.valueOf(getResources().getText(ResIdsC.E0)), "LONG", 0);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Each time the window gains focus, status-bar icons are switched to the light style for
        // the dark app bar.
        if (hasFocus) {
            WindowInsetsControllerCompat windowInsetsCompat;
            windowInsetsCompat = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                windowInsetsCompat.setAppearanceLightStatusBars(false);
            } catch (Exception ex) {
            }
        }
    }
}
