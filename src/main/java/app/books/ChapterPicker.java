/*
 * Shows a cancelable grid of chapter numbers for one book and reports the chosen chapter to a
 * hosting activity that is both an AppCompatActivity and a ChapterListener. showChapterPicker()
 * builds the list 1..n from the book's chapter count in BibleRepository. It reads the last chapter
 * saved under the key "last" plus the book name, and styles the dialog with the theme colour. A
 * pick saves the chapter under that key, marks it selected, calls onChapterPicked and closes the
 * dialog. A saved chapter is selected and scrolled into view after a short delay, and that delayed
 * action is cancelled when the dialog is dismissed.
 */
package app.books;

import app.ads.BibleRepository;
import app.ads.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import b3.ChapterListener;

import bible.teenagers.widget.AutoFitGridLayoutManager;

import java.util.ArrayList;

import app.res2.StyleIds;
import app.res2.DimenIds;
import app.res2.ViewIds;
import app.res2.LayoutIds;

import app.adapter.NumberAdapter;

import model.ChapterInfo;

public enum ChapterPicker {

    /**
     * Stateless singleton; every call builds a new dialog and captures its own views.
     */
    INSTANCE;

    /**
     * Shows a dialog displaying a list of all chapters for the
     * book of Bible identified by the given {@code bookId} parameter.<br/>
     * <br/>
     * Returns silently if {@code context} is null or the hosting activity is
     * not an {@code AppCompatActivity} implementing {@code ChapterHost}.
     *
     * @param context
     *            context of the hosting activity
     * @param bookId
     *            id of book that chapters belong to
     * @param bookName
     *            name of book
     */
    public void showChapterPicker(final Context context,
                                     final int bookId,
                                     final String bookName) {

        if (context == null) {
            return;
        }

        // Find activity
        Context baseContext = context;
        // Stops at the first context that is both an AppCompatActivity and a ChapterListener, or
        // at a context that is not a wrapper; the two checks below reject the second case.
        while (baseContext instanceof ContextWrapper &&
                !(baseContext instanceof AppCompatActivity &&
                baseContext instanceof ChapterListener)) {
            baseContext = ((ContextWrapper)baseContext).getBaseContext();
        }

        // No ChapterHost
        if (!(baseContext instanceof ChapterListener)) {
            return;
        }

        final ChapterListener chapterHost = (ChapterListener)baseContext;
        if (!(baseContext instanceof AppCompatActivity)) {
            return;
        }

        final AppCompatActivity cptchActivity = (AppCompatActivity)baseContext;

        final AppUtils utils = AppUtils.INSTANCE;
        final ChapterInfo bookInfo = BibleRepository.INSTANCE.getVerseEntry(context, bookId);
        // A missing book gives zero chapters and an empty grid. Otherwise the list holds 1..n, so
        // chapter c sits at position c - 1.
        final int numOfChapters = (bookInfo != null ? bookInfo.getChapterCount() : 0);
        final ArrayList<Integer> chapters = new ArrayList<>();
        for (int i = 1; i <= numOfChapters; ++i) {
            chapters.add(i);
        }

        final SharedPreferences preferences = utils.getPreferences(
                context.getApplicationContext());

        String lastChapter = null;
        if (preferences != null) {
            // The key is built from the book name, for example "lastGenesis", so books with the
            // same name share one saved chapter.
            lastChapter = preferences.getString("last" + bookName, null);
        }

        // Configure dialog
        final Dialog dialog = new Dialog(context, StyleIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // Inflate layout
        final LinearLayout layout = (LinearLayout)
                LayoutInflater.from(context).inflate(LayoutIds.chapterPickerDialog, null);
        // Minimum height in pixels is 4000 divided by scaledDensity; for example, scaledDensity
        // 2.0 gives 2000 px.
        layout.setMinimumHeight((int)(4000f / context.getResources().
                getDisplayMetrics().scaledDensity));
        dialog.setContentView(layout);

        // Obtain theme color
        final int themeColor = utils.getThemeColor(context, "inbeAupb");

        // Configure header and use theme color to decorate
        final TextView headerView = layout.findViewById(ViewIds.dialogTitle);
        if (headerView != null) {
            headerView.setText(bookName);
            headerView.setTextColor(themeColor);

           final Drawable background = headerView.getBackground();
           if (background instanceof LayerDrawable) {
               final Drawable d1 = ((LayerDrawable)background).getDrawable(0);
               if (d1 instanceof GradientDrawable) {
                   ((GradientDrawable)d1).setStroke((int)(1f * 0.5f *
                       context.getResources().
                       getDisplayMetrics().density), themeColor);
               }
           }
        }

        // Configure chapters view
        final RecyclerView view = layout.findViewById(ViewIds.chapterList);
        // Cell width in pixels from the dimension resource, passed to the grid manager so it can
        // work out the column count.
        final int columnWidth = context.getResources().
                getDimensionPixelSize(DimenIds.chapterCellWidth);
        view.setLayoutManager(new AutoFitGridLayoutManager(context, columnWidth));
        utils.setEdgeColor(view, themeColor);

        // Configure its adapter
        final NumberAdapter adapter = new NumberAdapter(context, chapters);
        // Saves the chapter as a string, the same form the restore step parses, before telling the
        // host and closing the dialog.
        adapter.setListener((position, chapter) -> {
            if (preferences != null) {
                final SharedPreferences.Editor editor =
                        preferences.edit();

                editor.putString("last" + bookName,
                        String.valueOf(chapter));

                editor.apply();
            }

            // Select picked chapter
            adapter.setSelected(chapter);

            chapterHost.onChapterPicked(chapter);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
        view.setAdapter(adapter);

        // If any chapter should be selected initially and scrolled to, notify
        // the adapter
        final String lastChapterFinal = lastChapter;
        final Runnable scrollRunnable = () -> {
            final GridLayoutManager lm =
                    (GridLayoutManager) view.getLayoutManager();

            if ((lm != null) && (lastChapterFinal != null)) {
                // An unparsable saved value falls back to chapter 1 when parsed through
                // parseIntOr.
                final int chapterIndex = utils.parseIntOr(lastChapterFinal,
                        1);

                // Selection is applied inside the delayed runnable, so nothing is highlighted
                // until it runs.
                adapter.setSelected(chapterIndex);

                // Chapter c is at position c - 1, so for example a saved "5" scrolls position 4 to
                // the top; clamping keeps a value of 0 or below at position 0.
                lm.scrollToPositionWithOffset(Math.max(0, chapterIndex - 1), 0);
            }
        };

        // Only a previously saved chapter triggers the delayed selection and scroll; the 150 ms
        // delay gives the grid time to lay out first.
        if (lastChapter != null) {
            view.postDelayed(scrollRunnable, 150);
        }

        // Removes the pending scroll and detaches the adapter when the dialog closes.
        dialog.setOnDismissListener(dialogInterface -> {
            view.removeCallbacks(scrollRunnable);
            view.setAdapter(null);
        });

        // Configure button to close the dialog
        final ImageView ok = layout.findViewById(ViewIds.closeButton);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        // Show dialog
        if (!cptchActivity.isFinishing()) {
            dialog.show();
        }
    }
}
