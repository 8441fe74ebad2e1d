/*
 * Builds, caches and manages the encrypted Realm configurations for the app's databases.
 * initRealmPaths reads the chosen language from preferences and decrypts the string from
 * getEncryptionKey with a key built by AppUtils. It then calls openRealm for the language, user
 * and daily databases, and for extras and a secondary version when their files exist, storing each
 * result and the matching has-flags in static fields of BibleApplication. openRealm keeps one
 * configuration per name in a static map. isRealmFileUsable and deleteCorruptRealm inspect or
 * remove the database, lock and management files, and applyLanguageChoice stores a new language
 * and may restart the process.
 */
package bible.teenagers.database;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.ads.AppUtils;
import app.ads.BibleRepository;
import core.StringIds;

import bible.teenagers.BibleApplication;

import com.jakewharton.processphoenix.ProcessPhoenix;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmSchema;
import io.realm.annotations.RealmModule;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import model.BookEntity;
import model.BookVerseEntity;
import model.BookmarkEntity;
import model.DailyEntity;
import model.ExtraEntity;
import model.ExtraTextEntity;

public enum RealmManager {

    INSTANCE;
    /**
     * Keyed by the name passed to openRealm, such as "user", "daily" or "en.extras". Nothing in
     * this class removes entries, so the configuration built first for a name is reused for the
     * rest of the process.
     */
    private static final Map cache = new ConcurrentHashMap();
    /**
     * Paths that have passed the checks once; later calls for them return true without touching
     * the file system.
     */
    private final Set loadedPaths = new HashSet();

    /**
     * isAssets decides the result when the database file is absent: false when the file is
     * expected to have been copied in, true otherwise. A present file must be at least 512 bytes
     * to count as usable.
     */
    public boolean isRealmFileUsable(RealmConfiguration config, boolean isAssets) {
        String realmPath = config.getPath();
        if (loadedPaths.contains(realmPath)) {
            return true;
        }
        File realmFile = new File(config.getPath());
        File lockFile = new File(config.getPath() + ".lock");

        // A lock file without its database means an interrupted copy
        if (lockFile.exists() && !realmFile.exists()) {
            return false;
        }
        if (!realmFile.exists()) {
            return !isAssets;
        }
        // Files under 512 bytes are rejected and are not remembered, so the same path is checked
        // again on the next call.
        if (realmFile.length() < 512) {
            return false;
        }
        loadedPaths.add(realmPath);
        return true;
    }

    public void initRealmPaths(Context context) {
        if (context == null)
            context = BibleApplication.getAppContext();
        // With no context at all, nothing is configured and the BibleApplication config fields and
        // flags keep their earlier values.
        if (context == null) {
            return;
        }
        AppUtils utils = AppUtils.INSTANCE;
        String packageName = context.getPackageName();
        String langa = context.getString(StringIds.default_language);
        SharedPreferences prefs = utils.getPreferences(context);
        String extrasLang;
        // Without preferences, both languages fall back to default_language; with them, the extras
        // language falls back to the chosen language.
        if (prefs != null) {
            langa = prefs.getString("lbabesReaping", context.getString(StringIds.default_language));
            extrasLang = prefs.getString("extras", langa);
        } else {
            extrasLang = langa;
        }
        // The key from buildDecryptionKey is decoded to UTF-8 and used with decryptRc4 to decrypt
        // the stored string; the result is the Base64 text that openRealm decodes into the 64-byte
        // Realm key.
        String propKey = utils.buildDecryptionKey();
        String propKeyDecoded = utils.decodeToUtf8(propKey);
        String encryptionKeyDecoded = getEncryptionKey();
        String EncryptionKey = utils.decryptRc4(encryptionKeyDecoded, propKeyDecoded);
        // Returning here leaves every config field and has-flag as it was before the call.
        if (EncryptionKey == null) {
            FirebaseCrashlytics.getInstance().log("Decryption key failed");
            return;
        }
        // These three databases are always configured; openRealm returns a cached configuration
        // when one already exists for the name.
        BibleApplication.defaultRealmConfig = openRealm(EncryptionKey, context, langa);
        BibleApplication.userRealmConfig = openRealm(EncryptionKey, context, "user");
        BibleApplication.dailyRealmConfig = openRealm(EncryptionKey, context, "daily");

        // The extras database is opened only when its file exists. For package "p" and extrasLang
        // "en", openRealm gets the name "en.extras" and builds the file name "p.en.extras.realm".
        if (utils.fileExists(BibleApplication.getFilesPath(), packageName + "." + extrasLang, "extras.realm")) {
            BibleApplication.extrasRealmConfig = openRealm(EncryptionKey, context, extrasLang + ".extras");
            BibleApplication.hasExtras = true;
        } else
            BibleApplication.hasExtras = false;

        if (utils.fileExists(BibleApplication.getFilesPath(), packageName, context.getResources().getString(StringIds.secondary_version) + ".realm")) {
            BibleApplication.alternateRealmConfig = openRealm(EncryptionKey, context, context.getResources().getString(StringIds.secondary_version));
            BibleApplication.hasRemoteExtras = true;
        } else
            BibleApplication.hasRemoteExtras = false;

        // Secondary extras are looked for only after the secondary version itself was found; in
        // every other case hasSecondary is set to false.
        if (BibleApplication.hasRemoteExtras) {
            String remoteIdiom = context.getResources().getString(StringIds.secondary_version);
            if (utils.fileExists(BibleApplication.getFilesPath(), packageName + "." + remoteIdiom, "extras.realm")) {
                BibleApplication.secondaryExtrasRealmConfig = openRealm(EncryptionKey, context, remoteIdiom + ".extras");
                BibleApplication.hasSecondary = true;
            } else
                BibleApplication.hasSecondary = false;
        } else
            BibleApplication.hasSecondary = false;
    }


    /**
     * Returns true only when the named realm is open, its schema contains className, and the
     * ExtraTextEntity table holds at least one row. A null argument, a missing realm or any
     * exception yields false; exceptions are sent to Crashlytics.
     */
    public boolean hasRecordsInRealm(String realmName, String className) {
        if (realmName == null || className == null)
            return false;
        Realm realm = null;
        boolean exists = false;
        long count;
        try {
            realm = BibleApplication.getRealmForName(realmName);
            if (realm == null || realm.isClosed())
                return false;
            RealmSchema schema = realm.getSchema();
            if (schema == null)
                return false;
            if (!schema.contains(className))
                return false;
            count = realm.where(ExtraTextEntity.class).count();
            if (count > 0)
                exists = true;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        } finally {
            // Every path, including the early returns inside try, passes through this close of the
            // instance obtained above.
            if (realm != null && !realm.isClosed())
                realm.close();
        }
        return exists;
    }

    /**
     * Compacting is tried first. If it throws, the database file, its ".lock" file and the sibling
     * ".management" directory are removed, so the next open starts without them. For
     * "/files/p.user.realm" these are "p.user.realm.lock" and "p.user.realm.management".
     */
    public void deleteCorruptRealm(RealmConfiguration config) {
        try {
            Realm.compactRealm(config);
        } catch (Exception ex) {
            File realmFile = new File(config.getPath());
            File lockFile = new File(config.getPath() + ".lock");
            File managementDir = new File(realmFile.getParent(), realmFile.getName() + ".management");
            // The results of delete are not checked; a file that cannot be removed stays in place.
            realmFile.delete();
            lockFile.delete();
            AppUtils utils = AppUtils.INSTANCE;
            utils.deleteRecursively(managementDir);
        }
    }

    // Encrypted database key, decrypted in initRealmPaths
    public String getEncryptionKey() {
        String bigStr = "7Qun9YYZ+ZPNTxLl5MB4RSqlZGa3BOiniJg/8zIdGMk5AFFmeE9A9NojUACpotD4dvrQDWe49zU0Mz8ryLhSKB6xSJS6pF/O3OprJD7luRV+1qwjmGAKWw==";
        return bigStr;
    }


    /**
     * Each module limits a configuration's schema to the listed entity classes; openRealm picks
     * one module per database name.
     */
    @RealmModule(classes = BookmarkEntity.class)
    public static class UserRealmModule {
    }


    @RealmModule(classes = DailyEntity.class)
    public static class DailyRealmModule {
    }


    /**
     * Used both for the language database and for the secondary version.
     */
    @RealmModule(classes = {BookEntity.class, BookVerseEntity.class})
    public static class ResourceRealmModule {

    }

    @RealmModule(classes = {ExtraEntity.class, ExtraTextEntity.class})
    public static class ExtrasRealmModule {
    }


    /**
     * Marks the user as logged in, copies the audio language from the language's text file into
     * preferences, and saves langa under "lbabesReaping", the key initRealmPaths reads. When
     * "hasundeQazey" is true, it also starts an upgrade, shows a toast, cancels notification 0 and
     * schedules a process restart.
     */
    public void applyLanguageChoice(Context context, String langa) {
        if (context == null)
            context = BibleApplication.getAppContext();
        if (context == null) {
            return;
        }
        BibleApplication.loggedIn = true;
        AppUtils utils = AppUtils.INSTANCE;
        SharedPreferences prefs = utils.getPreferences(context);
        File file = utils.findFile(BibleApplication.getFilesPath(), context.getPackageName() + "." + langa, "txt");
        String content = utils.readFileText(file);
        if (!content.isEmpty()) {
            // split takes a regular expression, where an unescaped "|" would mean alternation. For
            // content "x|de", split[1] is "de"; content without a "|" gives one element, and the
            // audio preferences stay unchanged.
            String[] split = content.split("\\|");
            if (split.length > 1) {
                String audioLang = split[1];
                if (audioLang != null) {
                    utils.putTrimmedString(PreferenceManager.getDefaultSharedPreferences(context), audioLang, "pref_audio_lang");
                    utils.putTrimmedString(PreferenceManager.getDefaultSharedPreferences(context), audioLang, "pref_audio_voices");
                }
            }
        }
        if (prefs != null) {
            prefs.edit()
                    .putString("lbabesReaping", langa)
                    .putString("zoppresFalse", "zoppresFalse")
                    .apply();
            boolean hasUndoQazey = prefs.getBoolean("hasundeQazey", false);
            if (hasUndoQazey) {
                BibleApplication.darkTheme = false;
                BibleRepository.INSTANCE.startUpgrade(null);
                utils.showToast(context, context.getString(StringIds.language_changed), Toast.LENGTH_LONG, Gravity.BOTTOM);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(0);
                }
                // Posting to the main looper runs the restart on the UI thread 1500 ms later,
                // whatever thread called this method.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> {
                    // Restarting the process rebuilds BibleApplication's static state and this
                    // class's cache, so the new language's databases are opened from scratch.
                    ProcessPhoenix.triggerRebirth(BibleApplication.getAppContext());
                }, 1500);
            }
        }
    }


    /**
     * Returns the cached configuration for which when there is one. Otherwise it initializes
     * Realm, decodes the Base64 key, requires it to be 64 bytes, and names the file
     * "<package>.<which>.realm". The schema module is chosen from which.
     */
    public RealmConfiguration openRealm(String encryptionKey, Context context, String which) {
        if (context == null)
            context = BibleApplication.getAppContext();
        if (context == null) {
            return null;
        }
        // The cache is keyed by which alone, so a later call with a different key but the same
        // name gets the first configuration.
        RealmConfiguration config = (RealmConfiguration) cache.get(which);
        if (config != null) {
            return config;
        }
        try {
            // A failing Realm.init, like an invalid key below, ends the process with
            // System.exit(0) after reporting to Crashlytics.
            Realm.init(context);
        } catch (RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            System.exit(0);
        }
        byte[] key = null;
        key = Base64.decode(encryptionKey, Base64.DEFAULT);
        // Realm requires a 64-byte encryption key
        if (key == null || key.length != 64) {
            String keyInfo = (key == null) ? "null" : key.length + " bytes";
            FirebaseCrashlytics.getInstance().log("Encryption key invalid: " + keyInfo);
            System.exit(0);
        }
        // Because System.exit ends the process, execution reaches this point only with a 64-byte
        // key.
        if (key != null) {
            String realmPath = context.getPackageName() + "." + which + ".realm";
            RealmConfiguration.Builder builder = new RealmConfiguration.Builder()
                    .encryptionKey(key)
                    .name(realmPath);
            // The order of these tests matters. "user" and "daily" are matched exactly, and the
            // secondary version name is matched exactly before the substring test, so
            // "<secondary>.extras" falls through to the extras module. Any other name, such as a
            // language code, gets the resource module. Only the user database is built without
            // deleteRealmIfMigrationNeeded, so a schema change never deletes bookmarks; the other
            // databases are recreated.
            if (which.equals("user")) {
                builder.modules(new UserRealmModule());
            } else if (which.equals("daily")) {
                builder.deleteRealmIfMigrationNeeded().modules(new DailyRealmModule());
            } else if (which.equals(context.getString(StringIds.secondary_version))) {
                builder.deleteRealmIfMigrationNeeded().modules(new ResourceRealmModule());

            } else if (which.contains("extras")) {
                builder.deleteRealmIfMigrationNeeded().modules(new ExtrasRealmModule());
            } else {
                builder.deleteRealmIfMigrationNeeded().modules(new ResourceRealmModule());
            }
            config = builder.build();
            cache.put(which, config);
            return config;
        }
        return null;
    }

}
