/*
 * Replaces the standard list dialog with an AlertDialog whose rows come from ModuleAdapter. The
 * row matching the current value is preselected. A tapped entry is applied only if the change
 * listener accepts its value. The dialog is kept in a field so it can be dismissed when the
 * preference is clicked again or detached, and it is also published as a weak reference in
 * BibleApplication.dialogRef.
 */
package bible.teenagers.widget;

import app.ads.AppUtils;

import app.adapter.ModuleAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import bible.teenagers.BibleApplication;
import bible.teenagers.R;

import java.lang.ref.WeakReference;

/**
 * ListPreference whose choices are shown in a dialog built on ModuleAdapter. The open dialog is
 * also published through BibleApplication.dialogRef.
 */
public class ModuleListPreference extends ListPreference {

    private final AppUtils dialogHelper = AppUtils.INSTANCE;
    private AlertDialog dialog;

    public ModuleListPreference(Context context) {
        super(context);
    }

    public ModuleListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ModuleListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onClick() {
        final Context context = getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.BibleAlertDialog);

        // Closes a dialog left open from an earlier click, so repeated clicks never stack dialogs.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        CharSequence[] entries = getEntries();
        // With no entries nothing is shown, though any earlier dialog has already been closed.
        if (entries == null || entries.length == 0) return;

        ModuleAdapter adapter = new ModuleAdapter(context, R.layout.bible_adapter_module, entries);
        // findIndexOfValue returns -1 for a null or unmatched value, which leaves every row
        // unchecked.
        int currentIndex = findIndexOfValue(getValue());
        builder.setSingleChoiceItems(adapter, currentIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CharSequence[] entryValues = getEntryValues();
                // Checks the tap position against the entry values, not the entries shown, before
                // indexing.
                if (entryValues != null && which >= 0 && which < entryValues.length) {
                    // setValueIndex stores the value only after the listener approves it. The
                    // dialog closes either way.
                    if (callChangeListener(entryValues[which].toString())) {
                        setValueIndex(which);
                    }
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCancelable(true);
        alertDialog.setTitle(context.getResources().getString(R.string.select_module));
        // Both references are stored before the activity check, so they point at this dialog even
        // when it is never shown.
        BibleApplication.dialogRef = new WeakReference<>(alertDialog);
        this.dialog = alertDialog;
        // Android cannot show a window for a finishing or destroyed activity, so the dialog is
        // built but not shown.
        if (context instanceof Activity
                && (((Activity) context).isFinishing()
                || ((Activity) context).isDestroyed())) {
            return;
        }
        alertDialog.show();
        // Tinting comes after show(), since the dialog's buttons exist only once it is shown.
        dialogHelper.tintDialogButton(context, alertDialog);
    }

    @Override
    public void onDetached() {
        super.onDetached();
        // Dismissing on detach keeps the window from outliving the screen. The field is cleared
        // only when the dialog was still showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
