/*
 * Shows the user's flagged verses in a scrolling list and lets them act on one verse at a time.
 * onCreate builds the window, toolbar, insets and a loading view, then loads the bookmarks on a
 * single background thread and hands them to showVerses on the UI thread, which puts a title
 * header and the verse adapter into one list. Tapping or long-pressing a row stores its holder in
 * contextHolder; the context menu callbacks read that holder and the verse's cached mark to share,
 * copy, delete, annotate or highlight it. Highlighting goes through a bottom sheet:
 * showColorPicker saves the verse to preferences, and egoingsProfess reads them back when a sheet
 * button is pressed. onResume and onNewIntent keep the list in step with flag and note changes
 * made elsewhere.
 */
package bible.teenagers.temptinivok;

import bible.teenagers.activities.SearchActivity;

import app.ads.AdConfigStore;
import app.ads.BibleRepository;
import app.ads.DialogHelper;
import app.ads.PanelFactory;
import app.ads.SnackbarHelper;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.SingleViewAdapter;
import app.adapter.VerseAdapter;
import app.books.VerseMenuDialog;
import app.res2.BaseActivity;
import app.res2.MenuRes;
import core.ResColors;
import core.ResIds;
import core.ResLayouts;
import core.ResStrings;

import b3.ActivityContext;

import bible.teenagers.CitieFlying;
import bible.teenagers.BibleApplication;

import com.facebook.share.model.ShareLinkContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import com.facebook.share.widget.ShareDialog;

import model.ChapterInfo;
import model.VerseDetail;
import model.VerseItem;

/**
 * Uses prefs, defaultPrefs, settingsHelper, appHelper, imageHelper, currentState, baseContext,
 * recyclerView, autoCompleteView and analytics from the base activity without declaring them here,
 * so onCreate must run before any handler touches them.
 */
public class PlantiCloth extends BaseActivity implements ActivityContext {

    /**
     * Raw lists; verses holds VerseItem elements, as the casts in onNewIntent and onResume
     * require, and its indexes match the verse adapter's own positions because the header lives in
     * a separate adapter.
     */
    private ArrayList verses, verseNotes;
    private TextView titleView;
    private SingleViewAdapter headerAdapter;
    private VerseAdapter versesAdapter;
    private ConcatAdapter concatAdapter;
    private Typeface typeface;
    private BottomSheetDialog bottomSheet;
    private AlertDialog alertDialog;
    /**
     * Scroll state taken in onPause and given back to layoutManager in onResume; it stays null
     * until the first pause after a non-empty load.
     */
    private Parcelable listState;
    private String fontName;
    /**
     * Set from getFontContext in onCreate and onResume, with baseContext as the fallback;
     * showVerses passes it to the panel factory.
     */
    private Context appContext;
    /**
     * Background color of an unhighlighted row, compared with a row's actual ColorDrawable to
     * choose the highlight menu title and the color handed to the picker.
     */
    private int defaultBackgroundColor;
    /**
     * Taken from the "Ver" extra; it stays 0 when the intent has no extras, and then no scroll is
     * posted.
     */
    private int verseIndex;
    /**
     * Holder of the row the user last tapped or long-pressed; both context menu callbacks depend
     * on it being set before the menu opens.
     */
    private VerseAdapter.VerseHolder contextHolder;
    private int accentColor;
    private AppCompatActivity activity;
    private android.widget.RelativeLayout emptyView;
    private ViewGroup rootView;
    /**
     * Mark of the verse behind contextHolder, refreshed each time the context menu is built or an
     * item is picked; egoingsProfess changes this same object so the row redraws from it.
     */
    private VerseDetail verseMark;
    /**
     * Created only when the loaded list is non-empty, so the scroll save and restore are skipped
     * for an empty list.
     */
    private LinearLayoutManager layoutManager;
    private final SnackbarHelper snackbarHelper = SnackbarHelper.INSTANCE;
    /**
     * One worker thread, used only for loadVerses; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The suggestion adapter built in onResume holds Strings, so the clicked item is cast and
     * opened as a search query.
     */
    private void onSuggestionClicked(android.widget.AdapterView parent, android.view.View view, int position, long id) {
        settingsHelper.openSecondaryActivity(baseContext, (String) parent.getItemAtPosition(position));
    }

    /**
     * Ignores the callback; the list's note text is only updated from the extras handled in
     * onNewIntent.
     */
    @Override
    public void onNoteChanged(int bookId, String eventType, String detail) {
        // Default no-op.
    }

    /**
     * Stores everything about the chosen verse in preferences before showing the color sheet,
     * because the sheet's buttons call egoingsProfess, which has no other way to learn which verse
     * was picked. "obedienTenonsColores" keeps the book, "tabernacIncreaseColores" the chapter,
     * "syourseWealthber" the verse and "ver_position_color" the adapter position.
     */
    private void showColorPicker(int positionIndex, int colorValue, int verseNumber, String verseText, String bookName, int chapterNumber, int bookIndex) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("ver_position_color", positionIndex);
                prefsEditor.putInt("ver_prior_color", colorValue);
                prefsEditor.putInt("ver_capitulo", chapterNumber);
                prefsEditor.putInt("obedienTenonsColores", bookIndex);
                prefsEditor.putInt("tabernacIncreaseColores", chapterNumber);
                prefsEditor.putInt("syourseWealthber", verseNumber);
                prefsEditor.putString("ver_text", verseText);
                prefsEditor.putString("ver_nombre_libro", bookName);
                // apply updates the in-memory values at once, so they are readable when a sheet
                // button is pressed even if the disk write has not finished.
                prefsEditor.apply();

                int colorPickerLayout = ResLayouts.colorPickerSheet;
                android.view.View contentView = getLayoutInflater().inflate(colorPickerLayout, null);
                bottomSheet = new BottomSheetDialog(PlantiCloth.this);
                bottomSheet.setContentView(contentView);
                // A dialog needs a live window, so the sheet is shown only while the activity set
                // in onCreate is not finishing; otherwise it is built but never shown.
                if (activity != null && !activity.isFinishing()) {
                    bottomSheet.show();
                }
            }
        });
    }

    /**
     * A plain tap opens the same context menu as a long press, which works only because onCreate
     * registered recyclerView for context menus.
     */
    private void onVerseContextMenu(int position, android.view.View view, VerseAdapter.VerseHolder holder) {
        contextHolder = holder;
        recyclerView.showContextMenu();
    }

    /**
     * Returning true consumes the long press so the view does not also handle it as a normal
     * click.
     */
    private boolean onVerseLongClick(int position, android.view.View view, VerseAdapter.VerseHolder holder) {
        contextHolder = holder;
        openContextMenu(view);
        return true;
    }

    /**
     * Runs on the UI thread after the background load; the checks stop it from touching views once
     * the activity is finishing or destroyed.
     */
    private void showVerses(ArrayList verseList, ArrayList noteList) {
        if (!isFinishing() && !isDestroyed()) {
            verses = verseList;
            verseNotes = noteList;
            // With no verses, no layout manager or adapter is attached, so later calls that check
            // layoutManager or versesAdapter for null skip their work.
            if (verses.isEmpty()) {
                // Si no hay versos mostrar un mensaje.
                snackbarHelper.showSnackbar(this.baseContext, rootView,
                        String.valueOf(getResources().getText(ResStrings.noFavorites)), "LONG", 0);
                emptyView.setVisibility(View.INVISIBLE);
            } else {
                // Configurar el adapter para el RecyclerView

                layoutManager = new LinearLayoutManager(this.baseContext);
                recyclerView.setLayoutManager(layoutManager);

                // The adapter receives the loading view and the "Fav" tag, and may receive a null
                // note list when loadVerses read no notes.
                versesAdapter = PanelFactory.INSTANCE.createPanel(appContext, verses, verseNotes, emptyView, "Fav");
                // Both listeners only record the row's holder and open the context menu; the menu
                // callbacks do the actual work.
                versesAdapter.setClickListener((p, v, h) -> onVerseContextMenu(p, v, h));
                versesAdapter.setLongClickListener((p, v, h) -> onVerseLongClick(p, v, h));

                // The header adapter comes first, so its title row is always on top, while
                // positions reported by the verse adapter still start at 0 for the first verse.
                concatAdapter = new ConcatAdapter(headerAdapter, versesAdapter);
                if (recyclerView != null) {
                    recyclerView.setAdapter(concatAdapter);
                }
                // The loading view is hidden only once the list has an adapter, so the user never
                // sees an empty list behind it.
                emptyView.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Runs on the executor thread and reads the bookmarks with an empty filter, plus a second set
     * filtered by the notesFilter string when BibleApplication.hasRemoteExtras is true. Without
     * baseContext nothing is loaded and showVerses is never called.
     */
    private void loadVerses() {
        if (baseContext != null) {
            ArrayList bookmarks = currentState.loadBookmarks(baseContext, "");
            ArrayList notes = null;
            if (BibleApplication.hasRemoteExtras) {
                notes = currentState.loadBookmarks(baseContext, baseContext.getResources().getString(ResStrings.notesFilter));
            }

            // The lambda needs an effectively final variable, and notes is assigned twice, so its
            // value is copied first.
            ArrayList noteList = notes;
            runOnUiThread(() -> this.showVerses(bookmarks, noteList));
        }

    }


    /**
     * verseIndex is a position in the combined list, where the header row is position 0.
     */
    private void scrollToVerse() {
        recyclerView.scrollToPosition(verseIndex);
    }

    /**
     * Click handler for the buttons in the color sheet; the clicked view's id picks the action. It
     * closes the sheet, then reads back what showColorPicker stored, falling back to 1 for book,
     * chapter and verse and 0 for the position when nothing was stored. verseMark is the mark
     * loaded by the last context menu callback.
     */
    public void egoingsProfess(android.view.View styledInflater) {
        // The sheet is closed and dropped before the action runs, so a second press cannot reach a
        // sheet that is already gone.
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
        // Get values from preferences
        int verseNum = prefs.getInt("syourseWealthber", 1);
        int bookNum = prefs.getInt("obedienTenonsColores", 1);
        int arrayPos = prefs.getInt("tabernacIncreaseColores", 1);
        // Retrieve book name
        BibleRepository bibloteca = currentState;
        // Get the context
        android.content.Context context = baseContext;
        // The book number picks the entry whose name is used as the book name; when the lookup
        // returns null the name stays empty and the chapter button does nothing.
        ChapterInfo verInfo = bibloteca.getVerseByNumber(context, bookNum);
        String nameBook = "";
        if (verInfo != null) {
            nameBook = verInfo.getName();
        }
        String verText = prefs.getString("ver_text", "");
        int position = prefs.getInt("ver_position_color", 0);
        // Build the share string
        String string = settingsHelper.buildShareText(baseContext, "Other", nameBook, String.valueOf(arrayPos), String.valueOf(verseNum), verText);
        // Get the ID of the clicked view
        int viewId = styledInflater.getId();
        // Obtenemos el color asociado al botón
        String colorString = appHelper.getSourceKeyById(viewId);
        if (colorString != null) {
            // Color button pressed
            if (verseMark != null) {
                // Obtain the corresponding color
                int color = appHelper.getSourceIndex(colorString);
                // The color is applied only when none was assigned, otherwise it is cleared
                int newColor = 0;
                // Works as a toggle: when the verse has no mark (0) and the button's index is,
                // say, 4, newColor becomes 4 and the snackbar is shown; when the verse already has
                // a mark, newColor stays 0, the row is cleared and no snackbar appears.
                if (verseMark.getMark() == 0) {
                    newColor = color;
                }
                // We save the new data
                currentState.saveVerseMark(bookNum, arrayPos, verseNum, color);
                // The in-memory mark is updated as well, because the adapter redraws the row from
                // this object when refreshItem runs.
                verseMark.setMark(newColor);
                if (versesAdapter != null) {
                    versesAdapter.refreshItem(position);
                }
                if (newColor != 0) {
                    // Show snackbar
                    snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.colorApplied)), "SHORT", 3);
                }
            } // If
        } else if (viewId == ResIds.favoriteButton || viewId == ResIds.favoriteText) {
            // Toggle favorite
            if (verseMark != null) {
                // The old state is read before the toggle so that both the new value and the
                // message follow from it: false becomes true and shows favoriteAdded, true becomes
                // false and shows favoriteRemoved.
                boolean favoriteState = verseMark.isFlagged();
                currentState.toggleVerseFlag(bookNum, arrayPos, verseNum);
                // Update the object
                verseMark.setFlagged(!favoriteState);
                // Show snackbar
                if (!favoriteState) {
                    snackbarHelper.showSnackbar(baseContext, rootView, getString(ResStrings.favoriteAdded), "SHORT", 1);
                } else {
                    snackbarHelper.showSnackbar(baseContext, rootView, getString(ResStrings.favoriteRemoved), "SHORT", 1);
                }
                if (versesAdapter != null) {
                    versesAdapter.notifyItemChanged(position);
                }
            } // If
        } else if (viewId == ResIds.noteButton || viewId == ResIds.noteText) {
            VerseMenuDialog.INSTANCE.showVerseMenu(baseContext, bookNum, arrayPos, verseNum, "Fav");
        } else if (viewId == ResIds.copyButton || viewId == ResIds.copyText) {
            // Copies the verse text as stored by showColorPicker, without the share formatting
            // that the context menu's copy item adds.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(ResStrings.clipLabel), verText);
                clipboard.setPrimaryClip(clip);
                snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.copied)), "SHORT", 0);
            }
        } else if (viewId == ResIds.shareButton || viewId == ResIds.shareText) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(ResStrings.shareSubject));
            sendIntent.putExtra(Intent.EXTRA_TEXT, string);
            sendIntent.setType("text/plain");
            // A chooser lets the user pick the target app each time instead of using a default.
            Intent shareIntent = Intent.createChooser(sendIntent, baseContext.getResources().getString(ResStrings.shareWith));
            startActivity(shareIntent);
        } else if (viewId == ResIds.chapterButton || viewId == ResIds.chapterText) {
            // Go to the chapters menu
            if (verInfo != null) {
                // The book color is looked up from the entry's own number, and the verse screen
                // opens with a random background id.
                int bookColor = currentState.getVerseColor(baseContext, verInfo.getNumber());
                settingsHelper.openVerseActivity(baseContext, "Verse", bookColor, verText, nameBook, verseNum, arrayPos, verInfo.getNumber(), imageHelper.randomBackgroundId(baseContext));
            }
        }
        // Style styledInflater
        styledInflater.setSelected(true);
    }

    /**
     * Handles a chosen context menu item for the row in contextHolder; with no holder it defers to
     * the base class. It first refreshes verseMark, then reads the verse, book title and note from
     * the row's text views, so every branch acts on what the row currently shows.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (contextHolder == null) {
            return super.onContextItemSelected(menuItem);
        }

        // This position is relative to the verse adapter alone, not the combined list, so it
        // indexes verses directly even though the header row sits above it.
        int position = contextHolder.getBindingAdapterPosition();
        int bookNumber = contextHolder.book;
        int chapterPos = contextHolder.lineNumber;
        int verseNum = contextHolder.verse;
        // Obtain Verse Mark from registry
        AdConfigStore managerNotes = AdConfigStore.INSTANCE;
        // The shared cache is checked first to avoid a repository read; a value read from the
        // repository is put in the cache. If the read throws, the error is logged and verseMark
        // keeps its earlier value.
        if (managerNotes.contains(bookNumber, chapterPos, verseNum)) {
            verseMark = managerNotes.get(bookNumber, chapterPos, verseNum);
        } else {
            try {
                verseMark = currentState.getVerseMark(bookNumber, chapterPos, verseNum);
                // If verseMark is not null, store it in the cache
                if (verseMark != null) {
                    managerNotes.put(bookNumber, chapterPos, verseNum, verseMark);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Obtain the text
        String verJson = String.valueOf(contextHolder.verse);
        TextView texto = contextHolder.textView;
        TextView verNotaTextView = contextHolder.commentView;
        TextView titulo = contextHolder.titleView;
        // Chapter number as text; branches that need it as an int parse it back with parseIntOr,
        // defaulting to 1.
        String capitulo = String.valueOf(chapterPos).replace(":", "");
        // Verse
        String ver = String.valueOf(texto.getText());
        // Book
        String libro = String.valueOf(titulo.getText());
        // Note
        String nota = String.valueOf(verNotaTextView.getText());
        int menuItemId = menuItem.getItemId();
        // Every row in this list is a flagged verse, so toggling the flag unflags it. The
        // repository is changed first, then the row is taken out of verses and the adapter told
        // about the removal at the same position, and the loading view is shown again once the
        // list is empty.
        if (menuItemId == ResIds.menuDelete) {
            // Delete verse
            BibleRepository bibloteca = currentState;
            bibloteca.toggleVerseFlag(bookNumber, chapterPos, verseNum);
            // Show snackbar
            snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.favoriteRemoved)), "SHORT", 1);
            verses.remove(position);
            versesAdapter.notifyItemRemoved(position);
            // Show the empty view
            if (verses.isEmpty()) {
                emptyView.setVisibility(android.view.View.VISIBLE);
            }
        } else if (menuItemId == ResIds.menuShare) {
            // Share verse
            try {
                // Builds the "Other" share format; a missing string resource is logged instead of
                // stopping the activity.
                String shareText = settingsHelper.buildShareText(baseContext, "Other", libro, capitulo, verJson, ver);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(ResStrings.shareSubject));
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                sendIntent.setType("text/plain");
                Intent shareIntent = Intent.createChooser(sendIntent, baseContext.getResources().getString(ResStrings.shareWith));
                startActivity(shareIntent);
            } catch (Resources.NotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

        } else if (menuItemId == ResIds.menuWhatsapp) {
            // Verify if the app is on the device
            if (appHelper.isWhatsAppInstalled(baseContext)) {
                // The app is installed, cool!
                try {
                    String mensaje = settingsHelper.buildShareText(baseContext, "WA", libro, capitulo, verJson, ver);
                    Intent whatsappIntent = new Intent();
                    whatsappIntent.setAction(Intent.ACTION_SEND);
                    whatsappIntent.setPackage("com.whatsapp");
                    whatsappIntent.putExtra(Intent.EXTRA_TEXT, mensaje);
                    whatsappIntent.setType("text/plain");
                    settingsHelper.startActivityDebounced(PlantiCloth.this, whatsappIntent);
                } catch (ActivityNotFoundException e) {
                    // Handle the ActivityNotFoundException
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } // If
        } else if (menuItemId == ResIds.menuFacebook) {
            // Share on Facebook
            try {
                // The "FB" share format becomes the quote and the app's store page, with the
                // package name in its referrer, becomes the link; any failure in building or
                // showing the dialog is logged.
                String facebookUrl = settingsHelper.buildShareText(baseContext, "FB", libro, capitulo, verJson, ver);
                ShareLinkContent contenido =
                        new ShareLinkContent.Builder()
                                .setQuote(facebookUrl)
                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))
                                .build();
                ShareDialog shareDialog = new ShareDialog(this);
                shareDialog.show(contenido);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (menuItemId == ResIds.menuNote) {
            VerseMenuDialog.INSTANCE.showVerseMenu(baseContext, bookNumber, chapterPos, verseNum, "Fav");
        } else if (menuItemId == ResIds.menuCopy) {
            // Copy verse
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Unlike the sheet's copy button, this copies the formatted share text rather than the
            // bare verse.
            String mensaje = settingsHelper.buildShareText(baseContext, "Other", libro, capitulo, verJson, ver);

            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(ResStrings.clipLabel), mensaje);
                clipboard.setPrimaryClip(clip);
                snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.copied)), "SHORT", 0);
            }
        } else if (menuItemId == 1812) {
            // Copy Note
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(getResources().getText(ResStrings.clipLabel), nota);
                clipboard.setPrimaryClip(clip);
                snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.copied)), "SHORT", 0);
            }
        } else if (menuItemId == ResIds.menuHighlight) {
            // Mostrar el selector de colores
            int currentColor = defaultBackgroundColor;
            Drawable background = contextHolder.itemView.getBackground();
            if (background instanceof ColorDrawable) {
                currentColor = ((ColorDrawable) background).getColor();
            }
            // A missing mark counts as no highlight, so the picker opens; for an existing mark the
            // highlight is removed in the repository and in the row without showing the picker.
            if ((verseMark != null ? verseMark.getMark() : 0) == 0) {
                // Mostrar el Bottom Sheet con los colores
                showColorPicker(position, currentColor, verseNum, ver, libro, settingsHelper.parseIntOr(capitulo, 1), bookNumber);
            } else {
                // Save the color registry
                currentState.saveVerseMark(bookNumber, chapterPos, verseNum, 0);
                // Update the Verse in the list
                if (verseMark != null) {
                    verseMark.setMark(0);
                    if (versesAdapter != null) {
                        versesAdapter.refreshItem(position);
                    }
                    // Show snackbar
                    snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.colorRemoved)), "SHORT", 3);
                }
            }
        } else if (menuItemId == ResIds.menuShowText) {
            // Show verse text
            DialogHelper helper = DialogHelper.INSTANCE;
            // The dialog is kept in a field so onPause and onDestroy can close it.
            alertDialog = helper.createHtmlDialog(baseContext, activity, ver, typeface);
        } else if (menuItemId == ResIds.menuOpenChapter) {
            // Go to the chapters menu
            ChapterInfo verInfo = currentState.getVerseByNumber(baseContext, bookNumber);
            int bookNum = 1;
            if (verInfo != null) bookNum = verInfo.getNumber();
            // Obtain Book color
            int bookColor = currentState.getVerseColor(baseContext, bookNum);
            settingsHelper.openVerseActivity(baseContext, "Verse", bookColor, ver, libro, settingsHelper.parseIntOr(verJson, 1), settingsHelper.parseIntOr(capitulo, 1), bookNum, imageHelper.randomBackgroundId(baseContext));
        } else {
            // If we got here, the user's action was not recognized
            return super.onContextItemSelected(menuItem);
        }

        // Every branch that did not defer to the base class reports the item as handled.
        return true;
    }

    /**
     * Builds the screen in a fixed order: views and helpers first, then the loading view and
     * header, then the background load, and finally the context menu, back and search handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Early exit if activity is finishing
        if (isFinishing()) {
            // A finishing activity skips all setup, so fields such as recyclerView and emptyView
            // stay unset.
            return;
        }

        // Set window appearance
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Set content view and initialize basic fields
        setContentView(ResLayouts.activityFavorites);
        activity = this;
        appContext = getFontContext();

        // Initialize preferences cache
        if (defaultPrefs == null) {
            defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        }

        // Initialize font settings
        fontName = settingsHelper.getFontType(this);

        // Configure toolbar
        Toolbar toolbar = (Toolbar) findViewById(ResIds.toolbar);
        setSupportActionBar(toolbar);
        // The overflow menu icon is tinted white when the toolbar has one.
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }

        // Configure action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            // The built-in title is turned off because the toolbar's own TextView shows the
            // favorites title.
            actionBar.setDisplayShowTitleEnabled(false);

            TextView titleTextView = (TextView) findViewById(ResIds.toolbarTitle);
            if (titleTextView != null) {
                titleTextView.setText(baseContext.getResources().getString(ResStrings.favoritesTitle));
            }


        }
        // Analytics
        if (analytics != null) {
            analytics.trackScreen(this, "Favorites");
        }

        // Get theme colors
        accentColor = settingsHelper.getThemeColor(this, "inbeAupb");
        int accentColor2 = settingsHelper.getThemeColor(this, "janticProvoki");

        // Initialize core components
        defaultBackgroundColor = ContextCompat.getColor(baseContext, ResColors.defaultBackground);
        rootView = findViewById(android.R.id.content);
        typeface = settingsHelper.getTypeface(baseContext);
        recyclerView = findViewById(ResIds.favoritesList);

        // Process intent extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing "Ver" key in existing extras gives 1.
            verseIndex = extras.getInt("Ver", 1);
        }

        // Configure UI theming
        settingsHelper.setEdgeColor(recyclerView, accentColor);
        CoordinatorLayout coordinatorLayout = findViewById(ResIds.coordinator);
        AppBarLayout appBarLayout = findViewById(ResIds.appBar);

        // Configure layout insets
        if (coordinatorLayout != null) {
            // Pads the coordinator sideways by the larger of the system bar and cutout insets; for
            // a left bar inset of 0 and a cutout inset of 80 the left padding becomes 80. The
            // insets are returned unconsumed so child views still receive them.
            ViewCompat.setOnApplyWindowInsetsListener(
                    coordinatorLayout,
                    (view, windowInsets) -> {
                        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                        Insets otherInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
                        int left = Math.max(insets.left, otherInsets.left);
                        int right = Math.max(insets.right, otherInsets.right);
                        view.setPadding(
                                left,
                                view.getPaddingTop(),
                                right,
                                view.getPaddingBottom()
                        );
                        return windowInsets;
                    }
            );
        }

        // Configure RecyclerView insets
        if (recyclerView != null) {
            // Gives the list bottom padding equal to the system bar height so the last row can
            // scroll above the navigation bar; the insets are consumed so the list's children do
            // not add it again.
            ViewCompat.setOnApplyWindowInsetsListener(
                    recyclerView,
                    (view, windowInsets) -> {
                        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                        view.setPadding(
                                view.getPaddingLeft(),
                                view.getPaddingTop(),
                                view.getPaddingRight(),
                                insets.bottom
                        );
                        return WindowInsetsCompat.CONSUMED;
                    }
            );
        }

        // Configure AppBarLayout
        if (appBarLayout != null) {
            settingsHelper.setGradientBackground(appBarLayout, accentColor, accentColor2);
            ViewCompat.setOnApplyWindowInsetsListener(
                    appBarLayout,
                    (view, windowInsets) -> {
                        // Pushes the app bar content below the status bar by padding its top by
                        // the status bar height.
                        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                        view.setPadding(
                                view.getPaddingLeft(),
                                insets.top,
                                view.getPaddingRight(),
                                view.getPaddingBottom()
                        );
                        return windowInsets;
                    }
            );
        }

        // Initialize loading layout
        emptyView = settingsHelper.createLoadingLayout(baseContext, activity);
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            rootView.addView(emptyView);
        }

        // Configure header
        titleView = settingsHelper.createTextView(baseContext, baseContext.getResources().getString(ResStrings.favoritesTitle), 10);
        if (titleView != null) {
            titleView.setTypeface(typeface);
        }
        // The title view becomes the single row of the header adapter used by showVerses.
        headerAdapter = new SingleViewAdapter(titleView);
        emptyView.setVisibility(android.view.View.VISIBLE);

        // Load data if executor is active
        if (!executor.isShutdown()) {
            // Loading runs off the main thread; the check keeps an executor that is already shut
            // down from rejecting the task.
            executor.execute(this::loadVerses);
        }

        // Fallback context
        if (appContext == null) {
            appContext = baseContext;
        }

        // Configure context menu
        registerForContextMenu(recyclerView);

        // Handle scrolling
        if (verseIndex != 0) {
            // Posting waits until the list has been laid out before scrolling.
            recyclerView.post(this::scrollToVerse);
        }

        // Handle back navigation
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                settingsHelper.finishSafely(PlantiCloth.this);
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // Configure search functionality
        ImageView searchButton = findViewById(ResIds.searchButton);
        autoCompleteView = findViewById(ResIds.searchInput);
        if (autoCompleteView != null) {
            // Only the keyboard's search action is handled; the trimmed text opens the search
            // screen and the suggestion drop-down is closed. Other actions return false so the
            // default handling runs.
            autoCompleteView.setOnEditorActionListener(
                    new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                                String query = String.valueOf(autoCompleteView.getText()).trim();
                                settingsHelper.openSecondaryActivity(baseContext, query);
                                autoCompleteView.dismissDropDown();
                                return true;
                            }
                            return false;
                        }
                    }
            );
        }

        if (searchButton != null) {
            searchButton.setImageTintList(ColorStateList.valueOf(accentColor));
            // The button runs the same search as the keyboard action but leaves the drop-down
            // alone.
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String query = String.valueOf(autoCompleteView.getText()).trim();
                    settingsHelper.openSecondaryActivity(baseContext, query);
                }
            });
        }
    }

    /**
     * Builds the row menu each time it opens, reloading verseMark the same way
     * onContextItemSelected does, then shows or renames items to match the verse's note, flag,
     * highlight and the installed apps. Nothing past the inflation is changed when no row holder
     * is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, android.view.View v, ContextMenu.ContextMenuInfo menuInfo) {
        /* Aqui se infla el menu */
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(MenuRes.verseContext, menu);
        // Get the items
        MenuItem eliminar = menu.findItem(ResIds.menuDelete);
        MenuItem resCopiar = menu.findItem(ResIds.menuHighlight);
        MenuItem btnMssg = menu.findItem(ResIds.menuWhatsapp);
        MenuItem btnShr = menu.findItem(ResIds.menuNote);
        MenuItem btnSpk = menu.findItem(ResIds.menuSpeak);
        MenuItem btnNt = menu.findItem(ResIds.menuNotes);
        if (contextHolder != null) {
            // Obtain Verse Mark from registry
            AdConfigStore storageManager = AdConfigStore.INSTANCE;
            if (storageManager.contains(contextHolder.book, contextHolder.lineNumber, contextHolder.verse)) {
                verseMark = storageManager.get(contextHolder.book, contextHolder.lineNumber, contextHolder.verse);
            } else {
                try {
                    verseMark = currentState.getVerseMark(contextHolder.book, contextHolder.lineNumber, contextHolder.verse);
                    // If verseMark is not null, store it in the cache
                    if (verseMark != null) {
                        storageManager.put(contextHolder.book, contextHolder.lineNumber, contextHolder.verse, verseMark);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

            // A missing mark counts as an empty note.
            String noteContent = verseMark != null ? verseMark.getNote() : "";

            btnSpk.setVisible(false);
            btnNt.setVisible(false);

            // Show the nota option
            if (baseContext.getResources().getString(ResStrings.notesFlag).equals("0")) {
                btnShr.setVisible(false);
            } else if (!noteContent.isEmpty() && !noteContent.contentEquals(baseContext.getResources().getText(ResStrings.emptyNote)) ){

                btnShr.setTitle(getResources().getText(ResStrings.editNote));

                menu.add(0, 1812, 9, baseContext.getResources().getText(ResStrings.copyNote));

            } // If


            // Check for WhatsApp
            btnMssg.setVisible(appHelper.isWhatsAppInstalled(baseContext));

            // The delete item is renamed only for a flagged verse.
            if (verseMark != null && verseMark.isFlagged()) {
                // Verse is already flagged
                eliminar.setTitle(getResources().getText(ResStrings.removeFavorite));
            } // If

            // A row whose background equals the default color offers to highlight, any other color
            // offers to remove the highlight.
            int colorActual = defaultBackgroundColor;
            Drawable backgroundMosca = contextHolder.itemView.getBackground();
            if (backgroundMosca instanceof ColorDrawable) {
                colorActual = ((ColorDrawable) backgroundMosca).getColor();
            }
            // Cambia el texto según el color actual
            if (colorActual == defaultBackgroundColor) {
                resCopiar.setTitle(getResources().getText(ResStrings.highlight));
            } else {
                resCopiar.setTitle(getResources().getText(ResStrings.removeHighlight));
            }
        }
    }

    /**
     * Builds the toolbar menu with group dividers; the store and video items appear only when
     * appHelper enables "str" and "vid", and the delete item is always hidden here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        getMenuInflater().inflate(MenuRes.favoritesOptions, menu);
        // Get the MenuItem
        MenuItem eliminar = menu.findItem(ResIds.menuDelete);
        MenuItem btnStr = menu.findItem(ResIds.menuStore);
        MenuItem btnVideo = menu.findItem(ResIds.menuVideo);
        // Check for store
        if (!appHelper.isFeatureEnabled(baseContext, "str")) {
            btnStr.setVisible(false);
        } // If
        // Check for video
        if (!appHelper.isFeatureEnabled(baseContext, "vid")) {
            btnVideo.setVisible(false);
        } // If
        eliminar.setVisible(false);

        return true;
    }

    /**
     * Shuts the executor so no new load starts, detaches the adapter from the list, and closes any
     * open dialog or sheet; errors while closing are ignored because the activity is going away
     * anyway.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        // Clear adapters to unbind views
        if (versesAdapter != null) {
            versesAdapter = null;
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
        }
        // Clean up references
        if (contextHolder != null) {
            contextHolder = null;
        }
        if (alertDialog != null) {
            try {
                if (alertDialog.isShowing()) {
                    alertDialog.dismiss();
                    alertDialog.cancel();
                }
            } catch (Exception ignored) {
            }
            alertDialog = null;
        }
        if (bottomSheet != null) {
            try {
                if (bottomSheet.isShowing()) {
                    bottomSheet.dismiss();
                    bottomSheet.cancel();
                }
            } catch (Exception ignored) {
            }
            bottomSheet = null;
        }
    }

    /**
     * Handles note results sent back to this activity. setIntent makes later getIntent calls
     * return this intent, and "eprogeniUzhq" picks the action: 1 saves the note from
     * "xpraisFoolis", 2 clears it, anything else does nothing. The local verses hides the list
     * field, which is why the list is reached through this.verses.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        Bundle moscaData = intent.getExtras();
        if (moscaData != null) {
            int noteAction = moscaData.getInt("eprogeniUzhq", 0);
            int bookId = moscaData.getInt("obedienTenonsColores", 1);
            int chapter = moscaData.getInt("Chap", 1);
            int verses = moscaData.getInt("Ver", 1);

            switch (noteAction) {
                case 1: {
                    // Obtain extra note data
                    String noteNota = moscaData.getString("xpraisFoolis", "");
                    // Check if exist the Verse in the registry
                    AdConfigStore storageManager = AdConfigStore.INSTANCE;
                    // A cached mark gets the new note directly; without one, the cache update call
                    // stores the note for this verse.
                    VerseDetail nota = storageManager.get(bookId, chapter, verses);
                    if (nota != null) {
                        nota.setNote(noteNota);
                    } else {
                        storageManager.update(bookId, chapter, verses, 0, true, noteNota, "");
                    }
                    // Update object in the list
                    if (this.verses != null) {
                        // Only the first row matching book, chapter and verse is changed and
                        // redrawn before the loop stops.
                        for (int i = 0; i < this.verses.size(); i++) {
                            VerseItem item = (VerseItem) this.verses.get(i);
                            if (item.getBook() == bookId && item.getChapter() == chapter && item.getVerse() == verses) {
                                item.setNote(noteNota);
                                if (versesAdapter != null) {
                                    versesAdapter.notifyItemChanged(i);
                                }
                                break;
                            } // If
                        } // For
                    }
                    // Show notification
                    snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.noteSaved)), "LONG", 2);
                    break;
                } // Case 1
                // Here only the matching list row's note is cleared; the cache is not touched in
                // this case.
                case 2: {
                    // Delete note
                    // Find the Verse object and update its nota
                    if (this.verses != null) {
                        for (int i = 0; i < this.verses.size(); i++) {
                            VerseItem item = (VerseItem) this.verses.get(i);
                            if (item.getBook() == bookId && item.getChapter() == chapter && item.getVerse() == verses) {
                                item.setNote("");
                                if (versesAdapter != null) {
                                    versesAdapter.notifyItemChanged(i);
                                }
                                break;
                            } // If
                        } // For
                    }
                    // Show notification
                    snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.noteDeleted)), "LONG", 2);
                    break;
                } // Case 2
                default:
                    break;
            } // Switch
        }
    }

    /**
     * Dispatches toolbar items; screens are started through the debounced helper, the store and
     * video items open a web view by key, and the home item goes through the back dispatcher so it
     * ends the same way as a back press.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem styledInflater) {
        if (styledInflater.getItemId() == ResIds.menuBeseechHonesty) {
            // Intent
            Intent secondaryActivity = new Intent(PlantiCloth.this, BeseechHonesty.class);
            settingsHelper.startActivityDebounced(PlantiCloth.this, secondaryActivity);
        } else if (styledInflater.getItemId() == ResIds.menuHighlight) {
            // Intent
            Intent intent = new Intent(PlantiCloth.this, FolloweHorseme.class);
            settingsHelper.startActivityDebounced(PlantiCloth.this, intent);
        } else if (styledInflater.getItemId() == ResIds.menuContact) {
            // Send email
            try {
                // The feedback subject carries the package name; with no app able to handle the
                // email, the error is logged.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{baseContext.getResources().getString(ResStrings.contactEmail)});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, baseContext.getResources().getString(ResStrings.feedbackSubject) + ": " + getPackageName());
                emailIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(emailIntent, baseContext.getResources().getString(ResStrings.sendEmail)));
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } // CATCH
        } else if (styledInflater.getItemId() == ResIds.menuTabealRefuge) {
            // Intent
            Intent secondaryActivity = new Intent(PlantiCloth.this, SettingsActivity.class);
            settingsHelper.startActivityDebounced(PlantiCloth.this, secondaryActivity);
        } else if (styledInflater.getItemId() == ResIds.menuStore) {
            settingsHelper.openInWebView(baseContext, "str");
        } else if (styledInflater.getItemId() == ResIds.menuVideo) {
            settingsHelper.openInWebView(baseContext, "vid");
        } else if (styledInflater.getItemId() == ResIds.menuSilveExceed) {
            // Intent
            Intent secondaryActivity = new Intent(PlantiCloth.this, SearchActivity.class);
            // The search screen is opened with BibleApplication.extrasRealmName cleared first.
            BibleApplication.extrasRealmName = "";
            settingsHelper.startActivityDebounced(PlantiCloth.this, secondaryActivity);
        } else if (styledInflater.getItemId() == ResIds.menuRemoveAds) {
            // Intent remove ads
            if (analytics != null) {
                analytics.logEvent("Fav menu", "Click", "Remove ads");
            }
            // The subscription screen opens only when the removeAdsProduct string is not empty.
            String str = baseContext.getResources().getString(ResStrings.removeAdsProduct);
            if (!str.isEmpty()) {
                // Intent
                Intent secondaryActivity = new Intent(PlantiCloth.this, SubscriptionActivity.class);
                settingsHelper.startActivityDebounced(PlantiCloth.this, secondaryActivity);
            } // If
        } else if (styledInflater.getItemId() == ResIds.menuCitieFlying) {
            Intent secondaryActivity = new Intent(PlantiCloth.this, CitieFlying.class);
            settingsHelper.startActivityDebounced(PlantiCloth.this, secondaryActivity);
        } else if (styledInflater.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
        } else {
            return super.onOptionsItemSelected(styledInflater);
        }
        // Every item not passed to the base class counts as handled.
        return true;
    }

    /**
     * Saves the list's scroll state and closes any dialog or sheet, dropping the references so
     * onDestroy has nothing left to close.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save scroll state.
        if (layoutManager != null) {
            listState = layoutManager.onSaveInstanceState();
        }
        // Close dialog if open
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog.cancel();
            alertDialog = null;
        }
        // Close any bottomSheet or dialog
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            bottomSheet.cancel();
            bottomSheet = null;
        }
    }

    /**
     * Refreshes the screen after the user returns from elsewhere: the search suggestions, the
     * font, the theme, the saved scroll position and the list's contents.
     */
    @Override
    public void onResume() {
        super.onResume();
        appContext = getFontContext();

        // Initialize preferences cache
        if (prefs != null) {
            // Initialize the autocomplete
            android.widget.ArrayAdapter<String> recents = new android.widget.ArrayAdapter<>(
                    PlantiCloth.this,
                    android.R.layout.simple_dropdown_item_1line,
                    new LinkedHashSet<>(prefs.getStringSet("gnamesHeigh", new LinkedHashSet<>())).toArray(new String[0])
            );
            if (autoCompleteView != null) {
                autoCompleteView.setAdapter(recents);
                autoCompleteView.setOnItemClickListener(
                        new android.widget.AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(android.widget.AdapterView parent, android.view.View view, int position, long id) {
                                onSuggestionClicked(parent, view, position, id);
                            }
                        }
                );
            }
            // Remove string search
            prefs.edit().putString("sfygIqpjn", "").apply();
            // Cache the default preferences
            boolean isPag = prefs.getBoolean("psvkfOxes", false);
            if (isPag) {
                if (defaultPrefs == null) {
                    defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                }
            }
        }

        // Get the actual font
        String nameFont = settingsHelper.getFontType(baseContext);
        // Compare with the previous font
        if (!nameFont.equals(fontName)) {
            // Fonts has been changed, so flag has to be updated
            fontName = nameFont;
            // Obtain typeface
            Typeface fuente = settingsHelper.getTypefaceByName(nameFont);
            // Update adapter
            if (versesAdapter != null && fuente != null) {
                versesAdapter.setTypeface(fuente);
            }
            // Update font in title
            if (titleView != null) {
                titleView.setTypeface(fuente);
            }
        }
        // Check for theme
        int primaryColor = settingsHelper.getThemeColor(this, "inbeAupb");
        if (primaryColor != accentColor) {
            // Theme has been changed, so recreate the activity is needed
            recreate();
        }
        // Restore scroll state.
        if (layoutManager != null && listState != null) {
            layoutManager.onRestoreInstanceState(listState);
        } // If

        if (verses != null && !verses.isEmpty()) {
            // Walks backwards so removing index i never shifts an index still to be visited; with
            // three rows where 2 and 0 are no longer flagged, 2 is removed and then 0. Only verses
            // in the cache are checked, so a verse without a cached mark stays in the list.
            for (int i = verses.size() - 1; i >= 0; i--) {
                // Obtain Verse element
                VerseItem item = (VerseItem) verses.get(i);
                int bookId = item.getBook();
                int chapter = item.getChapter();
                int verseNum = item.getVerse();
                // Obtain Verse Mark from registry
                AdConfigStore storageManager = AdConfigStore.INSTANCE;
                if (storageManager.contains(bookId, chapter, verseNum)) {
                    VerseDetail marca = storageManager.get(bookId, chapter, verseNum);
                    // Check whether the verse is still a favorite
                    if (marca != null && !marca.isFlagged()) {
                        // Delete from list
                        verses.remove(i);
                        // Notify adapter
                        if (versesAdapter != null) {
                            versesAdapter.notifyItemRemoved(i);
                        }
                    } // If
                }
            } // For
            // Show notification
            if (verses.isEmpty()) {
                snackbarHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(ResStrings.noFavorites)), "LONG", 0);
            }
        } // If
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Each time the window regains focus the status bar icons are set to their light style, for
     * use over a dark toolbar; errors from that call are ignored.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                controller.setAppearanceLightStatusBars(false);
            } catch (Exception ignored) {
            }
        }
    }

}
