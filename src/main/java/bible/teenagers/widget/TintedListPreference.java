/*
 * Shows the preference's entries in its own single-choice AlertDialog. The adapter gives the
 * compound drawable of the current entry's row a theme color from AppUtils, and every other row
 * the divider color. Choosing an entry calls the change listener and sets the value only if the
 * listener agrees. One dialog per preference is held in a field and dismissed on a new click or on
 * detach.
 */
package bible.teenagers.widget;

import app.ads.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.preference.ListPreference;

import bible.teenagers.R;

/**
 * ListPreference whose dialog tints the drawables of the selected entry with a theme color
 * and those of the other entries with a default color.
 */
public class TintedListPreference extends ListPreference {

    private final AppUtils dialogHelper = AppUtils.INSTANCE;
    private AlertDialog dialog;

    public TintedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the value by its string, so findIndexOfValue on the next open marks this entry. The
     * dialog closes even when the listener rejects the change.
     */
    private void onItemChosen(final CharSequence[] entryValues,
                             DialogInterface dialogInterface, int which) {
        if (callChangeListener(entryValues[which].toString())) {
            setValue(entryValues[which].toString());
        }
        dialogInterface.dismiss();
    }

    @Override
    protected void onClick() {
        final Context context = getContext();

        CharSequence[] entries = getEntries();
        final CharSequence[] entryValues = getEntryValues();
        // Nothing is shown unless both entries and entry values are defined.
        if (entries == null || entryValues == null) return;

        final int themeColor = dialogHelper.getThemeColor(context, "inbeAupb");
        final int defaultColor = ContextCompat.getColor(context, R.color.theme_dark_divider);
        // Clamps -1 to 0, so when the value matches no entry the first row gets the theme tint.
        // For example, an unmatched value gives -1 and then 0. The checked row passed to the
        // builder still uses the unclamped index.
        final int selectedIndex = Math.max(0, findIndexOfValue(getValue()));

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                context, R.layout.bible_adapter, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when there is one; otherwise it inflates the same layout
                // the adapter was created with.
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext())
                            .inflate(R.layout.bible_adapter, parent, false);
                }
                CheckedTextView tv = view.findViewById(android.R.id.text1);
                if (tv != null) {
                    tv.setText(getItem(position));
                    // Both branches set a tint, because a recycled row would otherwise keep the
                    // tint from its previous position.
                    if (position == selectedIndex) {
                        TextViewCompat.setCompoundDrawableTintList(tv, ColorStateList.valueOf(themeColor));
                    } else {
                        TextViewCompat.setCompoundDrawableTintList(tv, ColorStateList.valueOf(defaultColor));
                    }
                }
                return view;
            }
        };

        // Closes a dialog left open from an earlier click before replacing the field.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        // A null listener on the cancel button still closes the dialog, because AlertDialog
        // dismisses itself on button clicks.
        dialog = new AlertDialog.Builder(context, R.style.BibleAlertDialog)
                .setTitle(getTitle())
                .setSingleChoiceItems(adapter, findIndexOfValue(getValue()),
                        (d, which) -> onItemChosen(entryValues, d, which))
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(true)
                .create();

        // Only show the dialog while the hosting activity is still alive
        if (!(context instanceof Activity)
                || (!((Activity) context).isFinishing()
                && !((Activity) context).isDestroyed())) {
            dialog.show();
            dialogHelper.tintDialogButton(context, dialog);
        }

        // getListView works once the dialog is created, so over-scroll is turned off even when the
        // dialog was not shown.
        ListView listView = dialog.getListView();
        if (listView != null) {
            listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Closes a dialog that is still open when the preference is removed. The field is cleared
        // only in that case.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
