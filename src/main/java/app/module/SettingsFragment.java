/*
 * Builds the settings screen from a preferences XML and fills several list preferences (interface
 * languages, bibles, commentaries, speech languages and voices) in the background. BackgroundTask
 * subclasses and plain threads build parallel label and value arrays, and each result is applied
 * to its preference only while the fragment is still attached. User changes arrive through
 * onSharedPreferenceChanged, which reacts per key: it reschedules alarms, switches the language
 * and restarts the process, recreates the activity, or opens a commentary database. A
 * single-thread executor runs alarm scheduling and color loading, and every submission first
 * checks that onDestroy has not shut it down. A TextToSpeech engine created in onCreatePreferences
 * and onResume calls back onInit, which loads speech languages and voices; the engine is stopped
 * on pause, view destruction, detach and destroy.
 */
package app.module;

import bible.teenagers.R;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.temptinivok.PlantiCloth;
import bible.teenagers.temptinivok.FolloweHorseme;
import bible.teenagers.temptinivok.BeseechHonesty;
import bible.teenagers.temptinivok.SubscriptionActivity;
import bible.teenagers.database.RealmManager;
import bible.teenagers.widget.ModuleListPreference;
import bible.teenagers.doctorsenda.FaithBlessed;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.permissionx.guolindev.PermissionX;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import services.AlarmScheduler;
import app.ads2.RateDialog;

import tools.Exporter;
import app.books.FontSizeDialog;

import app.ads.Analytics;
import app.ads.BackgroundTask;
import app.ads.HashUtil;
import app.ads.BiblesDownloader;
import app.ads.SnackbarHelper;
import app.ads.AppUtils;

/**
 * Acts as both the shared-preference listener and the speech engine init listener. The preference
 * listener is registered on defaultPrefs in onResume and removed in onPause, so changes only reach
 * onSharedPreferenceChanged while the fragment is resumed. onInit is called by each TextToSpeech
 * instance the fragment creates.
 */
public class SettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, TextToSpeech.OnInitListener {
    /**
     * Weak, so this static does not keep a destroyed fragment alive; it is set in
     * onCreatePreferences and can read as null afterwards once the fragment has been collected.
     */
    private static WeakReference<SettingsFragment> instance;
    /**
     * Set in onAttach and cleared in onDetach. When it is null, onCreate, onCreatePreferences,
     * onInit and the language change branch refill it from getContext, the host activity's
     * application context or the application context. Many methods use it without a null check.
     */
    private Context fragmentContext;
    /**
     * Captured in onAttach and never cleared. It is used as the Intent source for menu and
     * preference clicks and to decide whether dialogs may be shown.
     */
    private Activity hostActivity;
    /**
     * Default shared preferences, assigned in onCreatePreferences. The change listener is
     * registered on this object, so only writes to this file reach onSharedPreferenceChanged.
     */
    private SharedPreferences defaultPrefs;
    /**
     * App-specific preferences from utils.getPreferences, filled lazily. Most methods assign it
     * when it is null before reading, because callbacks can run before onCreate.
     */
    private SharedPreferences appPrefs;
    /**
     * Last daily verse time read from "verTime" as "hour:minute". The value "0:00" is always
     * replaced by the scheduler default before it is split.
     */
    private String verseTime;
    /**
     * Remembered by requestStoragePermission and passed to the exporter only when request code 1
     * is granted in onPermissionGranted.
     */
    private String exportPath;
    private ListPreference dailyVersesPref;
    private ListPreference audioLangPref;
    private ListPreference audioVoicesPref;
    private ListPreference languagePref;
    private ListPreference commentariesPref;
    private ModuleListPreference biblesPref;
    private TextToSpeech tts;
    private int accentColor;
    /**
     * True only while code sets the language or commentary value itself. The "pref_language" and
     * "pref_commentaries" branches of onSharedPreferenceChanged skip such writes, so no restart or
     * database switch runs for a programmatic selection.
     */
    private boolean updatingValue;
    private SwitchPreferenceCompat rememberPref;
    /**
     * Spinner dialog used only on Android 6. Kept so the cancel and OK buttons and onDestroy can
     * dismiss it.
     */
    private Dialog timeDialog;
    /**
     * Material picker used on every other API level. onTimePicked reads the chosen hour and minute
     * from it.
     */
    private MaterialTimePicker timePicker;
    private Preference timePref;
    /**
     * The three loading tasks are kept only so onDestroy can cancel them.
     */
    private AudioLanguagesTask audioLangTask;
    private BiblesTask biblesTask;
    private LanguagesTask languagesTask;
    /**
     * Kept so onStop removes exactly the listener that onStart added. Without this, every start
     * would stack one more tinting listener.
     */
    private RecyclerView.OnChildAttachStateChangeListener childAttachListener;
    /**
     * Read from "modType" with default 1. A value of 2 turns the night mode switch on, and the
     * value is passed to setModTypeAndOpen when that switch changes.
     */
    private int modType = 1;
    /**
     * Set when any of the device's autostart intents resolves. It controls the visibility of the
     * autostart preference and, through it, of the permissions category.
     */
    private boolean autostartAvailable = false;
    private final AppUtils utils = AppUtils.INSTANCE;
    private final Analytics analytics = Analytics.INSTANCE;
    private final app.ads2.AppUtils device = app.ads2.AppUtils.INSTANCE;
    private final AlarmScheduler alarms = AlarmScheduler.INSTANCE;
    /**
     * One worker thread, so alarm scheduling and color loading run one at a time in submission
     * order. After onDestroy shuts it down, the isShutdown checks skip new work, and onResume also
     * stops creating speech engines.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Shows a single "loading" entry, then starts LanguagesTask, which calls buildLanguageEntries
     * and later publishes the real list. Failures are reported to Crashlytics instead of being
     * thrown, so the screen still opens.
     */
    private void loadLanguages(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context != null) {
            ListPreference preference = languagePref;
            if (preference != null) {
                try {
                    preference.setEntries(new String[]{context.getString(R.string.loading)});
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            try {
                (this.languagesTask = new LanguagesTask(this, context)).execute();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Maps the daily verse list value to a frequency word for the scheduler. For example "-1"
     * gives "half", "0.5" gives "2days" and "1.5" gives "2weeks". Any other value gives an empty
     * frequency and logs no analytics event. The method stores the frequency and time, then
     * schedules the alarm on the executor.
     */
    private void setDailyVerseAlarm(Context context, ListPreference preference, String hour, String minute) {
        Context ctx = context == null ? BibleApplication.getAppContext() : context;
        if (ctx != null && preference != null && preference.getValue() != null) {
            String value = preference.getValue();
            String frequency;
            switch (value) {
                case "0":
                    frequency = "day";
                    analytics.logEvent("Alarm", "Set", "day");
                    break;
                case "1":
                    frequency = "week";
                    analytics.logEvent("Alarm", "Set", "week");
                    break;
                case "2":
                    frequency = "never";
                    analytics.logEvent("Alarm", "Set", "never");
                    break;
                case "-1":
                    frequency = "half";
                    analytics.logEvent("Alarm", "Set", "half");
                    break;
                case "0.5":
                    frequency = "2days";
                    analytics.logEvent("Alarm", "Set", "2days");
                    break;
                case "1.5":
                    frequency = "2weeks";
                    analytics.logEvent("Alarm", "Set", "2weeks");
                    break;
                default:
                    frequency = "";
                    break;
            }
            // The alarm flag and frequency go to the app preferences, but the time goes to
            // defaultPrefs under "verTime", which is where showTimePicker and the daily verse
            // branch read it back. Both writes happen only when app preferences are available.
            if (appPrefs == null) {
                appPrefs = utils.getPreferences(ctx);
            }
            SharedPreferences preferences = appPrefs;
            if (preferences != null) {
                preferences.edit().putInt("isAlarm", 1).putString("verFreq", frequency).apply();
                // The time is stored as given, so onTimeSet's integers store 7 and 5 as "7:5",
                // while the spinner dialog passes padded minutes such as "05".
                defaultPrefs.edit().putString("verTime", hour + ":" + minute).apply();
            }
            // Skips scheduling once onDestroy has shut the executor down, because execute would
            // throw on a shut-down executor.
            if (!executor.isShutdown()) {
                // Copied into a final local because the lambda can only capture effectively final
                // variables.
                String finalFrequency = frequency;
                executor.execute(() -> scheduleVerseAlarm(hour, minute, ctx, finalFrequency));
            }
        }
    }

    /**
     * Stops any speech first, then releases the engine. The field itself is only set to null in
     * onPause, so other callers leave a shut-down engine in tts.
     */
    private void shutdownTts(TextToSpeech speech) {
        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }
    }

    /**
     * Builds the entries of the bibles list from the local files and the remote list, or null when there are none.
     */
    private Object[] buildBibleEntries(Context context) {
        if (context == null) {
            return null;
        }
        if (appPrefs == null) {
            appPrefs = utils.getPreferences(context);
        }
        // Paths here are built by concatenating this directory with "<package>.<id>.<extension>".
        String biblesPath = BibleApplication.getFilesPath();
        SharedPreferences preferences = appPrefs;
        String remoteBibles = "";
        if (preferences != null) {
            // The remote list holds entries separated by ";", each with the id before the first
            // "|" and the display name after it. For example "a|Name A;b|Name B" yields ids "a"
            // and "b".
            remoteBibles = preferences.getString("pfdjsBcami", "");
        }
        // Verification runs first, so zips with a mismatched hash are deleted before the local
        // files are listed and counted.
        verifyDownloadedBibles();
        // The array size starts with the number of local text files. Remote bibles that are not
        // stored are then added on top.
        List<File> files = utils.listTextFiles(BibleApplication.getFilesPath());
        int size = files.size();
        Set<String> realmIds = new HashSet<>();
        Set<String> zipIds = new HashSet<>();
        Set<String> txtIds = new HashSet<>();
        String packageName = context.getPackageName();
        // Sorts each remote id by which stored files exist for it (realm, zip, txt), so the second
        // pass can tell which remote bibles still need a download slot.
        if (!remoteBibles.isEmpty()) {
            String[] bibles = remoteBibles.split(";");
            for (String bible : bibles) {
                String id = bible.split("\\|")[0];
                boolean hasRealm = utils.fileExists(biblesPath, packageName + "." + id, "realm");
                boolean hasZip = utils.fileExists(biblesPath, packageName + "." + id, "zip");
                if (hasRealm) {
                    realmIds.add(id);
                }
                if (hasZip) {
                    zipIds.add(id);
                }
                if (utils.fileExists(biblesPath, packageName + "." + id, "txt")) {
                    txtIds.add(id);
                }
                // bibles that are not stored yet get an extra slot
                if (!hasRealm && !hasZip) {
                    size++;
                }
            }
        }
        // Labels and values are parallel arrays. ModuleListPreference receives them as entries and
        // entry values.
        CharSequence[] labels = new CharSequence[size];
        CharSequence[] values = new CharSequence[size];
        int index = 0;
        // Each local info file is named like "<package>.<id>.txt", so the second-to-last dot part
        // is the id. Its content is "name|…", and the label becomes "<id> | <name>". Files whose
        // content has no "|" get no entry.
        for (File file : files) {
            String[] nameParts = file.getName().split("\\.");
            if (nameParts.length > 1) {
                String id = nameParts[nameParts.length - 2];
                String[] info = utils.readFileText(file).split("\\|");
                if (info.length > 1) {
                    labels[index] = id + " | " + info[0].trim();
                    values[index] = id;
                    index++;
                }
            }
        }
        // Appends remote bibles that have neither a realm nor a zip. The label is written only
        // when no txt file exists for the id, while the value is always written.
        if (!remoteBibles.isEmpty()) {
            String[] bibles = remoteBibles.split(";");
            for (String bible : bibles) {
                String[] parts = bible.split("\\|");
                if (parts.length >= 2) {
                    String id = parts[0];
                    if (!realmIds.contains(id) && !zipIds.contains(id)) {
                        String label = id + " | " + parts[1];
                        if (!txtIds.contains(id)) {
                            labels[index] = label;
                        }
                        values[index] = parts[0];
                        index++;
                    }
                }
            }
        }
        // Returns null when there is nothing to list, so BiblesTask leaves the loading placeholder
        // in place.
        if (size != 0) {
            return new Object[]{labels, values};
        }
        return null;
    }

    /**
     * Returns null before any onCreatePreferences has run, and after the last fragment has been
     * collected.
     */
    public static SettingsFragment getInstance() {
        WeakReference<SettingsFragment> reference = SettingsFragment.instance;
        if (reference != null) {
            return reference.get();
        }
        return null;
    }

    /**
     * Called from onInit, so a speech engine has just reported in. It starts the speech language
     * list and then the voice list for the currently stored audio language.
     */
    private void loadAudioLanguages(Context context) {
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        if (context == null) {
            return;
        }
        if (appPrefs == null) {
            appPrefs = utils.getPreferences(context);
        }
        try {
            (audioLangTask = new AudioLanguagesTask(this)).execute();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        loadVoices(context);
    }

    /**
     * Walks every locale the runtime knows and keeps those for which isLanguageAvailable returns
     * 0, the TextToSpeech LANG_AVAILABLE code. That code is returned when the language is
     * supported but the exact country or variant is not. Nothing is added while tts is null.
     */
    private Object[] buildAudioLanguageEntries() {
        List<Entry> entries = new ArrayList<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                TextToSpeech speech = tts;
                if (speech != null && speech.isLanguageAvailable(locale) == 0 && !locale.getDisplayName().isEmpty()) {
                    // Capitalizes the first letter of the display name, for example "français
                    // (Canada)" becomes "Français (Canada)".
                    String label = locale.getDisplayName().substring(0, 1).toUpperCase()
                            + locale.getDisplayName().substring(1);
                    int open = label.indexOf('(');
                    int close = label.indexOf(')');
                    // Text in brackets is capitalized only when it is a single word. "español
                    // (estados unidos)" keeps its lower-case bracket text because it contains a
                    // space.
                    if (open != -1 && close != -1) {
                        open++;
                        String inner = label.substring(open, close).trim();
                        // capitalize a single word in brackets
                        if (!inner.contains(" ")) {
                            label = label.substring(0, open) + inner.substring(0, 1).toUpperCase() + inner.substring(1)
                                    + label.substring(close);
                        }
                    }
                    // The value is Locale.toString, such as "fr_CA". AudioLanguagesTask.publish
                    // compares it with the stored "pref_audio_lang".
                    entries.add(new Entry(String.valueOf(locale), label));
                }
            } catch (MissingResourceException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        Collections.sort(entries, Entry.BY_LABEL);
        int size = entries.size();
        CharSequence[] labels = new CharSequence[size];
        CharSequence[] values = new CharSequence[entries.size()];
        for (int i = 0; i < size; i++) {
            labels[i] = entries.get(i).label;
            values[i] = entries.get(i).value;
        }
        // Returns null when no locale qualifies, which leaves the loading placeholder shown.
        if (size > 0) {
            return new Object[]{labels, values};
        }
        return null;
    }

    /**
     * Depth-first search that returns the view itself when it matches, otherwise the first match
     * found among its children in child order. Used to find the switch or seek bar inside a
     * preference row.
     */
    private View findViewOfType(View view, Class type) {
        if (view == null) {
            return null;
        }
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = findViewOfType(group.getChildAt(i), type);
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Deletes downloaded zips whose hash does not match and writes the missing info files.
     */
    private void verifyDownloadedBibles() {
        // Runs only with a context, because the saved entry fields and package name come from it.
        if (fragmentContext != null) {
            String biblesPath = BibleApplication.getFilesPath();
            File dir = new File(biblesPath);
            if (dir.isDirectory()) {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
                            // A file "<package>.<id>.zip" loses its extension and then its last
                            // dot part, which gives the bible id.
                            String[] nameParts = stripExtension(file.getName()).split("\\.");
                            String bibleId = nameParts[nameParts.length - 1];
                            // Field 3 of the saved entry is used as the expected MD5. An empty
                            // hash skips verification, so the zip is kept.
                            String hash = utils.getSavedEntryField(fragmentContext, bibleId, 3);
                            File zip = new File(BibleApplication.getFilesPath() + fragmentContext.getPackageName() + "." + bibleId + ".zip");
                            if (!hash.isEmpty() && !HashUtil.checkMd5(hash, zip)) {
                                file.delete();
                            } else if (!utils.fileExists(biblesPath, stripExtension(file.getName()), "txt")) {
                                utils.writeTextFile(biblesPath + fragmentContext.getPackageName() + "." + bibleId + ".txt",
                                        utils.getSavedEntryField(fragmentContext, bibleId, 1) + "|" + utils.getSavedEntryField(fragmentContext, bibleId, 2));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With an engine present, voices are collected on a new thread and applied later on the UI
     * thread. Without an engine, the voices preference is hidden rather than left showing a
     * placeholder.
     */
    private void loadVoices(Context context) {
        if (context != null) {
            if (tts != null) {
                new Thread(() -> collectVoices(context)).start();
                return;
            }
            Preference preference = audioVoicesPref;
            if (preference != null) {
                preference.setVisible(false);
            }
        }
    }

    /**
     * Cuts at the last dot only when it is past the first character, so "a.b.zip" gives "a.b"
     * while ".zip" and "name" come back unchanged.
     */
    private String stripExtension(String name) {
        int lastIndexOf = name.lastIndexOf(".");
        return lastIndexOf > 0 ? name.substring(0, lastIndexOf) : name;
    }

    /**
     * Before the commentary dialog opens, selects the entry matching the stored commentary. The
     * stored value is "extras", falling back to "lbabesReaping", then to the default commentary
     * string. Returning false lets the preference go on with its normal click handling and show
     * the dialog.
     */
    private void setupCommentaryClick() {
        Preference preference = commentariesPref;
        if (preference == null) {
            return;
        }
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SharedPreferences preferences = utils.getPreferences(fragmentContext);
                String current = fragmentContext.getString(R.string.default_commentary);
                if (preferences != null) {
                    current = preferences.getString("extras",
                            preferences.getString("lbabesReaping", fragmentContext.getString(R.string.default_commentary)));
                }
                CharSequence[] values = commentariesPref.getEntryValues();
                if (values != null) {
                    for (CharSequence value : values) {
                        if (value.equals(current)) {
                            // The flag brackets setValue so the resulting preference change is not
                            // treated as a user choice.
                            updatingValue = true;
                            commentariesPref.setValue(value.toString());
                            updatingValue = false;
                            return false;
                        }
                    }
                    return false;
                }
                return false;
            }
        });
    }

    /**
     * Builds the interface language list from the R.array.languages codes, with names shown in the
     * current UI language. Codes with a hyphen carry a region part such as "rTW". Plain codes are
     * shown as "<Name> (<code>)", for example "de" becomes "German (de)" under an English UI.
     */
    private Object[] buildLanguageEntries(Context context) {
        Context ctx;
        if (context == null) {
            ctx = BibleApplication.getAppContext();
        } else {
            ctx = context;
        }
        if (ctx == null) {
            return null;
        }
        List<Entry> entries = new ArrayList<>();
        String[] languages = ctx.getResources().getStringArray(R.array.languages);
        // Only the language part of the current configuration is used, so display names do not
        // depend on the UI country.
        Locale locale = new Locale(ctx.getResources().getConfiguration().locale.getLanguage());
        for (String code : languages) {
            try {
                if (code.contains("-")) {
                    String[] parts = code.split("-");
                    // A code such as "xx-" splits into fewer than two parts and is skipped.
                    if (parts.length <= 1) {
                        continue;
                    }
                    String language = parts[0];
                    String region = parts[1];
                    // region codes like "rTW" become the script name
                    if (region.startsWith("r")) {
                        // Characters 1 and 2 of the region are checked for "tw". Every other
                        // r-region gets the simplified label.
                        if (region.substring(1, 3).toLowerCase().contains("tw")) {
                            region = ctx.getString(R.string.traditional).toLowerCase();
                        } else {
                            region = ctx.getString(R.string.simplified).toLowerCase();
                        }
                    }
                    Locale languageLocale = new Locale(language);
                    String displayLanguage = languageLocale.getDisplayLanguage(locale);
                    // When the runtime has no display name for the language, the raw locale string
                    // is used instead.
                    String name = !displayLanguage.isEmpty()
                            ? displayLanguage.substring(0, 1).toUpperCase() + displayLanguage.substring(1)
                            : languageLocale.toString();
                    // The value holds the language and country ("zh_TW"), so each regional code has
                    // its own value. The bracket shows the code from index 3 on: "zh-rTW" gives "(rTW)".
                    entries.add(new Entry(String.valueOf(new Locale(language, parts[1].replace("r", ""))), name + " " + region + " (" + code.substring(3) + ")"));
                } else {
                    Locale languageLocale = new Locale(code);
                    String name = languageLocale.getDisplayLanguage(locale).substring(0, 1).toUpperCase()
                            + languageLocale.getDisplayLanguage(locale).substring(1);
                    entries.add(new Entry(String.valueOf(languageLocale), name + " (" + code + ")"));
                }
            } catch (MissingResourceException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // Sorting puts labels with the same name text next to each other, so the dedup pass only
        // needs to compare each entry with the one before it.
        Collections.sort(entries, Entry.BY_LABEL);
        // drop entries whose name equals the previous one
        String previous = "";
        int i = 0;
        while (i < entries.size()) {
            String name = entries.get(i).label;
            // For "German (de)" the bracket is at 7. Stepping back one also drops the space, so
            // the compared name is "German".
            int bracket = name.indexOf("(");
            if (bracket > 0) {
                String label = entries.get(i).label;
                bracket--;
                name = label.substring(0, bracket);
            }
            if (name.equals(previous)) {
                // After a removal, i is decremented and then incremented, so the entry that moved
                // into slot i is checked next. previous keeps the same name, so a run of three
                // equal names shrinks to one.
                entries.remove(i);
                i--;
            }
            i++;
            previous = name;
        }
        int size = entries.size();
        CharSequence[] labels = new CharSequence[size];
        CharSequence[] values = new CharSequence[entries.size()];
        for (int j = 0; j < size; j++) {
            labels[j] = entries.get(j).label;
            values[j] = entries.get(j).value;
        }
        // Returns null on an empty list, so LanguagesTask keeps the loading placeholder.
        if (size > 0) {
            return new Object[]{labels, values};
        }
        return null;
    }

    /**
     * Opens the speech engine's data installer through its public intent action, and only while
     * the fragment is attached. Any launch failure is reported rather than thrown.
     */
    private void installTtsData() {
        try {
            Intent intent = new Intent();
            intent.setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
            if (getActivity() != null && isAdded()) {
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Runs on the UI thread, posted by collectVoices. It installs the voice list and, when the
     * stored voice is missing or no longer in the list, picks a default: the engine's current
     * voice for the stored audio language, or else the first value. values is never empty here
     * because collectVoices only posts when it found at least one voice.
     */
    private void applyVoices(CharSequence[] labels, CharSequence[] values, Context context) {
        if (isAdded() && getActivity() != null) {
            ListPreference preference = audioVoicesPref;
            if (preference != null) {
                preference.setEntries(labels);
                audioVoicesPref.setEntryValues(values);
                audioVoicesPref.setEnabled(true);
                String current = audioVoicesPref.getValue();
                if (current == null || audioVoicesPref.findIndexOfValue(current) == -1) {
                    int i = 0;
                    String selected = values[0].toString();
                    if (tts != null) {
                        try {
                            String language = PreferenceManager.getDefaultSharedPreferences(context)
                                    .getString("pref_audio_lang", getString(R.string.default_audio_lang));
                            // The language is set first so that getVoice returns the voice the
                            // engine would use for it.
                            tts.setLanguage(new Locale(language));
                            Voice voice = tts.getVoice();
                            if (voice != null) {
                                String name = voice.getName();
                                for (; i < values.length; i++) {
                                    // Values start with "<voice name>;", so a prefix match finds
                                    // the entry for the engine's voice even though the rest of the
                                    // value differs.
                                    if (values[i].toString().startsWith(name + ";")) {
                                        selected = values[i].toString();
                                        break;
                                    }
                                }
                            }
                        } catch (IllegalStateException ignored) {
                        }
                    }
                    audioVoicesPref.setValue(selected);
                }
            }
        }
    }

    /**
     * Runs on its own thread. It keeps voices whose locale string starts with the language part of
     * "pref_audio_lang", so "en_US" keeps every voice beginning with "en", including "en_GB". The
     * entries are sorted, labels are reshaped and numbered, and the result is posted to
     * applyVoices.
     */
    private void collectVoices(Context context) {
        List<Entry> entries = new ArrayList<>();
        try {
            Set<Voice> voices = tts.getVoices();
            if (voices != null) {
                for (Voice voice : voices) {
                    String language = PreferenceManager.getDefaultSharedPreferences(context)
                            .getString("pref_audio_lang", getString(R.string.default_audio_lang));
                    if (language.contains("_")) {
                        language = language.split("_")[0];
                    }
                    if (voice.getLocale().toString().startsWith(language)) {
                        // The value joins the voice name, locale, quality, latency, network flag
                        // and features with ";". applyVoices relies on the name being first.
                        String value = voice.getName() + ";" + voice.getLocale() + ";" + voice.getQuality() + ";"
                                + voice.getLatency() + ";" + voice.isNetworkConnectionRequired() + ";"
                                + voice.getFeatures();
                        String displayName = voice.getLocale().getDisplayName().trim();
                        String label = !displayName.isEmpty()
                                ? displayName.substring(0, 1).toUpperCase() + displayName.substring(1)
                                : voice.getName();
                        entries.add(new Entry(value, label));
                    }
                }
            } else if (getActivity() != null) {
                getActivity().runOnUiThread(() -> installTtsData());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        Collections.sort(entries, Entry.BY_LABEL);
        int size = entries.size();
        CharSequence[] labels = new CharSequence[size];
        CharSequence[] values = new CharSequence[entries.size()];
        for (int i = 0; i < size; i++) {
            String label = entries.get(i).label;
            // Reshapes labels in the "locale#variant" form. For example "en-us-x-sfg#male_1-local"
            // gives variant "male 1 local" and locale parts "en", "us", so the label becomes
            // "en_US (" + capitalizeWords("male 1 local") + ")".
            if (label.contains("#")) {
                String[] parts = label.split("#");
                if (parts.length > 1) {
                    String variant = parts[1].replace("_", " ").replace("-", " ");
                    String[] localeParts = parts[0].split("-");
                    if (localeParts.length > 1) {
                        label = localeParts[0] + "_" + localeParts[1].toUpperCase() + " (" + utils.capitalizeWords(variant) + ")";
                    }
                }
            }
            // Reshapes labels in the "locale-x-variant" form. For example "en-us-x-sfg-local"
            // gives "en_US (" + capitalizeWords("sfg local") + ")". The result has no hyphen left,
            // so the next step does not change it.
            if (label.contains("-x-")) {
                String[] parts = label.split("-x-");
                if (parts.length > 1) {
                    String[] localeParts = parts[0].split("-");
                    if (localeParts.length > 1) {
                        String variant = parts[1].replace("-", " ");
                        label = localeParts[0] + "_" + localeParts[1].toUpperCase() + " (" + utils.capitalizeWords(variant) + ")";
                    }
                }
            }
            // A remaining hyphenated label with two parts, such as "pt-br", becomes "pt (" +
            // capitalizeWords("br") + ")". Three parts "a-b-c" become "a_b (c capitalized)". Other
            // part counts are left as they are.
            if (label.contains("-")) {
                String[] parts = label.split("-");
                if (parts.length == 2) {
                    label = parts[0] + " (" + utils.capitalizeWords(parts[1]) + ")";
                } else if (parts.length == 3) {
                    label = parts[0] + "_" + parts[1] + " (" + utils.capitalizeWords(parts[2]) + ")";
                }
            }
            labels[i] = label;
            values[i] = entries.get(i).value;
        }
        // number the labels that occur more than once
        HashMap<String, Integer> counts = new HashMap<>();
        // The first pass counts each label, and the second appends a running number only to labels
        // that appear more than once. Three "English (United States)" labels become "… 1", "… 2"
        // and "… 3", while unique labels are unchanged.
        for (int i = 0; i < size; i++) {
            counts.merge(labels[i].toString(), 1, Integer::sum);
        }
        HashMap<String, Integer> numbers = new HashMap<>();
        for (int i = 0; i < size; i++) {
            String label = labels[i].toString();
            Integer count = counts.get(label);
            if (count != null && count.intValue() > 1) {
                Integer number = numbers.get(label);
                int next = (number != null ? number.intValue() : 0) + 1;
                numbers.put(label, next);
                labels[i] = label + " " + next;
            }
        }
        // Posts only when at least one voice was found. Otherwise the voices preference keeps its
        // placeholder entries.
        if (getActivity() != null && size > 0) {
            getActivity().runOnUiThread(() -> applyVoices(labels, values, context));
        }
    }

    /**
     * Runs on the UI thread. The preference keeps its previous value when no entry equals the
     * current commentary. Null slots in values are skipped.
     */
    private void applyCommentaries(CharSequence[] labels, CharSequence[] values, String current) {
        commentariesPref.setEntries(labels);
        commentariesPref.setEntryValues(values);
        commentariesPref.setEnabled(true);
        for (CharSequence value : values) {
            if (value != null && value.toString().equals(current)) {
                commentariesPref.setValue(value.toString());
                return;
            }
        }
    }

    /**
     * Runs on a plain thread started by loadCommentaries. Slot 0 holds the "no commentary" string
     * as both label and value, which onSharedPreferenceChanged later compares against to turn
     * comments off. Each "value;id" entry with a non-zero numeric id fills the next slot.
     * loadCommentaries sizes the arrays with the same rule, so index stays in range.
     */
    private void collectCommentaries(Context context, CharSequence[] labels, CharSequence[] values, String[] commentaries, String current) {
        Resources resources = context.getResources();
        String[] commentaryIds = resources.getStringArray(R.array.commentary_ids);
        String[] commentaryNames = resources.getStringArray(R.array.commentary_names);
        labels[0] = resources.getString(R.string.no_commentary);
        values[0] = resources.getString(R.string.no_commentary);
        int found = -1;
        int index = 1;
        for (String commentary : commentaries) {
            try {
                String[] parts = commentary.split(";");
                if (parts.length > 1) {
                    int id = Integer.parseInt(parts[1]);
                    if (id != 0) {
                        found = -1;
                        // Index 0 of the id array is never matched. The name is taken from the
                        // same index of the names array, for example id "5" found at
                        // commentary_ids[3] gives commentary_names[3]. An unknown id gets an empty
                        // label.
                        for (int i = 1; i <= commentaryIds.length - 1; i++) {
                            if (String.valueOf(id).equals(commentaryIds[i])) {
                                found = i;
                                break;
                            }
                        }
                        String name = "";
                        if (found != -1 && found < commentaryNames.length) {
                            name = commentaryNames[found];
                        }
                        labels[index] = name;
                        String[] valueParts = commentary.split(";");
                        if (valueParts.length > 1) {
                            // The value is the text before the first ";", for example "abc" from
                            // "abc;5".
                            values[index] = valueParts[0];
                        }
                        index++;
                    }
                }
            } catch (NumberFormatException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (getActivity() != null) {
            getActivity().runOnUiThread(() -> applyCommentaries(labels, values, current));
        }
    }

    /**
     * Same scheduler call as restartReminder. Used after the notification permission is granted.
     */
    private void startReminder() {
        alarms.scheduleReminder(fragmentContext, false);
    }

    private void startDailyVerse() {
        alarms.scheduleDailyVerse(fragmentContext);
    }

    /**
     * Routes the material picker's result through onTimeSet, so this path gets the same
     * notification permission check as a direct call.
     */
    private void onTimePicked(View view) {
        onTimeSet(null, timePicker.getHour(), timePicker.getMinute());
    }

    /**
     * The request code passes through unchanged, so onPermissionGranted can tell an export (1)
     * from a notification request (20).
     */
    private void onPermissionResult(int requestCode, String permission, boolean allGranted, List<String> grantedList, List<String> deniedList) {
        if (allGranted) {
            onPermissionGranted(requestCode, permission);
            return;
        }
        onPermissionDenied(fragmentContext, permission);
    }

    /**
     * Runs on the executor from onCreatePreferences, loading the color choices with the fragment's
     * current context.
     */
    private void initColorPreference() {
        FaithBlessed colorPreference = (FaithBlessed) findPreference("pref_color");
        if (colorPreference != null) {
            colorPreference.loadColors(getContext());
        }
    }

    /**
     * Records "chinesePermission" = 1 before launching. When the autostart screen cannot be
     * started, it falls back to the battery optimization settings. Returning true marks the click
     * as handled.
     */
    private boolean openAutostartSettings(Intent intent, Preference preference) {
        SharedPreferences preferences = appPrefs;
        if (preferences != null) {
            preferences.edit().putInt("chinesePermission", 1).apply();
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
            } catch (Exception e2) {
                FirebaseCrashlytics.getInstance().recordException(e2);
            }
        }
        return true;
    }

    /**
     * Overrides the reminder alarm with the frequency "never" at "00:00", through the same
     * setAlarm call used for the daily verse but with key "rememberTime".
     */
    private void disableReminder() {
        alarms.setAlarm("00:00", fragmentContext, "never", "notification.VerseNotificationReceiver", 3, "rememberTime", true);
    }

    /**
     * Posted 100 ms after a color change so the theme is applied by recreating the activity.
     */
    private void recreateActivity() {
        if (getActivity() != null) {
            getActivity().recreate();
        }
    }

    private void restartReminder() {
        alarms.scheduleReminder(fragmentContext, false);
    }

    /**
     * Stores the time under "verTime" through the scheduler, with the frequency word chosen by
     * setDailyVerseAlarm.
     */
    private void scheduleVerseAlarm(String hour, String minute, Context context, String frequency) {
        alarms.setAlarm(hour + ":" + minute, context, frequency, "notification.VerseNotificationReceiver", 1, "verTime", true);
    }

    /**
     * Reads the stored verse time, for example "21:30" gives hour 21 and minute 30. Unparsable
     * parts fall back to 0. It then shows either the spinner dialog or the material picker preset
     * to that time, and only while the host activity is not finishing.
     */
    private void showTimePicker(Context c) {
        if (c != null) {
            if ((verseTime = PreferenceManager.getDefaultSharedPreferences(c).getString("verTime", alarms.getDefaultTime())).equals("0:00")) {
                verseTime = alarms.getDefaultTime();
            }
            String[] parts = verseTime.split(":");
            int minute;
            if (parts.length > 1) {
                minute = utils.parseIntOr(parts[1], 0);
            } else {
                minute = 0;
            }
            int hour;
            if (parts.length > 0) {
                hour = utils.parseIntOr(parts[0], 0);
            } else {
                hour = 0;
            }
            // Android 6 gets a dialog with spinners instead of the material time picker
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                String amPm;
                // Converts to 12-hour form for the spinners. 21 becomes 9 PM, 12 stays 12 AM, and
                // 0 stays 00 AM, all of which exist in the 00–12 hour list.
                if (hour > 12) {
                    hour -= 12;
                    amPm = "PM";
                } else {
                    amPm = "AM";
                }
                // Zero padding matches the adapter items, so getPosition can find the current hour
                // and minute and preselect them.
                String hourText = hour < 10 ? "0" + hour : String.valueOf(hour);
                String minuteText = minute < 10 ? "0" + minute : String.valueOf(minute);
                List<String> hours = new ArrayList<>();
                for (int i = 0; i <= 12; i++) {
                    String text = Integer.toString(i);
                    if (i < 10) {
                        text = "0" + text;
                    }
                    hours.add(text);
                }
                ArrayAdapter<String> hourAdapter = new ArrayAdapter<>(c, R.layout.spinner_item, hours);
                List<String> minutes = new ArrayList<>();
                for (int i = 0; i <= 59; i++) {
                    String text = Integer.toString(i);
                    if (i < 10) {
                        text = "0" + text;
                    }
                    minutes.add(text);
                }
                ArrayAdapter<String> minuteAdapter = new ArrayAdapter<>(c, R.layout.spinner_item, minutes);
                List<String> amPmList = new ArrayList<>();
                amPmList.add("AM");
                amPmList.add("PM");
                ArrayAdapter<String> amPmAdapter = new ArrayAdapter<>(c, R.layout.spinner_item, amPmList);
                (timeDialog = new Dialog(c, R.style.DialogTheme)).setCancelable(true);
                View view = (ConstraintLayout) LayoutInflater.from(c).inflate(R.layout.dialog_time_picker, null);
                TextView titleView = (TextView) view.findViewById(R.id.title);
                if (titleView != null) {
                    titleView.setTextColor(AppUtils.INSTANCE.getThemeColor(c, "inbeAupb"));
                }
                TextView separatorView = (TextView) view.findViewById(R.id.separator);
                if (separatorView != null) {
                    separatorView.setTextColor(AppUtils.INSTANCE.getThemeColor(c, "inbeAupb"));
                }
                Spinner hourSpinner = (Spinner) view.findViewById(R.id.spinner_hour);
                hourSpinner.setAdapter(hourAdapter);
                Spinner minuteSpinner = (Spinner) view.findViewById(R.id.spinner_minute);
                minuteSpinner.setAdapter(minuteAdapter);
                Spinner amPmSpinner = (Spinner) view.findViewById(R.id.spinner_am_pm);
                amPmSpinner.setAdapter(amPmAdapter);
                hourSpinner.setSelection(hourAdapter.getPosition(hourText));
                minuteSpinner.setSelection(minuteAdapter.getPosition(minuteText));
                amPmSpinner.setSelection(amPmAdapter.getPosition(amPm));
                ((Button) view.findViewById(R.id.btn_cancel)).setOnClickListener(v -> {
                    if (timeDialog != null && timeDialog.isShowing()) {
                        timeDialog.dismiss();
                    }
                });
                Button okButton = (Button) view.findViewById(R.id.btn_ok);
                if (okButton != null) {
                    okButton.setTextColor(AppUtils.INSTANCE.getThemeColor(c, "inbeAupb"));
                    // Converts back to 24 hours. "09" with PM gives 21, "12" with PM stays 12, and
                    // "12" with AM also stays 12. An unparsable hour falls back to 1. The padded
                    // minute text is passed on, so 9:05 PM is stored as "21:05".
                    okButton.setOnClickListener(v -> {
                        String selectedHour = hourSpinner.getSelectedItem().toString();
                        int hourValue = utils.parseIntOr(selectedHour, 1);
                        int hour24 = amPmSpinner.getSelectedItem().toString().equals("PM") && hourValue < 12 ? hourValue + 12 : hourValue;
                        setDailyVerseAlarm(c, dailyVersesPref, String.valueOf(hour24), minuteSpinner.getSelectedItem().toString());
                        if (timeDialog != null && timeDialog.isShowing()) {
                            timeDialog.dismiss();
                        }
                    });
                }
                timeDialog.setContentView(view);
                if (timeDialog.getWindow() != null) {
                    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the width
                    // and fits its content's height.
                    timeDialog.getWindow().setLayout(-1, -2);
                }
                Activity activity = hostActivity;
                if (activity != null && !activity.isFinishing()) {
                    timeDialog.show();
                }
            } else {
                (timePicker = new MaterialTimePicker.Builder().setTheme(R.style.TimePickerTheme).setTimeFormat(1)
                        .setHour(hour).setMinute(minute).setInputMode(0)
                        .setTitleText(c.getString(R.string.select_time)).build())
                        .addOnPositiveButtonClickListener(v -> onTimePicked(v));
                Activity activity = hostActivity;
                if (activity != null && !activity.isFinishing()) {
                    timePicker.show(getParentFragmentManager(), "vhdsoiCorn");
                }
            }
        }
    }

    /**
     * The store and video items are shown only when their feature flags "str" and "vid" are
     * enabled. The settings item is always hidden because this is the settings screen.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuCompat.setGroupDividerEnabled(menu, true);
        inflater.inflate(R.menu.menu_main, menu);
        MenuItem settingsItem = menu.findItem(R.id.menu_settings);
        MenuItem storeItem = menu.findItem(R.id.menu_store);
        MenuItem videoItem = menu.findItem(R.id.menu_video);
        if (!device.isFeatureEnabled(fragmentContext, "str")) {
            storeItem.setVisible(false);
        }
        if (!device.isFeatureEnabled(fragmentContext, "vid")) {
            videoItem.setVisible(false);
        }
        settingsItem.setVisible(false);
    }

    /**
     * Callers pass the bare permission name, for example "POST_NOTIFICATIONS", and the method adds
     * the "android.permission." prefix. When a rationale is needed, PermissionX shows an explain
     * dialog. The outcome goes to onPermissionResult with the caller's request code.
     */
    public void requestPermission(FragmentActivity activity, String permission, int requestCode) {
        if (activity == null) {
            return;
        }
        PermissionX.init(activity).permissions("android.permission." + permission)
                .onExplainRequestReason((scope, deniedList) -> scope.showRequestReasonDialog(deniedList,
                        activity.getString(R.string.permission_explain), activity.getString(R.string.ok),
                        activity.getString(R.string.cancel)))
                .request((allGranted, grantedList, deniedList) ->
                        onPermissionResult(requestCode, permission, allGranted, grantedList, deniedList));
    }

    /**
     * On Android 13 and later, asks for notification permission when device.hasPermission reports
     * it and it is not granted yet. Either way, the alarm is scheduled right away with the picked
     * time.
     */
    public void onTimeSet(TimePicker picker, int hour, int minute) {
        if (device.hasPermission(fragmentContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !PermissionX.isGranted(fragmentContext, "android.permission.POST_NOTIFICATIONS") && getActivity() != null) {
            requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
        }
        setDailyVerseAlarm(fragmentContext, dailyVersesPref, String.valueOf(hour), String.valueOf(minute));
    }

    @Override
    public void onDestroy() {
        // Releases, in order, the speech engine, any open dialog or picker, the three loading
        // tasks and the executor, all before super.onDestroy.
        shutdownTts(tts);
        Dialog dialog = timeDialog;
        if (dialog != null) {
            try {
                if (dialog.isShowing()) {
                    timeDialog.dismiss();
                    timeDialog.cancel();
                }
            } catch (Exception ignored) {
            }
        }
        // The picker is only dismissed while visible. Any exception from dismissing during
        // teardown is swallowed.
        Fragment fragment = timePicker;
        if (fragment != null && fragment.isVisible()) {
            try {
                timePicker.dismiss();
            } catch (Exception ignored) {
            }
        }
        BackgroundTask audioTask = this.audioLangTask;
        if (audioTask != null) {
            audioTask.cancel();
        }
        BackgroundTask bibles = this.biblesTask;
        if (bibles != null) {
            bibles.cancel();
        }
        BackgroundTask languages = this.languagesTask;
        if (languages != null) {
            languages.cancel();
        }
        ExecutorService service = this.executor;
        // shutdown lets work already queued finish but rejects new work. That is why every later
        // execute is guarded by isShutdown.
        if (service != null && !service.isShutdown()) {
            this.executor.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Public entry that shows a loading placeholder and starts BiblesTask. onCreatePreferences
     * calls it only when bibles are enabled.
     */
    public void loadBibles(Context context) {
        if (context != null) {
            ListPreference preference = biblesPref;
            if (preference != null) {
                try {
                    preference.setEntries(new String[]{context.getString(R.string.loading)});
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            try {
                (biblesTask = new BiblesTask(this, context)).execute();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The engine is shut down but the field keeps the reference, so only onPause's reset to
        // null lets onResume build a new one.
        shutdownTts(tts);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        TextToSpeech speech = tts;
        if (speech != null) {
            speech.stop();
            tts.shutdown();
        }
        // Cleared so this fragment does not hold its context after detaching. Later callbacks such
        // as onInit refill it from the host activity or the application.
        fragmentContext = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item logs an analytics event and, for screens, starts the activity through
        // startActivityDebounced. Handled items return true.
        int itemId = item.getItemId();
        if (itemId == R.id.menu_favorites) {
            analytics.logEvent("Conf menu", "Click", "Favorites");
            Intent intent = new Intent(hostActivity, PlantiCloth.class);
            utils.startActivityDebounced(hostActivity, intent);
        } else if (itemId == R.id.menu_notes) {
            analytics.logEvent("Conf menu", "Click", "Notes");
            Intent intent = new Intent(hostActivity, BeseechHonesty.class);
            utils.startActivityDebounced(hostActivity, intent);
        } else if (itemId == R.id.menu_highlights) {
            analytics.logEvent("Conf menu", "Click", "High");
            Intent intent = new Intent(hostActivity, FolloweHorseme.class);
            utils.startActivityDebounced(hostActivity, intent);
        } else if (itemId == R.id.menu_note_list) {
            analytics.logEvent("Conf menu", "Click", "Notes");
            Intent intent = new Intent(hostActivity, BeseechHonesty.class);
            // Resets BibleApplication.noteFilter to empty before opening the same screen as the
            // notes item.
            BibleApplication.noteFilter = "";
            utils.startActivityDebounced(hostActivity, intent);
        } else if (itemId == R.id.menu_feedback) {
            analytics.logEvent("Conf menu", "Click", "Feedback");
            // Builds an email SEND intent with the feedback address and a subject ending in the
            // package name, and offers it through a chooser.
            Intent intent = new Intent("android.intent.action.SEND");
            intent.putExtra("android.intent.extra.EMAIL", new String[]{getResources().getString(R.string.feedback_email)});
            intent.putExtra("android.intent.extra.SUBJECT", getResources().getString(R.string.feedback_subject) + ": " + fragmentContext.getPackageName());
            intent.setType("message/rfc822");
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.send_email)));
        } else if (itemId == R.id.menu_store) {
            analytics.logEvent("Conf menu", "Click", "Store");
            utils.openInWebView(fragmentContext, "str");
        } else if (itemId == R.id.menu_video) {
            analytics.logEvent("Conf menu", "Click", "Video");
            utils.openInWebView(fragmentContext, "vid");
        } else if (itemId == R.id.menu_remove_ads) {
            analytics.logEvent("Conf menu", "Click", "Remove ads");
            // The subscription screen opens only when the remove-ads SKU string is not empty.
            if (!fragmentContext.getResources().getString(R.string.remove_ads_sku).isEmpty()) {
                Intent intent = new Intent(hostActivity, SubscriptionActivity.class);
                utils.startActivityDebounced(hostActivity, intent);
            }
        } else {
            // The toolbar up button finishes the host activity and then defers to the base class.
            // Unknown ids only defer to the base class and return its result. The app's home item
            // opens the home screen.
            if (itemId != R.id.menu_home) {
                if (itemId == android.R.id.home) {
                    utils.finishSafely(hostActivity);
                    return super.onOptionsItemSelected(item);
                }
                return super.onOptionsItemSelected(item);
            }
            analytics.logEvent("Conf menu", "Click", "Home");
            Intent intent = new Intent(hostActivity, CitieFlying.class);
            utils.startActivityDebounced(hostActivity, intent);
        }
        return true;
    }

    @Override
    public void onPause() {
        // Shuts down and drops the engine so onResume creates a fresh one. The listener is
        // removed, so preference writes made while paused are not handled here.
        super.onPause();
        shutdownTts(tts);
        tts = null;
        SharedPreferences preferences = defaultPrefs;
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new engine is created unless the fragment is being torn down. Its onInit then reloads
        // the speech languages and voices. The third argument names the engine package to bind to.
        if (tts == null && !executor.isShutdown()) {
            tts = new TextToSpeech(BibleApplication.getAppContext(), this, "com.google.android.tts");
        }
        SharedPreferences preferences = defaultPrefs;
        if (preferences != null) {
            preferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Context context = fragmentContext;
        if (context != null) {
            // The accent color is read once per start and shared by the edge effect and the row
            // tinting below.
            accentColor = utils.getThemeColor(context, "inbeAupb");
            RecyclerView listView = getListView();
            if (listView != null) {
                utils.setEdgeColor(listView, accentColor);
                listView.addOnChildAttachStateChangeListener(childAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
                    @Override
                    public void onChildViewAttachedToWindow(View view) {
                        // Both callbacks run the same tinting code, so rows are tinted as they
                        // attach to the list.
                        onChildViewDetachedFromWindow(view);
                    }

                    @Override
                    public void onChildViewDetachedFromWindow(View view) {
                        // tint switches and seek bars with the accent color
                        SwitchCompat switchCompat = (SwitchCompat) findViewOfType(view, SwitchCompat.class);
                        if (switchCompat != null) {
                            // ColorStateList uses the first state set that matches. Checked
                            // switches get the first color, and the empty set matches every other
                            // state. The track uses the accent color with alpha 64 of 255 when
                            // checked and a fixed color int otherwise.
                            int[] uncheckedState = new int[0];
                            int[][] states = {{android.R.attr.state_checked}, uncheckedState};
                            int[] trackColors = {ColorUtils.setAlphaComponent(accentColor, 64), -3355444};
                            int[] thumbColors = {accentColor, -7829368};
                            switchCompat.setThumbTintList(new ColorStateList(states, thumbColors));
                            switchCompat.setTrackTintList(new ColorStateList(states, trackColors));
                        }
                        SeekBar seekBar = (SeekBar) findViewOfType(view, SeekBar.class);
                        if (seekBar != null) {
                            seekBar.setProgressTintList(ColorStateList.valueOf(accentColor));
                            seekBar.setThumbTintList(ColorStateList.valueOf(accentColor));
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStop() {
        // Removes the listener added in onStart, so repeated start and stop cycles do not stack
        // listeners.
        super.onStop();
        if (childAttachListener != null) {
            RecyclerView listView = getListView();
            if (listView != null) {
                listView.removeOnChildAttachStateChangeListener(childAttachListener);
            }
        }
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // Publishes this instance for getInstance. Preferences are inflated first, because every
        // findPreference below depends on them.
        instance = new WeakReference<>(this);
        int preferencesRes = R.xml.preferences;
        setHasOptionsMenu(true);
        if (preferencesRes != 0) {
            addPreferencesFromResource(preferencesRes);
        }
        if (fragmentContext == null) {
            fragmentContext = BibleApplication.getAppContext();
        }
        if (appPrefs == null) {
            appPrefs = utils.getPreferences(fragmentContext);
        }
        SharedPreferences preferences = appPrefs;
        if (preferences != null) {
            modType = preferences.getInt("modType", 1);
        }
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(fragmentContext);
        timePref = findPreference("btnDateFilter");
        Preference autostartPref = findPreference("pref_perm_autostart");
        dailyVersesPref = (ListPreference) findPreference("pref_daily_verses");
        audioLangPref = (ListPreference) findPreference("pref_audio_lang");
        audioVoicesPref = (ListPreference) findPreference("pref_audio_voices");
        languagePref = (ListPreference) findPreference("pref_language");
        commentariesPref = (ListPreference) findPreference("pref_commentaries");
        biblesPref = (ModuleListPreference) findPreference("pref_bibles");
        rememberPref = (SwitchPreferenceCompat) findPreference("pref_remember");
        loadLanguages(fragmentContext);
        SharedPreferences prefs = appPrefs;
        // Bibles load only when "las_biblias" equals 1. The default comes from
        // R.string.bibles_enabled, parsed with 0 on failure.
        if (prefs != null
                && prefs.getInt("las_biblias", utils.parseIntOr(fragmentContext.getResources().getString(R.string.bibles_enabled), 0)) == 1) {
            loadBibles(fragmentContext);
        } else {
            Preference bibles = biblesPref;
            if (bibles != null) {
                bibles.setVisible(false);
            }
        }
        loadCommentaries(fragmentContext);
        // The remaining setup runs only while the executor is alive, which is not the case for a
        // fragment already being destroyed.
        if (!executor.isShutdown()) {
            executor.execute(() -> initColorPreference());
            ListPreference langPref = audioLangPref;
            if (langPref != null) {
                try {
                    langPref.setEntries(new String[]{fragmentContext.getString(R.string.loading)});
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            ListPreference voicesPref = audioVoicesPref;
            if (voicesPref != null) {
                try {
                    voicesPref.setEntries(new String[]{fragmentContext.getString(R.string.loading)});
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            Preference language = languagePref;
            if (language != null) {
                // Before the dialog opens, selects the value that matches the stored
                // "vuygozEdgjo", which defaults to the device language. The regex unwraps
                // bracketed text, turning "(x)" into "x"; values such as "zh_TW" contain no
                // brackets and are compared as they are. Returning false still opens the dialog.
                language.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String current = PreferenceManager.getDefaultSharedPreferences(fragmentContext)
                                .getString("vuygozEdgjo", Locale.getDefault().getLanguage());
                        for (CharSequence value : languagePref.getEntryValues()) {
                            if (value.toString().replaceAll("\\(([^)]+)\\)", "$1").equals(current)) {
                                updatingValue = true;
                                languagePref.setValue(value.toString());
                                updatingValue = false;
                                break;
                            }
                        }
                        return false;
                    }
                });
            }
            Preference audioLang = audioLangPref;
            if (audioLang != null) {
                audioLang.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // On first use, when nothing has been stored yet, preselects the default
                        // audio language so the dialog opens with a checked entry.
                        if (defaultPrefs.getString("pref_audio_lang", null) == null) {
                            audioLangPref.setValue(SettingsFragment.this.getString(R.string.default_audio_lang));
                        }
                        return false;
                    }
                });
            }
            TwoStatePreference nightModePref = (SwitchPreferenceCompat) findPreference("pref_night_mode");
            SwitchPreferenceCompat secondBiblePref = (SwitchPreferenceCompat) findPreference("pref_show_second_bible");
            // The night mode switch mirrors modType, checked only for 2, so it matches the mode
            // actually in use.
            if (modType == 2 && nightModePref != null) {
                nightModePref.setChecked(true);
            } else if (nightModePref != null) {
                nightModePref.setChecked(false);
            }
            // Bibles are hidden without the "ver" feature, even when they were loaded above.
            if (!device.isFeatureEnabled(fragmentContext, "ver")) {
                Preference bibles = biblesPref;
                if (bibles != null) {
                    bibles.setVisible(false);
                }
            }
            // "yattainCease" (default true) sets the second bible switch only when remote extras
            // exist. Without them the switch is hidden and made unselectable.
            boolean showSecondBible = appPrefs.getBoolean("yattainCease", true);
            if (BibleApplication.hasRemoteExtras) {
                if (showSecondBible && secondBiblePref != null) {
                    secondBiblePref.setChecked(true);
                } else if (secondBiblePref != null) {
                    secondBiblePref.setChecked(false);
                }
            } else if (secondBiblePref != null) {
                secondBiblePref.setSelectable(false);
                secondBiblePref.setVisible(false);
            }
            TwoStatePreference remember = rememberPref;
            if (remember != null) {
                // Recomputed on every creation: the stored choice, and from Android 13 on only
                // while notifications are granted.
                remember.setChecked(defaultPrefs.getBoolean("pref_remember", true) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || PermissionX.isGranted(fragmentContext, "android.permission.POST_NOTIFICATIONS")));
            }
            // Without notification permission on Android 13 and later, the daily verses list is
            // set to "2", the value setDailyVerseAlarm maps to "never". This runs before onResume
            // registers the change listener, so the write does not reschedule anything here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionX.isGranted(fragmentContext, "android.permission.POST_NOTIFICATIONS")) {
                ListPreference dailyVerses = dailyVersesPref;
                if (dailyVerses != null) {
                    dailyVerses.setValue("2");
                }
            }
            // find the first autostart settings screen this device has
            Intent[] autostartIntents = device.autoStartIntents;
            int length = autostartIntents.length;
            int i = 0;
            Intent intent;
            while (true) {
                if (i >= length) {
                    intent = null;
                    break;
                }
                intent = autostartIntents[i];
                // 65536 is PackageManager.MATCH_DEFAULT_ONLY. The first intent that resolves is
                // kept and later opened by the autostart preference, and the loop stops there.
                if (fragmentContext.getPackageManager().resolveActivity(intent, 65536) != null) {
                    autostartAvailable = true;
                    break;
                }
                i++;
            }
            if (autostartPref != null) {
                autostartPref.setVisible(autostartAvailable);
            }
            if (autostartPref != null && autostartAvailable) {
                Intent autostartIntent = intent;
                autostartPref.setOnPreferenceClickListener(clicked -> openAutostartSettings(autostartIntent, clicked));
            }
            // Creating the engine here leads to onInit, which starts loading speech languages and
            // voices. onResume then sees a non-null engine and does not create a second one.
            tts = new TextToSpeech(BibleApplication.getAppContext(), this, "com.google.android.tts");
            analytics.trackScreen(hostActivity, "Settings");
            if (timePref != null) {
                ListPreference dailyVerses = dailyVersesPref;
                if (dailyVerses != null && dailyVerses.getValue() != null) {
                    // The time preference is hidden when the stored frequency is "never" (default
                    // "day"), and its click handler is attached only when the daily verses list
                    // already has a value.
                    if (appPrefs.getString("verFreq", "day").equals("never")) {
                        timePref.setVisible(false);
                    }
                    timePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            showTimePicker(fragmentContext);
                            return false;
                        }
                    });
                }
            }
            Preference subscribePref = findPreference("pref_subscribe");
            if (subscribePref != null) {
                subscribePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        analytics.logEvent("Preferences", "Button", "Subscribe");
                        Intent intent = new Intent(hostActivity, SubscriptionActivity.class);
                        utils.startActivityDebounced(hostActivity, intent);
                        return true;
                    }
                });
            }
            Preference textSizePref = findPreference("pref_text_size");
            if (textSizePref != null) {
                textSizePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        String screen = hostActivity != null ? hostActivity.getClass().getSimpleName() : "Unknown";
                        // Opens the shared font size dialog and passes the host activity's class
                        // name, or "Unknown", as the screen name.
                        FontSizeDialog.INSTANCE.showFontSizeDialog(fragmentContext, 1, 1, 1, 1, "", 7, screen);
                        return true;
                    }
                });
            }
            Preference deleteHistoryPref = findPreference("pref_delete_history");
            if (deleteHistoryPref != null) {
                deleteHistoryPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        analytics.logEvent("Preferences", "Button", "iseemsVkmc");
                        // apply updates the in-memory preferences at once, so the read below
                        // already sees the removal and the snackbar confirms it.
                        SharedPreferences.Editor editor = appPrefs.edit();
                        editor.remove("gnamesHeigh");
                        editor.apply();
                        if (appPrefs.getStringSet("gnamesHeigh", new HashSet<>()).isEmpty()) {
                            SnackbarHelper.INSTANCE.showSnackbar(fragmentContext, SettingsFragment.this.requireView(),
                                    fragmentContext.getResources().getString(R.string.history_deleted), "LONG", 5);
                        }
                        return true;
                    }
                });
            }
            // With autostart unavailable, the permissions category is hidden as a whole.
            if (autostartPref != null && !autostartPref.isVisible()) {
                Preference permissionsCategory = (PreferenceCategory) findPreference("pref_permissions");
                if (permissionsCategory != null) {
                    permissionsCategory.setVisible(false);
                }
            }
        }
    }

    /**
     * In offline mode it only shows the "download in progress" toast. Otherwise a zip whose MD5
     * does not match the saved hash is deleted along with its txt file. When neither a zip nor a
     * realm remains, it needs a network connection and a host activity to show the download
     * dialog, and shows an error toast if either is missing. When a file exists, it shows the same
     * dialog with the "loading version" title.
     */
    public void downloadBible(Context context, String bibleId) {
        AppUtils utils = AppUtils.INSTANCE;
        if (!BibleApplication.offlineMode) {
            if (context == null) {
                context = BibleApplication.getAppContext();
            }
            String packageName = context.getPackageName();
            File file = utils.findFile(BibleApplication.getFilesPath(), packageName + "." + bibleId, "zip");
            if (file != null) {
                String hash = utils.getSavedEntryField(context, bibleId, 3);
                // a zip with a wrong hash is removed and downloaded again
                if (!hash.isEmpty() && !HashUtil.checkMd5(hash, file)) {
                    utils.deleteFile(BibleApplication.getFilesPath() + packageName + "." + bibleId, "zip");
                    utils.deleteFile(BibleApplication.getFilesPath() + packageName + "." + bibleId, "txt");
                    file = null;
                }
            }
            // Reached with a null file either because no zip existed or because a corrupt zip was
            // just deleted. Both cases need a fresh download unless a realm database is already
            // present.
            if (file == null && !utils.fileExists(BibleApplication.getFilesPath(), context.getPackageName() + "." + bibleId, "realm")) {
                if (device.isNetworkAvailable(context)) {
                    Context activityContext = hostActivity;
                    if (activityContext != null) {
                        RateDialog.INSTANCE.showDownloadDialog(context, bibleId, activityContext.getString(R.string.downloading));
                        return;
                    }
                    utils.showToast(context, context.getString(R.string.error_try_again), Toast.LENGTH_LONG, Gravity.CENTER);
                    return;
                }
                utils.showToast(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG, Gravity.CENTER);
                return;
            }
            Context activityContext = hostActivity;
            String title = activityContext != null ? activityContext.getString(R.string.loading_version) : context.getString(R.string.loading_version);
            RateDialog.INSTANCE.showDownloadDialog(context, bibleId, title);
            return;
        }
        utils.showToast(context, context.getString(R.string.download_in_progress), Toast.LENGTH_LONG, Gravity.CENTER);
    }

    /**
     * Reads "dableNqkfd" and hides the preference when it is absent. The part before the first "@"
     * lists commentaries separated by "|", each in the form "value;id". For example "a;0|b;3|c;x"
     * gives a count of 2: the no-commentary slot plus "b". The zero id is skipped and "c;x" is
     * logged as a NumberFormatException.
     */
    public void loadCommentaries(Context context) {
        Context ctx = context == null ? BibleApplication.getAppContext() : context;
        if (ctx == null) {
            return;
        }
        if (appPrefs == null) {
            appPrefs = utils.getPreferences(ctx);
        }
        SharedPreferences preferences = appPrefs;
        String commentariesData;
        if (preferences != null) {
            commentariesData = preferences.getString("dableNqkfd", null);
        } else {
            commentariesData = null;
        }
        ListPreference preference = commentariesPref;
        if (preference != null) {
            if (commentariesData == null) {
                preference.setVisible(false);
                return;
            }
            try {
                preference.setEntries(new String[]{ctx.getString(R.string.loading)});
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        // The click handler is attached before the list is built, so a click during loading still
        // preselects the stored commentary.
        setupCommentaryClick();
        String current = ctx.getString(R.string.default_commentary);
        SharedPreferences prefs = appPrefs;
        if (prefs != null) {
            String fallback = prefs.getString("lbabesReaping", ctx.getString(R.string.default_commentary));
            current = appPrefs.getString("extras", fallback);
        }
        String selected = current;
        String list;
        if (commentariesData != null) {
            list = commentariesData.split("@")[0];
        } else {
            list = null;
        }
        String[] commentaries = list != null ? list.split("\\|") : null;
        int count = 1;
        boolean hasCommentaries;
        if (commentaries != null) {
            count = 1;
            hasCommentaries = false;
            for (String commentary : commentaries) {
                try {
                    String[] parts = commentary.split(";");
                    if (parts.length > 1 && Integer.parseInt(parts[1]) != 0) {
                        count++;
                        hasCommentaries = true;
                    }
                } catch (NumberFormatException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } else {
            hasCommentaries = false;
        }
        // With no usable entry, only the no-commentary slot would remain, so the preference is
        // hidden instead.
        if (!hasCommentaries) {
            commentariesPref.setVisible(false);
            return;
        }
        CharSequence[] labels = new CharSequence[count];
        CharSequence[] values = new CharSequence[count];
        // The arrays are created here with the counted size and filled on a plain thread by
        // collectCommentaries, which then posts applyCommentaries to the UI thread.
        new Thread(() -> collectCommentaries(ctx, labels, values, commentaries, selected)).start();
    }

    /**
     * Logs the denial under the permission name and shows a toast when a context is available.
     */
    public void onPermissionDenied(Context context, String permission) {
        analytics.logEvent("Permission", permission, "No");
        if (context != null) {
            utils.showToast(context, context.getString(R.string.permission_denied), Toast.LENGTH_LONG, Gravity.CENTER);
        }
    }

    /**
     * Remembers the export path, then asks for storage permission only on Android 9 and earlier
     * when it is not granted. The export itself runs only from onPermissionGranted with code 1.
     */
    public void requestStoragePermission(String path) {
        if (getActivity() != null) {
            exportPath = path;
            if (device.hasPermission(fragmentContext, "android.permission.WRITE_EXTERNAL_STORAGE") && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                    && !PermissionX.isGranted(fragmentContext, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                requestPermission(getActivity(), "WRITE_EXTERNAL_STORAGE", 1);
            }
        }
    }

    @Override
    public void onInit(int status) {
        // The engine may report after onDetach cleared the context, so the context and preferences
        // are restored before loading.
        if (fragmentContext == null) {
            Context context = hostActivity;
            if (context != null) {
                fragmentContext = context.getApplicationContext();
            } else {
                fragmentContext = BibleApplication.getAppContext();
            }
        }
        if (appPrefs == null) {
            appPrefs = utils.getPreferences(fragmentContext);
        }
        loadAudioLanguages(fragmentContext);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Every key branch below may use app preferences, so they are obtained first when still
        // missing.
        if (appPrefs == null) {
            appPrefs = utils.getPreferences(fragmentContext);
        }
        if (preferences != null) {
            if (key.equals("pref_font_type")) {
                utils.clearCache();
            }
            if (key.equals("pref_color")) {
                // A color change reinitializes libraries and clears the int cache, then recreates
                // the activity 100 ms later on the main looper so the new theme applies.
                utils.initLibraries(); utils.clearIntCache();
                new Handler(Looper.getMainLooper()).postDelayed(() -> recreateActivity(), 100L);
            }
            if (key.equals("pref_remember") && rememberPref != null) {
                if (device.hasPermission(fragmentContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && !PermissionX.isGranted(fragmentContext, "android.permission.POST_NOTIFICATIONS") && getActivity() != null) {
                    requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
                }
                // The new switch value decides whether the reminder is scheduled again or
                // overridden with "never". Either call runs on the executor, and the remember
                // cache is reset afterwards.
                if (preferences.getBoolean("pref_remember", true)) {
                    if (!executor.isShutdown()) {
                        executor.execute(() -> restartReminder());
                    }
                } else if (!executor.isShutdown()) {
                    executor.execute(() -> disableReminder());
                }
                device.resetRememberCache();
            }
            if (key.equals("pref_night_mode")) {
                analytics.logEvent("Preferences", "Action", "NightMode");
                utils.setModTypeAndOpen(fragmentContext, modType, "Settings");
            }
            if (key.equals("pref_show_second_bible")) {
                SharedPreferences prefs = appPrefs;
                if (prefs != null) {
                    // Flips the stored "yattainCease" flag instead of copying the switch state.
                    // onCreatePreferences later reads the switch position back from this flag.
                    if (prefs.getBoolean("yattainCease", true)) {
                        appPrefs.edit().putBoolean("yattainCease", false).apply();
                    } else {
                        appPrefs.edit().putBoolean("yattainCease", true).apply();
                    }
                }
            }
            // Voices are reloaded for the new language unless speech is in progress.
            if (key.equals("pref_audio_lang") && !BibleApplication.isSpeaking) {
                loadVoices(fragmentContext);
            }
            if (key.equals("pref_audio_voices") && audioVoicesPref != null && !BibleApplication.isSpeaking) {
                utils.putTrimmedString(preferences, audioVoicesPref.getValue(), "pref_audio_voices");
            }
            if (key.equals("pref_daily_verses")) {
                ListPreference preference = dailyVersesPref;
                if (preference != null && preference.getValue() != null) {
                    if (device.hasPermission(fragmentContext, "android.permission.POST_NOTIFICATIONS") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            && !PermissionX.isGranted(fragmentContext, "android.permission.POST_NOTIFICATIONS") && getActivity() != null) {
                        requestPermission(getActivity(), "POST_NOTIFICATIONS", 20);
                    }
                    // Reschedules with the stored time and the newly chosen frequency. "0:00" is
                    // replaced by the default time, and a stored time without a colon schedules
                    // nothing.
                    if ((verseTime = preferences.getString("verTime", alarms.getDefaultTime())).equals("0:00")) {
                        verseTime = alarms.getDefaultTime();
                    }
                    String[] parts = verseTime.split(":");
                    if (parts.length > 1) {
                        setDailyVerseAlarm(fragmentContext, dailyVersesPref, parts[0], parts[1]);
                    }
                    Preference time = timePref;
                    if (time != null) {
                        // The time row is hidden when "2" is chosen, the value setDailyVerseAlarm
                        // maps to "never".
                        time.setVisible(!dailyVersesPref.getValue().equals("2"));
                    }
                }
            }
            if (key.equals("pref_language")) {
                // Ignores programmatic selections and the single "loading" placeholder, so only a
                // real choice by the user changes the language.
                if (updatingValue) {
                    return;
                }
                if (languagePref.getEntry() != null) {
                    String language = languagePref.getValue();
                    if (language.equals(fragmentContext.getResources().getString(R.string.loading))) {
                        return;
                    }
                    // A "zh" value stores "cn" when its country is the simplified one, "zh_CN", and
                    // "tw" otherwise.
                    if (language.contains("zh")) {
                        String script = language.endsWith("_CN") ? "cn" : "tw";
                        appPrefs.edit().putString("zfellowsPublish", script).apply();
                    }
                    if (fragmentContext == null) {
                        Context context = hostActivity;
                        if (context != null) {
                            fragmentContext = context.getApplicationContext();
                        } else {
                            fragmentContext = BibleApplication.getAppContext();
                        }
                    }
                    // Stores the choice, resets and applies the locale, shows a toast, and
                    // restarts the whole process 1.5 s later through ProcessPhoenix.
                    preferences.edit().putString("vuygozEdgjo", language).apply();
                    utils.resetOverrideLocale();
                    utils.setAppLocale(fragmentContext, utils.getLocale(fragmentContext));
                    utils.showToast(fragmentContext, fragmentContext.getString(R.string.language_changed), Toast.LENGTH_LONG, Gravity.CENTER);
                    // restart the app so the new language is used everywhere
                    new Handler(Looper.getMainLooper()).postDelayed(() -> ProcessPhoenix.triggerRebirth(BibleApplication.getAppContext()), 1500L);
                }
            }
            // The no-commentary entry only turns "showComments" off. Any other value is stored
            // under "extras", and a realm named "<value>.extras" is opened with the key from
            // RealmManager passed through the utils decoding calls. The resulting configuration is
            // assigned to BibleApplication.extrasRealmConfig.
            if (key.equals("pref_commentaries") && !updatingValue && commentariesPref.getEntry() != null) {
                String commentary = commentariesPref.getValue();
                if (commentary.equals(fragmentContext.getResources().getString(R.string.no_commentary))) {
                    appPrefs.edit().putBoolean("showComments", false).apply();
                    utils.showToast(fragmentContext, fragmentContext.getResources().getString(R.string.commentaries_disabled), Toast.LENGTH_LONG, Gravity.CENTER);
                    return;
                }
                appPrefs.edit().putString("extras", commentary).apply();
                RealmManager databaseManager = RealmManager.INSTANCE;
                String encodedName = databaseManager.getEncryptionKey();
                BibleApplication.extrasRealmConfig = databaseManager.openRealm(utils.decryptRc4(encodedName, utils.decodeToUtf8(utils.buildDecryptionKey())),
                        fragmentContext, commentary + ".extras");
                utils.showToast(fragmentContext, fragmentContext.getResources().getString(R.string.commentaries_enabled), Toast.LENGTH_LONG, Gravity.CENTER);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context and host activity are captured here, so later lifecycle methods have them
        // before onCreatePreferences runs.
        fragmentContext = context;
        hostActivity = getActivity();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (fragmentContext == null) {
            fragmentContext = getContext();
        }
        if (fragmentContext == null) {
            fragmentContext = BibleApplication.getAppContext();
        }
        if (appPrefs == null) {
            appPrefs = utils.getPreferences(fragmentContext);
        }
        // Refreshes the downloadable bibles in the background only when the network is available.
        if (device.isNetworkAvailable(fragmentContext)) {
            new BiblesDownloader().execute();
        }
    }

    public void onPermissionGranted(int requestCode, String permission) {
        analytics.logEvent("Permission", permission, "Yes");
        if (appPrefs == null) {
            appPrefs = utils.getPreferences(fragmentContext);
        }
        // Code 1 runs the export with the remembered path. Code 20 starts the reminder and the
        // daily verse alarms that are enabled, on the executor. Any other code does nothing beyond
        // the analytics event.
        if (requestCode != 1) {
            if (requestCode == 20) {
                if (device.isRememberEnabled(fragmentContext) && !executor.isShutdown()) {
                    executor.execute(() -> startReminder());
                }
                if (device.isDailyVersesEnabled(fragmentContext) && !executor.isShutdown()) {
                    executor.execute(() -> startDailyVerse());
                }
            }
            return;
        }
        Exporter.INSTANCE.export(exportPath);
    }

    /**
     * Holds the fragment weakly, so a pending task does not keep a destroyed fragment alive. load
     * fills the label and value arrays through buildAudioLanguageEntries, and publish applies them
     * to the audio language preference.
     */
    private static class AudioLanguagesTask extends BackgroundTask {
        private CharSequence[] labels;
        private CharSequence[] values;
        private final WeakReference<SettingsFragment> fragmentRef;

        AudioLanguagesTask(SettingsFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Object doInBackground(Object param) {
            return load((Void) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            publish((Void) result);
        }

        protected Void load(Void param) {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                Object[] entries = fragment.buildAudioLanguageEntries();
                if (entries != null) {
                    labels = (CharSequence[]) entries[0];
                    values = (CharSequence[]) entries[1];
                }
            }
            return null;
        }

        protected void publish(Void result) {
            SettingsFragment fragment = fragmentRef.get();
            // Publishes only while the fragment is still added and has a context. cancel() runs
            // either way.
            if (fragment != null && fragment.isAdded() && fragment.getContext() != null && fragment.fragmentContext != null
                    && fragment.audioLangPref != null) {
                CharSequence[] entries = labels;
                if (entries != null && entries.length > 0) {
                    try {
                        fragment.audioLangPref.setEntries(labels);
                        fragment.audioLangPref.setEntryValues(values);
                        fragment.audioLangPref.setEnabled(true);
                        String language = PreferenceManager.getDefaultSharedPreferences(fragment.fragmentContext)
                                .getString("pref_audio_lang", fragment.fragmentContext.getString(R.string.default_audio_lang));
                        CharSequence[] allValues = values;
                        // Tries an exact value match first. Failing that, it takes the first
                        // sorted value that starts with the language part, so a stored "en_US"
                        // that is not listed selects the first value beginning with "en".
                        int i = 0;
                        for (; i < allValues.length; i++) {
                            if (allValues[i].toString().equals(language)) {
                                fragment.audioLangPref.setValue(allValues[i].toString());
                                break;
                            }
                        }
                        // no exact match: take the first value of the same language
                        if (i >= allValues.length) {
                            if (language.contains("_")) {
                                language = language.split("_")[0];
                            }
                            for (CharSequence value : values) {
                                if (value.toString().startsWith(language)) {
                                    fragment.audioLangPref.setValue(value.toString());
                                    break;
                                }
                            }
                        }
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            // cancel() runs even when nothing was published.
            cancel();
        }
    }

    /**
     * Pairs a stored value with its displayed label. All sorting in the fragment goes through
     * BY_LABEL.
     */
    static class Entry implements Comparable {
        /**
         * Uppercases both labels and then compares them ignoring case, so "deutsch" and "Deutsch"
         * compare as equal.
         */
        public static Comparator BY_LABEL = new Comparator() {
            public int compareLabels(Entry first, Entry second) {
                return first.getLabel().toUpperCase().compareToIgnoreCase(second.getLabel().toUpperCase());
            }

            @Override
            public int compare(Object first, Object second) {
                return compareLabels((Entry) first, (Entry) second);
            }
        };
        /**
         * The value written to the preference, for example a locale string, a voice description or
         * a commentary id. label is the text shown in the list.
         */
        private final String value;
        private final String label;

        Entry(String value, String label) {
            this.value = value;
            this.label = label;
        }

        @Override
        public int compareTo(Object other) {
            return compareEntry((Entry) other);
        }

        public int compareEntry(Entry other) {
            return 0;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Keeps the fragment weakly but the context strongly. publish applies the language list and
     * then selects the stored language with the same bracket-unwrapping match as the click
     * listener in onCreatePreferences.
     */
    private static class LanguagesTask extends BackgroundTask {
        private CharSequence[] labels;
        private CharSequence[] values;
        private final WeakReference<SettingsFragment> fragmentRef;
        private final Context context;

        LanguagesTask(SettingsFragment fragment, Context context) {
            fragmentRef = new WeakReference<>(fragment);
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object param) {
            return load((Void) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            publish((Void) result);
        }

        protected Void load(Void param) {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                Object[] entries = fragment.buildLanguageEntries(context);
                if (entries != null) {
                    labels = (CharSequence[]) entries[0];
                    values = (CharSequence[]) entries[1];
                }
            }
            return null;
        }

        protected void publish(Void result) {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment != null && fragment.isAdded() && fragment.languagePref != null && fragment.getContext() != null
                    && fragment.fragmentContext != null) {
                CharSequence[] entries = labels;
                if (entries != null && entries.length > 0) {
                    try {
                        fragment.languagePref.setEntries(labels);
                        fragment.languagePref.setEntryValues(values);
                        fragment.languagePref.setEnabled(true);
                        String current = PreferenceManager.getDefaultSharedPreferences(fragment.fragmentContext)
                                .getString("vuygozEdgjo", Locale.getDefault().getLanguage());
                        for (CharSequence value : values) {
                            if (value.toString().replaceAll("\\(([^)]+)\\)", "$1").equals(current)) {
                                // The guard keeps this selection from triggering the language
                                // change, which would otherwise restart the app.
                                fragment.updatingValue = true;
                                fragment.languagePref.setValue(value.toString());
                                fragment.updatingValue = false;
                                break;
                            }
                        }
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            cancel();
        }
    }

    /**
     * Keeps the fragment weakly but the context strongly. publish installs the bible entries and
     * enables the preference but leaves the current value as it is. cancel runs whether or not
     * anything was applied.
     */
    private static class BiblesTask extends BackgroundTask {
        private CharSequence[] labels;
        private CharSequence[] values;
        private final WeakReference<SettingsFragment> fragmentRef;
        private final Context context;

        BiblesTask(SettingsFragment fragment, Context context) {
            fragmentRef = new WeakReference<>(fragment);
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object param) {
            return load((Void) param);
        }

        @Override
        protected void onPostExecute(Object result) {
            publish((Void) result);
        }

        protected Void load(Void param) {
            SettingsFragment fragment = fragmentRef.get();
            if (fragment != null) {
                Object[] entries = fragment.buildBibleEntries(context);
                if (entries != null) {
                    labels = (CharSequence[]) entries[0];
                    values = (CharSequence[]) entries[1];
                }
            }
            return null;
        }

        protected void publish(Void result) {
            SettingsFragment fragment = fragmentRef.get();
            // Entries are applied only while the fragment is added and still has its bibles
            // preference. An empty or missing result keeps the loading placeholder.
            if (fragment != null && fragment.isAdded() && fragment.biblesPref != null && fragment.getContext() != null) {
                CharSequence[] entries = labels;
                if (entries != null && entries.length > 0) {
                    try {
                        fragment.biblesPref.setEntries(labels);
                        fragment.biblesPref.setEntryValues(values);
                        fragment.biblesPref.setEnabled(true);
                    } catch (IllegalStateException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
            cancel();
        }
    }
}
