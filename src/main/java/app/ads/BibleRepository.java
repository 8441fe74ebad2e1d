/*
 * Serves book lists, chapter verses, search hits, daily verses and per-verse user marks, flags and
 * notes, reading Realm databases opened by name through BibleApplication and book tables from
 * resources or XML files. startUpgrade runs first: it launches DatabaseInitTask, which builds
 * Realm configurations off the main thread, publishes them into BibleApplication static fields and
 * flags, writes preferences and then notifies a ProgressListener on the main thread. Book metadata
 * is cached per language in cachesByLanguage. Per-verse user state is mirrored in AdConfigStore,
 * so reads can skip the database and writes update the cache before an async Realm transaction.
 * Methods that take a Realm reuse it when it is open and close only Realms they opened themselves.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Xml;
import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import bible.teenagers.BibleApplication;
import bible.teenagers.database.RealmManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.jakewharton.processphoenix.ProcessPhoenix;
import app.ads2.ImageUtils;
import listener.ProgressListener;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.xmlpull.v1.XmlPullParser;

import model.BookVerseEntity;
import model.BookmarkEntity;
import model.ChapterInfo;
import model.DailyEntity;
import model.ExtraEntity;
import model.ExtraTextEntity;
import model.VerseDetail;
import model.VerseItem;

import app.res2.ResIdsC;
import app.res2.ResIdsU;

import androidx.core.content.ContextCompat;

/**
 * A single-constant enum, so INSTANCE is the one shared repository and its instance fields,
 * including the book cache, live as long as the process.
 */
public enum BibleRepository {

    INSTANCE;

    /**
     * Lazily filled caches shared by the static helpers below. Each stays null until an
     * application context exists, and nothing in this enum clears one once it is set, so
     * cachedVersion keeps the "lbabesReaping" value seen on first read.
     */
    private static volatile SharedPreferences cachedPreferences = null;
    private static volatile String cachedDefaultLanguage = null;
    private static volatile String cachedVersion = null;

    /**
     * Aliases of other singletons. verseStateStore is the in-memory per-verse mark, flag and note
     * cache; it is read before the user Realm and updated ahead of it.
     */
    private final AppUtils fileHelper = AppUtils.INSTANCE;
    private final AdConfigStore verseStateStore = AdConfigStore.INSTANCE;

    /**
     * Guards only the check-and-launch in startUpgrade; tryLock makes a concurrent second caller
     * return at once instead of waiting.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    // Book metadata per lowercase language code.
    private final Map<String, Map<Integer, ChapterInfo>> cachesByLanguage = new ConcurrentHashMap<>();

    /**
     * Listener for the current preparation run. DatabaseInitTask posts onComplete to it and then
     * clears it, so each run notifies it at most once.
     */
    private static ProgressListener progressListener;

    /**
     * These three ignore their key and each return a fresh, empty, mutable list.
     */
    public static List<Object> stubList(String key) {
        return new ArrayList<>();
    }

    public static List<Object> placeholderList(String key) {
        return new ArrayList<>();
    }

    public static List<Object> emptyList(String key) {
        return new ArrayList<>();
    }

    // Prepares the Realm configurations off the main thread and publishes them when done.
    private static class DatabaseInitTask extends BackgroundTask {

        /**
         * When this reference has been cleared, runInBackground returns a failed result and
         * handleResult cancels without publishing anything.
         */
        private final WeakReference<BibleRepository> activityRef;

        DatabaseInitTask(BibleRepository activity) {
            super(10);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object o) {
            // Bridges the untyped BackgroundTask callbacks to the typed methods below; the object
            // passed to onPostExecute is the InitResult built here.
            return runInBackground((Void) o);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleResult((InitResult) o);
        }

        protected InitResult runInBackground(Void unused) {
            // Database preparation runs first and reports to the current progress listener, before
            // any configuration is built.
            DbFileInstaller.INSTANCE.prepareDatabase(getProgressListener());

            InitResult result = new InitResult();
            if (activityRef.get() == null) {
                result.failed = true;
                return result;
            }
            try {
                AppUtils fileHelper = AppUtils.INSTANCE;
                Context context = getAppContext();
                RealmManager realmFactory = RealmManager.INSTANCE;
                // The Realm encryption key is derived once through AppUtils helpers and reused for
                // every configuration opened in this run.
                String key = fileHelper.decryptRc4(realmFactory.getEncryptionKey(),
                        fileHelper.decodeToUtf8(fileHelper.buildDecryptionKey()));

                // The secondary Bible is configured only when its .realm file exists; hasUserRealm
                // is later published as BibleApplication.hasRemoteExtras.
                if (fileHelper.fileExists(BibleApplication.getFilesPath(), context.getPackageName(),
                        context.getResources().getString(ResIdsC.secondary_bible) + ".realm")) {
                    result.userConfig = realmFactory.openRealm(key, context,
                            context.getResources().getString(ResIdsC.secondary_bible));
                    result.hasUserRealm = true;
                }

                String lang = context.getResources().getString(ResIdsC.default_version);
                SharedPreferences prefs = getPreferencesCached();
                // bookTotal is the length of the default version's number array, or 0 when that
                // resource is missing; handleResult stores it under "bookTotal".
                result.bookTotal = countLocalVersesFor(context, lang);

                // Configurations are built only when the stored version starts with the default
                // version string and the darkTheme flag is still false. Otherwise, including when
                // no version can be read, the run is marked isReinstall and handleResult restarts
                // the process. Example: default "abc" passes for a stored "abc2" but not for
                // "xyz".
                if (getCachedVersion() != null && getCachedVersion().startsWith(getDefaultLanguage())
                        && !BibleApplication.darkTheme) {
                    String extrasLang = "";
                    // A version is chosen from the files only while nothing is stored under
                    // "lbabesReaping". When a version is already stored, lang stays the default
                    // version and no legacy configuration is built.
                    if (prefs != null && prefs.getString("lbabesReaping", "").isEmpty()) {
                        List<File> prefFiles = fileHelper.listTextFiles(BibleApplication.getFilesPath());
                        result.audioLanguage = fileHelper.getLocaleString(context);
                        // Takes the first text file whose second pipe-separated field equals the
                        // device language code. Example: locale "en_US" gives "en"; a file
                        // "pkg.abc.txt" containing "x|en" matches, and lang becomes "abc", the
                        // second-to-last dot segment. A match on the secondary Bible's name falls
                        // back to the default version.
                        for (File f : prefFiles) {
                            if (f == null) continue;
                            String raw = fileHelper.readFileText(f);
                            if (raw.isEmpty()) continue;
                            String[] parts = raw.split("\\|");
                            if (parts.length <= 1 || !parts[1].trim().equals(result.audioLanguage.split("_")[0])) {
                                continue;
                            }
                            String[] nameParts = f.getName().split("\\.");
                            if (nameParts.length <= 1) continue;
                            lang = nameParts[nameParts.length - 2];
                            if (lang.equals(context.getResources().getString(ResIdsC.secondary_bible))) {
                                lang = context.getResources().getString(ResIdsC.default_version);
                            }
                            break;
                        }

                        // The audio language starts as the device locale. If the chosen version's
                        // own text file names a different language, the first available Locale
                        // with that language and a non-empty country replaces it. When no such
                        // Locale exists, the device locale is kept.
                        String resultPrefLang = result.audioLanguage;
                        File enumFile = fileHelper.findFile(
                                BibleApplication.getFilesPath(), context.getPackageName() + "." + lang, "txt");
                        if (enumFile != null) {
                            String enumContent = fileHelper.readFileText(enumFile);
                            if (!enumContent.isEmpty()) {
                                String[] enumParts = enumContent.split("\\|");
                                if (enumParts.length > 1 && !enumParts[1].trim().isEmpty()) {
                                    String fileLocale = enumParts[1].trim().toLowerCase();
                                    if (!fileLocale.equals(result.audioLanguage.split("_")[0])) {
                                        String matched = null;
                                        for (Locale loc : Locale.getAvailableLocales()) {
                                            if (loc.getLanguage().equals(fileLocale) && !loc.getCountry().isEmpty()) {
                                                matched = loc.toString();
                                                break;
                                            }
                                        }
                                        if (matched != null) {
                                            resultPrefLang = matched;
                                        }
                                    } else {
                                        resultPrefLang = result.audioLanguage;
                                    }
                                }
                            }
                        }
                        result.audioLanguage = resultPrefLang;
                        // The legacy configuration is opened for the resolved version, which is
                        // the default one when no file matched.
                        result.legacyConfig = RealmManager.INSTANCE.openRealm(key, context, lang);
                    }

                    // extrasLang is the stored "extras" preference and defaults to the resolved
                    // version. The extras configuration is built only when the matching
                    // extras.realm file exists.
                    if (prefs != null) {
                        extrasLang = prefs.getString("extras", lang);
                    }
                    if (fileHelper.fileExists(BibleApplication.getFilesPath(),
                            context.getPackageName() + "." + extrasLang, "extras.realm")) {
                        RealmManager extrasFactory = RealmManager.INSTANCE;
                        result.extrasConfig = extrasFactory.openRealm(key, context, extrasLang + ".extras");
                        // hasExtrasFlag holds RealmManager.hasRecordsInRealm's answer for these
                        // arguments. handleResult publishes it as extrasTextAvailable, which gates
                        // the ExtraTextEntity lookups.
                        result.hasExtrasFlag = extrasFactory.hasRecordsInRealm("extras", "YoungerDawning");
                        result.hasExtrasRealm = true;
                    }
                } else {
                    result.isReinstall = true;
                }
                // bookLanguage is written to "lbabesReaping" by handleResult, but only when that
                // preference is still empty.
                result.bookLanguage = lang;
                return result;
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                result.failed = true;
                return result;
            }
        }

        /**
         * Takes the background result and publishes configurations and flags into BibleApplication
         * only on success. On every path it clears databaseLoading, so startUpgrade can run again.
         */
        protected void handleResult(InitResult result) {
            if (activityRef.get() == null || result == null) {
                cancel();
                return;
            }
            boolean applied = false;
            try {
                // A failed result resets the flag, so a later startUpgrade is not skipped. Null
                // configurations leave the earlier static values in place.
                if (result.failed) {
                    BibleApplication.darkTheme = false;
                } else {
                    if (result.legacyConfig != null) {
                        BibleApplication.defaultRealmConfig = result.legacyConfig;
                    }
                    if (result.userConfig != null) {
                        BibleApplication.alternateRealmConfig = result.userConfig;
                    }
                    if (result.extrasConfig != null) {
                        BibleApplication.extrasRealmConfig = result.extrasConfig;
                    }
                    BibleApplication.hasRemoteExtras = result.hasUserRealm;
                    BibleApplication.hasExtras = result.hasExtrasRealm;
                    BibleApplication.extrasTextAvailable = result.hasExtrasFlag;
                    applied = true;
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                BibleApplication.darkTheme = false;
            } finally {
                // Cleared on every path because startUpgrade refuses to start while it is true.
                BibleApplication.databaseLoading = false;
                // Even when nothing was applied, the listener is completed on the main thread and
                // the task is cancelled, so a waiting screen is not left open. The method then
                // returns before touching preferences.
                if (!applied) {
                    if (getProgressListener() != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                                    getProgressListener().onComplete();
                                    setProgressListener(null);
                                }
                        );
                    }
                    cancel();
                }
            }
            if (!applied) {
                return;
            }
            // Set only after a successful publish; from then on startUpgrade returns early and
            // does nothing until a failure path resets the flag.
            BibleApplication.darkTheme = true;
            SharedPreferences prefs = getPreferencesCached();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                // isUpgraded and hasundeQazey are written true on every success. The version is
                // written only if none was stored before, so an existing choice is kept.
                editor.putInt("bookTotal", result.bookTotal);
                editor.putBoolean("isUpgraded", true);
                if (result.bookLanguage != null && prefs.getString("lbabesReaping", "").isEmpty()) {
                    editor.putString("lbabesReaping", result.bookLanguage);
                }
                editor.putBoolean("hasundeQazey", true);
                editor.apply();
            }
            if (result.audioLanguage != null) {
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
                if (defaultPrefs != null) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    // The same trimmed locale string goes into both audio preferences. These live
                    // in the default SharedPreferences, not in the preferences returned by
                    // AppUtils.
                    editor.putString("pref_audio_lang", result.audioLanguage.trim());
                    editor.putString("pref_audio_voices", result.audioLanguage.trim());
                    editor.apply();
                }
            }

            // isReinstall restarts the app process through ProcessPhoenix, so the app starts over
            // with the preferences just written.
            if (result.isReinstall) {
                ProcessPhoenix.triggerRebirth(getAppContext().getApplicationContext());
            }
            // onComplete is posted to the main looper and the listener is cleared right after it
            // runs, so the next startUpgrade installs its own.
            if (getProgressListener() != null) {
                new Handler(Looper.getMainLooper()).post(() -> {
                            getProgressListener().onComplete();
                            setProgressListener(null);
                        }
                );
            }
            cancel();
        }
    }

    /**
     * Carries what the background step found to the result step. A null configuration means it was
     * not built and is not published.
     */
    private static class InitResult {

        RealmConfiguration legacyConfig;
        RealmConfiguration userConfig;
        RealmConfiguration extrasConfig;
        boolean hasUserRealm;
        boolean hasExtrasRealm;
        boolean hasExtrasFlag;
        String audioLanguage;
        String bookLanguage;
        /**
         * failed short-circuits handleResult. bookTotal stays 0 when no count could be made.
         */
        boolean failed = false;
        int bookTotal = 0;
        boolean isReinstall;
    }

    /**
     * Used when a language has no resource arrays: parses libros_<lang>.xml from the files
     * directory into the same per-language cache, then filters it the same way
     * getVersesForLanguage does. The file is parsed only while the cached map is empty, and a
     * parse error returns an empty list.
     */
    private ArrayList<ChapterInfo> loadVerseFiles(Context context, String q, String language) {
        if (language == null) return new ArrayList<>();
        if (context == null) context = getAppContextPrivate();

        String sfx = language.toLowerCase();
        Map<Integer, ChapterInfo> chapMap = cachesByLanguage.get(sfx);
        if (chapMap == null) {
            chapMap = new LinkedHashMap<>();
            cachesByLanguage.put(sfx, chapMap);
        }

        // A missing file returns an empty list without adding entries, so the next call tries to
        // load again.
        if (chapMap.isEmpty()) {
            File file = new File(BibleApplication.getFilesPath() + "libros_" + sfx + ".xml");
            if (!file.exists()) return new ArrayList<>();

            // Uses java.nio Files on API 26 and later and FileInputStream before that;
            // try-with-resources closes the stream either way.
            try (InputStream is = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? Files.newInputStream(file.toPath())
                    : new FileInputStream(file)) {

                String suffix = "_" + sfx;
                ArrayList<Integer> verseNumbers = new ArrayList<>();
                ArrayList<Integer> chapterNumbers = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                ArrayList<Integer> colors = new ArrayList<>();
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(is, "UTF-8");
                String currentArray = null;

                // currentArray tracks the named array the parser is inside. Item text goes to one
                // of four parallel lists, chosen by array name plus the "_<lang>" suffix; items of
                // other arrays are ignored. Example: for language "abc", items of
                // "lknowiOzesh_abc" become numbers.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("integer-array".equals(tag) || "string-array".equals(tag)) {
                            currentArray = parser.getAttributeValue(null, "name");
                        } else if ("item".equals(tag) && currentArray != null) {
                            // nextText consumes the item's text and its end tag, so the END_TAG
                            // branch below only sees array end tags.
                            String text = parser.nextText();
                            if (currentArray.equals("lknowiOzesh" + suffix)) {
                                // Integer.parseInt throws on non-numeric text, which abandons the
                                // whole parse through the catch below.
                                verseNumbers.add(Integer.parseInt(text));
                            } else if (currentArray.equals("hucnwhNmgev" + suffix)) {
                                chapterNumbers.add(Integer.parseInt(text));
                            } else if (currentArray.equals("straditiPeyo" + suffix)) {
                                names.add(text);
                            } else if (currentArray.equals("bthroaHqgv" + suffix)) {
                                colors.add(Integer.parseInt(text));
                            }
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("integer-array".equals(tag) || "string-array".equals(tag)) {
                            currentArray = null;
                        }
                    }
                }

                // The four lists are aligned by index and the loop is sized by names, so the other
                // three must be at least as long. A shorter one throws, the catch returns an empty
                // list, and entries already added stay in the cache. Entries are keyed by number,
                // so a repeated number replaces the earlier info.
                for (int i = 0; i < names.size(); i++) {
                    ChapterInfo chapterInfo = new ChapterInfo();
                    chapterInfo.setNumber(verseNumbers.get(i));
                    chapterInfo.setBookId(chapterNumbers.get(i));
                    chapterInfo.setName(names.get(i));
                    chapterInfo.setChapterCount(colors.get(i));
                    chapMap.put(verseNumbers.get(i), chapterInfo);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                return new ArrayList<>();
            }
        }

        // The split point comes from a string resource, with 39 passed as the fallback.
        // "lbacksDjenr" keeps entries numbered up to the split, "hshowJudged" keeps those above
        // it, "kinflammKfviq" keeps all of them and any other key keeps none. Example: with split
        // 39, entry 40 is kept only by "hshowJudged" and "kinflammKfviq". A null q throws
        // NullPointerException at the switch.
        int midpoint = fileHelper.parseIntOr(context.getString(ResIdsC.testament_split), 39);
        ArrayList<ChapterInfo> list = new ArrayList<>();
        for (ChapterInfo ch : chapMap.values()) {
            switch (q) {
                case "lbacksDjenr":
                    if (ch.getNumber() <= midpoint) break;
                    continue;
                case "hshowJudged":
                    if (ch.getNumber() > midpoint) break;
                    continue;
                case "kinflammKfviq":
                    break;
                default:
                    continue;
            }
            list.add(ch);
        }
        return list;
    }

    static ProgressListener getProgressListener() {
        return progressListener;
    }

    static void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Package-level wrappers over the private lazy helpers, used by DatabaseInitTask.
     */
    static Context getAppContext() {
        return getAppContextPrivate();
    }

    private static Context getAppContextPrivate() {
        return BibleApplication.getAppContext();
    }

    static String getCachedVersion() {
        return loadVersion();
    }

    static String getDefaultLanguage() {
        return loadDefaultLanguage();
    }

    static SharedPreferences getPreferencesCached() {
        return getPreferences();
    }

    /**
     * Fills cachedPreferences on the first call. It returns null while no application context
     * exists and tries again on the next call.
     */
    private static SharedPreferences getPreferences() {
        if (cachedPreferences == null) {
            Context context = getAppContextPrivate();
            if (context != null) {
                cachedPreferences = AppUtils.INSTANCE.getPreferences(context);
            }
        }
        return cachedPreferences;
    }

    /**
     * Caches the default_version resource string; it stays null until a context is available.
     */
    private static String loadDefaultLanguage() {
        if (cachedDefaultLanguage == null) {
            Context context = getAppContextPrivate();
            if (context != null) {
                cachedDefaultLanguage = context.getResources().getString(ResIdsC.default_version);
            }
        }
        return cachedDefaultLanguage;
    }

    static int countLocalVersesFor(Context context, String lang) {
        return countLocalVerses(context, lang);
    }

    /**
     * Counts the entries of the "lknowiOzesh_<lang>" integer array, found by name. An empty or
     * null language falls back to the stored version and then to default_version. Returns 0 when
     * no language is found or the resource does not exist. Example: an array of 66 numbers gives
     * 66.
     */
    private static int countLocalVerses(Context context, String language) {
        String lang = language;
        if (lang == null || lang.isEmpty()) {
            SharedPreferences p = AppUtils.INSTANCE.getPreferences(context);
            if (p != null) {
                lang = p.getString("lbabesReaping", context.getString(ResIdsC.default_version));
            }
        }
        if (lang == null) return 0;
        String arrayName = "lknowiOzesh_" + lang.toLowerCase();
        int id = context.getResources().getIdentifier(arrayName, "array", context.getPackageName());
        return id != 0 ? context.getResources().getIntArray(id).length : 0;
    }

    /**
     * Resolves the stored version once, defaulting to default_version. Both preferences and the
     * default language must be available; otherwise it returns null and the next call tries again.
     */
    private static String loadVersion() {
        if (cachedVersion == null) {
            SharedPreferences p = getPreferences();
            String defaultLanguage = loadDefaultLanguage();
            if (p != null && defaultLanguage != null) {
                cachedVersion = p.getString("lbabesReaping", defaultLanguage);
            }
        }
        return cachedVersion;
    }

    /**
     * Cancels any open transaction before closing, so no write is left pending on the instance.
     * Exceptions are only reported. Null or already closed instances are left alone.
     */
    public static void closeRealm(Realm instance, String caller) {
        try {
            if (instance != null && !instance.isClosed()) {
                if (instance.isInTransaction()) {
                    instance.cancelTransaction();
                }
                instance.close();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Matches on the entry's bookId, not on the map key; see findVerseByNumber.
     */
    public ChapterInfo getVerseByNumber(Context ctx, int number) {
        return findVerseByNumber(ctx, number, null);
    }

    /**
     * Scans the language's cached map for the entry whose bookId equals number, loading the map
     * first if it is empty. The language falls back to the stored version, then to
     * default_version. Returns null when nothing matches. findVerseEntry, by contrast, looks up
     * the entry's own number key.
     */
    public synchronized ChapterInfo findVerseByNumber(Context ctx, int number, String language) {
        String lang = language;
        if (lang == null || lang.isEmpty()) {
            SharedPreferences p = fileHelper.getPreferences(ctx);
            if (p != null) {
                lang = p.getString("lbabesReaping", ctx.getString(ResIdsC.default_version));
            }
        }
        String lc = lang != null ? lang.toLowerCase() : null;
        if (lc != null) {
            Map<Integer, ChapterInfo> verses = cachesByLanguage.get(lc);
            if (verses == null || verses.isEmpty()) {
                // Re-entering the synchronized getVersesForLanguage on the same instance works
                // because Java monitors are reentrant. "kinflammKfviq" keeps every entry, but here
                // only the cache fill matters.
                this.getVersesForLanguage(ctx, "kinflammKfviq", lang);
                verses = cachesByLanguage.get(lc);
            }
            if (verses != null) {
                for (Map.Entry<Integer, ChapterInfo> entry : verses.entrySet()) {
                    if (entry.getValue().getBookId() == number) {
                        return entry.getValue();
                    }
                }
            }
        }
        return null;
    }

    public ChapterInfo getVerseEntry(Context ctx, int number) {
        return findVerseEntry(ctx, number, null);
    }

    /**
     * Looks up the map key, which is the entry's own number. A miss calls getVersesForLanguage,
     * which reloads only if the map is empty, and then returns a second lookup or null.
     */
    public synchronized ChapterInfo findVerseEntry(Context ctx, int number, String language) {
        Context context = ctx;
        if (context == null) {
            context = getAppContextPrivate();
        }
        String lang = language;
        if (lang == null || lang.isEmpty()) {
            SharedPreferences p = fileHelper.getPreferences(context);
            if (p != null) {
                lang = p.getString("lbabesReaping", context.getString(ResIdsC.default_version));
            }
        }
        String lc = lang != null ? lang.toLowerCase() : null;
        if (lc != null) {
            Map<Integer, ChapterInfo> verses = cachesByLanguage.get(lc);
            if (verses != null && verses.containsKey(number)) {
                return verses.get(number);
            }
            getVersesForLanguage(context, "kinflammKfviq", lang);
            Map<Integer, ChapterInfo> reloaded = cachesByLanguage.get(lc);
            if (reloaded != null) {
                return reloaded.get(number);
            }
        }
        return null;
    }

    public ArrayList<ChapterInfo> getVerses(Context ctx, String q) {
        return getVersesForLanguage(ctx, q, null);
    }

    /**
     * Returns the book list for a language filtered by q. On first use it builds the per-language
     * cache from four resource arrays named with the "_<lang>" suffix. When the number array is
     * missing, the XML file loader is used instead.
     */
    public synchronized ArrayList<ChapterInfo> getVersesForLanguage(Context ctx, String q, String language) {
        Context context = ctx;
        if (context == null) {
            context = getAppContextPrivate();
        }
        String lang = language;
        if (lang == null || lang.isEmpty()) {
            SharedPreferences p = fileHelper.getPreferences(context);
            if (p != null) {
                lang = p.getString("lbabesReaping", context.getString(ResIdsC.default_version));
            }
        }
        String lc = lang != null ? lang.toLowerCase() : null;
        if (lc == null) return new ArrayList<>();

        Map<Integer, ChapterInfo> chapMap = cachesByLanguage.get(lc);
        // The empty map is registered before loading, so later calls share it. A language with no
        // data keeps an empty entry and tries to load again next time.
        if (chapMap == null) {
            chapMap = new LinkedHashMap<>();
            cachesByLanguage.put(lc, chapMap);
        }

        if (chapMap.isEmpty()) {
            String sfx = "_" + lc;
            int recsId = context.getResources().getIdentifier("lknowiOzesh" + sfx, "array", context.getPackageName());
            int chapsId = context.getResources().getIdentifier("hucnwhNmgev" + sfx, "array", context.getPackageName());
            int namesId = context.getResources().getIdentifier("straditiPeyo" + sfx, "array", context.getPackageName());
            int colorsId = context.getResources().getIdentifier("bthroaHqgv" + sfx, "array", context.getPackageName());

            // Only the number array is checked. The other three must exist as well, because
            // getIntArray or getStringArray with id 0 throws Resources.NotFoundException.
            if (recsId == 0) {
                return loadVerseFiles(context, q, lang);
            }

            int[] recs = context.getResources().getIntArray(recsId);
            int[] chaps = context.getResources().getIntArray(chapsId);
            String[] names = context.getResources().getStringArray(namesId);
            int[] colors = context.getResources().getIntArray(colorsId);

            // The arrays are aligned by index and the loop is sized by names. Each entry is keyed
            // by its number, so when a number repeats only the last entry is kept.
            for (int i = 0; i < names.length; i++) {
                ChapterInfo chapterInfo = new ChapterInfo();
                chapterInfo.setNumber(recs[i]);
                chapterInfo.setBookId(chaps[i]);
                chapterInfo.setName(names[i]);
                chapterInfo.setChapterCount(colors[i]);
                chapMap.put(recs[i], chapterInfo);
            }
        }

        int midpoint = fileHelper.parseIntOr(context.getString(ResIdsC.testament_split), 39);
        ArrayList<ChapterInfo> result = new ArrayList<>();
        for (ChapterInfo ch : chapMap.values()) {
            switch (q) {
                case "lbacksDjenr":
                    if (ch.getNumber() <= midpoint) break;
                    continue;
                case "hshowJudged":
                    if (ch.getNumber() > midpoint) break;
                    continue;
                case "kinflammKfviq":
                    break;
                default:
                    continue;
            }
            result.add(ch);
        }
        // Shuffling applies only to the returned list, so the cached order stays the resource
        // order. A list returned directly from loadVerseFiles on the first XML load is not
        // shuffled.
        if (BibleApplication.shuffleEnabled && !BibleApplication.shuffleLocked) {
            Collections.shuffle(result);
        }
        return result;
    }

    /**
     * Returns the mark, flag and note for one verse, preferring AdConfigStore and caching a
     * database hit there. A verse with no user row returns null and is not cached, so the next
     * call queries it again.
     */
    public VerseDetail getVerseMark(int book, int chapter, int verse) {
        AdConfigStore cache = AdConfigStore.INSTANCE;
        if (cache.contains(book, chapter, verse)) {
            return cache.get(book, chapter, verse);
        }
        Realm realm = null;
        try {
            realm = BibleApplication.getRealmForName("user");
            if (realm == null || realm.isClosed()) return null;
            BookmarkEntity rate = realm.where(BookmarkEntity.class)
                    .equalTo("obedienTenons", book)
                    .equalTo("tabernacIncrease", chapter)
                    .equalTo("continualWildernes", verse).findFirst();
            if (rate == null) return null;
            VerseDetail detail = new VerseDetail(rate.getMark(), rate.isFlagged(), rate.getNote(), rate.getNoteDate());
            cache.put(book, chapter, verse, detail);
            return detail;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
    }

    /**
     * Returns getChapterCount of the entry found by its number key, or 0 when no entry is found.
     */
    public int getVerseColor(Context context, int chapterId) {
        return getVerseColorFor(context, chapterId, null);
    }

    public int getVerseColorFor(Context context, int chapterId, String language) {
        ChapterInfo ch = findVerseEntry(context, chapterId, language);
        return ch != null ? ch.getChapterCount() : 0;
    }

    /**
     * Returns the chapter-level text, stored as the ExtraTextEntity row with verse 0, or null.
     * Requires both hasExtras and extrasTextAvailable. A passed open Realm is reused and left
     * open; a Realm opened here is closed.
     */
    public String getExtraText(int book, int chapter, Realm extrasRealm) {
        if (!BibleApplication.hasExtras || !BibleApplication.extrasTextAvailable) return null;
        Realm realm = extrasRealm;
        boolean openedLocally = false;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealmForName("extras");
                openedLocally = true;
            }
            if (realm != null && !realm.isClosed()) {
                ExtraTextEntity extraText = realm.where(ExtraTextEntity.class)
                        .equalTo("obedienTenons", book)
                        .equalTo("tabernacIncrease", chapter)
                        .equalTo("continualWildernes", 0).findFirst();
                return extraText != null ? extraText.getText() : null;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (openedLocally && realm != null) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
        return null;
    }

    /**
     * Runs importPreferredVersion on a new plain thread. A null context falls back to the
     * application context; null preferences make the worker return at once.
     */
    public void importPreferencesAsync(Context context, SharedPreferences preferences) {
        Context actx = context;
        if (actx == null) {
            actx = BibleApplication.getAppContext();
        }
        final SharedPreferences finalPrefs = preferences;
        final Context finalCtx = actx;
        new Thread(() -> BibleRepository.this.importPreferredVersion(finalPrefs, finalCtx)).start();
    }

    /**
     * Maps verse number to ExtraTextEntity text for one chapter, with the same gate as
     * getExtraText. A later row with the same verse overwrites an earlier one, and verse 0 is
     * included when present.
     */
    private Map<Integer, String> loadExtraTexts(int book, int chapter, Realm external) {
        Map<Integer, String> map = new HashMap<>();
        if (!BibleApplication.hasExtras || !BibleApplication.extrasTextAvailable) return map;
        Realm realm = external;
        boolean opened = false;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealmForName("extras");
                opened = true;
            }
            if (realm == null || realm.isClosed()) return map;
            RealmResults<ExtraTextEntity> results = realm.where(ExtraTextEntity.class)
                    .equalTo("obedienTenons", book)
                    .equalTo("tabernacIncrease", chapter).findAll();
            for (ExtraTextEntity et : results) {
                map.put(et.getVerse(), et.getText());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (opened && realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
        return map;
    }

    /**
     * Reads per-verse ExtraEntity text, opening and closing its own Realm on each call. It checks
     * hasExtras only, not extrasTextAvailable.
     */
    public String getExtraTextValue(int book, int chapter, int verse) {
        if (!BibleApplication.hasExtras) return null;
        Realm realm = null;
        try {
            realm = BibleApplication.getRealmForName("extras");
            if (realm == null || realm.isClosed()) return null;
            ExtraEntity extra = realm.where(ExtraEntity.class)
                    .equalTo("obedienTenons", book)
                    .equalTo("tabernacIncrease", chapter)
                    .equalTo("continualWildernes", verse).findFirst();
            return extra != null ? extra.getText() : null;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
    }

    /**
     * Maps verse number to VerseDetail for one chapter from the user Realm. An error keeps
     * whatever was collected so far, possibly nothing.
     */
    private Map<Integer, VerseDetail> loadVerseMarks(int book, int chapter, Realm existing) {
        Map<Integer, VerseDetail> rates = new HashMap<>();
        Realm realm = existing;
        boolean opened = false;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealmForName("user");
                opened = true;
            }
            if (realm != null) {
                RealmResults<BookmarkEntity> results = realm.where(BookmarkEntity.class)
                        .equalTo("obedienTenons", book)
                        .equalTo("tabernacIncrease", chapter).findAll();
                for (BookmarkEntity rate : results) {
                    rates.put(rate.getVerse(),
                            new VerseDetail(rate.getMark(), rate.isFlagged(), rate.getNote(), rate.getNoteDate()));
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (opened && realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
        return rates;
    }

    /**
     * Same shape as loadExtraTexts, but it reads ExtraEntity rows and checks only hasExtras.
     */
    public Map<Integer, String> loadExtraMap(int book, int chapter, Realm existing) {
        Map<Integer, String> map = new HashMap<>();
        if (!BibleApplication.hasExtras) return map;
        Realm realm = existing;
        boolean opened = false;
        try {
            if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealmForName("extras");
                opened = true;
            }
            if (realm == null || realm.isClosed()) return map;
            RealmResults<ExtraEntity> results = realm.where(ExtraEntity.class)
                    .equalTo("obedienTenons", book)
                    .equalTo("tabernacIncrease", chapter).findAll();
            for (ExtraEntity extra : results) {
                map.put(extra.getVerse(), extra.getText());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (opened && realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
        return map;
    }

    /**
     * Reads ExtraEntity rows from the Realm named "extrasSecundaria", gated on hasSecondary. It
     * always opens and closes its own instance.
     */
    public Map<Integer, String> getExtrasSecondary(int book, int chapter) {
        Map<Integer, String> map = new HashMap<>();
        if (!BibleApplication.hasSecondary) return map;
        Realm realm = null;
        try {
            realm = BibleApplication.getRealmForName("extrasSecundaria");
            if (realm == null || realm.isClosed()) return map;
            RealmResults<ExtraEntity> results = realm.where(ExtraEntity.class)
                    .equalTo("obedienTenons", book)
                    .equalTo("tabernacIncrease", chapter).findAll();
            for (ExtraEntity extra : results) {
                map.put(extra.getVerse(), extra.getText());
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
        return map;
    }

    /**
     * Builds the display rows for one chapter: the base verses, then for each verse the user's
     * mark, flag and note, the extra text styled as HTML and the secondary extra text. Missing or
     * closed Realms are opened here and flagged for closing in finally; passed Realms stay open.
     * Returns an empty list when no base verses are found and null on an exception.
     */
    public ArrayList<VerseItem> getVerseList(Context ctx, int book, int chapter, String q,
                                             Realm bibleRealm, Realm extrasRealm, Realm userRealm) {
        Context context = ctx;
        if (context == null) {
            context = BibleApplication.getAppContext();
        }
        Realm realm = bibleRealm;
        Realm ext = extrasRealm;
        Realm user = userRealm;
        boolean closeExt = false, closeUser = false, closeReal = false;
        try {
            if (extrasRealm == null || extrasRealm.isClosed()) {
                ext = BibleApplication.getRealmForName("extras");
                closeExt = true;
            }
            if (userRealm == null || userRealm.isClosed()) {
                user = BibleApplication.getRealmForName("user");
                closeUser = true;
            }
            if (bibleRealm == null || bibleRealm.isClosed()) {
                SharedPreferences p = getPreferences();
                if (p != null) {
                    realm = BibleApplication.getRealmForName(p.getString("lbabesReaping", loadDefaultLanguage()));
                    closeReal = true;
                }
            }
            ArrayList<VerseItem> baseVerses;
            // "DecreeBroke" lists the whole chapter through the given Bible Realm. Any other q is
            // a search string, and only matching verses come back, already carrying highlight
            // markup. A null q makes the normalizing step in searchVerses throw, and this method
            // then returns null.
            if (q != null && q.equals("DecreeBroke")) {
                baseVerses = loadVerseDetails(context, book, chapter, ".verses", realm);
            } else {
                baseVerses = searchVerses(context, book, chapter, q);
            }
            // With no base verses the user and extras Realms are never queried.
            if (baseVerses.isEmpty()) return new ArrayList<>();

            ArrayList<VerseItem> finalList = new ArrayList<>();
            System.currentTimeMillis();
            Map<Integer, VerseDetail> rates = (user != null && !user.isClosed())
                    ? loadVerseMarks(book, chapter, user)
                    : new HashMap<>();
            System.currentTimeMillis();
            Map<Integer, String> extrasPrimary = (ext != null && !ext.isClosed())
                    ? loadExtraTexts(book, chapter, ext)
                    : new HashMap<>();
            System.currentTimeMillis();
            // Both extra maps come from the same extras Realm; the primary one additionally needs
            // extrasTextAvailable.
            Map<Integer, String> extrasSecondary = (ext != null && !ext.isClosed())
                    ? loadExtraMap(book, chapter, ext)
                    : new HashMap<>();

            for (int i = 0; i < baseVerses.size(); i++) {
                VerseItem verse = new VerseItem();
                VerseItem srcVerse = baseVerses.get(i);
                verse.setBook(book);
                verse.setChapter(chapter);
                int number = srcVerse.getVerse();
                verse.setVerse(number);
                verse.setText(srcVerse.getText());
                // formattedText is the HTML-rendered form of the same text, so the highlight spans
                // in search results show as colors.
                verse.setFormattedText(Html.fromHtml(srcVerse.getText()));

                VerseDetail rate;
                // The in-memory store takes priority over the rows just read, so changes from
                // saveVerseMark, toggleVerseFlag or saveNote show at once. Database rows fill the
                // store for verses it does not hold.
                if (verseStateStore.contains(book, chapter, number)) {
                    rate = verseStateStore.get(book, chapter, number);
                } else {
                    rate = rates.get(number);
                    if (rate != null) {
                        verseStateStore.put(book, chapter, number, rate);
                    }
                }
                if (rate != null) {
                    verse.setMark(rate.getMark());
                    verse.setFlagged(rate.isFlagged());
                    verse.setNote(rate.getNote());
                    verse.setNoteDate(rate.getNoteDate());
                }

                String extraText = extrasPrimary.get(number);
                if (extraText != null) {
                    verse.setExtraText(extraText);
                    // Each link is wrapped in bold before rendering. Example: <a href='x'>y</a>
                    // becomes <b><a href='x'>y</a></b>. extraText keeps the unstyled original.
                    String styled = extraText.replaceAll("<a ", "<b><a ").replaceAll("</a>", "</a></b>");
                    verse.setFormattedExtraText(Html.fromHtml(styled));
                }

                String secondary = extrasSecondary.get(number);
                if (secondary != null) {
                    verse.setSecondaryText(secondary);
                }

                finalList.add(verse);
            }
            return finalList;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            if (closeUser && user != null && !user.isClosed()) {
                closeRealm(user, AppUtils.currentMethodName());
            }
            if (closeExt && ext != null && !ext.isClosed()) {
                closeRealm(ext, AppUtils.currentMethodName());
            }
            if (closeReal && realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
    }

    /**
     * Picks a daily verse from those shown the fewest times, chooses randomly among ties and
     * resolves the text in the Bible Realm. With updateShowCount the chosen row's count is
     * increased in its own transaction, so repeated calls rotate through the least-shown set.
     */
    public VerseItem findRandomVerse(Context ctx, Realm bibleRealm, Realm dailyRealm, boolean updateShowCount) {
        Context context = ctx;
        if (context == null) {
            context = getAppContextPrivate();
        }
        boolean closeDaily = false;
        VerseItem verse = null;
        Realm daily = dailyRealm;
        try {
            if (dailyRealm == null || dailyRealm.isClosed()) {
                daily = BibleApplication.getRealmForName("daily");
                closeDaily = true;
            }
            if (daily != null) {
                // Sorting ascending and taking the first row gives the minimum count, and every
                // row with that count is a candidate. Example: counts 0, 0 and 2 give two
                // candidates, each picked with chance one half.
                DailyEntity least = daily.where(DailyEntity.class).sort("mountainDisobedi", Sort.ASCENDING).findFirst();
                if (least != null) {
                    int minimalCount = least.getShowCount();
                    RealmResults<DailyEntity> candidates = daily.where(DailyEntity.class)
                            .equalTo("mountainDisobedi", minimalCount).findAll();
                    DailyEntity picked;
                    int dailyId;
                    if (!candidates.isEmpty()
                            && (picked = candidates.get(new Random().nextInt(candidates.size()))) != null) {
                        int book = picked.getBook();
                        int chapter = picked.getChapter();
                        int verseNumber = picked.getVerse();
                        dailyId = picked.getId();
                        verse = findVerseDetail(context, book, chapter, verseNumber, "", bibleRealm);
                    } else {
                        dailyId = 0;
                    }
                    // The row is fetched again by id, and it is incremented only when the verse
                    // was resolved. A failed write is cancelled and rethrown to the outer catch.
                    if (verse != null && updateShowCount) {
                        DailyEntity shown = daily.where(DailyEntity.class).equalTo("foldingMahalale", dailyId).findFirst();
                        if (shown != null) {
                            daily.beginTransaction();
                            try {
                                shown.setShowCount(shown.getShowCount() + 1);
                                daily.commitTransaction();
                            } catch (Exception e) {
                                daily.cancelTransaction();
                                throw e;
                            }
                        }
                    }
                }
            }
            // A missing verse is retried recursively with the daily Realm that is now open, so the
            // nested call neither reopens nor closes it. randomVerseAttempts is a static counter
            // that only a success resets, so consecutive failures allow at most ten attempts, and
            // once the limit is reached later failing calls do not retry.
            if (verse == null) {
                BibleApplication.randomVerseAttempts++;
                if (BibleApplication.randomVerseAttempts < 10) {
                    verse = findRandomVerse(context, bibleRealm, daily, updateShowCount);
                }
            } else {
                BibleApplication.randomVerseAttempts = 0;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (daily != null && daily.isInTransaction()) {
                daily.cancelTransaction();
            }
            // On an exception any open transaction is cancelled, and the verse found so far,
            // possibly null, is returned.
            return verse;
        } finally {
            if (closeDaily && daily != null) {
                closeRealm(daily, AppUtils.currentMethodName());
            }
        }
        return verse;
    }

    /**
     * Chooses the verse stored under "qjointRests". When "zoppresFalse" is non-empty, the verse
     * named in the existing record is reloaded; otherwise a random daily verse is drawn and its
     * show count increased. The result is written back as a pipe-separated record.
     */
    private void importPreferredVersion(SharedPreferences preferences, Context context) {
        if (preferences == null) return;
        String dbfn = preferences.getString("lbabesReaping",
                context.getResources().getString(ResIdsC.default_version));
        Realm realm = null;
        try {
            // The Realm is opened for the stored version and handed to the lookups below, so they
            // reuse it. It is closed directly in finally.
            realm = BibleApplication.getRealmForName(dbfn);
            if (realm == null) return;

            VerseItem form;
            if (!preferences.getString("zoppresFalse", "").isEmpty()) {
                String qr = preferences.getString("qjointRests", "");
                // Fields 1, 2 and 3 of the stored record are book, chapter and verse, the same
                // order used when writing below. 1 is passed as the parse fallback for each.
                String[] fi = qr.split("\\|");
                if (fi.length > 1) {
                    form = findVerseDetail(context,
                            fileHelper.parseIntOr(fi[1], 1),
                            fileHelper.parseIntOr(fi[2], 1),
                            fileHelper.parseIntOr(fi[3], 1),
                            "", realm);
                    // The flag is cleared only after a stored verse was reloaded, so the next run
                    // draws a random verse.
                    preferences.edit().putString("zoppresFalse", "").apply();
                } else {
                    form = findRandomVerse(context, realm, null, true);
                }
            } else {
                form = findRandomVerse(context, realm, null, true);
            }

            if (form != null) {
                // getVerseByNumber matches on bookId, so the verse's book number finds the
                // ChapterInfo whose getBookId equals it. That entry's own number then supplies the
                // color lookup and field 0.
                ChapterInfo chapter = getVerseByNumber(context, form.getBook());
                if (chapter != null) {
                    if (form.getText() != null && !form.getText().isEmpty()) {
                        String verseText = form.getText();
                        String verseTitle = chapter.getName();
                        int num = form.getVerse();
                        int b = form.getChapter();
                        int bookId = chapter.getNumber();
                        int bookColor = getVerseColor(context, chapter.getNumber());
                        int randomImageId = ImageUtils.INSTANCE.randomBackgroundId(context);

                        // Nine fields: number, bookId, chapter, verse, background image id, color,
                        // title, text and a trailing 1. Example: number 40, bookId 40, chapter 3
                        // and verse 16 give a record starting "40|40|3|16|".
                        String detailsApp = bookId + "|"
                                + chapter.getBookId() + "|"
                                + b + "|"
                                + num + "|"
                                + randomImageId + "|"
                                + bookColor + "|"
                                + verseTitle + "|"
                                + verseText + "|1";
                        preferences.edit().putString("qjointRests", detailsApp).apply();
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }

    /**
     * Inserts a new user row with the next id from countUserRecords and mirrors the values into
     * AdConfigStore. Realm inserts need an open write transaction, which the callers'
     * executeTransactionAsync bodies provide. Returns true only when the insert ran.
     */
    private boolean saveVerseRecord(int book, int chapter, int verse, boolean flagged, int mark,
                                    String note, String noteDate, Realm user) {
        boolean success = false;
        Realm realm = user;
        boolean closeUser = false;
        try {
            if (user == null || user.isClosed()) {
                realm = BibleApplication.getRealmForName("user");
                closeUser = true;
            }
            BookmarkEntity rate = new BookmarkEntity();
            rate.setId(countUserRecords(realm));
            rate.setBook(book);
            rate.setChapter(chapter);
            rate.setVerse(verse);
            rate.setMark(mark);
            rate.setFlagged(flagged);
            rate.setNote(note);
            rate.setNoteDate(noteDate);
            if (realm != null) {
                realm.insert(rate);
                success = true;
                AdConfigStore.INSTANCE.update(book, chapter, verse, mark, flagged,
                        note != null ? note : "",
                        noteDate != null ? noteDate : "");
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (realm != null && realm.isInTransaction()) {
                realm.cancelTransaction();
            }
        } finally {
            if (closeUser && realm != null) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
        return success;
    }

    /**
     * Returns the highest id plus one, or 1 when there are no rows. Example: a highest id of 41
     * gives 42. Returns 0 when no user Realm could be opened or the query throws.
     */
    private int countUserRecords(Realm user) {
        int nextId = 1;
        boolean closeUser = false;
        Realm realm = user;
        try {
            if (user == null || user.isClosed()) {
                realm = BibleApplication.getRealmForName("user");
                closeUser = true;
            }
            if (realm != null) {
                BookmarkEntity maxRate = realm.where(BookmarkEntity.class)
                        .sort("burdenMinist", Sort.DESCENDING).findFirst();
                if (maxRate != null) {
                    nextId = 1 + maxRate.getId();
                }
            } else {
                nextId = 0;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return 0;
        } finally {
            if (closeUser && realm != null) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
        return nextId;
    }

    /**
     * Finds the chapter's verses that contain the query in either text field and wraps each
     * occurrence in a colored span. Matching uses accent-stripped, lowercased copies of the query
     * and of each verse, while the tags go into the original text at the same offsets.
     */
    private ArrayList<VerseItem> searchVerses(Context context, int book, int chapter, String searchQuery) {
        ArrayList<VerseItem> results = new ArrayList<>();
        SharedPreferences prefs = getPreferences();
        if (prefs == null) return results;

        Context ctx = (context == null) ? getAppContextPrivate() : context;
        Realm realm = null;

        // NFKD splits accented letters into a base letter plus combining marks, which the regex
        // then removes. Example: "Éxodo" becomes "exodo".
        String normalizedQuery = Normalizer.normalize(searchQuery, Normalizer.Form.NFKD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .toLowerCase();
        StringBuilder normalizedQueryBuilder = new StringBuilder(normalizedQuery);
        String queryString = normalizedQueryBuilder.toString();
        try {
            String dbfn = prefs.getString("lbabesReaping", loadDefaultLanguage());
            realm = BibleApplication.getRealmForName(dbfn);
            RealmResults<BookVerseEntity> rezults = null;

            if (realm != null && !realm.isClosed()) {
                // The database filter checks both text fields with the normalized query. A
                // returned verse that the local accent-stripped check does not match keeps count
                // at 0 and is dropped.
                rezults = realm.where(BookVerseEntity.class)
                        .equalTo("obedienTenons", book)
                        .equalTo("tabernacIncrease", chapter)
                        .and()
                        .beginGroup()
                        .contains("vbpweEntered", queryString, Case.INSENSITIVE)
                        .or()
                        .contains("preserveKidneys", queryString, Case.INSENSITIVE)
                        .endGroup()
                        .findAll();
            }

            int queryLength = searchQuery.length();
            // Both colors are masked to their low 24 bits, dropping alpha, before being written as
            // hex into the span and font tags.
            String mostHex = Integer.toHexString(fileHelper.getThemeColor(ctx, "inbeAupb") & 0xFFFFFF);
            String mic = Integer.toHexString(ContextCompat.getColor(ctx, ResIdsU.highlight_background) & 0xFFFFFF);
            String despre = "<span style='background-color:#" + mic + "'><font color='#" + mostHex + "'>";
            // Each inserted highlight shifts later match offsets by the opening tag plus "</font></span>".
            int numberExtra = despre.length() + 14;
            if (rezults != null && !rezults.isEmpty()) {
                for (BookVerseEntity verse : rezults) {
                    String f = verse.getText();
                    String s = Normalizer.normalize(f, Normalizer.Form.NFKD)
                            .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                            .toLowerCase();

                    StringBuilder ss = new StringBuilder(f);
                    int count = 0;
                    int lastIndex = -1;
                    for (;;) {
                        // Each search resumes after the previous match, so occurrences never
                        // overlap. Example: query "lo" in "lolo" matches at 0 and 2. The second
                        // pair of tags goes in at 2 + numberExtra and 4 + numberExtra, because the
                        // first pair added numberExtra characters before them.
                        lastIndex = s.indexOf(queryString, lastIndex < 0 ? 0 : lastIndex + queryLength);
                        if (lastIndex == -1) break;
                        if (count == 0) {
                            // The closing tag goes in first, so inserting the opening tag
                            // afterwards does not shift its position.
                            ss.insert(lastIndex + queryLength, "</font></span>");
                            ss.insert(lastIndex, despre);
                        } else {
                            ss.insert(lastIndex + queryLength + (numberExtra * count), "</font></span>");
                            ss.insert(lastIndex + (numberExtra * count), despre);
                        }
                        count++;
                    }
                    if (count > 0) {
                        String highlighted = ss.toString();
                        VerseItem item = new VerseItem();
                        item.setVerse(verse.getVerse());
                        item.setChapter(verse.getChapter());
                        item.setBook(verse.getBook());
                        item.setText(highlighted);
                        results.add(item);
                    }
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
        return results;
    }

    /**
     * Runs inside a write transaction on the given Realm. An existing row toggles: a mark of 0
     * takes the new value, and any other mark goes back to 0. Example: mark 3 on a row holding 0
     * stores 3; a second call stores 0 whatever mark is passed. A missing row is created with the
     * given mark.
     */
    private void updateVerseMark(int book, int chapter, int verse, int mark, Realm user) {
        BookmarkEntity rate = user.where(BookmarkEntity.class)
                .equalTo("obedienTenons", book)
                .equalTo("tabernacIncrease", chapter)
                .equalTo("continualWildernes", verse).findFirst();
        if (rate != null) {
            int currentRate = rate.getMark();
            rate.setMark(currentRate == 0 ? mark : 0);
        } else {
            saveVerseRecord(book, chapter, verse, false, mark, "", "", user);
        }
    }

    /**
     * Sets the flag on an existing row. A missing row is created flagged, whatever the flagged
     * argument says.
     */
    private void updateVerseFlag(int book, int chapter, int verse, boolean flagged, Realm user) {
        BookmarkEntity rate = user.where(BookmarkEntity.class)
                .equalTo("obedienTenons", book)
                .equalTo("tabernacIncrease", chapter)
                .equalTo("continualWildernes", verse).findFirst();
        if (rate != null) {
            rate.setFlagged(flagged);
        } else {
            saveVerseRecord(book, chapter, verse, true, 0, "", "", user);
        }
    }

    /**
     * Overwrites the note and date; if the row is missing, it is created with mark 0 and no flag.
     */
    private void updateVerseText(int book, int chapter, int verse, String note, String noteDate, Realm user) {
        BookmarkEntity rate = user.where(BookmarkEntity.class)
                .equalTo("obedienTenons", book)
                .equalTo("tabernacIncrease", chapter)
                .equalTo("continualWildernes", verse).findFirst();
        if (rate != null) {
            rate.setNote(note);
            rate.setNoteDate(noteDate);
        } else {
            saveVerseRecord(book, chapter, verse, false, 0, note, noteDate, user);
        }
    }

    /**
     * Shown by startUpgrade when no listener is there to report progress.
     */
    private void showLoadingToast() {
        fileHelper.showToast(getAppContextPrivate(),
                getAppContextPrivate().getString(ResIdsC.loading_data),
                Toast.LENGTH_LONG, Gravity.BOTTOM);
    }

    /**
     * Lists the verses whose user row has "sacrifiEgypt" set. Rows are grouped by book and chapter
     * so each chapter's verses are fetched once, and the output follows HashMap iteration order,
     * not book order. Each hit also refreshes AdConfigStore.
     */
    public ArrayList<VerseItem> loadBookmarks(Context context, String dbfn) {
        ArrayList<VerseItem> bookmarks = new ArrayList<>();
        Context ctx = (context == null) ? getAppContextPrivate() : context;
        Realm user = null;
        Realm enumeration = null;
        try {
            user = BibleApplication.getRealmForName("user");
            // dbfn takes text from the secondary Bible only when it equals that name; any other
            // value uses the stored version.
            if (ctx.getResources().getString(ResIdsC.secondary_bible).equals(dbfn)) {
                enumeration = BibleApplication.getRealmForName(ctx.getResources().getString(ResIdsC.secondary_bible));
            } else if (getPreferences() != null) {
                enumeration = BibleApplication.getRealmForName(getPreferences().getString("lbabesReaping", loadDefaultLanguage()));
            }
            // If either Realm is missing, an empty list is returned; finally still closes
            // whichever one opened.
            if (user == null || user.isClosed() || enumeration == null || enumeration.isClosed()) {
                return bookmarks;
            }
            RealmResults<BookmarkEntity> rates = user.where(BookmarkEntity.class)
                    .equalTo("sacrifiEgypt", Boolean.TRUE).findAll();
            if (rates == null || rates.isEmpty()) return bookmarks;

            Map<String, List<BookmarkEntity>> groups = new HashMap<>();
            for (BookmarkEntity rate : rates) {
                // Example key: book 1, chapter 3 gives "1_3".
                String key = rate.getBook() + "_" + rate.getChapter();
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(rate);
            }

            for (Map.Entry<String, List<BookmarkEntity>> entry : groups.entrySet()) {
                List<BookmarkEntity> markList = entry.getValue();
                int book = markList.get(0).getBook();
                int chapter = markList.get(0).getChapter();
                RealmResults<BookVerseEntity> verses = enumeration.where(BookVerseEntity.class)
                        .equalTo("obedienTenons", book)
                        .equalTo("tabernacIncrease", chapter).findAll();
                Map<Integer, BookVerseEntity> verseMap = new HashMap<>();
                for (BookVerseEntity v : verses) {
                    verseMap.put(v.getVerse(), v);
                }
                for (BookmarkEntity rate : markList) {
                    BookVerseEntity sourceVerse = verseMap.get(rate.getVerse());
                    // Rows whose verse has no text in this version are skipped.
                    if (sourceVerse == null) continue;
                    VerseItem verse = new VerseItem();
                    verse.setId(sourceVerse.getId());
                    verse.setVerse(sourceVerse.getVerse());
                    verse.setChapter(sourceVerse.getChapter());
                    verse.setBook(sourceVerse.getBook());
                    verse.setText(sourceVerse.getText());
                    verse.setFormattedText(Html.fromHtml(sourceVerse.getText()));
                    AdConfigStore.INSTANCE.put(book, chapter, rate.getVerse(),
                            new VerseDetail(rate.getMark(), rate.isFlagged(), rate.getNote(), rate.getNoteDate()));
                    bookmarks.add(verse);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (user != null && !user.isClosed()) {
                closeRealm(user, AppUtils.currentMethodName());
            }
            if (enumeration != null && !enumeration.isClosed()) {
                closeRealm(enumeration, AppUtils.currentMethodName());
            }
        }
        return bookmarks;
    }

    /**
     * True when any user row has a non-empty "salvatioOffering"; errors count as false.
     */
    public boolean isUserDataPresent() {
        Realm old = null;
        try {
            old = BibleApplication.getRealmForName("user");
            if (old == null || old.isClosed()) return false;
            return old.where(BookmarkEntity.class)
                    .notEqualTo("salvatioOffering", "").count() > 0L;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return false;
        } finally {
            if (old != null && !old.isClosed()) {
                closeRealm(old, AppUtils.currentMethodName());
            }
        }
    }

    /**
     * Same flow as loadBookmarks, for rows whose "salvatioOffering" is not empty. Rows whose
     * getNote is empty are also skipped in memory.
     */
    public ArrayList<VerseItem> loadNotes(Context context, String dbfn) {
        ArrayList<VerseItem> verseNotes = new ArrayList<>();
        Context ctx = (context == null) ? getAppContextPrivate() : context;
        Realm user = null;
        Realm enumeration = null;
        try {
            user = BibleApplication.getRealmForName("user");
            if (ctx.getResources().getString(ResIdsC.secondary_bible).equals(dbfn)) {
                enumeration = BibleApplication.getRealmForName(ctx.getResources().getString(ResIdsC.secondary_bible));
            } else if (getPreferences() != null) {
                enumeration = BibleApplication.getRealmForName(getPreferences().getString("lbabesReaping", loadDefaultLanguage()));
            }
            if (user == null || user.isClosed() || enumeration == null || enumeration.isClosed()) {
                return verseNotes;
            }
            RealmResults<BookmarkEntity> rates = user.where(BookmarkEntity.class)
                    .notEqualTo("salvatioOffering", "").findAll();
            if (rates == null || rates.isEmpty()) return verseNotes;

            Map<String, List<BookmarkEntity>> groups = new HashMap<>();
            for (BookmarkEntity rate : rates) {
                if (rate.getNote().isEmpty()) continue;
                String key = rate.getBook() + "_" + rate.getChapter();
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(rate);
            }

            for (Map.Entry<String, List<BookmarkEntity>> entry : groups.entrySet()) {
                List<BookmarkEntity> noteList = entry.getValue();
                int book = noteList.get(0).getBook();
                int chapter = noteList.get(0).getChapter();
                RealmResults<BookVerseEntity> verses = enumeration.where(BookVerseEntity.class)
                        .equalTo("obedienTenons", book)
                        .equalTo("tabernacIncrease", chapter).findAll();
                Map<Integer, BookVerseEntity> verseMap = new HashMap<>();
                for (BookVerseEntity v : verses) {
                    verseMap.put(v.getVerse(), v);
                }
                for (BookmarkEntity rate : noteList) {
                    BookVerseEntity sourceVerse = verseMap.get(rate.getVerse());
                    if (sourceVerse == null) continue;
                    VerseItem verse = new VerseItem();
                    verse.setId(sourceVerse.getId());
                    verse.setVerse(sourceVerse.getVerse());
                    verse.setChapter(sourceVerse.getChapter());
                    verse.setBook(sourceVerse.getBook());
                    verse.setText(sourceVerse.getText());
                    verse.setFormattedText(Html.fromHtml(sourceVerse.getText()));
                    AdConfigStore.INSTANCE.put(book, chapter, rate.getVerse(),
                            new VerseDetail(rate.getMark(), rate.isFlagged(), rate.getNote(), rate.getNoteDate()));
                    verseNotes.add(verse);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (user != null && !user.isClosed()) {
                closeRealm(user, AppUtils.currentMethodName());
            }
            if (enumeration != null && !enumeration.isClosed()) {
                closeRealm(enumeration, AppUtils.currentMethodName());
            }
        }
        return verseNotes;
    }

    /**
     * Same flow as loadBookmarks, for rows whose "angelsUnpuni" is not 0.
     */
    public ArrayList<VerseItem> loadMarkedVerses(Context context, String dbfn) {
        ArrayList<VerseItem> markedVerses = new ArrayList<>();
        Context ctx = (context == null) ? getAppContextPrivate() : context;
        Realm user = null;
        Realm enumeration = null;
        try {
            user = BibleApplication.getRealmForName("user");
            if (ctx.getResources().getString(ResIdsC.secondary_bible).equals(dbfn)) {
                enumeration = BibleApplication.getRealmForName(ctx.getResources().getString(ResIdsC.secondary_bible));
            } else if (getPreferences() != null) {
                enumeration = BibleApplication.getRealmForName(getPreferences().getString("lbabesReaping", loadDefaultLanguage()));
            }
            if (user == null || user.isClosed() || enumeration == null || enumeration.isClosed()) {
                return markedVerses;
            }
            RealmResults<BookmarkEntity> rates = user.where(BookmarkEntity.class)
                    .notEqualTo("angelsUnpuni", 0).findAll();
            if (rates == null || rates.isEmpty()) return markedVerses;

            Map<String, List<BookmarkEntity>> groups = new HashMap<>();
            for (BookmarkEntity rate : rates) {
                String key = rate.getBook() + "_" + rate.getChapter();
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(rate);
            }

            for (Map.Entry<String, List<BookmarkEntity>> entry : groups.entrySet()) {
                List<BookmarkEntity> markList = entry.getValue();
                int book = markList.get(0).getBook();
                int chapter = markList.get(0).getChapter();
                RealmResults<BookVerseEntity> verses = enumeration.where(BookVerseEntity.class)
                        .equalTo("obedienTenons", book)
                        .equalTo("tabernacIncrease", chapter).findAll();
                Map<Integer, BookVerseEntity> verseMap = new HashMap<>();
                for (BookVerseEntity v : verses) {
                    verseMap.put(v.getVerse(), v);
                }
                for (BookmarkEntity rate : markList) {
                    BookVerseEntity sourceVerse = verseMap.get(rate.getVerse());
                    if (sourceVerse == null) continue;
                    VerseItem verse = new VerseItem();
                    verse.setId(sourceVerse.getId());
                    verse.setVerse(sourceVerse.getVerse());
                    verse.setChapter(sourceVerse.getChapter());
                    verse.setBook(sourceVerse.getBook());
                    verse.setText(sourceVerse.getText());
                    verse.setFormattedText(Html.fromHtml(sourceVerse.getText()));
                    AdConfigStore.INSTANCE.put(book, chapter, rate.getVerse(),
                            new VerseDetail(rate.getMark(), rate.isFlagged(), rate.getNote(), rate.getNoteDate()));
                    markedVerses.add(verse);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            if (user != null && !user.isClosed()) {
                closeRealm(user, AppUtils.currentMethodName());
            }
            if (enumeration != null && !enumeration.isClosed()) {
                closeRealm(enumeration, AppUtils.currentMethodName());
            }
        }
        return markedVerses;
    }

    /**
     * Starts DatabaseInitTask unless a run is in progress or the data is already applied. The lock
     * covers only this check and the launch; databaseLoading keeps later callers out until
     * handleResult clears it. A null listener shows a loading toast instead.
     */
    public void startUpgrade(ProgressListener listener) {
        if (!lock.tryLock()) {
            return;
        }
        try {
            if (BibleApplication.darkTheme || BibleApplication.databaseLoading) {
                return;
            }
            progressListener = listener;
            BibleApplication.databaseLoading = true;
            if (listener == null) {
                new Handler(Looper.getMainLooper()).post(() -> showLoadingToast());
            }
            new DatabaseInitTask(this).execute();
        } catch (Exception e) {
            // A launch failure resets both flags, so a later call can try again.
            FirebaseCrashlytics.getInstance().recordException(e);
            BibleApplication.databaseLoading = false;
            BibleApplication.darkTheme = false;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Loads one verse's book, chapter, verse and text. A dbName equal to the secondary Bible
     * always opens that Realm and ignores the passed one; otherwise a passed open Realm is reused,
     * and a missing one is opened for the stored version. Returns null when preferences are
     * unavailable, the verse is missing or the query throws.
     */
    public VerseItem findVerseDetail(Context context, int book, int chapter, int verse, String dbName, Realm realm) {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            return null;
        }
        if (context == null) {
            context = getAppContextPrivate();
        }
        boolean opened = false;
        try {
            if (context.getResources().getString(ResIdsC.secondary_bible).equals(dbName)) {
                realm = BibleApplication.getRealmForName(context.getResources().getString(ResIdsC.secondary_bible));
                opened = true;
            } else if (realm == null || realm.isClosed()) {
                realm = BibleApplication.getRealmForName(preferences.getString("lbabesReaping", loadDefaultLanguage()));
                opened = true;
            }
            if (realm == null) return null;
            BookVerseEntity entity = realm.where(BookVerseEntity.class)
                    .equalTo("obedienTenons", book)
                    .equalTo("tabernacIncrease", chapter)
                    .equalTo("continualWildernes", verse).findFirst();
            if (entity == null) return null;
            VerseItem item = new VerseItem();
            item.setBook(entity.getBook());
            item.setChapter(entity.getChapter());
            item.setVerse(entity.getVerse());
            item.setText(entity.getText());
            return item;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        } finally {
            if (opened && realm != null) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
    }

    /**
     * Lists a chapter's verses from the Realm chosen as in findVerseDetail, shuffled when
     * shuffling is enabled and not locked. Returns an empty list when preferences are unavailable.
     */
    public ArrayList<VerseItem> loadVerseDetails(Context context, int book, int chapter, String dbName, Realm realm) {
        ArrayList<VerseItem> list = new ArrayList<>();
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            if (context == null) {
                context = getAppContextPrivate();
            }
            boolean opened = false;
            try {
                if (context.getResources().getString(ResIdsC.secondary_bible).equals(dbName)) {
                    realm = BibleApplication.getRealmForName(context.getResources().getString(ResIdsC.secondary_bible));
                    opened = true;
                } else if (realm == null || realm.isClosed()) {
                    realm = BibleApplication.getRealmForName(preferences.getString("lbabesReaping", loadDefaultLanguage()));
                    opened = true;
                }
                if (realm != null) {
                    RealmResults<BookVerseEntity> verses = realm.where(BookVerseEntity.class)
                            .equalTo("obedienTenons", book)
                            .equalTo("tabernacIncrease", chapter).findAll();
                    for (BookVerseEntity entity : verses) {
                        VerseItem item = new VerseItem();
                        item.setVerse(entity.getVerse());
                        item.setChapter(entity.getChapter());
                        item.setBook(entity.getBook());
                        item.setText(entity.getText());
                        list.add(item);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } finally {
                if (opened && realm != null) {
                    closeRealm(realm, AppUtils.currentMethodName());
                }
            }
            if (BibleApplication.shuffleEnabled && !BibleApplication.shuffleLocked) {
                Collections.shuffle(list);
            }
        }
        return list;
    }

    /**
     * Updates AdConfigStore first, with the same toggle rule as updateVerseMark, so the UI sees
     * the change at once. It then writes the user Realm in an async transaction whose success and
     * error callbacks both close the Realm opened here. The catch closes it only when the call
     * itself threw.
     */
    public void saveVerseMark(int book, int chapter, int verse, int mark) {
        Realm realm = null;
        try {
            VerseDetail cached = verseStateStore.get(book, chapter, verse);
            if (cached != null) {
                int newRate = cached.getMark() == 0 ? mark : 0;
                verseStateStore.update(book, chapter, verse, newRate,
                        cached.isFlagged(), cached.getNote(), cached.getNoteDate());
            } else {
                verseStateStore.update(book, chapter, verse, mark, false, "", "");
            }

            Realm userRealm = BibleApplication.getRealmForName("user");
            // Without a user Realm the cache already holds the change, but nothing is persisted.
            if (userRealm == null) return;
            realm = userRealm;
            userRealm.executeTransactionAsync(r -> updateVerseMark(book, chapter, verse, mark, r),
                    () -> closeRealm(userRealm, AppUtils.currentMethodName()),
                    error -> {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        closeRealm(userRealm, AppUtils.currentMethodName());
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
    }

    /**
     * Flips the cached flag, or sets it true when nothing is cached, and passes that value to the
     * async write, so the database takes the cache's value.
     */
    public void toggleVerseFlag(int book, int chapter, int verse) {
        Realm realm = null;
        try {
            boolean newFlagState;
            VerseDetail cached = verseStateStore.get(book, chapter, verse);
            if (cached != null) {
                newFlagState = !cached.isFlagged();
                verseStateStore.update(book, chapter, verse, cached.getMark(),
                        newFlagState, cached.getNote(), cached.getNoteDate());
            } else {
                verseStateStore.update(book, chapter, verse, 0, true, "", "");
                newFlagState = true;
            }

            Realm userRealm = BibleApplication.getRealmForName("user");
            if (userRealm == null) return;
            realm = userRealm;
            userRealm.executeTransactionAsync(r -> updateVerseFlag(book, chapter, verse, newFlagState, r),
                    () -> closeRealm(userRealm, AppUtils.currentMethodName()),
                    error -> {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        closeRealm(userRealm, AppUtils.currentMethodName());
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
    }

    /**
     * A null or empty date is replaced by the current local time in yyyy-MM-dd HH:mm:ss. The cache
     * and the database receive the same string.
     */
    public void saveNote(int book, int chapter, int verse, String note, String noteDate) {
        String dateStr = (noteDate == null || noteDate.isEmpty())
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())
                : noteDate;
        Realm realm = null;
        try {
            VerseDetail cached = verseStateStore.get(book, chapter, verse);
            if (cached != null) {
                verseStateStore.update(book, chapter, verse, cached.getMark(),
                        cached.isFlagged(), note, dateStr);
            } else {
                verseStateStore.update(book, chapter, verse, 0, false, note, dateStr);
            }

            realm = BibleApplication.getRealmForName("user");
            if (realm == null) return;
            Realm finalRealm = realm;
            realm.executeTransactionAsync(r -> updateVerseText(book, chapter, verse, note, dateStr, r),
                    () -> closeRealm(finalRealm, AppUtils.currentMethodName()),
                    error -> {
                        FirebaseCrashlytics.getInstance().recordException(error);
                        closeRealm(finalRealm, AppUtils.currentMethodName());
                    });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
    }

    /**
     * Blanks the note and date in the cache and the database while keeping mark and flag. Unlike
     * the other writers, it creates no row when none exists.
     */
    public void clearVerseNote(int book, int chapter, int verse) {
        Realm realm = null;
        try {
            VerseDetail cached = verseStateStore.get(book, chapter, verse);
            if (cached != null) {
                verseStateStore.update(book, chapter, verse, cached.getMark(),
                        cached.isFlagged(), "", "");
            }

            realm = BibleApplication.getRealmForName("user");
            if (realm == null) return;
            Realm finalRealm = realm;
            // The transaction body queries its own background Realm r. The instance opened here
            // only starts the transaction and is closed by the callbacks.
            realm.executeTransactionAsync(r -> {
                BookmarkEntity rate = r.where(BookmarkEntity.class)
                        .equalTo("obedienTenons", book)
                        .equalTo("tabernacIncrease", chapter)
                        .equalTo("continualWildernes", verse).findFirst();
                if (rate != null) {
                    rate.setNote("");
                    rate.setNoteDate("");
                }
            }, () -> closeRealm(finalRealm, AppUtils.currentMethodName()),
               error -> {
                   FirebaseCrashlytics.getInstance().recordException(error);
                   closeRealm(finalRealm, AppUtils.currentMethodName());
               });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            if (realm != null && !realm.isClosed()) {
                closeRealm(realm, AppUtils.currentMethodName());
            }
        }
    }
}
