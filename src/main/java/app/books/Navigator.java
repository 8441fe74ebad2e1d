/*
 * Starts a module download by handing its code to UpdateDownloader. It confirms a delete request
 * and then removes that module's files and reloads the settings list. While a download runs,
 * checkUpdate builds one progress dialog and a tick that polls BibleApplication fields from the
 * main-thread handler. hideDialog ends both. progressDialog and progressTick are shared by these
 * calls, so only one progress dialog is tracked at a time, and a new one replaces the old.
 */
package app.books;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;


import app.ads.AppUtils;
import app.download.UpdateDownloader;
import app.module.SettingsFragment;
import bible.teenagers.BibleApplication;
import bible.teenagers.R;

/**
 * Module dialogs of the settings screen: starts a module download, shows its progress while it
 * runs, and deletes a downloaded module.
 */
public enum Navigator {
    /**
     * The single instance holds the handler and the progress-dialog state that every caller
     * shares.
     */
    INSTANCE;

    /**
     * Bound to the main looper, so the tick updates the dialog's views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly, so this long-lived enum does not keep a closed dialog or its activity from
     * being collected.
     */
    private WeakReference<Dialog> progressDialog;
    /**
     * The runnable that is currently reposting; hideDialog cancels it by this same reference.
     */
    private Runnable progressTick;

    /** Starts downloading the module with this code. */
    public void openEntry(String code) {
        // Uses the application context, so the download does not hold on to the screen that
        // started it.
        UpdateDownloader.INSTANCE.begin(BibleApplication.getAppContext(), code);
    }

    /** "FortietReigned" asks to delete the downloaded files of the module with this code. */
    public void open(Context context, AppCompatActivity activity, String action, String code) {
        // Any other action, or a screen that is closing, is ignored.
        if (activity == null || activity.isFinishing() || !"FortietReigned".equals(action)) {
            return;
        }
        // The files are deleted only on OK; Cancel just closes the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.BibleAlertDialog)
                .setMessage(activity.getString(R.string.module_delete_confirm, code))
                .setPositiveButton(R.string.ok, (d, which) -> deleteModule(activity, code))
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        AppUtils.INSTANCE.tintDialogButton(activity, dialog);
    }

    private void deleteModule(Context context, String code) {
        AppUtils utils = AppUtils.INSTANCE;
        // With package p and code C, the base is the files path plus "p.C", and the four
        // extensions below are each passed with it.
        String base = BibleApplication.getFilesPath() + context.getPackageName() + "." + code;
        for (String extension : new String[]{"realm", "extras.realm", "txt", "zip"}) {
            utils.deleteFile(base, extension);
        }
        // The instanceof check also rejects a cleared reference, whose get returns null.
        if (BibleApplication.dialogRef != null && BibleApplication.dialogRef.get() instanceof Dialog) {
            ((Dialog) BibleApplication.dialogRef.get()).dismiss();
        }
        // Reloads the module list only when a settings fragment instance exists.
        SettingsFragment fragment = SettingsFragment.getInstance();
        if (fragment != null) {
            fragment.loadBibles(context);
        }
        utils.showToast(context, context.getString(R.string.module_deleted), Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /** Shows the progress of the running module download until it ends or hideDialog runs. */
    public void checkUpdate(Context context) {
        // A dialog needs an activity window, so any wrapper around the context is unwrapped first.
        Activity activity = findActivity(context);
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Closes an earlier progress dialog and stops its tick before the new one is built.
        hideDialog(activity, null);
        Dialog dialog = new Dialog(activity, R.style.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        View layout = LayoutInflater.from(activity).inflate(R.layout.download_dialog, null);
        ProgressBar progressBar = layout.findViewById(R.id.progressBar);
        TextView progressText = layout.findViewById(R.id.progressText);
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(activity);
        // The code of the running module; it is empty when the preference or the preferences are
        // missing.
        String code = prefs != null ? prefs.getString("jjaifuPtbqs", "") : "";
        ((TextView) layout.findViewById(R.id.bookName)).setText(code + " - "
                + AppUtils.INSTANCE.getSavedEntryField(activity, code, 1));
        ((TextView) layout.findViewById(R.id.languageName)).setText(
                new Locale(AppUtils.INSTANCE.getSavedEntryField(activity, code, 2)).getDisplayLanguage());
        // Closing goes through hideDialog, so the tick stops as well.
        layout.findViewById(R.id.closeButton).setOnClickListener(v -> hideDialog(activity, null));
        dialog.setContentView(layout);
        dialog.show();
        // Stored before the first tick, so a hideDialog called from the tick finds this dialog.
        progressDialog = new WeakReference<>(dialog);
        progressTick = new Runnable() {
            @Override
            public void run() {
                // Once the dialog is dismissed, for example with Back since it is cancelable, the
                // tick is not posted again and the loop ends.
                if (!dialog.isShowing()) {
                    return;
                }
                // retryLimit is used directly as the percentage; for 42 the text reads
                // "<downloading> 42%".
                progressBar.setProgress(BibleApplication.retryLimit);
                progressText.setText(activity.getString(R.string.downloading) + " " + BibleApplication.retryLimit + "%");
                // While offlineMode is set, the tick runs again every 500 ms; otherwise the dialog
                // closes only when retryLimit is at least 100.
                if (BibleApplication.offlineMode) {
                    handler.postDelayed(this, 500);
                } else if (BibleApplication.retryLimit >= 100) {
                    hideDialog(activity, null);
                }
            }
        };
        // The first tick runs at once, so the views are filled before the first delay.
        progressTick.run();
    }

    /** Closes the download progress dialog, and the given dialog when there is one. */
    public void hideDialog(Activity activity, Dialog dialog) {
        // Removing the callbacks keeps a tick that is already queued from running after the close.
        if (progressTick != null) {
            handler.removeCallbacks(progressTick);
            progressTick = null;
        }
        Dialog shown = progressDialog != null ? progressDialog.get() : null;
        // Cleared even when the activity is gone, so a later call never reaches a stale dialog.
        progressDialog = null;
        // With no activity, or a destroyed one, nothing is dismissed, but the tick has already
        // stopped.
        if (activity == null || activity.isDestroyed()) {
            return;
        }
        if (shown != null && shown.isShowing()) {
            shown.dismiss();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private Activity findActivity(Context context) {
        // Stops at the first Activity or at a context that is not a wrapper; an application
        // context gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }
}
