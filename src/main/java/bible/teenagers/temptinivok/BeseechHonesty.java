/*
 * Shows the user's saved verse notes in a list under a title row. The notes are loaded on a single
 * background thread and handed to the main thread for display. Tapping or long-pressing a row
 * stores its holder and opens a context menu whose items toggle favorites, add or clear a color
 * mark, share, copy, edit or open the verse. Adding a mark writes the row to prefs and opens a
 * bottom sheet, whose taps reach egoingsProfess and are applied through the same prefs and
 * selectedNote. Note details are cached in AdConfigStore; onNewIntent and onResume keep that
 * cache, the notes list and the adapter in step when notes are saved, deleted or emptied.
 */
package bible.teenagers.temptinivok;

import bible.teenagers.activities.SearchActivity;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;

import com.facebook.share.model.ShareLinkContent;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.adapter.SingleViewAdapter;
import app.adapter.VerseAdapter;

import base.AppStrings;
import app.res2.BaseActivity;
import base.Colors;
import base.Layouts;
import base.Menus;
import base.ViewIds;

import app.books.VerseMenuDialog;

import app.ads.SnackbarHelper;
import app.ads.DialogHelper;
import app.ads.AdConfigStore;
import app.ads.PanelFactory;

import b3.ActivityContext;
import com.facebook.share.widget.ShareDialog;

import model.ChapterInfo;
import model.VerseDetail;
import model.VerseItem;

/**
 * Implements ActivityContext, whose callback onNoteChanged is overridden below. The fields prefs,
 * currentState, settingsHelper, appHelper, recyclerView, autoCompleteView, defaultPrefs and
 * baseContext are not declared here, so they are inherited from BaseActivity.
 */
public class BeseechHonesty
	extends BaseActivity
	implements ActivityContext
{
	private final SnackbarHelper messageHelper = SnackbarHelper.INSTANCE;
	/**
	 * A single worker thread, so loadNotes runs off the main thread and at most one load runs at a
	 * time. onDestroy shuts it down, and onCreate schedules work only while it is still open.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Notes shown in the list. onNewIntent and onResume cast entries to VerseItem, and every
	 * removal here is matched by notifyItemRemoved on notesAdapter with the same index.
	 */
	private ArrayList notes;
	/**
	 * Second list passed to the panel factory. It is loaded with the notesFilter string only when
	 * BibleApplication.hasRemoteExtras is set, and is null otherwise.
	 */
	private ArrayList noteItems;
	/**
	 * Holder of the row whose context menu is opening. Both click callbacks set it before the menu
	 * shows, so onCreateContextMenu and onContextItemSelected can read its book, chapter and
	 * verse.
	 */
	private VerseAdapter.VerseHolder contextViewHolder;
	private AppCompatActivity hostActivity;
	private Typeface typeface;
	/**
	 * Row to scroll to, taken from the "Ver" extra. It stays 0 when the intent has no extras, and
	 * that skips the scroll in onCreate.
	 */
	private int verseNumber;
	/**
	 * Plain row background from Colors.verseBackground. A row whose ColorDrawable color differs
	 * from it is treated as marked when the context menu is titled.
	 */
	private int defaultColor;
	/**
	 * Accent read in onCreate. onResume recreates the activity when the stored theme value no
	 * longer matches it.
	 */
	private int accentColor;
	/**
	 * Font type name read at creation. onResume compares against it so typefaces are swapped only
	 * after a change.
	 */
	private String themeName;

	private ViewGroup rootView;
	private RelativeLayout progressView;
	private LinearLayoutManager layoutManager;
	/**
	 * Scroll state captured in onPause and restored in onResume.
	 */
	private Parcelable listState;

	private ConcatAdapter concatAdapter;
	private VerseAdapter notesAdapter;
	/**
	 * Header adapter placed before the notes in the ConcatAdapter, so combined position 0 is the
	 * title row.
	 */
	private SingleViewAdapter headerHolder;
	private TextView titleView;
	/**
	 * Context handed to the panel factory. It is set from getFontContext() in onCreate and
	 * onResume, and onCreate falls back to baseContext when it is null.
	 */
	private Context context;

	private AlertDialog alertDialog;
	private BottomSheetDialog bottomSheet;

	/**
	 * Detail of the row in the context menu, found in AdConfigStore first and otherwise loaded
	 * from currentState. egoingsProfess reads it later to update that same row after the sheet is
	 * tapped.
	 */
	private VerseDetail selectedNote;

	//--------------------------------------------------------------
	// Carga de datos
	//--------------------------------------------------------------

	// Hilo A(en Background)
	private void loadNotes()
	{
		// Runs on the executor thread. Without a base context it returns before posting anything,
		// so the spinner shown in onCreate stays visible.
		if (baseContext == null)
		{
			return;
		}
		// The empty filter string loads the main note list. A second query with the notesFilter
		// resource runs only when remote extras are enabled.
		ArrayList mots = currentState.loadNotes(baseContext, "");
		ArrayList motsLibros = null;
		if (BibleApplication.hasRemoteExtras)
		{
			motsLibros = currentState.loadNotes(baseContext, baseContext.getResources().getString(AppStrings.notesFilter));
		}
		final ArrayList finalMots = mots;
		final ArrayList finalMotsLibros = motsLibros;
		// Both lists are posted to the main thread because showNotes touches views. The final
		// copies let the lambda capture them.
		runOnUiThread(() -> showNotes(finalMots, finalMotsLibros));
	}

	//Hilo Principal
	private void scrollToVerse()
	{
		// The position counts in the combined adapter, where the title row is position 0.
		recyclerView.scrollToPosition(verseNumber);
	}

	private void onSearchItemClick(AdapterView p, View v, int position, long id)
	{
		// The tapped suggestion string is opened the same way as a typed search query.
		String s = (String) p.getItemAtPosition(position);
		settingsHelper.openSecondaryActivity(baseContext, s);
	}

	/**
	 * Saves the selected row in prefs and opens the option sheet. egoingsProfess handles the
	 * sheet's clicks and reads the same keys back. For book 2, chapter 5, verse 7:
	 * "syourseWealthber" holds 7, "ver_capitulo" and "tabernacIncreaseColores" hold 5, and
	 * "obedienTenonsColores" holds 2.
	 */
	private void showNoteEditor(int positionLv, int backgroundColor, int verse, String primary_text, String title, int chapter, int bookId)
	{
		// Posted to the UI thread because the sheet is a dialog. Prefs are written before the
		// sheet is shown, so egoingsProfess finds them on the first tap.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("ver_position_color", positionLv);
				editor.putInt("ver_prior_color", backgroundColor);
				editor.putInt("ver_capitulo", chapter);
				editor.putInt("syourseWealthber", verse);
				editor.putString("ver_text", primary_text);
				editor.putString("ver_nombre_libro", title);
				editor.putInt("obedienTenonsColores", bookId);
				editor.putInt("tabernacIncreaseColores", chapter);
				// apply() updates the in-memory prefs at once and persists them asynchronously, so
				// the later getInt calls in egoingsProfess already see these values.
				editor.apply();
				int layout = Layouts.noteOptionsSheet;
				View bottomsheetView = getLayoutInflater().inflate(layout, null);
				// Each call builds a new sheet and replaces the field. egoingsProfess, onPause and
				// onDestroy dismiss the sheet through this field.
				bottomSheet = new BottomSheetDialog(BeseechHonesty.this);
				bottomSheet.setContentView(bottomsheetView);
				// The sheet is shown only while the host activity is not finishing.
				if (hostActivity != null)
				{
					if (!hostActivity.isFinishing())
					{
						bottomSheet.show();
					}
				}
			}
		});

	}

	//--------------------------------------------------------------
	// Callbacks (clicks y acciones del adaptador)
	//--------------------------------------------------------------

	private void onNoteClick(int position, View view, VerseAdapter.VerseHolder holder)
	{
		// Tap path: the holder is stored first, then the recycler's registered context menu opens,
		// and that menu is built from this holder.
		contextViewHolder = holder;
		recyclerView.showContextMenu();
	}

	private boolean onNoteLongClick(int position, View view, VerseAdapter.VerseHolder holder)
	{
		// Long-press path: opens the menu for the pressed row view and returns true to consume the
		// event.
		contextViewHolder = holder;
		openContextMenu(view);
		return true;
	}

	private void onNoteAction(int item, int i, int p, int c)
	{
		// Passes i, p and c to the note dialog in "Note" mode.
		VerseMenuDialog.INSTANCE.showVerseMenu(baseContext, i, p, c, "Note");
	}

	//--------------------------------------------------------------
	// UI
	//--------------------------------------------------------------

	//Hilo Principal
	private void showNotes(ArrayList items, ArrayList itemsBooks)
	{
		// Guards the posted call. The load can finish after the activity is finishing or
		// destroyed, because shutdown in onDestroy does not stop a task that is already running.
		if (isFinishing() || isDestroyed())
		{
			return;
		}

		notes = items;
		noteItems = itemsBooks;

		// With no notes, no layout manager or adapter is attached. Only the snackbar shows, and
		// the spinner is hidden.
		if (notes.isEmpty())
		{
			messageHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(AppStrings.noNotes)), "LONG", 0);
			progressView.setVisibility(View.INVISIBLE);
			return;
		}

		layoutManager = new LinearLayoutManager(baseContext); // Devuelve la orientación vertical por defecto
		recyclerView.setLayoutManager(layoutManager);

		// The factory also receives the spinner view; this method hides it with GONE once the
		// adapter is attached.
		notesAdapter = PanelFactory.INSTANCE.createPanel(context, notes, noteItems, progressView, "Note");
		notesAdapter.setClickListener((pos, view, holder) -> onNoteClick(pos, view, holder));
		notesAdapter.setLongClickListener((pos, view, holder) -> onNoteLongClick(pos, view, holder));
		notesAdapter.setSelectListener((item, i, p, c) -> onNoteAction(item, i, p, c));
		// The header comes first, so note rows sit one position later in the recycler. The
		// callbacks use getBindingAdapterPosition, which stays relative to notesAdapter.
		concatAdapter = new ConcatAdapter(headerHolder, notesAdapter);

		recyclerView.setAdapter(concatAdapter);

		progressView.setVisibility(View.GONE);
	}

	@Override
	public void onNoteChanged(int position, String primary_text, String note_times)
	{

	}

	public void egoingsProfess(View v)
	{
		// Closes the open sheet before acting, and clears the field so later checks see no sheet.
		if (bottomSheet != null && bottomSheet.isShowing())
		{
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}

		int verse_id_libro = 0;
		int verse_index = 0;
		// The locals keep the values showNoteEditor stored: verse_chapter_number gets the verse,
		// verse_verse_id the book id, and verse_verse_id_versiculo the chapter. For book 2,
		// chapter 5, verse 7, the store calls below receive (2, 5, 7), the same book, chapter,
		// verse order that onContextItemSelected uses.
		int verse_chapter_number = prefs.getInt("syourseWealthber", 1);
		int verse_verse_id = prefs.getInt("obedienTenonsColores", 1);
		int verse_verse_id_versiculo = prefs.getInt("tabernacIncreaseColores", 1);
		String verse_find_text = prefs.getString("ver_text", "");
		String verse_book_name = prefs.getString("ver_nombre_libro", "");
		// Row index in notesAdapter saved by showNoteEditor; it is used to refresh only that row.
		int position = prefs.getInt("ver_position_color", 0);
		int verse_id_book = prefs.getInt("ver_capitulo", 0);
		// Looks up chapter info by book id and keeps its number, or 0 when none is found. Only the
		// read action uses this value.
		verse_id_libro = currentState.getVerseByNumber(baseContext, verse_verse_id) != null ? currentState.getVerseByNumber(baseContext, verse_verse_id).getNumber() : 0;
		String times = "Other";

		// The share text is built before any branch is chosen, with chapter then verse passed as
		// strings, for example "5" then "7".
		String msj = settingsHelper.buildShareText(baseContext, times, verse_book_name, String.valueOf(verse_id_book), String.valueOf(verse_chapter_number), verse_find_text);
		int id = v.getId();
		// A non-null key means the tapped view is one of the color choices. Otherwise the id is
		// matched against the paired button and text view of each action.
		String idPriority = appHelper.getSourceKeyById(id);

		if (idPriority != null)
		{
			if (selectedNote != null)
			{
				int verse_color = appHelper.getSourceIndex(idPriority);
				// Solo se marca en memoria si el versículo aún no tenía color
				if (selectedNote.getMark() == 0)
				{
					verse_index = verse_color;
				}
				// In this branch the store always receives the chosen index; the row is then
				// redrawn from selectedNote.
				currentState.saveVerseMark(verse_verse_id, verse_verse_id_versiculo, verse_chapter_number, verse_color);
				selectedNote.setMark(verse_index);
				if (notesAdapter != null)
				{
					notesAdapter.refreshItem(position);
				}
				// The confirmation shows only when a non-zero index was set in memory.
				if (verse_index != 0)
				{
					messageHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(AppStrings.colorApplied)), "SHORT", 3);
				}
			}
		}
		else if (id == ViewIds.favoriteButton || id == ViewIds.favoriteText)
		{
			if (selectedNote != null)
			{
				// The old flag picks the message: false becomes true and shows favoriteAdded, and
				// true becomes false and shows favoriteRemoved.
				boolean verse_favorite = selectedNote.isFlagged();
				currentState.toggleVerseFlag(verse_verse_id, verse_verse_id_versiculo, verse_chapter_number);
				selectedNote.setFlagged(!verse_favorite);
				if (!verse_favorite)
				{
					messageHelper.showSnackbar(baseContext, rootView, getString(AppStrings.favoriteAdded), "SHORT", 1);
				}
				else
				{
					messageHelper.showSnackbar(baseContext, rootView, getString(AppStrings.favoriteRemoved), "SHORT", 1);
				}
				if (notesAdapter != null)
				{
					notesAdapter.notifyItemChanged(position);
				}
			}
		}
		else if (id == ViewIds.noteButton || id == ViewIds.noteText)
		{
			VerseMenuDialog.INSTANCE.showVerseMenu(this.baseContext, verse_verse_id, verse_verse_id_versiculo, verse_chapter_number, "Note");
		}
		else if (id == ViewIds.copyButton || id == ViewIds.copyText)
		{
			ClipboardManager clipboard = (ClipboardManager) BeseechHonesty.this.getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies only the verse text saved in prefs, not the formatted share text that the
			// context menu's copy item uses. A NullPointerException while copying is swallowed.
			if (clipboard != null)
			{
				try
				{
					ClipData clip = ClipData.newPlainText(getResources().getText(AppStrings.clipLabel), verse_find_text);
					clipboard.setPrimaryClip(clip);
					messageHelper.showSnackbar(baseContext, rootView, String.valueOf(BeseechHonesty.this.getResources().getText(AppStrings.copied)), "SHORT", 0);
				}
				catch (NullPointerException ex)
				{
				}
			}
		}
		else if (id == ViewIds.shareButton || id == ViewIds.shareText)
		{
			// Any ActivityNotFoundException from starting the chooser is ignored.
			try
			{
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(AppStrings.shareSubject));
				intent.putExtra(Intent.EXTRA_TEXT, msj);
				intent.setType("text/plain");
				startActivity(Intent.createChooser(intent, getResources().getString(AppStrings.shareVia)));
			}
			catch (ActivityNotFoundException ex)
			{
			}
		}
		else if (id == ViewIds.readButton || id == ViewIds.readText)
		{
			// Opens the reader with the verse before the chapter, for example 7 then 5, the same
			// order the context menu's open-verse item uses.
			settingsHelper.openVerseActivity(baseContext, "Verse", currentState.getVerseColor(baseContext, verse_id_libro), verse_find_text, verse_book_name, verse_chapter_number, verse_id_book, verse_id_libro, imageHelper.randomBackgroundId(baseContext));
		}

		// The tapped view is marked selected whichever branch ran.
		v.setSelected(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Without a stored holder the menu was not built for a row, so the default handling runs.
		if (contextViewHolder == null)
		{
			return super.onContextItemSelected(item);
		}

		// COMENTARIO: Obtenemos la información del elemento desde el holder.
		final int position = contextViewHolder.getBindingAdapterPosition();
		// vh is the same holder; its book, chapter and verse key every store and cache call below.
		VerseAdapter.VerseHolder vh = contextViewHolder;
		int verse_id_libro = vh.book;
		int verse_chapter_number = vh.chapter;
		int verse_verse_id_versiculo = vh.verse;

		// Repeats the cache-then-store lookup from onCreateContextMenu, so selectedNote refers to
		// this row when the item runs.
		if (AdConfigStore.INSTANCE.contains(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo))
		{
			selectedNote = AdConfigStore.INSTANCE.get(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo);
		}
		else
		{
			selectedNote = currentState.getVerseMark(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo);
			// COMENTARIO: Si la nota existe en disco, la guardamos en caché para
			// futuras operaciones de favorito o etiqueta.
			if (selectedNote != null)
			{
				AdConfigStore.INSTANCE.put(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo, selectedNote);
			}
		}

		// COMENTARIO: Extracción de textos para compartir desde los TextViews
		// del holder.
		String verse_verse_id = String.valueOf(verse_verse_id_versiculo);
		// Chapter as a string, used as the chapter argument of the share text and parsed back for
		// the mark and open-verse items.
		String verse_id_book = String.valueOf(verse_chapter_number).replace(":", "");
		TextView primaryTextView = vh.textView;
		TextView bookNameTextView = vh.titleView;
		// Shared and copied text comes from what the holder's views display, not from the stored
		// note.
		String primary_text = String.valueOf(primaryTextView.getText());
		String secundaria_text = String.valueOf(bookNameTextView.getText());
		String lastReading = "";
		if (selectedNote != null)
		{
			// lastReading holds the note body for the copy-note item and stays empty when no
			// detail was found.
			lastReading = String.valueOf(selectedNote.getNote());
		}
		String times = "Other";

		int id = item.getItemId();
		if (id == ViewIds.menuFavorite)
		{
			// With no detail the toggle is skipped, but the item is still reported as handled.
			if (selectedNote != null)
			{
				boolean verse_favorite = selectedNote.isFlagged();
				currentState.toggleVerseFlag(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo);
				selectedNote.setFlagged(!verse_favorite);
				if (!verse_favorite)
				{
					messageHelper.showSnackbar(baseContext, rootView, getString(AppStrings.favoriteAdded), "SHORT", 1);
				}
				else
				{
					messageHelper.showSnackbar(baseContext, rootView, getString(AppStrings.favoriteRemoved), "SHORT", 1);
				}
				if (notesAdapter != null)
				{
					notesAdapter.notifyItemChanged(position);
				}
			}
			return true;
		}
		else if (id == ViewIds.menuShare)
		{
			try
			{
				String message = settingsHelper.buildShareText(baseContext, times, secundaria_text, verse_id_book, verse_verse_id, primary_text);
				Intent i = new Intent();
				i.setAction(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(AppStrings.shareSubject));
				i.putExtra(Intent.EXTRA_TEXT, message);
				i.setType("text/plain");
				startActivity(Intent.createChooser(i, getResources().getString(AppStrings.shareVia)));
			}
			catch (Resources.NotFoundException ex)
			{
				FirebaseCrashlytics.getInstance().recordException(ex);
			}
			return true;
		}
		else if (id == ViewIds.menuWhatsApp)
		{
			// onCreateContextMenu already hides this item when WhatsApp is absent; the check is
			// repeated here before the intent targets its package.
			if (appHelper.isWhatsAppInstalled(baseContext))
			{
				try
				{
					String message = settingsHelper.buildShareText(baseContext, "WA", secundaria_text, verse_id_book, verse_verse_id, primary_text);
					Intent i = new Intent();
					i.setAction(Intent.ACTION_SEND);
					i.setPackage("com.whatsapp");
					i.putExtra(Intent.EXTRA_TEXT, message);
					i.setType("text/plain");
					settingsHelper.startActivityDebounced(this, i);
				}
				catch (ActivityNotFoundException ex)
				{
					FirebaseCrashlytics.getInstance().recordException(ex);
				}
			}
			return true;
		}
		else if (id == ViewIds.menuFacebook)
		{
			try
			{
				String message = settingsHelper.buildShareText(baseContext, "FB", secundaria_text, verse_id_book, verse_verse_id, primary_text);
				// The share text is set as the quote, and a store page link built from this
				// package name is the content URL. Any exception from building or showing the
				// dialog is recorded.
				ShareLinkContent content = new ShareLinkContent.Builder().setQuote(message).setContentUrl(Uri.parse(("https://play.google.com/store/apps/details?id=" + getPackageName() + "&referrer=utm_source%3Dapp%26utm_medium%3Dfb%26utm_term%3D" + getPackageName()))).build();
				new ShareDialog(this).show(content);
			}
			catch (Exception e)
			{
				FirebaseCrashlytics.getInstance().recordException(e);
			}
			return true;
		}
		else if (id == ViewIds.menuNote)
		{
			// Opens the note dialog in book, chapter, verse order for the pressed row.
			VerseMenuDialog.INSTANCE.showVerseMenu(this.baseContext, verse_id_libro, verse_chapter_number, verse_verse_id_versiculo, "Note");
			return true;
		}
		else if (id == ViewIds.menuCopy)
		{
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies the formatted share text, unlike the sheet's copy action, which copies only
			// the verse text.
			String copiado = settingsHelper.buildShareText(this.baseContext, "Other", secundaria_text, verse_id_book, verse_verse_id, primary_text);
			if (clipboard != null)
			{
				ClipData clip = ClipData.newPlainText(getResources().getText(AppStrings.clipLabel), copiado);
				clipboard.setPrimaryClip(clip);
				messageHelper.showSnackbar(baseContext, rootView, String.valueOf(BeseechHonesty.this.getResources().getText(AppStrings.copied)), "SHORT", 0);
			}
			return true;
		}
		else if (id == 2072)
		{
			// Item 2072 is the copy-note entry added in onCreateContextMenu; it copies the raw
			// note body.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard != null)
			{
				ClipData clip = ClipData.newPlainText(getResources().getText(AppStrings.clipLabel), lastReading);
				clipboard.setPrimaryClip(clip);
				messageHelper.showSnackbar(baseContext, rootView, String.valueOf(BeseechHonesty.this.getResources().getText(AppStrings.copied)), "SHORT", 0);
			}
			return true;
		}
		else if (id == ViewIds.menuMark)
		{
			// The current row color starts from the plain background and takes the row's
			// ColorDrawable color when it has one; this color is passed to the sheet as the prior
			// color.
			int default_color = defaultColor;
			Drawable db = contextViewHolder.itemView.getBackground();
			if (db instanceof ColorDrawable)
			{
				default_color = ((ColorDrawable) db).getColor();
			}
			int verse_color = 0;
			if (selectedNote != null)
			{
				verse_color = selectedNote.getMark();
			}

			// Mark 0 means unmarked, so the sheet opens to pick a color. Otherwise the mark is set
			// to 0 in the store and in memory without opening the sheet.
			if (verse_color == 0)
			{
				// Passes the chapter parsed from its string, with 1 as the second argument, and
				// the book id last, matching the prefs layout in showNoteEditor.
				showNoteEditor(position, default_color, verse_verse_id_versiculo, primary_text, secundaria_text, settingsHelper.parseIntOr(verse_id_book, 1), verse_id_libro);
			}
			else
			{
				verse_color = 0;
				currentState.saveVerseMark(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo, verse_color);
				if (selectedNote != null)
				{
					selectedNote.setMark(verse_color);
					if (notesAdapter != null)
					{
						notesAdapter.refreshItem(position);
					}
					messageHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(AppStrings.colorRemoved)), "SHORT", 3);
				}
			}
			return true;
		}
		else if (id == ViewIds.menuShowText)
		{
			// The dialog is kept in alertDialog so onPause and onDestroy can close it.
			alertDialog = DialogHelper.INSTANCE.createHtmlDialog(this.baseContext, hostActivity, primary_text, typeface);
			return true;
		}
		else if (id == ViewIds.menuOpenVerse)
		{
			// capno starts at 1 and takes the chapter info number for the book when one is found.
			// It picks the color and is passed as the last id.
			int capno = 1;
			ChapterInfo chapter = currentState.getVerseByNumber(baseContext, verse_id_libro);

			if (chapter != null)
			{
				capno = chapter.getNumber();
			}
			// The verse and chapter strings are parsed back to ints, with 1 as the second argument
			// of each call.
			int LineNumber = settingsHelper.parseIntOr(verse_verse_id, 1);
			int chapterNumienber = settingsHelper.parseIntOr(verse_id_book, 1);

			settingsHelper.openVerseActivity(baseContext, "Verse", currentState.getVerseColor(baseContext, capno), primary_text, secundaria_text, LineNumber, chapterNumienber, capno, imageHelper.randomBackgroundId(baseContext));
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// 2. BLOQUE DE SEGURIDAD: Si está cerrando, no inflamos nada
		if (isFinishing())
		{
			return;
		}

		// 3. Inflar Vista inmediatamente

		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		// Content is drawn behind the system bars, so the inset listeners below add that padding
		// to the views instead.
		setContentView(Layouts.activityNotes);

		hostActivity = this;
		context = getFontContext();

		// defaultPrefs is created here only when the base class has not set it.
		if (defaultPrefs == null)
		{
			defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		}

		themeName = settingsHelper.getFontType(this);
		Toolbar toolbar = (Toolbar) findViewById(ViewIds.toolbar);
		setSupportActionBar(toolbar);
		if (toolbar != null)
		{
			Drawable overflowIcon = toolbar.getOverflowIcon();
			if (overflowIcon != null)
			{
				// Colorear el icono con el color deseado
				overflowIcon.setTint(ContextCompat.getColor(this, android.R.color.white));
			}

		}
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			// The built-in title is hidden; the toolbar's own TextView shows the notes title.
			actionBar.setDisplayShowTitleEnabled(false);

			TextView titleEnd = findViewById(ViewIds.toolbarTitle);
			if (titleEnd != null)
			{
				titleEnd.setText(getResources().getString(AppStrings.notesTitle));
			}
		}
		if (analytics != null)
		{
			analytics.trackScreen(this, "Notes");
		}
		// Theme colors are read by key. accentColor is kept for the check in onResume, while
		// primaryColor only feeds the app bar gradient.
		accentColor = settingsHelper.getThemeColor(this, "inbeAupb");
		int primaryColor = settingsHelper.getThemeColor(this, "janticProvoki");
		defaultColor = ContextCompat.getColor(baseContext, Colors.verseBackground);

		rootView = (ViewGroup) findViewById(android.R.id.content);
		typeface = settingsHelper.getTypeface(baseContext);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			// Defaults to 1 when extras exist but carry no "Ver".
			verseNumber = bundle.getInt("Ver", 1);
		}
		// 1. Inicializar la Referencia
		recyclerView = (RecyclerView) findViewById(ViewIds.notesList);
		settingsHelper.setEdgeColor(recyclerView, accentColor);
		CoordinatorLayout coordinatorLayout = findViewById(ViewIds.coordinator);
		AppBarLayout appBarLayout = findViewById(ViewIds.appBar);

		// 1. Padding Horizontal para el contenedor principal (MainLayout)
		if (coordinatorLayout != null)
		{
			ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout, (view, windowInsets) ->
			{
				Insets sysInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());
				// Uses the larger of the bar inset and the cutout inset on each side. For example,
				// a 0 px bar and an 80 px cutout on the left give 80 px of left padding. Top and
				// bottom padding are kept.
				int horizontalInset = Math.max(sysInsets.left, cutoutInsets.left);
				int rightInset = Math.max(sysInsets.right, cutoutInsets.right);

				view.setPadding(horizontalInset, view.getPaddingTop(), rightInset, view.getPaddingBottom());
				// Insets are returned unconsumed, so views inside the coordinator, including the
				// list and the app bar, still receive them.
				return windowInsets;
			});
		}

		// 2. Padding Inferior para la Lista (Garantiza acceso al fondo)
		if (recyclerView != null)
		{
			ViewCompat.setOnApplyWindowInsetsListener(recyclerView, (view, windowInsets) ->
			{
				Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
				view.setPadding(
					view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bars.bottom);
				// The insets are consumed here, so views inside the list receive none.
				return WindowInsetsCompat.CONSUMED;
			});
		}
		// 3. Padding Superior para la AppBar
		if (appBarLayout != null)
		{
			settingsHelper.setGradientBackground(appBarLayout, accentColor, primaryColor);
			ViewCompat.setOnApplyWindowInsetsListener(appBarLayout, (view, windowInsets) ->
			{
				Insets topBar = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
				// Only the status bar height is applied as top padding.
				view.setPadding(
					view.getPaddingLeft(), topBar.top, view.getPaddingRight(), view.getPaddingBottom());
				return windowInsets;
			});
		}
		// The spinner overlay is added to the content root only while the activity is alive, and
		// it stays visible until showNotes hides it.
		progressView = settingsHelper.createLoadingLayout(baseContext, hostActivity);
		if (this.hostActivity != null)
		{
			if (!this.hostActivity.isFinishing() && !this.hostActivity.isDestroyed())
			{
				rootView.addView(progressView);

			}
		}

		titleView = settingsHelper.createTextView(baseContext, this.baseContext.getResources().getString(AppStrings.notesTitle), 10);

		if (titleView != null)
		{
			titleView.setTypeface(typeface);
		}

		// The header must exist before the load starts, because showNotes places it first in the
		// ConcatAdapter.
		headerHolder = new SingleViewAdapter(titleView);
		progressView.setVisibility(View.VISIBLE);

		// 3. Proteger el Executor y la carga de datos
		if (!executor.isShutdown())
		{
			// The worker's runOnUiThread posts showNotes, so it runs after onCreate returns.
			executor.execute(() -> loadNotes());
			if (context == null)
			{this.context = baseContext;
			}

			// Registration lets recyclerView.showContextMenu and openContextMenu build the row
			// menu through onCreateContextMenu.
			registerForContextMenu(recyclerView);
			if (verseNumber != 0)
			{
				// Posted so the scroll runs after the current main-thread work.
				recyclerView.post(() -> scrollToVerse());
			}

			// COMENTARIO: Configuración del botón atrás
			OnBackPressedCallback callback = new OnBackPressedCallback(true)
			{
				@Override
				public void handleOnBackPressed()
				{
					// Back presses finish through the helper, including the toolbar up button,
					// which onOptionsItemSelected routes here.
					settingsHelper.finishSafely(BeseechHonesty.this);
				}
			};
			this.getOnBackPressedDispatcher().addCallback(this, callback);

			ImageView search = findViewById(ViewIds.searchButton);
			autoCompleteView = findViewById(ViewIds.searchInput);
			if (autoCompleteView != null)
			{
				autoCompleteView.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
					{
						// Only the IME search action is handled; other actions return false.
						if (actionId == EditorInfo.IME_ACTION_SEARCH)
						{
							String query = String.valueOf(autoCompleteView.getText()).trim();
							settingsHelper.openSecondaryActivity(baseContext, query);
							autoCompleteView.dismissDropDown();
							return true;
						}
						return false;
					}

				});
			}

			if (search != null)
			{
				search.setImageTintList(ColorStateList.valueOf(accentColor));
				search.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The button opens the same trimmed query as the keyboard action.
						String query = String.valueOf(autoCompleteView.getText()).trim();
						settingsHelper.openSecondaryActivity(baseContext, query);
					}
				});
			}

		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// The menu is inflated fresh on every opening, so the copy-note item added below does not
		// pile up.
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(Menus.noteContext, menu);

		MenuItem favoriteFlag = menu.findItem(ViewIds.menuFavorite);
		MenuItem verseMark = menu.findItem(ViewIds.menuMark);
		MenuItem shareApp = menu.findItem(ViewIds.menuWhatsApp);
		MenuItem crossrefFlag = menu.findItem(ViewIds.menuNote);
		MenuItem bookmarkFlag = menu.findItem(ViewIds.menuBookmark);
		MenuItem noteReadFlag = menu.findItem(ViewIds.menuMarkRead);

		// Without a holder the inflated defaults stay as they are, with no items hidden or
		// retitled.
		if (contextViewHolder == null)
		{
			return;
		}

		if (AdConfigStore.INSTANCE.contains(contextViewHolder.book, contextViewHolder.chapter, contextViewHolder.verse))
		{
			selectedNote = AdConfigStore.INSTANCE.get(contextViewHolder.book, contextViewHolder.chapter, contextViewHolder.verse);
		}
		else
		{
			selectedNote = currentState.getVerseMark(contextViewHolder.book, contextViewHolder.chapter, contextViewHolder.verse);
			if (selectedNote != null)
			{
				AdConfigStore.INSTANCE.put(contextViewHolder.book, contextViewHolder.chapter, contextViewHolder.verse, selectedNote);
			}
		}

		String lastReading = "";
		if (selectedNote != null)
		{
			lastReading = selectedNote.getNote();
		}

		// The bookmark and mark-read items are always hidden on this screen.
		bookmarkFlag.setVisible(false);
		noteReadFlag.setVisible(false);

		// A notesEnabled value of "0" hides the note item. Otherwise a non-empty note retitles it
		// to edit and adds the copy-note item with id 2072 at order 9.
		if (getResources().getString(AppStrings.notesEnabled).equals("0"))
		{
			crossrefFlag.setVisible(false);
		}
		else
		{
			if (!lastReading.isEmpty())
			{
				crossrefFlag.setTitle(getResources().getText(AppStrings.editNote));
				menu.add(Menu.NONE, 2072, 9, baseContext.getResources().getText(AppStrings.copyNote));
			}
		}
		// WhatsApp sharing is offered only when the app is installed.
		shareApp.setVisible(appHelper.isWhatsAppInstalled(baseContext));

		if (selectedNote != null)
		{
			// The title offers the opposite of the current flag. With no detail the inflated title
			// stays.
			if (selectedNote.isFlagged())
			{
				favoriteFlag.setTitle(getResources().getText(AppStrings.removeFavorite));
			}
			else
			{
				favoriteFlag.setTitle(getResources().getText(AppStrings.addFavorite));
			}
		}

		int default_color = defaultColor;
		Drawable db = contextViewHolder.itemView.getBackground();
		if (db instanceof ColorDrawable)
		{
			default_color = ((ColorDrawable) db).getColor();
		}
		// The title follows the row background: a color equal to defaultColor offers marking, and
		// any other ColorDrawable color offers unmarking. A background that is not a ColorDrawable
		// keeps defaultColor and so offers marking.
		if (default_color == defaultColor)
		{
			verseMark.setTitle(getResources().getText(AppStrings.markVerse));
		}
		else
		{
			verseMark.setTitle(getResources().getText(AppStrings.unmarkVerse));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuCompat.setGroupDividerEnabled(menu, true);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(Menus.notesOptions, menu);

		MenuItem removeAds = menu.findItem(ViewIds.menuExtra);
		MenuItem storeApp = menu.findItem(ViewIds.menuStore);
		MenuItem webApp = menu.findItem(ViewIds.menuVideo);

		// The store and video items depend on the "str" and "vid" features, the same keys
		// onOptionsItemSelected passes to openInWebView. The remove-ads item is always hidden.
		if (!appHelper.isFeatureEnabled(baseContext, "str"))
		{
			storeApp.setVisible(false);
		}
		if (!appHelper.isFeatureEnabled(baseContext, "vid"))
		{
			webApp.setVisible(false);
		}
		removeAds.setVisible(false);
		return true;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (executor != null && !executor.isShutdown())
		{
			// shutdown refuses new tasks but lets a running loadNotes finish, which is why
			// showNotes checks isDestroyed.
			executor.shutdown();
		}

		// 2. Limpieza del Adaptador y RecyclerView para liberar memoria
		if (notesAdapter != null)
		{
			notesAdapter = null;
		}

		if (recyclerView != null)
		{
			// Detaching the adapter lets the recycler drop its view holders.
			recyclerView.setAdapter(null);
		}

		// Liberar el holder de contexto
		if (contextViewHolder != null)
		{
			contextViewHolder = null;
		}

		if (alertDialog != null)
		{
			// Errors while dismissing are ignored, and the field is cleared either way.
			try
			{
				if (alertDialog.isShowing())
				{
					alertDialog.dismiss();
					alertDialog.cancel();
				}
			}
			catch (Exception ignored)
			{
			}
			alertDialog = null;
		}
		if (bottomSheet != null)
		{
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

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls see these extras.
		setIntent(intent);
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// A value of 1 is followed by the noteSaved message and 2 by noteDeleted. Book,
			// chapter and verse come from "obedienTenonsColores", "Chap" and "Ver", each
			// defaulting to 1.
			int isNoteAdded = extras.getInt("eprogeniUzhq", 0);
			int verse_verse_id = extras.getInt("obedienTenonsColores", 1);
			int verse_chapter_number = extras.getInt("Chap", 1);
			int verse_verse_id_versiculo = extras.getInt("Ver", 1);

			if (isNoteAdded == 1)
			{
				String last_readings = extras.getString("xpraisFoolis", "");
				// An existing cached detail gets the new text. Otherwise a detail carrying the
				// text is added through update.
				VerseDetail existingVD = AdConfigStore.INSTANCE.get(verse_verse_id, verse_chapter_number, verse_verse_id_versiculo);
				if (existingVD != null)
				{
					existingVD.setNote(last_readings);
				}
				else
				{
					AdConfigStore.INSTANCE.update(verse_verse_id, verse_chapter_number, verse_verse_id_versiculo, 0, true, last_readings, "");
				}
				if (notes != null)
				{
					// Only the first row matching book, chapter and verse is updated, and only
					// that index is redrawn.
					for (int i = 0; i < notes.size(); i++)
					{
						VerseItem v = (VerseItem) notes.get(i);
						if (v.getBook() == verse_verse_id && v.getChapter() == verse_chapter_number && v.getVerse() == verse_verse_id_versiculo)
						{
							v.setNote(last_readings);
							if (notesAdapter != null)
							{
								notesAdapter.notifyItemChanged(i);
							}
							break;
						}
					}
				}
				messageHelper.showSnackbar(baseContext, rootView, String.valueOf(BeseechHonesty.this.getResources().getText(AppStrings.noteSaved)), "LONG", 2);
			}
			else if (isNoteAdded == 2)
			{
				if (notes != null)
				{
					for (int i = 0; i < notes.size(); i++)
					{
						VerseItem v = (VerseItem) notes.get(i);
						if (v.getBook() == verse_verse_id && v.getChapter() == verse_chapter_number && v.getVerse() == verse_verse_id_versiculo)
						{
							// The list removal and notifyItemRemoved use the same index, and then
							// the cache entry is dropped. With no matching row, the cache keeps
							// its entry.
							notes.remove(i);
							if (notesAdapter != null)
							{
								notesAdapter.notifyItemRemoved(i);
							}
							AdConfigStore.INSTANCE.remove(verse_verse_id, verse_chapter_number, verse_verse_id_versiculo);
							break;
						}
					}
				}
				messageHelper.showSnackbar(baseContext, rootView, String.valueOf(BeseechHonesty.this.getResources().getText(AppStrings.noteDeleted)), "LONG", 2);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == ViewIds.menuFavorite)
		{
			if (analytics != null)
			{
				analytics.logEvent("Note menu", "Click", "Favorites");
			}
			Intent intent = new Intent(BeseechHonesty.this, PlantiCloth.class);
			settingsHelper.startActivityDebounced(this, intent);
		}
		else if (id == ViewIds.menuMark)
		{
			if (analytics != null)
			{
				analytics.logEvent("Note menu", "Click", "Marked");
			}
			Intent intent = new Intent(BeseechHonesty.this, FolloweHorseme.class);
			settingsHelper.startActivityDebounced(this, intent);
		}
		else if (id == ViewIds.menuFeedback)
		{
			if (analytics != null)
			{
				analytics.logEvent("Note menu", "Click", "Feedback");
			}
			try
			{
				// Feedback goes through a chooser for message/rfc822, with the address and subject
				// taken from resources. A missing handler is ignored.
				Intent i = new Intent(Intent.ACTION_SEND);
				i.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(AppStrings.feedbackEmail)});
				i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(AppStrings.feedbackSubject) + ": " + getPackageName());
				i.setType("message/rfc822");
				startActivity(Intent.createChooser(i, getResources().getString(AppStrings.sendFeedback)));
			}
			catch (android.content.ActivityNotFoundException ex)
			{
			}
		}
		else if (id == ViewIds.menuSettings)
		{
			if (analytics != null)
			{
				analytics.logEvent("Note menu", "Click", "Settings");
			}
			Intent intent = new Intent(BeseechHonesty.this, SettingsActivity.class);
			settingsHelper.startActivityDebounced(this, intent);
		}
		else if (id == ViewIds.menuStore)
		{
			if (analytics != null)
			{
				analytics.logEvent("Note menu", "Click", "Store");
			}
			settingsHelper.openInWebView(baseContext, "str");
		}
		else if (id == ViewIds.menuVideo)
		{
			if (analytics != null)
			{
				analytics.logEvent("Note menu", "Click", "Video");
			}
			settingsHelper.openInWebView(baseContext, "vid");
		}
		else if (id == ViewIds.menuSearch)
		{
			if (analytics != null)
			{
				analytics.logEvent("Home menu", "Click", "Search");
			}
			Intent intent = new Intent(BeseechHonesty.this, SearchActivity.class);
			// The search screen starts with BibleApplication.extrasRealmName cleared.
			BibleApplication.extrasRealmName = "";
			settingsHelper.startActivityDebounced(this, intent);
		}
		else if (id == ViewIds.menuRemoveAds)
		{
			if (analytics != null)
			{
				analytics.logEvent("Note menu", "Click", "Remove ads");
			}
			String strRemover = baseContext.getResources().getString(AppStrings.removeAdsProduct);
			// The subscription screen opens only when a product id string is configured.
			if (!strRemover.isEmpty())
			{
				Class<?> clase = SubscriptionActivity.class;

				Intent intent = new Intent(BeseechHonesty.this, clase);
				settingsHelper.startActivityDebounced(this, intent);
			}
		}
		else if (id == ViewIds.menuHome)
		{
			if (analytics != null)
			{
				analytics.logEvent("Note menu", "Click", "Home");
			}
			Intent intent = new Intent(BeseechHonesty.this, CitieFlying.class);
			settingsHelper.startActivityDebounced(this, intent);
		}
		else if (id == android.R.id.home)
		{
			// Up is routed through the back dispatcher, so the callback registered in onCreate
			// handles it.
			this.getOnBackPressedDispatcher().onBackPressed();
			return true;
		}

		else
		{
			return super.onOptionsItemSelected(item);
		}
		// Reached by every handled branch except home, which returns earlier.
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (layoutManager != null)
		{
			// Guardar el estado actual de la lista (posición del scroll)
			listState = layoutManager.onSaveInstanceState();
		}

		// Open dialogs are closed and dropped while paused, so a later egoingsProfess call sees no
		// sheet.
		if (alertDialog != null && alertDialog.isShowing())
		{
			alertDialog.dismiss();
			alertDialog.cancel();
			alertDialog = null;
		}

		if (bottomSheet != null && bottomSheet.isShowing()) {
			bottomSheet.dismiss();
			bottomSheet.cancel();
			bottomSheet = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The context is refreshed on every resume so a later panel build gets the current font
		// context.
		context = getFontContext();

		if (prefs != null)
		{
			// Suggestions come from the "gnamesHeigh" string set, copied into a new LinkedHashSet
			// and then turned into an array.
			ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line,
					new LinkedHashSet<>(prefs.getStringSet("gnamesHeigh", new LinkedHashSet<>())).toArray(
						new String[0]));

			if (autoCompleteView != null)
			{
				autoCompleteView.setAdapter(adapter);
				autoCompleteView.setOnItemClickListener((p, v, position, id) -> onSearchItemClick(p, v, position, id));
			}
			// Clears the "sfygIqpjn" string on every resume.
			prefs.edit().putString("sfygIqpjn", "").apply();
			if (prefs.getBoolean("psvkfOxes", false))
			{
				if (defaultPrefs == null)
				{
					defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				}
			}

		}
		String nuevoTema = settingsHelper.getFontType(baseContext);
		if (!nuevoTema.equals(themeName))
		{
			themeName = nuevoTema;
			// The new typeface reaches the adapter only when it is non-null; the title view
			// receives it either way.
			Typeface nFont = settingsHelper.getTypefaceByName(nuevoTema);

			// 2. Optimización del Adaptador: Verificar nulos y usar el Typeface cargado
			if (notesAdapter != null && nFont != null)
			{
				notesAdapter.setTypeface(nFont);
			}

			if (titleView != null)
			{
				titleView.setTypeface(nFont);
			}
		}
		int newAccentColor = settingsHelper.getThemeColor(this, "inbeAupb");
		if (newAccentColor != accentColor)
		{
			// recreate rebuilds the activity with the new accent, but the rest of this method
			// still runs first.
			this.recreate(); // Reconstruir toda la Activity para aplicar el nuevo tema
		}
		// Restores the scroll position saved in onPause.
		if (layoutManager != null && listState != null)
		{
			layoutManager.onRestoreInstanceState(listState);
		}
		// 3. Validación de la lista de notas y optimización de la limpieza
		if (notes != null && !notes.isEmpty())
		{

			// Optimización: Iterar desde el final para poder remover elementos de forma segura
			for (int i = notes.size() - 1; i >= 0; i--)
			{
				VerseItem v = (VerseItem) notes.get(i);
				int verse_id_libro = v.getBook();
				int verse_chapter_number = v.getChapter();
				int verse_verse_id_versiculo = v.getVerse();

				// 1. Validar si la nota es "vacía"

				if (AdConfigStore.INSTANCE.contains(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo))
				{
					VerseDetail vd = AdConfigStore.INSTANCE.get(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo);

					if (vd != null)
					{
						String lastReading = vd.getNote();
						if (lastReading == null || lastReading.isEmpty())
						{
							notes.remove(i);

							if (notesAdapter != null)
							{
								notesAdapter.notifyItemRemoved(i);
							}
							AdConfigStore.INSTANCE.remove(verse_id_libro, verse_chapter_number, verse_verse_id_versiculo);
						}
					}
				}
			}

			// 3. Validación de lista vacía
			if (notes.isEmpty())
			{
				messageHelper.showSnackbar(baseContext, rootView, String.valueOf(getResources().getText(AppStrings.noNotes)), "LONG", 0);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus)
		{
			// Usamos el helper de compatibilidad de la librería androidx.core
			WindowInsetsControllerCompat windowInsetsController =
				new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());

			try
			{
				// Each time focus is gained, status bar icons are set for a dark background, and
				// any failure is ignored.
				windowInsetsController.setAppearanceLightStatusBars(false);
			}
			catch (Exception e)
			{
			}
		}
	}
}
