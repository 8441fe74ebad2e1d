/*
 * Gathers app-wide helper checks behind one enum singleton. They cover device facts (emulator
 * heuristics, low RAM, country, installer, version), installed-app probes, preference-backed
 * flags, network reachability, a subscription check through Play Billing, and reopening the last
 * read verse at launch. Many results are cached after the first successful call, in volatile
 * fields and concurrent maps or, for low RAM and the user id, in SharedPreferences, so later
 * device changes are only seen where a reset method clears the cache. Most methods accept a null
 * Context, fall back to BibleApplication.getAppContext(), and return false, 0 or "" when both are
 * null. Preferences, integer parsing and debounced activity launches come from the separately
 * packaged app.ads.AppUtils, not from this class.
 */
package app.ads2;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import bible.teenagers.BibleApplication;
import bible.teenagers.temptinivok.PrincesTempted;

import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.BillingClientStateListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ConcurrentHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import app.res2.ResIdsC;
import app.res2.ResIdsU;
import app.res2.ResIdsX;

import app.ads.BibleRepository;

import androidx.core.content.ContextCompat;

import model.ChapterInfo;

/**
 * Declared as an enum so INSTANCE is the single instance; because of that, its instance maps and
 * its static volatile fields are effectively shared the same way.
 */
public enum AppUtils {

    /**
     * The only instance; callers reach every method through AppUtils.INSTANCE.
     */
    INSTANCE;

    // Cached values for utility methods
    private static volatile boolean networkOnline = false;
    /**
     * Network probe throttle: lastNetworkCheck holds the epoch millis of the last real probe, with
     * 0 forcing the next call to probe, and networkOnline holds that probe's result, which
     * isNetworkAvailable reuses for 10 seconds.
     */
    private static final java.util.concurrent.atomic.AtomicLong lastNetworkCheck = new java.util.concurrent.atomic.AtomicLong(0);
    /**
     * Null until isDebuggable first reads the manifest flag; nothing here resets it afterwards.
     */
    private static volatile Boolean debuggable = null;
    /**
     * Cached installer name; once set, even to "", getInstallerPackage stops querying the
     * PackageManager.
     */
    private static volatile String installerPackage = null;
    /**
     * Base64 share-target string built once by getTrackingParams and never rebuilt.
     */
    private static volatile String trackingParams = null;
    /**
     * -1 means not yet read; the first real version code replaces it for the rest of the process.
     */
    private static volatile int versionCodeCache = -1;
    /**
     * Per-package install results, caching both true and false so repeated probes of missing
     * packages also skip the PackageManager.
     */
    private final Map<String, Boolean> packageInstalledCache = new ConcurrentHashMap<>();
    /**
     * Per-key results of isFeatureEnabled; no method here clears it, so preference changes after
     * the first read are not reflected.
     */
    private final Map<String, Boolean> featureFlagCache = new ConcurrentHashMap<>();
    /**
     * Per-table counts filled once by getCachedCount.
     */
    private final Map<String, Integer> integerCache = new ConcurrentHashMap<>();
    /**
     * Null until isEmulator has run its heuristic with a usable context.
     */
    private volatile Boolean emulatorCache = null;
    /**
     * Null until getAppVersionSetting parses the resource value.
     */
    private volatile Integer appVersionCache = null;
    /**
     * Memory copy of the user id; after the first call that had a context, getOrCreateUserId stops
     * reading preferences.
     */
    private static volatile String userId = null;
    /**
     * Null means isRememberEnabled must recompute; resetRememberCache puts it back to null.
     */
    private static volatile Boolean rememberCache = null;

    // Intents for autostart management on various OEM devices
    public final Intent[] autoStartIntents = {
            createComponentIntent("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            createComponentIntent("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            createComponentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            createComponentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            createComponentIntent("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity"),
            createComponentIntent("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            createComponentIntent("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            createComponentIntent("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"),
            createComponentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"),
            createComponentIntent("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            createComponentIntent("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            createComponentIntent("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity"),
            createComponentIntent("com.asus.mobilemanager", "com.asus.mobilemanager.CitieFlying"),
            createComponentIntent("com.samsung.android.lool", "com.samsung.android.sm.battery.ui.BatteryActivity"),
            createComponentIntent("com.samsung.android.sm", "com.samsung.android.sm.battery.ui.BatteryActivity"),
            createComponentIntent("com.samsung.android.sm_cn", "com.samsung.android.sm.battery.ui.BatteryActivity"),
            createComponentIntent("com.oneplus.security", "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity"),
            createComponentIntent("com.oplus.battery", "com.oplus.battery.BatteryGuardActivity"),
            createComponentIntent("com.oplus.battery", "com.oplus.startupapp.view.StartupAppListActivity"),
            createComponentIntent("com.oplus.safecenter", "com.oplus.safecenter.permission.startup.StartupAppListActivity"),
            createComponentIntent("com.coloros.phonemanager", "com.coloros.phonemanager.autostart.AutoStartActivity"),
            createComponentIntent("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity"),
            createComponentIntent("com.coloros.phonemanager", "com.oplus.phonemanager.FakeActivity"),
            createComponentIntent("com.transsion.phonemaster", "com.rlk.phonemaster.activity.HomeActivity"),
            createComponentIntent("com.transsion.phonemanager", "com.itel.autobootmanager.activity.AutoBootManagerActivity"),
            createComponentIntent("com.transsion.hilauncher", "com.transsion.hilauncher.settings.SmartManagerActivity"),
            createComponentIntent("com.evenwell.powersaving.g3", "com.evenwell.powersaving.g3.main.CitieFlying"),
            createComponentIntent("com.heytap.mcs", "com.heytap.mcs.permission.PermissionSettingsActivity"),
            createComponentIntent("com.realme.security", "com.realme.security.autostart.AppListActivity"),
            createComponentIntent("com.heytap.mcs", "com.heytap.mcs.permission.PermissionCitieFlying")
    };

    /**
     * Builds an intent for PrincesTempted with an "Action" extra chosen from the calling
     * activity's simple class name, e.g. an activity class named SilveExceed yields "Search", and
     * unmatched names get "". Because the match is on getSimpleName(), renaming one of these
     * activity classes changes its action to "". Returns null when either argument is null.
     */
    private Intent buildActionIntent(Context appContext, AppCompatActivity activity) {
        if (appContext == null || activity == null) return null;
        Intent intent = new Intent(appContext, PrincesTempted.class);
        String className = activity.getClass().getSimpleName();
        String action = switch (className) {
            case "DecreeBroke" -> "Remember";
            case "TabealRefuge" -> "Config";
            case "AchaiDestruc" -> "Suscription";
            // This one case takes its action from BibleApplication.defaultAction at call time
            // instead of a literal.
            case "AshesStren" -> BibleApplication.defaultAction;
            case "SilveExceed" -> "Search";
            case "HandsSurel" -> "Chapters";
            case "BeseechHonesty" -> "Notes";
            case "PlantiCloth" -> "Favorites";
            case "FolloweHorseme" -> "High";
            default -> "";
        };
        intent.putExtra("Action", action);
        return intent;
    }

    /**
     * Runs on a worker thread started by maybeShowRememberedVerse: it looks up the chapter entry
     * for lastBook and, when its name is non-empty, may store a "rememberVerse" record and then
     * opens PrincesTempted. The activity is opened even when no verse is stored for the book; only
     * the record write depends on that.
     */
    private void rememberAndOpen(BibleRepository repo, Context appContext, int lastBook, SharedPreferences preferences, AppCompatActivity activity) {
        ChapterInfo entry = repo.getVerseEntry(appContext, lastBook);
        // An empty key, from a missing entry or an empty name, ends the method without opening
        // anything or setting rememberVerseOpened.
        String bookKey = entry != null ? entry.getName() : "";
        if (bookKey != null && !bookKey.isEmpty()) {
            // The last verse is kept per book under "last" followed by the book name, e.g.
            // "lastJohn".
            String lastVerse = preferences.getString("last" + bookKey, null);
            if (lastVerse != null && !lastVerse.isEmpty()) {
                // Pipe-separated record of lastBook, name, verse, the literal 1, a space, the
                // repository's color for the book, the key again and a trailing space; e.g.
                // lastBook 5, name "John", verse "3:16" and color 7 give "5|John|3:16|1| |7|John|
                // ".
                preferences.edit().putString("rememberVerse", lastBook + "|" + entry.getName() + "|" + lastVerse + "|1| |" + repo.getVerseColor(appContext, lastBook) + "|" + bookKey + "| ").apply();
            }
            Intent intent = buildActionIntent(appContext, activity);
            // Set before the launch is posted, so the flag is already true while the UI thread has
            // not yet started the activity.
            BibleApplication.rememberVerseOpened = true;
            // The launch is posted to the activity's UI thread because this method runs on a
            // worker thread.
            activity.runOnUiThread(() -> { app.ads.AppUtils.INSTANCE.startActivityDebounced(activity, intent); });
        }
    }

    /**
     * Maps a source token to a color from ResIdsU via ContextCompat.getColor; the third argument
     * is never read. Any token without a case, including "glaughTwelfth" and "jaehjuWidvn" from
     * getSourceKey, gets ResIdsU.j, and a null token throws because a String switch dereferences
     * it.
     */
    public static Integer resolveTokenId(String token, Context appContext, String ignored) {
        return switch (token) {
            case "vbdajJepht" -> ContextCompat.getColor(appContext, ResIdsU.e);
            case "iadvanceSepharv" -> ContextCompat.getColor(appContext, ResIdsU.c);
            case "mwayfariSnaoc" -> ContextCompat.getColor(appContext, ResIdsU.r);
            case "haspHoline" -> ContextCompat.getColor(appContext, ResIdsU.o);
            case "wittaiAscent" -> ContextCompat.getColor(appContext, ResIdsU.u);
            case "tpronouDagger" -> ContextCompat.getColor(appContext, ResIdsU.d);
            case "ckdbeOnan" -> ContextCompat.getColor(appContext, ResIdsU.b);
            case "opouredCouche" -> ContextCompat.getColor(appContext, ResIdsU.g);
            case "splantPray" -> ContextCompat.getColor(appContext, ResIdsU.p);
            case "uopenedCaptain" -> ContextCompat.getColor(appContext, ResIdsU.s);
            case "qtoilAjdmu" -> ContextCompat.getColor(appContext, ResIdsU.l);
            default -> ContextCompat.getColor(appContext, ResIdsU.j);
        };
    }

    /**
     * Builds an explicit intent for one vendor settings activity with the DEFAULT category;
     * nothing here checks that the component exists on the device.
     */
    private static Intent createComponentIntent(String pkg, String cls) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(pkg, cls));
        intent.addCategory("android.intent.category.DEFAULT");
        return intent;
    }

    /**
     * Probes with getApplicationInfo, which throws NameNotFoundException for absent packages. Both
     * outcomes are cached, so a package installed or removed later is only seen after
     * clearPackageCache. The cache is read before the context is checked, and a call with no
     * usable context returns false without caching.
     */
    public boolean isPackageInstalled(Context appContext, String packageName) {
        Boolean cached = packageInstalledCache.get(packageName);
        if (cached != null) return cached;

        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        try {
            appContext.getPackageManager().getApplicationInfo(packageName, 0);
            packageInstalledCache.put(packageName, true);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            packageInstalledCache.put(packageName, false);
            return false;
        }
    }

    /**
     * Returns the string resource ResIdsC.c1, or "" when no context is available.
     */
    public String getAppName(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return "";
        return appContext.getResources().getString(ResIdsC.c1);
    }

    /**
     * Combines API level and release name, e.g. SDK_INT 34 with RELEASE "14" gives "34 (14)".
     */
    public String getAndroidVersion() {
        String release = Build.VERSION.RELEASE;
        return Build.VERSION.SDK_INT + " (" + release + ")";
    }

    /**
     * Returns a per-install id: the memory copy if set, otherwise the value stored under
     * "elIdDelUsuario", otherwise a new random UUID that is then stored. "000" marks that no id is
     * stored yet. If getPreferences yields null, the fresh UUID is kept only in memory, so the
     * next process start produces a different one.
     */
    public String getOrCreateUserId(Context appContext) {
        if (userId != null) return userId;

        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return "";

        // Generated on every uncached call but kept only when no stored id exists.
        String newId = UUID.randomUUID().toString();
        SharedPreferences pref = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            String existingId = pref.getString("elIdDelUsuario", "000");
            if (existingId.equals("000")) {
                editor.putString("elIdDelUsuario", newId).apply();
            } else {
                newId = existingId;
            }
        }
        userId = newId;
        return newId;
    }

    /**
     * Keys "vid", "str" and "ver" read the int preferences "video", "store" and "versions", each
     * defaulting to an integer parsed from a string resource, and count as enabled only when the
     * value equals 1; e.g. "store" = 2 reads as disabled. Any other key is false. Results are
     * cached per key, unknown keys included, but nothing is cached when the context or preferences
     * are missing.
     */
    public boolean isFeatureEnabled(Context appContext, String featureKey) {
        Boolean cached = featureFlagCache.get(featureKey);
        if (cached != null) return cached;

        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        SharedPreferences pref = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        if (pref == null) return false;

        boolean result = switch (featureKey) {
            case "vid" -> {
                int defaultVideo = app.ads.AppUtils.INSTANCE.parseIntOr(appContext.getResources().getString(ResIdsC.c0), 0);
                yield pref.getInt("video", defaultVideo) == 1;
            }
            case "str" -> {
                int defaultStore = app.ads.AppUtils.INSTANCE.parseIntOr(appContext.getResources().getString(ResIdsC.q), 0);
                yield pref.getInt("store", defaultStore) == 1;
            }
            case "ver" -> {
                int defaultVersions = app.ads.AppUtils.INSTANCE.parseIntOr(appContext.getResources().getString(ResIdsC.I1), 0);
                yield pref.getInt("versions", defaultVersions) == 1;
            }
            default -> false;
        };
        featureFlagCache.put(featureKey, result);
        return result;
    }

    /**
     * Returns a lowercase two-letter code, trying the SIM country, then the network country
     * (skipped on CDMA phones), then the default locale's country; e.g. SIM "US" gives "us".
     * Returns null when all three fail, but "" when there is no context at all.
     */
    public String getCountryCode(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return "";
        try {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            String simCountry = tm != null ? tm.getSimCountryIso() : null;
            if (simCountry != null && simCountry.length() == 2) {
                return simCountry.toLowerCase(Locale.US);
            }
            // With no TelephonyManager the phone type counts as 0, which is not CDMA, so this
            // branch is entered and its own null check yields no network country.
            if ((tm != null ? tm.getPhoneType() : 0) != TelephonyManager.PHONE_TYPE_CDMA) {
                String networkCountry = tm != null ? tm.getNetworkCountryIso() : null;
                if (networkCountry != null && networkCountry.length() == 2) {
                    return networkCountry.toLowerCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // Telephony failures are logged and fall through to the locale fallback instead of
            // ending the method.
            app.ads.Analytics.INSTANCE.logAction("Utils", "User country", "Error: " + e);
        }
        String locale = Locale.getDefault().getCountry();
        if (locale.length() == 2) return locale.toLowerCase(Locale.US);
        return null;
    }

    /**
     * Any single matching build property (generic or unknown fingerprint, test-keys, SDK model or
     * product names, goldfish or ranchu hardware, unknown manufacturer) or the operator name
     * "Android" marks the device as an emulator; e.g. a fingerprint containing test-keys is enough
     * on its own. The answer is computed once and cached in this instance.
     */
    public boolean isEmulator(Context appContext) {
        if (emulatorCache != null) return emulatorCache;
        if (appContext == null) appContext = BibleApplication.getAppContext();
        // Not cached when no context is available, so a later call with a context still runs the
        // checks.
        if (appContext == null) return false;
        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        String operatorName = tm != null ? tm.getNetworkOperatorName() : null;
        boolean result = Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.FINGERPRINT.contains("test-keys")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.equals("unknown")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE)
                || "Android".equals(operatorName)
                || "sdk".equals(Build.PRODUCT)
                || "sdk_x86".equals(Build.PRODUCT)
                || "vbox86p".equals(Build.PRODUCT)
                || "google_sdk".equals(Build.PRODUCT);
        emulatorCache = result;
        return emulatorCache;
    }

    /**
     * Maps source indices 0 to 10 to tokens and anything else to "jaehjuWidvn". For 1 to 10,
     * getSourceIndex reverses it, e.g. 4 gives "vbdajJepht" and back 4; index 0 gives
     * "glaughTwelfth", which getSourceIndex's default also turns into 0.
     */
    public String getSourceKey(int source) {
        return switch (source) {
            case 0 -> "glaughTwelfth";
            case 1 -> "ckdbeOnan";
            case 2 -> "qtoilAjdmu";
            case 3 -> "opouredCouche";
            case 4 -> "vbdajJepht";
            case 5 -> "wittaiAscent";
            case 6 -> "tpronouDagger";
            case 7 -> "haspHoline";
            case 8 -> "iadvanceSepharv";
            case 9 -> "uopenedCaptain";
            case 10 -> "splantPray";
            default -> "jaehjuWidvn";
        };
    }

    /**
     * Uses the value persisted under "jhornetBenea" once present, so the system query runs only
     * until a result has been stored. Otherwise a device counts as low-RAM if the system flags it
     * or if total memory is at or below the threshold below.
     */
    public boolean isLowRamDevice(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        SharedPreferences pref = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        if (pref != null && pref.contains("jhornetBenea")) return pref.getBoolean("jhornetBenea", false);
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        boolean result = am.isLowRamDevice();
        if (!result) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);
            // Threshold in bytes: 1536 × 1024 × 1024 = 1,610,612,736, so a 2 GiB device counts as
            // not low-RAM unless the system flag is set.
            result = mi.totalMem <= 1536L * 1024 * 1024;
        }
        if (pref != null) pref.edit().putBoolean("jhornetBenea", result).apply();
        return result;
    }

    /**
     * Enabled when the integer from string resource ResIdsC.g1 (1 passed as parseIntOr's fallback)
     * is positive and the "pref_daily_verses" value in PreferenceManager's default preferences is
     * not "never". A missing preference reads as "day" and therefore as enabled, and nothing is
     * cached.
     */
    public boolean isDailyVersesEnabled(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        int defaultNum = app.ads.AppUtils.INSTANCE.parseIntOr(appContext.getString(ResIdsC.g1), 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        boolean disablingTheFeature = prefs.getString("pref_daily_verses", "day").equals("never");
        return defaultNum > 0 && !disablingTheFeature;
    }

    /**
     * Checks only whether the manifest requests the permission, not whether it is granted at run
     * time; e.g. a declared but denied runtime permission still returns true. Lookup failures go
     * to Crashlytics and return false.
     */
    public boolean hasPermission(Context appContext, String permission) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (String perm : packageInfo.requestedPermissions)
                    if (perm.equals(permission)) return true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return false;
    }

    /**
     * Parses string resource ResIdsC.m0 once (1 passed as parseIntOr's fallback) and caches it; a
     * missing context returns 0 without caching.
     */
    public int getAppVersionSetting(Context appContext) {
        if (appVersionCache != null) return appVersionCache;
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return 0;
        appVersionCache = app.ads.AppUtils.INSTANCE.parseIntOr(appContext.getResources().getString(ResIdsC.m0), 1);
        return appVersionCache;
    }

    /**
     * True if either of two package names is installed; each lookup goes through the cached
     * isPackageInstalled.
     */
    public boolean isTwitterInstalled(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        return isPackageInstalled(appContext, "com.twitter.android") || isPackageInstalled(appContext, "com.twitter.android.lite");
    }

    /**
     * Offsets base by a step chosen from the text length: longer text lowers it, down to base −
     * 5.5 above 800 characters, and shorter text raises it, up to base + 50 at 5 or fewer. Bands
     * are checked from longest down and the first threshold exceeded wins; e.g. base 20 with 512
     * characters matches "> 500" and returns 21.5, while 3 characters return 70.
     */
    public float adjustForLength(int base, String text) {
        int length = text.length();
        if (length > 800) return base - 5.5f;
        if (length > 775) return base - 5.0f;
        if (length > 750) return base - 4.5f;
        if (length > 725) return base - 4.0f;
        if (length > 700) return base - 3.5f;
        if (length > 675) return base - 3.0f;
        if (length > 650) return base - 2.5f;
        if (length > 625) return base - 2.0f;
        if (length > 600) return base - 1.5f;
        if (length > 575) return base - 1.0f;
        // Last negative band; every band after this adds to base, so no length returns base
        // itself.
        if (length > 550) return base - 0.5f;
        if (length > 525) return base + 1.0f;
        if (length > 500) return base + 1.5f;
        if (length > 475) return base + 2.0f;
        if (length > 450) return base + 3.0f;
        if (length > 425) return base + 4.0f;
        if (length > 400) return base + 5.0f;
        if (length > 375) return base + 6.0f;
        if (length > 350) return base + 7.0f;
        if (length > 325) return base + 8.0f;
        if (length > 300) return base + 9.0f;
        if (length > 275) return base + 10.0f;
        if (length > 250) return base + 11.0f;
        if (length > 225) return base + 12.0f;
        if (length > 200) return base + 13.0f;
        if (length > 175) return base + 14.0f;
        if (length > 150) return base + 15.0f;
        if (length > 125) return base + 16.0f;
        if (length > 100) return base + 17.0f;
        if (length > 90) return base + 18.0f;
        if (length > 80) return base + 19.0f;
        if (length > 70) return base + 20.0f;
        if (length > 60) return base + 21.0f;
        if (length > 50) return base + 22.0f;
        if (length > 40) return base + 23.0f;
        if (length > 30) return base + 24.0f;
        if (length > 20) return base + 25.0f;
        // Below 21 characters the steps widen: 11 to 20 adds 30, 6 to 10 adds 40, and 0 to 5 adds
        // 50.
        if (length > 10) return base + 30.0f;
        if (length > 5) return base + 40.0f;
        return base + 50.0f;
    }

    /**
     * Single package check through the cached isPackageInstalled.
     */
    public boolean isTikTokInstalled(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        return isPackageInstalled(appContext, "com.zhiliaoapp.musically");
    }

    /**
     * The remembered verse is reopened only when the "enahashEnrich" flag is false, the network
     * check passes, the "splash" setting is non-zero and BibleApplication.rememberOnLaunch is set. A lastBook
     * of 0 means nothing to reopen. BibleApplication.rememberChecked is still set in that case, but never when
     * the outer conditions fail.
     */
    public void maybeShowRememberedVerse(Context appContext, BibleRepository repo, AppCompatActivity activity) {
        // Unlike most methods here there is no fallback to the application context; a null context
        // simply returns.
        if (appContext == null) return;
        SharedPreferences pref = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        if (pref == null) return;
        boolean isAdFree = pref.getBoolean("enahashEnrich", false);
        // The "splash" setting defaults to a string-resource integer (1 passed as parseIntOr's
        // fallback); any non-zero value allows reopening.
        boolean isRemembered = pref.getInt("splash", app.ads.AppUtils.INSTANCE
                .parseIntOr(appContext.getString(ResIdsC.f), 1)) != 0;
        // isNetworkAvailable may answer from its 10-second cache, so a connection lost moments ago
        // can still pass this check.
        if (!isAdFree && isNetworkAvailable(appContext) && isRemembered && BibleApplication.rememberOnLaunch) {
            final int lastBook = pref.getInt("lastBook", 0);
            if (lastBook != 0) {
                // The repository lookup runs on a new thread so the caller is not blocked, and
                // rememberAndOpen posts the launch back to the UI thread. The lambda captures
                // appContext and pref, which is why appContext is never reassigned in this method.
                AppUtils self = this;
                new Thread(() -> self.rememberAndOpen(repo, appContext, lastBook, pref, activity)).start();
            }
            BibleApplication.rememberChecked = true;
        }
    }

    /**
     * Maps tokens back to indices, inverting getSourceKey for 1 to 10; "mwayfariSnaoc" gives 11
     * and "jaehjuWidvn" 12, and unknown tokens, "glaughTwelfth" included, give 0. A null key
     * throws.
     */
    public int getSourceIndex(String key) {
        return switch (key) {
            case "jaehjuWidvn" -> 12;
            case "vbdajJepht" -> 4;
            case "iadvanceSepharv" -> 8;
            case "mwayfariSnaoc" -> 11;
            case "haspHoline" -> 7;
            case "wittaiAscent" -> 5;
            case "tpronouDagger" -> 6;
            case "ckdbeOnan" -> 1;
            case "opouredCouche" -> 3;
            case "splantPray" -> 10;
            case "uopenedCaptain" -> 9;
            case "qtoilAjdmu" -> 2;
            default -> 0;
        };
    }

    /**
     * Persists the flag under "isExitApp" with an asynchronous apply(); isExitingApp reads it
     * back, defaulting to false.
     */
    public void setExitingApp(boolean exitingApp, Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return;
        SharedPreferences preferences = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (exitingApp) editor.putBoolean("isExitApp", true).apply();
            else editor.putBoolean("isExitApp", false).apply();
        }
    }

    /**
     * Muted means the music stream volume is 0; a missing AudioManager reports not muted.
     */
    public boolean isMuted(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        AudioManager manager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        return manager != null && manager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0;
    }

    /**
     * Drops one cached install result so the next isPackageInstalled call asks the PackageManager
     * again, e.g. after that package is installed.
     */
    public void clearPackageCache(String packageName) {
        packageInstalledCache.remove(packageName);
    }

    /**
     * Maps ten ResIdsX ids to source tokens through equality checks; any other id returns null,
     * and no id maps to "mwayfariSnaoc" or "jaehjuWidvn".
     */
    public String getSourceKeyById(int resId) {
        if (resId == ResIdsX.a) return "haspHoline";
        if (resId == ResIdsX.k) return "qtoilAjdmu";
        if (resId == ResIdsX.O0) return "tpronouDagger";
        if (resId == ResIdsX.k2) return "vbdajJepht";
        if (resId == ResIdsX.X0) return "wittaiAscent";
        if (resId == ResIdsX.v0) return "ckdbeOnan";
        if (resId == ResIdsX.H0) return "iadvanceSepharv";
        if (resId == ResIdsX.d) return "uopenedCaptain";
        if (resId == ResIdsX.p0) return "opouredCouche";
        if (resId == ResIdsX.o) return "splantPray";
        return null;
    }

    /**
     * Setting 0 makes the elapsed time far above 10,000 ms, so the next isNetworkAvailable call
     * probes instead of reusing the cached answer.
     */
    public void resetNetworkCheck() {
        lastNetworkCheck.set(0);
    }

    /**
     * Reads FLAG_DEBUGGABLE from the ApplicationInfo and caches the answer for the process.
     */
    public boolean isDebuggable(Context appContext) {
        if (debuggable != null) return debuggable;
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        debuggable = (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Uses getInstallSourceInfo on API 30 (R) and later and getInstallerPackageName before that;
     * any exception leaves the installer as "". The cache stores "" in place of null while this
     * call returns the raw value, so the first call may return null and later calls "" for the
     * same install, and isSideloaded accepts both.
     */
    public String getInstallerPackage(Context appContext) {
        if (installerPackage != null) return installerPackage;
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return "";
        PackageManager pm = appContext.getPackageManager();
        String installer = "";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                android.content.pm.InstallSourceInfo sourceInfo = pm.getInstallSourceInfo(appContext.getPackageName());
                installer = sourceInfo.getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(appContext.getPackageName());
            }
        } catch (Exception ignored) {
        }
        installerPackage = (installer != null) ? installer : "";
        return installer;
    }

    /**
     * Reuses the cached result while the last probe is under 10 seconds old; e.g. a probe at t=0
     * serves calls up to t=9,999 ms, and the call at t=10,000 probes again. When voice is enabled
     * without a user, the answer is forced to false and the timer restarted.
     */
    public boolean isNetworkAvailable(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        long now = System.currentTimeMillis();
        long last = lastNetworkCheck.get();
        if (now - last < 10_000) return networkOnline;

        if (BibleApplication.voiceEnabled && !BibleApplication.hasUser) {
            lastNetworkCheck.set(now);
            networkOnline = false;
            return false;
        }

        // If another thread moved lastNetworkCheck since it was read, that thread owns the probe
        // and the current cached value is returned.
        if (!lastNetworkCheck.compareAndSet(last, now)) return networkOnline;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = cm.getActiveNetwork();
            if (activeNetwork == null) { networkOnline = false; return false; }
            NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
            if (caps == null) { networkOnline = false; return false; }
            boolean hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            // Online requires INTERNET and VALIDATED, which means the system confirmed
            // connectivity, plus NOT_SUSPENDED on API 28 and later; before API 28 that capability
            // does not exist and counts as met.
            boolean validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            boolean notSuspended = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                    : true;
            networkOnline = hasInternet && validated && notSuspended;
        } catch (Exception e) {
            // On any error the result falls back to whether BibleApplication.hasUser is set.
            networkOnline = BibleApplication.hasUser;
        }
        return networkOnline;
    }

    /**
     * Encodes the installed state of share targets 1, 2, 3, 4 and 6 as 0 or 1 each, e.g.
     * "fb=1&tw=0&ig=1&wa=1&tt=0", then Base64 with DEFAULT flags, which appends a line break. The
     * string is built once and cached, so later installs are not reflected, and target 5 is not
     * included.
     */
    public String getTrackingParams(Context appContext) {
        if (trackingParams != null) return trackingParams;
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return "";
        trackingParams = Base64.encodeToString(("fb=" + getShareTargetFlag(1, appContext)
                + "&tw=" + getShareTargetFlag(2, appContext)
                + "&ig=" + getShareTargetFlag(3, appContext)
                + "&wa=" + getShareTargetFlag(4, appContext)
                + "&tt=" + getShareTargetFlag(6, appContext)).getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        return trackingParams;
    }

    /**
     * True if any of four package names is installed, each through the cached isPackageInstalled.
     */
    public boolean isFacebookInstalled(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        return isPackageInstalled(appContext, "com.facebook.katana")
                || isPackageInstalled(appContext, "com.facebook.orca")
                || isPackageInstalled(appContext, "com.facebook.android")
                || isPackageInstalled(appContext, "com.facebook.lite");
    }

    /**
     * Does nothing when a ready client exists. Otherwise it replaces
     * BibleApplication.billingClient with a new client on the application context and connects.
     * Once setup returns OK (response code 0), it queries subscription purchases: any purchase
     * sets "enahashEnrich" to true, none sets it false, and the connection is then ended. A failed
     * setup or query leaves the stored flag unchanged.
     */
    public void initBillingClient(Context appContext) {
        if (appContext == null) return;
        if (BibleApplication.billingClient != null && BibleApplication.billingClient.isReady()) return;
        // The builder's listener ignores purchase updates; subscription state comes only from the
        // query in the setup callback.
        BibleApplication.billingClient = BillingClient.newBuilder(appContext.getApplicationContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
                .setListener((billingResult, purchases) -> { })
                .build();
        BibleApplication.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                SharedPreferences prefs = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
                // The editor is created here and captured by the query callback, so the flag is
                // written from that later asynchronous callback.
                SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;
                if (billingResult.getResponseCode() == 0) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("subs").build();
                    BibleApplication.billingClient.queryPurchasesAsync(params, (result, purchases) -> {
                        if (result.getResponseCode() == 0) {
                            if (!purchases.isEmpty()) {
                                if (editor != null) editor.putBoolean("enahashEnrich", true).apply();
                            } else {
                                if (editor != null) editor.putBoolean("enahashEnrich", false).apply();
                            }
                            // Ended only after a successful query; afterwards isReady() is false,
                            // so the next initBillingClient call builds and connects a new client.
                            BibleApplication.billingClient.endConnection();
                        }
                    });
                }
            }
            @Override
            public void onBillingServiceDisconnected() { }
        });
    }

    /**
     * True if either of two browser package names is installed.
     */
    public boolean isChromeInstalled(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        return isPackageInstalled(appContext, "com.android.chrome")
                || isPackageInstalled(appContext, "com.chrome.beta");
    }

    /**
     * True if either of two package names is installed.
     */
    public boolean isWhatsAppInstalled(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        return isPackageInstalled(appContext, "com.whatsapp")
                || isPackageInstalled(appContext, "com.whatsapp.wallpaper");
    }

    /**
     * Returns the count cached for tableName, computed once with CountFunction through
     * computeIfAbsent; the context passed on later calls for the same name is not used.
     */
    public int getCachedCount(Context appContext, String tableName) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return 0;
        return integerCache.computeIfAbsent(tableName, new CountFunction(tableName, appContext));
    }

    /**
     * Streams the file through MD5 in 8 KiB chunks and compares the lowercase hex digest with
     * expectedChecksum exactly, so an uppercase or padded expected value fails. A missing file, an
     * empty expected value or a read error returns false, and errors are logged through Analytics.
     */
    public boolean verifyMd5Checksum(File file, String expectedChecksum) {
        if (!file.exists() || expectedChecksum.isEmpty()) return false;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = fis.read(buffer)) != -1) md.update(buffer, 0, bytesRead);
            }
            byte[] hashBytes = md.digest();
            StringBuilder hexString = new StringBuilder();
            // %02x keeps leading zeros and prints negative bytes unsigned, e.g. 0x0a becomes "0a"
            // and -1 becomes "ff", giving 32 characters for the 16-byte digest.
            for (byte b : hashBytes) hexString.append(String.format("%02x", b));
            return hexString.toString().equals(expectedChecksum);
        } catch (Exception e) {
            app.ads.Analytics.INSTANCE.logAction("Utils", "Checksum verification", "Error: " + e);
            return false;
        }
    }

    /**
     * Returns 1 or 0 for share targets 1 to 6 through the matching install check; any other type
     * gives 0.
     */
    public int getShareTargetFlag(int shareType, Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return 0;
        return switch (shareType) {
            case 1 -> isFacebookInstalled(appContext) ? 1 : 0;
            case 2 -> isTwitterInstalled(appContext) ? 1 : 0;
            case 3 -> isInstagramInstalled(appContext) ? 1 : 0;
            case 4 -> isWhatsAppInstalled(appContext) ? 1 : 0;
            case 5 -> isChromeInstalled(appContext) ? 1 : 0;
            case 6 -> isTikTokInstalled(appContext) ? 1 : 0;
            default -> 0;
        };
    }

    /**
     * Only ConnectionResult.SUCCESS counts; results such as an update being required also return
     * false.
     */
    public boolean isGooglePlayServicesAvailable(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        com.google.android.gms.common.GoogleApiAvailability apiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(appContext);
        return resultCode == com.google.android.gms.common.ConnectionResult.SUCCESS;
    }

    /**
     * Sideloaded means no recorded installer on a non-debuggable build, so a debuggable build
     * without an installer returns false.
     */
    public boolean isSideloaded(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        String installer = getInstallerPackage(appContext);
        return (installer == null || installer.isEmpty()) && !isDebuggable(appContext);
    }

    /**
     * Reads the flag written by setExitingApp; missing preferences also give false.
     */
    public boolean isExitingApp(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        SharedPreferences preferences = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        if (preferences != null) return preferences.getBoolean("isExitApp", false);
        return false;
    }

    /**
     * Looks for a file by name in the app's private files directory via getFileStreamPath, which
     * rejects names that contain a path separator.
     */
    public boolean hasFile(Context appContext, String fileName) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        appContext = appContext.getApplicationContext();
        return appContext.getFileStreamPath(fileName).exists();
    }

    /**
     * Enabled when the int "remember" preference is positive and the "pref_remember" switch in the
     * default preferences is on, which it is when unset. "remember" defaults to a string-resource
     * value with 5 passed as parseIntOr's fallback. The answer is cached until resetRememberCache,
     * and with no preferences it is cached as true.
     */
    public boolean isRememberEnabled(Context appContext) {
        if (rememberCache != null) return rememberCache;
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        SharedPreferences preferences = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        if (preferences != null) {
            int defaultValue = app.ads.AppUtils.INSTANCE.parseIntOr(appContext.getString(ResIdsC.h1), 5);
            int remember = preferences.getInt("remember", defaultValue);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
            boolean disablingTheFeature = prefs.getBoolean("pref_remember", true);
            rememberCache = remember > 0 && disablingTheFeature;
            return rememberCache;
        }
        rememberCache = true;
        return true;
    }

    /**
     * When MODEL already starts with MANUFACTURER (case-sensitive) only the model is used, so the
     * brand is not repeated. Otherwise they are joined, e.g. MANUFACTURER "acme" and MODEL "X1"
     * give capitalizeWords("acme") + " X1". One manufacturer, matched case-insensitively, is
     * prefixed in a fixed uppercase form instead.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) return app.ads.AppUtils.INSTANCE.capitalizeWords(model);
        else if (manufacturer.equalsIgnoreCase("HTC")) return "HTC " + model;
        else return app.ads.AppUtils.INSTANCE.capitalizeWords(manufacturer) + " " + model;
    }

    /**
     * Clears the cached isRememberEnabled result so the next call rereads both remember settings.
     */
    public void resetRememberCache() {
        rememberCache = null;
    }

    /**
     * Reads the deprecated int versionCode once and caches it; -1 is the not-read marker. If the
     * package lookup fails, the error goes to Crashlytics and Analytics, and string resource
     * ResIdsC.m0 is parsed instead (1 passed as fallback) without caching.
     */
    public int getAppVersionCode(Context appContext) {
        if (versionCodeCache != -1) return versionCodeCache;
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return 0;
        try {
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(
                    appContext.getPackageName(), 0);
            versionCodeCache = packageInfo.versionCode;
            return versionCodeCache;
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            app.ads.Analytics.INSTANCE.logAction("Utils", "App ver", "Error: " + e);
        }
        return app.ads.AppUtils.INSTANCE.parseIntOr(appContext.getResources().getString(ResIdsC.m0), 1);
    }

    public boolean isInstagramInstalled(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        return isPackageInstalled(appContext, "com.instagram.android")
                || isPackageInstalled(appContext, "com.instagram.boomerang")
                || isPackageInstalled(appContext, "com.instagram.direct")
                || isPackageInstalled(appContext, "com.instagram.layout");
    }
    /** Ads are shown unless the remove-ads purchase set "enahashEnrich". */
    public boolean canShowAds(Context appContext) {
        // Unavailable preferences count as not purchased, so ads stay enabled.
        SharedPreferences prefs = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        return prefs == null || !prefs.getBoolean("enahashEnrich", false);
    }

    /** The in-app review is due while the user has neither agreed to rate nor declined. */
    public boolean isReviewDue(Context appContext) {
        // Unavailable preferences return false, so no review is offered; any non-zero
        // "minnerProceedNow" value ends the prompt.
        SharedPreferences prefs = app.ads.AppUtils.INSTANCE.getPreferences(appContext);
        return prefs != null && prefs.getInt("minnerProceedNow", 0) == 0;
    }
    /** The installed versionName, or "" when it can't be read. */
    public String getVersionName(Context appContext) {
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return "";
        try {
            // versionName may be absent from the package info, hence the null check.
            String name = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (PackageManager.NameNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return "";
        }
    }

    /** True when the active network is a cellular one. */
    public boolean isMobileData(Context appContext) {
        // Looks only at the transport of the active network, not at whether it reaches the
        // internet; with Wi-Fi and cellular both up, only the active one decides.
        if (appContext == null) appContext = BibleApplication.getAppContext();
        if (appContext == null) return false;
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
