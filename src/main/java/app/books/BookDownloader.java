/*
 * Unpacks a password-protected book archive in the background and shows its progress in a dialog
 * that the user cannot cancel. start() records the book key and activity and runs ExtractTask,
 * whose background step calls unpackBookArchive(). That method polls zip4j's progress monitor and
 * copies the percentage into the static BibleApplication.extractProgress, which the dialog's
 * once-per-second runnable reads on the main thread. showDownloadDialog() builds the dialog and
 * starts that ticking, which stops at 100 percent or when the 60-tick countdown runs out. After a
 * successful unpack, the post step deletes the zip, renames the unpacked realm files to names
 * built from the book key and applies the language choice.
 */
package app.books;

import app.ads.BackgroundTask;
import app.ads.AppUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import bible.teenagers.BibleApplication;
import bible.teenagers.database.RealmManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.progress.ProgressMonitor;

import app.res2.StringIds;
import app.res2.StyleIds;
import app.res2.ArrayIds;
import app.res2.ViewIds;
import app.res2.LayoutIds;

/**
 * Unpacks a downloaded Bible archive and shows the unpacking progress in a dialog.
 */
public enum BookDownloader {

    /**
     * The single constant holds all state, so a second start() or showDownloadDialog() overwrites
     * the key, activity and countdown set by the first.
     */
    INSTANCE;

    /**
     * Set by start() and used to build paths of the form <files dir><package name>.<key>, and to
     * match the book's text file in showDownloadDialog(); it must be set before either of those
     * runs.
     */
    private String m_bookKey;
    /**
     * Stays false unless unpackBookArchive() sees a SUCCESS result; the post step changes no files
     * while it is false.
     */
    private boolean m_unpackOk;
    /**
     * Bound to the main looper, so every tick runnable updates views on the UI thread.
     */
    private final MainThreadHandler handler = new MainThreadHandler();
    /**
     * Latest scheduled tick, kept so that dismissDialog() and the timeout path can remove it
     * before it runs.
     */
    private Runnable progressRunnable;

    /**
     * Countdown measured in ticks of about one second. showDownloadDialog() resets it to 60 and
     * each tick lowers it by one.
     */
    private int remainingSeconds = 60;

    /**
     * Held weakly so that the singleton does not keep a closed activity in memory; it stays null
     * until start() or showDownloadDialog() records one.
     */
    private WeakReference m_activityRef;

    private static class MainThreadHandler extends Handler {
        public MainThreadHandler() {
            super(Looper.getMainLooper());
        }
    }

    /**
     * The background step unpacks the archive, and the post step deletes the zip and renames the
     * unpacked files. Unpacking exceptions are recorded and swallowed, so the post step still
     * runs, but it leaves the files untouched unless unpacking succeeded.
     */
    private static class ExtractTask extends BackgroundTask {

        private final WeakReference m_ownerRef;

        ExtractTask(final BookDownloader owner) {
            m_ownerRef = new WeakReference(owner);
        }

        @Override
        protected Object doInBackground(Object voidParam0) {
            return extractArchive((Void)voidParam0);
        }

        @Override
        protected void onPostExecute(Object aVoid) {
            copyRealmFiles((Void)aVoid);
        }

        /**
         * unpackBookArchive() handles ZipException itself, so this catch only sees other runtime
         * failures; recording them here still lets the post step run and decide by m_unpackOk.
         */
        protected Void extractArchive(Void aVoid) {
            try {
                BookDownloader.runUnpack((BookDownloader)(m_ownerRef.get()));
            }
            catch(final Exception excpt) {
                FirebaseCrashlytics.getInstance().recordException(excpt);
            }

            return null;
        }

        /**
         * Paths here match those in unpackBookArchive(). For example, key K gives <files
         * dir><package>.K.zip, which is deleted, and then .K.realm and .K.extras.realm as the
         * rename targets.
         */
        protected void copyRealmFiles(Void aVoid) {
            if (!BookDownloader.isUnpackOk((BookDownloader)m_ownerRef.get())) {
                cancel();
                return;
            }
            final AppUtils utils = AppUtils.INSTANCE;
            final String bookKey = BookDownloader.getBookKey(
                    (BookDownloader)m_ownerRef.get());
            final String dir = BibleApplication.getFilesPath();
            final String fileName = dir +
                    BibleApplication.getAppContext().getPackageName() +
                    "." + bookKey;

            // Delete zip file
            utils.deleteFile(fileName, "zip");

            // Find realm files in a directory with recently unpacked files
            // and rename them, so they have appropriate name
            final File foundRealmFile = utils.findFile(dir, bookKey, "realm");
            final File foundExtrasFile = utils.findFile(dir, bookKey, "extras.realm");

            // Each rename runs only when its source was found, so a missing extras file does not
            // stop the main realm file from being renamed.
            final File realmFile = new File(fileName + ".realm");
            if (foundRealmFile != null) {
                utils.renameFile(foundRealmFile, realmFile);
            }

            final File realmExtrasFile = new File(fileName + ".extras.realm");
            if (foundExtrasFile != null) {
                utils.renameFile(foundExtrasFile, realmExtrasFile);
            }

            // Called after the renames, so the realm files already have their final names when the
            // language choice is applied.
            RealmManager.INSTANCE.applyLanguageChoice(
                    BibleApplication.getAppContext(), bookKey);

            cancel();
        }
    }

    /**
     * The intent is limited to this app's package, so only its own receivers for this action get
     * it; it is sent once when extraction starts and again on success.
     */
    private void sendReloadBroadcast() {

        final Intent notifyIntent = new Intent();
        notifyIntent.setPackage(BibleApplication.getAppContext().getPackageName());
        notifyIntent.setAction("waqhProvinc");
        BibleApplication.getAppContext().sendBroadcast(notifyIntent);
    }

    /**
     * These static accessors let the nested task and the anonymous runnable reach instance state
     * through an owner passed to them.
     */
    static String getBookKey(final BookDownloader owner) {
        return owner.m_bookKey;
    }

    static boolean isUnpackOk(final BookDownloader owner) {
        return owner.m_unpackOk;
    }

    static int getRemainingSeconds(final BookDownloader owner) {
        return owner.remainingSeconds;
    }

    static void setRemainingSeconds(final BookDownloader owner,
                                    final int remainingSeconds) {
        owner.remainingSeconds = remainingSeconds;
    }

    /**
     * Called from inside the tick runnable, which links each tick to the next one.
     */
    static void progressTick(final BookDownloader owner,
                             final Context context,
                             final TextView textView,
                             final ProgressBar progressBar,
                             final Dialog dialog,
                             final AppCompatActivity activity) {
        owner.scheduleProgressUpdate(context, textView, progressBar, dialog,
            activity);
    }

    static void runUnpack(final BookDownloader owner) {
        owner.unpackBookArchive();
    }

    /**
     * Posts one tick 1000 ms ahead, and each tick comes back here. Starting from 60, the 60th tick
     * lowers the count to 0 and calls back, so this call takes the timeout branch instead of
     * posting again.
     */
    private void scheduleProgressUpdate(final Context context,
                                final TextView textView,
                                final ProgressBar progressBar,
                                final Dialog dialog,
                                final AppCompatActivity activity) {
        // A null context returns before anything is posted, so no ticking starts.
        if (context == null) {
            return;
        }
        // Timeout: clears the bar, shows the timeout text and removes any pending tick.
        if (remainingSeconds <= 0) {
            progressBar.setProgress(0);
            final String msg = context.getResources().getString(
                    StringIds.downloadTimeout);
            textView.setText(msg);

            if (progressRunnable != null) {
                handler.removeCallbacks(progressRunnable);
            }
            return;
        }

        progressRunnable = new Runnable() {

            @Override
            public void run() {
                // Show dialog if not shown
                if (!dialog.isShowing() && !activity.isFinishing() &&
                        !activity.isDestroyed()) {
                    dialog.show();
                }

                // Both exits end the chain without posting again, so the dialog stays open with
                // its last text until dismissDialog() is called.
                if (BibleApplication.extractProgress >= 100) {
                    // Done
                    return;
                }
                else if (getRemainingSeconds(BookDownloader.this) <= 0) {
                    // Time exceeded
                    return;
                }
                // The count is lowered before the display is updated, so the bar and text show the
                // value read on this tick.
                setRemainingSeconds(BookDownloader.this, getRemainingSeconds(BookDownloader.this) - 1);

                // Reads the percentage that the unpacking thread writes.
                progressBar.setProgress(BibleApplication.extractProgress);

                String msg = context.getResources().getString(StringIds.extracting);
                msg += (" " + BibleApplication.extractProgress + "%");
                textView.setText(msg);
                textView.setTextColor(AppUtils.INSTANCE.getThemeColor(context,
                        "inbeAupb"));

                progressTick(BookDownloader.this, context, textView, progressBar, dialog, activity);
            }
        };

        handler.postDelayed(progressRunnable, 1000);
    }

    /**
     * Resets m_unpackOk first, so a success from an earlier run cannot carry over to this one.
     */
    private void unpackBookArchive() {
        m_unpackOk = false;
        final AppUtils utils = AppUtils.INSTANCE;
        final String dir = BibleApplication.getFilesPath();

        final String fileName = dir +
                BibleApplication.getAppContext().getPackageName() + "." + m_bookKey;

        try {
            // The archive password comes from AppUtils and is passed as a char array, as zip4j
            // expects.
            final ZipFile zipArchive = new ZipFile(fileName + ".zip",
                    utils.decodeToUtf8(utils.buildDecryptionKey()).toCharArray());

            ProgressMonitor progressMonitorStatus = zipArchive.getProgressMonitor();

            // With run-in-thread on, extractAll() returns at once while zip4j extracts on its own
            // thread; the loop below waits by polling the monitor.
            zipArchive.setRunInThread(true);
            zipArchive.extractAll(dir);

            // Progress is reset and the first reload broadcast is sent as soon as extraction has
            // started.
            BibleApplication.extractProgress = 0;
            sendReloadBroadcast();

            // Polls every 100 ms until the monitor reports READY. An interrupt is recorded and
            // polling goes on.
            while (!progressMonitorStatus.getState().equals(ProgressMonitor.State.READY)) {
                BibleApplication.extractProgress =
                        progressMonitorStatus.getPercentDone();

                try {
                    Thread.sleep(100);
                }
                catch(InterruptedException iexcpt) {
                    FirebaseCrashlytics.getInstance().recordException(iexcpt);
                }
            }

            // Monitor status is ready, proceed checking result
            if (progressMonitorStatus.getResult().equals(ProgressMonitor.Result.SUCCESS)) {
                // Stored again here because the loop exits on READY without copying the final
                // percentage.
                BibleApplication.extractProgress =
                        progressMonitorStatus.getPercentDone();
                m_unpackOk = true;
                sendReloadBroadcast();
            }
            else if (progressMonitorStatus.getResult().equals(ProgressMonitor.Result.ERROR)) {
                final Context context = BibleApplication.getAppContext();
                final String message = BibleApplication.getAppContext().getResources().
                        getString(StringIds.extractError);
                utils.showToast(context, message, Toast.LENGTH_LONG, Gravity.CENTER);
            }
            else if (progressMonitorStatus.getResult().equals(ProgressMonitor.Result.CANCELLED)) {
                final Context context = BibleApplication.getAppContext();
                final String message = BibleApplication.getAppContext().getResources().getString(StringIds.extractCancelled);
                utils.showToast(context, message, Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
        catch (final ZipException zipExceptn) {

            // Failures while opening or starting the archive end here with m_unpackOk still false.
            FirebaseCrashlytics.getInstance().recordException(zipExceptn);
        }
    }

    /**
     * Does nothing, not even cancelling ticks, when no activity was recorded or it has been
     * collected or destroyed.
     */
    public void dismissDialog(final Dialog dialog) {
        final AppCompatActivity activity = (m_activityRef != null ?
                (AppCompatActivity)m_activityRef.get() : null);

        if ((activity == null) || activity.isDestroyed()) {
            return;
        }

        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
        }

        if ((dialog != null) && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * A null activity returns before the key is stored. Each call creates and runs a new task.
     */
    public void start(final AppCompatActivity activity, final String bookKey) {
        if (activity == null) {
            return;
        }
        m_bookKey = bookKey;
        m_activityRef = new WeakReference(activity);
        final ExtractTask extractTask = new ExtractTask(this);
        extractTask.execute();
    }

    public void showDownloadDialog(final Context context) {
        // Reset before the null check, so every call restarts the 60-tick countdown.
        remainingSeconds = 60;
        if (context == null) {
            return;
        }
        final AppUtils utils = AppUtils.INSTANCE;

        // Find the hosting activity
        Context baseContext = context;
        // Unwraps ContextWrapper layers until it reaches an AppCompatActivity or a context that is
        // not a wrapper.
        while (baseContext instanceof ContextWrapper &&
                !(baseContext instanceof AppCompatActivity)) {
            baseContext = ((ContextWrapper)baseContext).getBaseContext();
        }

        // No hosting activity
        if (!(baseContext instanceof AppCompatActivity)) {
            return;
        }
        final AppCompatActivity activity = (AppCompatActivity)baseContext;
        m_activityRef = new WeakReference(activity);

        final Dialog dialog = new Dialog(context, StyleIds.dialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so the close button and dismissDialog() are the only
        // dismissal paths here.
        dialog.setCancelable(false);

        final LinearLayout layout = (LinearLayout)LayoutInflater.from(context)
                .inflate(LayoutIds.downloadDialog, null);

        // Progress bar
        final ProgressBar progressBar = layout.findViewById(ViewIds.progressBar);
        // Starts the bar from whatever progress was already recorded.
        progressBar.setProgress(BibleApplication.extractProgress);

        // Percentage view
        final TextView textView = layout.findViewById(ViewIds.progressText);

        // Close button
        final ImageView btnClose = layout.findViewById(ViewIds.closeButton);

        // Book name view
        final TextView bookNameView = layout.findViewById(ViewIds.bookName);

        // Language name view
        final TextView languageNameView = layout.findViewById(ViewIds.languageName);

        Locale foundLocale = null; // Not found

        final List<File> textFiles = utils.listTextFiles(
                BibleApplication.getFilesPath());

        final String[] languageNames = context.getResources().getStringArray(
                ArrayIds.languageNames);
        final String appLanguage = context.getResources().getConfiguration().
                locale.getLanguage();
        final Locale uiLocale =
                new Locale(appLanguage);

        for (File file : textFiles) {

            final String fileName = file.getName();
            // A name such as a.b.K.txt splits into [a, b, K, txt], so the second-to-last token, K,
            // is compared with the book key.
            final String[] tokens = fileName.split("\\.");
            if (tokens.length <= 1) {
                continue;
            }
            final String bookCode = tokens[tokens.length - 2];
            // If several files match, the last one read sets the locale and book name.
            if (bookCode.equals(m_bookKey)) {
                final String text = utils.readFileText(file);
                // The file text is "name|language"; for example "Title | EN" gives Locale("en")
                // and the label "K - Title".
                final String[] infoTokens = text.split("\\|");
                if (infoTokens.length > 1) {
                    foundLocale = new Locale(infoTokens[1].
                            trim().toLowerCase());
                    bookNameView.setText(bookCode + " - " + infoTokens[0].trim());
                }
            }
        }

        // Without a matching file, the first entry of the language-names array is shown and the
        // book name view keeps its inflated text.
        String languageName = languageNames[0];
        if (foundLocale != null) {
            languageName = foundLocale.getDisplayLanguage(uiLocale);
            // Capitalises only the first letter of the display name, which can come back in lower
            // case, for example "anglais" becomes "Anglais".
            languageName = languageName.substring(0, 1).toUpperCase() +
                    languageName.substring(1);
        }
        languageNameView.setText(languageName);

        // Add listener to handle dialog closing
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                dismissDialog(dialog);
            }
        });

        dialog.setContentView(layout);

        // When the activity is finishing, showing is skipped here; the tick runnable checks again
        // later.
        if (!activity.isFinishing()) {
            dialog.show();
        }

        // Starts the progress ticks after the dialog is built.
        scheduleProgressUpdate(context, textView, progressBar, dialog, activity);
    }
}
