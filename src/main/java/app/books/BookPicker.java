/*
 * Shows a cancelable list of books in a dialog and reports the user's pick to the hosting
 * HandsSurel activity. showBookPicker() finds that activity through the context chain and loads
 * the list from BibleRepository with a fixed key. It then builds the dialog, colours it with the
 * theme colour and wires the adapter listener. A pick saves the book id under "lastBook", marks it
 * selected, calls setBook on the activity and closes the dialog. An optional initial selection is
 * scrolled into view after a short delay, and the dismiss listener cancels that scroll and
 * detaches the adapter.
 */
package app.books;

import app.ads.BibleRepository;
import app.ads.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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

import bible.teenagers.temptinivok.HandsSurel;

import java.util.ArrayList;

import app.res2.StyleIds;
import app.res2.ViewIds;
import app.res2.LayoutIds;

import app.adapter.SelectableListAdapter;

import model.ChapterInfo;

/**
 * Singleton dialog host.
 */
public enum  BookPicker {

    /**
     * Stateless singleton; every call builds a new dialog and captures its own views.
     */
    INSTANCE;

    /**
     * Shows a dialog displaying a list of all books of Bible and optionally
     * selects a book by provided selectedId.<br/>
     * <br/>
     * Returns silently if {@code context} is {@code null} or the hosting activity is not
     * an instance of {@code BookActivity}.
     *
     * @param context
     *            context of a hosting activity
     * @param selectedId
     *            id of book to select initially
     */
    public void showBookPicker(final Context context,
                               final int selectedId) {

        if (context == null) {
            return;
        }

        // Find base activity with BookActivity
        Context baseContext = context;
        // The loop stops only at a HandsSurel or at a context that is not a wrapper. Every
        // AppCompatActivity is a ContextWrapper, so passing the check below means baseContext is
        // the HandsSurel that is cast next.
        while (baseContext instanceof ContextWrapper &&
                !(baseContext instanceof HandsSurel)) {
            baseContext = ((ContextWrapper)baseContext).getBaseContext();
        }

        // No BookActivity
        if (!(baseContext instanceof AppCompatActivity)) {
            return;
        }

        final HandsSurel bookActivity = (HandsSurel)baseContext;

        final AppUtils utils = AppUtils.INSTANCE;
        final String bookKey = "kinflammKfviq";
        // The key is a fixed literal, so the list loaded here does not depend on the caller.
        final ArrayList<ChapterInfo> bookList = BibleRepository.INSTANCE.getVerses(
                context, bookKey);

        final SharedPreferences preferences = utils.getPreferences(
                context.getApplicationContext());

        // Configure dialog
        final Dialog dialog = new Dialog(context, StyleIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        // Inflate layout
        final LinearLayout layout = (LinearLayout)
                LayoutInflater.from(context).inflate(LayoutIds.bookPickerDialog, null);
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

        // Configure list view
        final RecyclerView view = layout.findViewById(ViewIds.bookList);
        // One column in portrait and two in landscape, fixed when the dialog is built.
        int numOfColumns = 1;   // portrait
        if (context.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {  // landscape
            numOfColumns = 2;
        }
        view.setLayoutManager(new GridLayoutManager(context, numOfColumns));
        utils.setEdgeColor(view, themeColor);

        // Configure its adapter
        final SelectableListAdapter adapter = new SelectableListAdapter(
                context, bookList);
        // Null items are ignored. The id is saved before the activity is told, so the stored last
        // book matches the pick even if the dialog is later closed another way.
        adapter.setListener((position, info) -> {
            if (info == null) {
                return;
            }

            final int id = info.getNumber();
            final String name = info.getName();

            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("lastBook", id);
                editor.apply();
            }

            // Select picked book
            adapter.setSelectedId(id);

            bookActivity.setBook(id, name);
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        });
        view.setAdapter(adapter);

        // If any book should be selected initially and scrolled to, notify
        // the adapter
        final Runnable scrollRunnable = () -> {
            GridLayoutManager lm = (GridLayoutManager) view.getLayoutManager();
            if (lm != null) {
                // Puts position selectedId - 2 at the top, clamped at 0; for example, 10 becomes 8
                // and 1 becomes 0. The 150 ms delay gives the list time to lay out first.
                lm.scrollToPositionWithOffset(Math.max(0, selectedId - 2), 0);
            }
        };

        // Ids of 0 or below mean no initial selection and no scroll.
        if (selectedId > 0) {
            adapter.setSelectedId(selectedId);
            view.postDelayed(scrollRunnable, 150);
        }

        // Removes the pending scroll and detaches the adapter, so a late scroll cannot run on a
        // closed dialog.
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
        if (!bookActivity.isFinishing()) {
            dialog.show();
        }
    }
}
