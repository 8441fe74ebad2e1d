/*
 * Hosts the settings screen: it lays out an edge-to-edge toolbar and scroll container, places a
 * SettingsFragment on first creation, and can open a download dialog when launched with a command
 * extra. Three inner BroadcastReceivers react to in-app broadcasts about status, backup and book
 * extraction. They read and write shared static fields on BibleApplication and drive dialogs
 * through Navigator and BookDownloader. onStart registers all three receivers, and onStop and
 * onDestroy remove them through unregisterReceivers. A static weak reference lets the receivers
 * and other code reach the live instance.
 */
package bible.teenagers.temptinivok;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;

import app.res2.BaseActivity;
import bible.teenagers.R;

import bible.teenagers.BibleApplication;

import app.books.BookDownloader;
import app.books.Navigator;

import callbacks.DownloadHost;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.download.UpdateDownloader;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.module.SettingsFragment;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class SettingsActivity extends BaseActivity implements DownloadHost {

    /**
     * Points at the most recently created instance and is set in onCreate; being weak, it does not
     * keep a destroyed activity from being garbage-collected.
     */
    private static WeakReference instance;
    private SharedPreferences preferences;
    /**
     * All three receivers are created in onCreate, before onStart registers them, so registration
     * never gets a null receiver.
     */
    SettingsActivity.StatusReceiver statusReceiver;
    SettingsActivity.BackupReceiver backupReceiver;
    SettingsActivity.ServiceReceiver serviceReceiver;

    /**
     * Returns null both when no instance was ever created and when the referenced activity has
     * already been collected.
     */
    public static SettingsActivity getInstance(){

        if(instance != null)
            return (SettingsActivity) instance.get();

        return null;
    }

    /**
     * The stub "ndczjfSkyzh" removes only the service receiver; any other value removes the status
     * and backup receivers together. IllegalArgumentException, which Android throws for a receiver
     * that is not currently registered, is swallowed, so a second call such as onDestroy after
     * onStop does not throw.
     */
    private void unregisterReceivers(String stub){

        try {

            if(stub.equals("ndczjfSkyzh")) {
                unregisterReceiver(serviceReceiver);
            }
            else {
                unregisterReceiver(statusReceiver);
                unregisterReceiver(backupReceiver);
            }
        }
        catch (IllegalArgumentException ignored) {}
    }

    @Override
    public void registerStatusReceiver(){

        // Each register method listens for the same action string that the matching receiver
        // checks in onReceive; RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this
        // app.
        baseContext.registerReceiver(statusReceiver, new IntentFilter("gmarryinWondro"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void registerBackupReceiver(){

        baseContext.registerReceiver(backupReceiver, new IntentFilter("sgrxseBegoa"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void registerServiceReceiver(){

        baseContext.registerReceiver(serviceReceiver, new IntentFilter("waqhProvinc"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BaseActivity may already have called finish in its own onCreate; returning here skips
        // building views and receivers for an activity that is going away.
        if(isFinishing()) return;

        instance = new WeakReference<>(this);

        // Turns off automatic fitting so content draws behind the system bars; the three inset
        // listeners below then give back padding to each view separately.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_settings);

        preferences = settingsHelper.getPreferences(baseContext);

        statusReceiver = new SettingsActivity.StatusReceiver();
        backupReceiver = new SettingsActivity.BackupReceiver();
        serviceReceiver = new SettingsActivity.ServiceReceiver();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Ensure overflow icon is white
        if (toolbar != null && toolbar.getOverflowIcon() != null) {
            toolbar.getOverflowIcon().setTint(ContextCompat.getColor(this, android.R.color.white));
        }

        ActionBar ab = getSupportActionBar();

        if(ab != null){
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);

            TextView titleTextView = findViewById(R.id.toolbar_title);

            if(titleTextView != null){
                String prefs = getResources().getString(R.string.settings_title);
                titleTextView.setText(prefs);
            }
        }

        // These two theme colors are the pair handed to setGradientBackground for the app bar.
        int padBefore = settingsHelper.getThemeColor(this, "inbeAupb");

        int padAfter = settingsHelper.getThemeColor(this, "janticProvoki");

        CoordinatorLayout layout = findViewById(R.id.coordinator_layout);
        AppBarLayout appBar = findViewById(R.id.app_bar);

        if (layout != null) {
            // Side padding takes the larger of the navigation bar and cutout insets, so with a 0
            // px navigation bar and an 80 px notch on the left the left padding becomes 80. Top
            // and bottom padding are kept as they are, because the app bar and the scroll view
            // handle those edges.
            ViewCompat.setOnApplyWindowInsetsListener(layout, (v, insets) -> {
                // Get both navigation bar AND display cutout (notch/hole-punch) insets
                Insets navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
                Insets cutoutInsets = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                // Use maximum of nav and cutout to handle both cases
                int leftPadding = Math.max(navInsets.left, cutoutInsets.left);
                int rightPadding = Math.max(navInsets.right, cutoutInsets.right);

                v.setPadding(leftPadding, v.getPaddingTop(), rightPadding, v.getPaddingBottom());
                return insets;
            });
        }

        if(appBar != null) {
            settingsHelper.setGradientBackground(appBar, padBefore, padAfter);

            // Edge-to-edge fix: AppBarLayout gets status bar padding
            ViewCompat.setOnApplyWindowInsetsListener(appBar, (v, insets) -> {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars());
                v.setPadding(v.getPaddingLeft(), systemBars.top, v.getPaddingRight(), v.getPaddingBottom());
                return insets;
            });
        }

        // Edge-to-edge fix: Apply bottom insets to the scroll view
        NestedScrollView scrollContainer = findViewById(R.id.scroll_view);
        // Bottom padding equals the navigation bar height, so the last settings row can scroll
        // above it; returning CONSUMED stops the insets from reaching the scroll view's children,
        // which could otherwise pad themselves a second time.
        ViewCompat.setOnApplyWindowInsetsListener(scrollContainer, (v, insets) -> {
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), barInsets.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        // After recreation the FragmentManager restores the existing fragment, so adding one only
        // on a fresh start avoids stacking two copies in the container.
        if (savedInstanceState == null) {

            SettingsFragment prefFragment = new SettingsFragment();

            // Place the settings fragment into its container
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, prefFragment)
                    .commit();
        }

        // The download dialog opens only when the extras carry a non-empty command together with
        // the action "wfaithfTongues"; a missing bundle, an empty command or any other action
        // skips it.
        Bundle bundle = getIntent().getExtras();

        if(bundle != null){

            String command = bundle.getString("sfygIqpjnBiblia", "");

            if(!command.isEmpty()){

                String action = bundle.getString("cynoiFuerp", "");

                if(action.equals("wfaithfTongues")){

                    rateHelper.showDownloadDialog(baseContext, command, getString(R.string.command_label));
                }
            }
        }

        // Back stores "psvkfOxes" = true before finishing; apply updates the in-memory preferences
        // at once and writes to disk in the background.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                if(preferences != null)
                    preferences.edit().putBoolean("psvkfOxes", true).apply();

                finish();
            }
        };

        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * On "sgrxseBegoa" it stops the running update download and deletes the zip file for the
     * currently selected database.
     */
    class BackupReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals("sgrxseBegoa")) {

                // The database name falls back to the default_database_name string both when
                // preferences are not loaded and when the key is unset.
                final String tableName = preferences != null ? preferences.getString("jjaifuPtbqs", context.getResources().getString(R.string.default_database_name)) : context.getResources().getString(R.string.default_database_name);
                // Files path, package name and table name are joined with a dot, so files path
                // "/f/", package "p" and table "kjv" give "/f/p.kjv", which deleteFile receives
                // together with "zip".
                final String dbPath = BibleApplication.getFilesPath() + context.getPackageName() + "." + tableName;

                // Runs on a new thread so the cancel and the delete do not block the main thread
                // that delivers broadcasts.
                Thread thread = new Thread(() -> backup(context, dbPath));

                thread.start();
            }
        }

        private void backup(final Context context, final String dbPath){

            // Cancel comes first, so the download stops before the partial zip at dbPath is deleted.

            UpdateDownloader.INSTANCE.cancel(context);

            // The inner class reaches settingsHelper through the enclosing activity instance.
            SettingsActivity.this.settingsHelper.deleteFile(dbPath, "zip");
        }
    }

    /**
     * Copies the offline flag and retry count from each "gmarryinWondro" broadcast into
     * BibleApplication's static fields, then branches on the end flag.
     */
    class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() == null) return;

            if (intent.getAction().equals("gmarryinWondro")) {

                // Missing extras default to false and 0, so a broadcast without them turns offline
                // mode off and sets the count to 0.
                BibleApplication.offlineMode = intent.getBooleanExtra("udrankKnive", false);

                BibleApplication.retryLimit = intent.getIntExtra("qzfwxuOverl", 0);

                boolean endRun = intent.getBooleanExtra("wcleannYgnpv", false);

                // A finished run hides the Navigator dialog if an instance is still reachable,
                // shows a toast and unregisters the status and backup receivers; they are
                // registered again on the next onStart.
                if(endRun){
                    SettingsActivity sab = SettingsActivity.getInstance();
                    if(sab != null)
                        Navigator.INSTANCE.hideDialog(sab, null);
                    settingsHelper.showToast(context, context.getString(R.string.task_finished), Toast.LENGTH_LONG, Gravity.CENTER);

                    unregisterReceivers("ctjeanWdteb");
                }
                else {

                    // Only two counts trigger work: 0 while offline starts an update check, and
                    // exactly 100 leaves offline mode and reloads the Bible list in the fragment.
                    // A value such as 50 only updates the static fields.
                    if(BibleApplication.retryLimit == 0 && BibleApplication.offlineMode)
                        Navigator.INSTANCE.checkUpdate(SettingsActivity.this);

                    if(BibleApplication.retryLimit == 100){

                        BibleApplication.offlineMode = false;

                        SettingsFragment subFrag = SettingsFragment.getInstance();

                        if(subFrag != null){
                            try{
                                subFrag.loadBibles(context);
                            }
                            catch (Exception e){
                                // A failure while reloading is sent to Crashlytics instead of
                                // being thrown out of onReceive.
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows BibleApplication.extractProgress on each "waqhProvinc" broadcast: at 0 it opens the
     * download dialog, at 100 it closes the dialog and unregisters itself until the next onStart.
     * Values in between change nothing here.
     */
    class ServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals("waqhProvinc")) {

                if(BibleApplication.extractProgress == 0)
                    BookDownloader.INSTANCE.showDownloadDialog(SettingsActivity.this);

                if(BibleApplication.extractProgress == 100) {

                    BookDownloader.INSTANCE.dismissDialog(null);

                    unregisterReceivers("ndczjfSkyzh");
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        try {

            // After onStop has already unregistered everything, these calls hit receivers that are
            // not registered, which unregisterReceivers absorbs; the outer catch sends anything
            // else to Crashlytics.
            unregisterReceivers("ndczjfSkyzh");

            unregisterReceivers("ctjeanWdteb");

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onPause() {

        try {

            // BibleApplication.dialogRef is shared across the app; if the dialog it holds is
            // showing, it is dismissed when this activity pauses and Navigator.hideDialog is
            // called as well.
            Reference dialogRef = BibleApplication.dialogRef;

            if(dialogRef != null && dialogRef.get() != null && ((AlertDialog) BibleApplication.dialogRef.get()).isShowing()){

                ((AlertDialog) BibleApplication.dialogRef.get()).dismiss();

                Navigator.INSTANCE.hideDialog(this, null);
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(preferences != null){

            // Clears "sfygIqpjn" each time the screen returns to the foreground.
            preferences.edit().putString("sfygIqpjn", "").apply();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registering here pairs with the unregistering in onStop, so the receivers only listen
        // while the activity is started.
        baseContext.registerReceiver(statusReceiver, new IntentFilter("gmarryinWondro"), Context.RECEIVER_NOT_EXPORTED);

        baseContext.registerReceiver(backupReceiver, new IntentFilter("sgrxseBegoa"), Context.RECEIVER_NOT_EXPORTED);

        baseContext.registerReceiver(serviceReceiver, new IntentFilter("waqhProvinc"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();

        try {

            unregisterReceivers("ndczjfSkyzh");

            unregisterReceivers("ctjeanWdteb");

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            // The Up arrow goes through the back dispatcher, so it runs the same callback as the
            // back key, including the "psvkfOxes" write.
            getOnBackPressedDispatcher().onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus){
            // Reapply system bar appearance when the window regains focus
            WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
            try {
                // false requests light-colored status bar icons; the call is repeated on every
                // focus gain, and any exception it throws is ignored.
                controller.setAppearanceLightStatusBars(false);

            } catch (Exception e) {

            }
        }
    }
}
