/*
 * A list preference for choosing a font. On click it shows a single-choice dialog built from
 * font_labels and font_values through FontChoiceAdapter, and the tapped value is stored if the
 * change listener accepts it. The open dialog is kept in a field so a new click or detaching from
 * the hierarchy can dismiss it.
 */
package bible.teenagers.doctorsenda;

import app.ads.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import app.adapter.FontChoiceAdapter;
import core.ArrayIds;
import core.StringIds;
import core.StyleIds;

public class CleanseTaught extends ListPreference {
    private AlertDialog dialog;
    private final AppUtils utils = AppUtils.INSTANCE;

    public CleanseTaught(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Bounds are checked before indexing values. A change the listener rejects still closes the
     * dialog without storing anything.
     */
    private void onChoiceSelected(String[] values, DialogInterface dialog, int which) {
        if (which >= 0 && which < values.length && callChangeListener(values[which])) {
            setValue(values[which]);
        }
        dialog.dismiss();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        String[] labels = context.getResources().getStringArray(ArrayIds.font_labels);
        String[] values = context.getResources().getStringArray(ArrayIds.font_values);

        // If either array is empty, no dialog is created.
        if (labels.length == 0 || values.length == 0) {
            return;
        }
        String currentValue = getValue();
        int selectedIndex = findIndexOfValue(currentValue);
        // A null or unknown current value preselects the first entry.
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        FontChoiceAdapter adapter = new FontChoiceAdapter(
                context,
                labels,
                values,
                selectedIndex
        );

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = new AlertDialog.Builder(context, StyleIds.dialog_theme)
                .setTitle(StringIds.font_dialog_title)
                .setSingleChoiceItems(adapter, selectedIndex, (dialog, which) -> onChoiceSelected(values, dialog, which)
                )
                .setNegativeButton(StringIds.cancel, null)
                .setCancelable(true)
                .create();

        // The dialog is already built, but it is not shown on an activity that is finishing or
        // destroyed.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
        }
        dialog.show();
        // Called after show(), once AlertDialog's buttons exist.
        utils.tintDialogButton(context, dialog);
    }

    @Override
    public void onDetached() {
        super.onDetached();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
