/*
 * Singleton helper enum that the app's screens share for cached lookups of theme colors, pixel
 * sizes, fonts, locale and the shared preferences file, for starting activities, for parsing a
 * remote JSON config into preferences, and for small file, text and animation tasks. Most lookups
 * fill a static volatile field or a ConcurrentHashMap on first use and keep it until the matching
 * reset method runs, so code that changes a stored preference must call that reset before the next
 * read. Many methods fall back to BibleApplication.getAppContext() when given a null context and
 * return an empty, zero or null value if that is null too. Most activity launches are posted to
 * the main looper with FLAG_ACTIVITY_NEW_TASK and record failures to Crashlytics.
 */
package app.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.app.LocaleManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.Browser;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannedString;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EdgeEffect;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;

import com.jakewharton.processphoenix.ProcessPhoenix;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads2.ImageUtils;
import app.adapter.FontChoiceAdapter;
import app.adapter.ModuleAdapter;
import app.adapter.NumberAdapter;
import app.adapter.SelectableListAdapter;
import app.adapter.VerseAdapter;
import app.adapter.VerseListAdapter;
import model.ChapterInfo;
import model.VerseItem;
import app.reader.ChapterHost;
import app.res2.ResIdsC;
import app.res2.ResIdsU;
import app.res2.ResIdsW;

import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.activities.SearchActivity;
import bible.teenagers.temptinivok.PrincesTempted;
import bible.teenagers.temptinivok.AshesStren;
import bible.teenagers.temptinivok.WebViewActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with one constant gives a single INSTANCE that the JVM creates lazily and thread-safely;
 * the instance maps below live on it, while the other caches are static fields.
 */
public enum AppUtils {
    INSTANCE;

    /**
     * Asks Google Play services to update the security provider in the background; the listener
     * only records failures, and installProviderAsync is the caller that posts this to the main
     * looper.
     */
    private void installSecurityProvider(Context context) {
        ProviderInstaller.installIfNeededAsync(context, new ProviderInstallCallback());
    }

    /**
     * When no installed app can handle the intent, the error goes to Crashlytics and Analytics and
     * the store page is opened as a web address through openUrl instead. Only
     * ActivityNotFoundException is caught, so other exceptions reach the caller.
     */
    private void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Analytics.INSTANCE.logAction("Utils", "Open market", "Error: " + e);
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    /**
     * The locale last applied by setAppLocale; setAppLocale returns early when asked for this same
     * locale again.
     */
    private static volatile Locale currentLocale;
    /**
     * Memoized result of getLocale, returned as is until resetOverrideLocale clears it.
     */
    private static volatile Locale overrideLocale = null;
    /**
     * Drawable name to Boolean, so each getIdentifier lookup runs only once per name.
     */
    private final Map drawableExistsCache = new ConcurrentHashMap<>();
    /**
     * Keyed by the Float dp value and holding the pixel result; it is never cleared, so it stays
     * valid only while display density is unchanged.
     */
    private final Map dimenPxCache = new ConcurrentHashMap<>();
    /**
     * decryptRc4 results keyed by the ciphertext string concatenated with the key string.
     */
    private final Map decodeCache = new ConcurrentHashMap<>();
    /**
     * Theme colors keyed by type name plus "_n" or "_d"; clearIntCache empties it after colors are
     * stored.
     */
    private final Map intCache = new ConcurrentHashMap<>();
    /**
     * Typefaces created by getTypefaceByName, keyed by font family name.
     */
    private final Map typefaceCache = new ConcurrentHashMap<>();
    /**
     * Last launch time in milliseconds per debounce key, shared by startActivityDebounced and
     * saveLastReadAndOpen.
     */
    private static final Map clickTimes = new ConcurrentHashMap<>();
    /**
     * A negative value marks the scale as not yet computed; computeTextScale keeps one level and
     * its result here.
     */
    private static volatile float cachedTextScale = -1f;
    private static volatile int cachedTextScaleLevel;
    private static volatile String localeTag;
    /**
     * -1 means the WebView version has not been looked up yet; any other value, including 0, is
     * final.
     */
    private static volatile int cachedWebViewMajor = -1;
    /**
     * null until hasLargeRealmFile has checked the file; clearRealmCache sets it back to null.
     */
    private static volatile Boolean hasLargeRealm = null;
    private static volatile ImageLoader bitmapCache;
    private static volatile Typeface cachedTypeface = null;
    private static volatile SharedPreferences preferences;
    /**
     * null until the first isInEurope call; later it may be overwritten from the background
     * telephony check.
     */
    private static volatile Boolean inEurope = null;

    /**
     * Cached font level and font type; clearFontLevel and clearCache reset them respectively.
     */
    private static volatile Integer cachedFontLevel = null;
    private static volatile String cachedFontType = null;


    /**
     * Gets the answer in two stages: first the default locale's country is matched against the
     * fixed country list and cached, then a background thread refines it from the network or SIM
     * country and overwrites the cache. The first call therefore returns the locale result, and
     * later calls may see the telephony result once the thread has finished.
     */
    public static boolean isInEurope(Context context) {
        if (inEurope != null)
            return inEurope;

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return false;

        // 1. Primero usamos un check rápido (Estático)
        String deviceCountry = java.util.Locale.getDefault().getCountry();
        // With no locale country the result is cached as false and the telephony check never runs,
        // so later calls keep returning false.
        if (deviceCountry.isEmpty()) {
            inEurope = false;
            return false;
        }

        deviceCountry = deviceCountry.toUpperCase();
        //Bulgaria too
        String[] europeCountries = new String[]{
                "AT","BE","BG","CH","HR","CY","CZ","DK","EE","FI","FR","DE","GR","HU","IE","IS",
                "IT","LI","LV","LT","LU","MT","NL","NO","PL","PT","RO","SK","SI","ES","SE","GB"
        };

        // Guardamos el primer resultado
        inEurope = Arrays.asList(europeCountries).contains(deviceCountry);

        // The lambda needs an effectively final reference, since context was reassigned above.
        final Context threadContext = context;
        new Thread(() -> {
            try {
                TelephonyManager tm = (TelephonyManager)
                        threadContext.getSystemService(Context.TELEPHONY_SERVICE);

                if (tm != null) {
                    String simCountry = tm.getNetworkCountryIso();
                    // The network's country is preferred; the SIM's country is only consulted when
                    // the network reports none.
                    if (simCountry == null || simCountry.isEmpty()) {
                        simCountry = tm.getSimCountryIso();
                    }

                    // An empty or missing country leaves the locale-based answer in place.
                    if (simCountry != null && !simCountry.isEmpty()) {
                        simCountry = simCountry.toUpperCase();
                        inEurope = Arrays.asList(europeCountries).contains(simCountry);
                    }
                }
            } catch (Exception ignored) {
            }
        }).start();

        return inEurope;
    }

    /**
     * Returns a fixed encoded string that buildEncodedPayload passes to decryptRc4 as the
     * ciphertext.
     */
    private String getCipherKey() {
        return "6DGN8Idt/p/LOA7538BGWynPFiqoEMK3vpoetRgZC5YVJVlQcydA4cQJVBuaiMyw";
    }

    public static String currentMethodName() {
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        if (stackTraceElements.length <= 2 || stackTraceElements[2] == null) {
            return "Unknown";
        }

        StackTraceElement element = stackTraceElements[2];
        String className = element.getClassName();
        if (className == null) {
            return "Unknown";
        }

        int lastDotIndex = className.lastIndexOf('.');
        if (lastDotIndex >= 0) {
            className = className.substring(lastDotIndex + 1);
        }
        className = className.replace('$', '.');

        return className + '.' + element.getMethodName() + ":" + element.getLineNumber();
    }


    /**
     * Adds delta to red, green and blue separately, clamping each to 0..255 and keeping alpha. For
     * example, color 0xFF2080F0 with delta 40 gives red 32+40=72, green 128+40=168, and blue
     * 240+40=280, which clamps to 255.
     */
    public static int adjustColorBrightness(int color, int delta) {
        final int minDelta = -255;
        final int maxDelta = 255;
        final int minColor = 0;
        final int maxColor = 255;

        // Clamping delta first keeps the per-channel sums within a small range; any delta beyond
        // ±255 just saturates all channels.
        delta = Math.max(minDelta, Math.min(maxDelta, delta));

        int alpha = Color.alpha(color);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        red = Math.max(minColor, Math.min(maxColor, red + delta));
        green = Math.max(minColor, Math.min(maxColor, green + delta));
        blue = Math.max(minColor, Math.min(maxColor, blue + delta));

        return Color.argb(alpha, red, green, blue);
    }


    /**
     * Copies the current configuration so the given context's own resources stay untouched, sets
     * the locale through setLocales on Android N and later or the deprecated locale field before
     * that, and returns a new context built from the copy.
     */
    public static Context createLocalizedContext(Context context, Locale locale) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return null;

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        } else {
            configuration.locale = locale;
        }
        return context.createConfigurationContext(configuration);
    }

    /**
     * Starts from the color resource for the known type names and then lets a stored preference
     * int override it. The result is cached per type and per day/night mode. For example,
     * "mwheelsWant" in night mode uses cache key "mwheelsWant_n" and reads "znazareWall" if that
     * key is stored, otherwise "mwheelsWant". An unknown type defaults to 0 unless a preference
     * holds a value. Changes to these preferences show only after clearIntCache.
     */
    public int getThemeColor(Context context, String colorType) {
        if (context == null || colorType == null) {
            return 0;
        }

        int uiMode = context.getResources().getConfiguration().uiMode;
        boolean isNightMode = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        String cacheKey = colorType + (isNightMode ? "_n" : "_d");
        Integer cachedColor = (Integer) intCache.get(cacheKey);
        if (cachedColor != null) {
            return cachedColor;
        }

        int resourceColor;
        switch (colorType) {
            case "jaehjuWidvn":
                resourceColor = ContextCompat.getColor(context, ResIdsU.colorPrimary);
                break;
            case "janticProvoki":
                resourceColor = ContextCompat.getColor(context, ResIdsU.colorSecondary);
                break;
            case "mwheelsWant":
                resourceColor = ContextCompat.getColor(context, ResIdsU.colorBackground);
                break;
            case "inbeAupb":
                resourceColor = ContextCompat.getColor(context, ResIdsU.colorFont);
                break;
            default:
                resourceColor = 0;
                break;
        }

        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            String storageKey;
            if (isNightMode) {
                // Night mode colors are stored under their own keys
                switch (colorType) {
                    case "jaehjuWidvn":
                        storageKey = "wrtbgzTjx";
                        break;
                    case "janticProvoki":
                        storageKey = "yrigorDagge";
                        break;
                    case "mwheelsWant":
                        storageKey = "znazareWall";
                        break;
                    default:
                        storageKey = colorType;
                }
            } else {
                storageKey = colorType;
            }

            // The night-only key wins only when it exists; otherwise both modes share the day key,
            // with the resource color as the default.
            if (isNightMode && preferences.contains(storageKey)) {
                resourceColor = preferences.getInt(storageKey, resourceColor);
            } else {
                resourceColor = preferences.getInt(colorType, resourceColor);
            }
        }

        intCache.put(cacheKey, resourceColor);
        return resourceColor;
    }



    public void resetOverrideLocale() {
        overrideLocale = null;
    }

    /**
     * Sets fontScale on the passed Configuration object itself and builds a context from it. When
     * persist is true, the app resources are also updated with the new configuration and
     * recomputed metrics. With a null configuration, the original context is returned unchanged.
     */
    public Context applyFontScale(Context context, Configuration baseConfiguration, float fontScale, boolean persist) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return null;

        Context scaledContext = null;

        if (baseConfiguration != null) {
            Configuration newConfiguration = baseConfiguration;
            newConfiguration.fontScale = fontScale;

            if (persist) {
                Resources resources = context.getResources();
                DisplayMetrics metrics = resources.getDisplayMetrics();

                WindowManager wmManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wmManager != null) {
                    Display display = wmManager.getDefaultDisplay();
                    display.getMetrics(metrics);
                    // scaledDensity drives sp sizes, so it must track the new scale: for example,
                    // fontScale 1.15 at density 2.75 gives 3.1625.
                    metrics.scaledDensity = newConfiguration.fontScale * metrics.density;
                    resources.updateConfiguration(newConfiguration, metrics);
                }
            }

            scaledContext = context.createConfigurationContext(newConfiguration);
        }

        return scaledContext != null ? scaledContext : context;
    }

    public boolean hasDrawableResource(Context context, String resourceName) {
        // The cache is checked before the context, so a name already looked up is answered even
        // when no context is available.
        Boolean cachedResult = (Boolean) drawableExistsCache.get(resourceName);
        if (cachedResult != null) {
            return cachedResult;
        }

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return false;

        Resources resources = context.getResources();
        // getIdentifier returns 0 when no drawable of that name exists in this package.
        int resourceId = resources.getIdentifier(resourceName, "drawable", context.getPackageName());
        boolean exists = (resourceId != 0);

        drawableExistsCache.put(resourceName, exists);
        return exists;
    }

    public void clearFontLevel() {
        cachedFontLevel = null;
    }

    /**
     * Lists only the top level of the assets folder (path "") and keeps names ending in ".zip" in
     * any letter case. On an IOException, the error is recorded and whatever was collected so far
     * is returned.
     */
    public List listZipAssets(Context context) {
        List zipFiles = new ArrayList();
        if (context == null)
            context = BibleApplication.getAppContext();


        if (context != null) {
            AssetManager assetManager = context.getAssets();
            String path = "";
            try {
                String[] list = assetManager.list(path);
                if (list != null) {
                    for (String name : list) {
                        if (name.toLowerCase().endsWith(".zip")) {
                            zipFiles.add(name);
                        }
                    }
                }
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return zipFiles;
    }

    /**
     * Lazily builds a Volley ImageLoader backed by an in-memory LruCache sized to one eighth of
     * the maximum heap, in KiB. For example, a 256 MiB heap gives 268435456/1024/8 = 32768 KiB. If
     * the request queue is not ready yet, it returns null and tries again on the next call.
     */
    public ImageLoader getBitmapCache() {
        if (bitmapCache == null) {
            RequestQueue newRequestQueue = BibleApplication.getRequestQueue();
            if (newRequestQueue == null)
                return null;

            final LruCache<String, Bitmap> cache = new LruCache<String,
                    Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
                @Override
                protected int sizeOf(String str, Bitmap bitmap) {
                    // Entry sizes are in KiB to match the unit of the maximum size passed to the
                    // LruCache constructor.
                    return bitmap.getByteCount() / 1024;
                }
            };

            bitmapCache = new ImageLoader(newRequestQueue,
                    new ImageLoader.ImageCache() {
                        @Override
                        public Bitmap getBitmap(String str) {
                            return (Bitmap) cache.get(str);
                        }

                        @Override
                        public void putBitmap(String str, Bitmap bitmap) {
                            cache.put(str, bitmap);
                        }
                    });
        }

        return bitmapCache;
    }


    /**
     * Looks at the given directory only, without descending, and keeps regular files whose names
     * end in ".txt" in any case. The list is sorted by File.compareTo, i.e. by path string. A
     * missing path or a non-directory gives an empty list.
     */
    public List listTextFiles(String directoryPath) {
        List textFileList = new ArrayList();
        File directory = new File(directoryPath);
        if (directory.exists() && directory.isDirectory()) {
            File[] filesArray = directory.listFiles();
            if (filesArray != null) {
                for (File file : filesArray) {
                    if (file.isFile() && file.getName().toLowerCase().endsWith(".txt")) {
                        textFileList.add(file);
                    }
                }
            }
        }
        Collections.sort(textFileList, File::compareTo);
        return textFileList;
    }


    /**
     * Loads the styled resource text, converts it to HTML so its spans survive String.format,
     * substitutes the arguments, and parses the HTML back into styled text. String arguments are
     * HTML-escaped first so characters such as '<' or '&' stay literal. Note that the caller's
     * args array is overwritten in place.
     */
    public CharSequence getFormattedHtml(Context context, int resId, Object... args) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return "";

        CharSequence text = context.getText(resId);
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof String) {
                args[i] = TextUtils.htmlEncode((String) arg);
            } else {
                args[i] = arg;
            }
        }

        CharSequence htmlText;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            String formattedHtml = String.format(Html.toHtml(new SpannedString(text), Html.FROM_HTML_MODE_LEGACY), args);
            htmlText = Html.fromHtml(formattedHtml, Html.FROM_HTML_MODE_LEGACY);
        } else {
            String formattedHtml = String.format(Html.toHtml(new SpannedString(text)), args);
            htmlText = Html.fromHtml(formattedHtml);
        }
        // Removes any trailing whitespace left by the HTML round trip.
        return trimTrailingWhitespace(htmlText);
    }


    /**
     * Does nothing if the soft keyboard is already visible. Otherwise it posts the focus request
     * and showSoftInput to the main looper, re-checking the activity there because it may finish
     * before the post runs. With no view given and nothing focused, nothing happens.
     */
    public void showKeyboard(Activity activity, View focusedView) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return;

        View viewToFocus = focusedView != null ? focusedView : activity.getCurrentFocus();

        if (viewToFocus != null) {
            WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(viewToFocus);

            if (rootWindowInsets != null &&
                    rootWindowInsets.isVisible(WindowInsetsCompat.Type.ime())
            ) {
                return;
            }

            final View finalViewToFocus = viewToFocus;

            new Handler(Looper.getMainLooper()).post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;

                finalViewToFocus.requestFocus();
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.showSoftInput(finalViewToFocus, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }


    public void openSecondaryActivity(Context context, String text) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        if (text == null)
            return;

        // Queries shorter than 3 characters only show a toast and open nothing.
        int length = text.length();
        if (length < 3) {
            showToast(context, context.getString(ResIdsC.text_too_short), Toast.LENGTH_SHORT, Gravity.CENTER);
            return;
        }

        Intent intent = new Intent(context, SearchActivity.class);
        // The query reaches SearchActivity through this static field rather than an intent extra,
        // so it must be set before the activity starts.
        BibleApplication.extrasRealmName = text;
        // NEW_TASK is needed because the context may be the application context rather than an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context contextFinal = context;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                contextFinal.startActivity(intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }


    /**
     * Fades alpha from 0 to 1 with deceleration over duration milliseconds; the animation is
     * attached to the view through setAnimation rather than started directly.
     */
    public void fadeInView(View view, int duration) {
        if (view == null)
            return;

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(duration);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);
        view.setAnimation(animation);
    }


    /**
     * Reads the font type from the default shared preferences, not from the getPreferences file.
     * It is cached in a static field until clearCache runs; with no cache and no context, it
     * returns "default" without caching.
     */
    public String getFontType(Context context) {
        if (cachedFontType != null)
            return cachedFontType;

        if (context == null)
            return "default";

        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        cachedFontType = defaultPrefs.getString("pref_font_type", "default");
        return cachedFontType;
    }



    /**
     * Converts dp to pixels, truncating rather than rounding: 14 dp at density 2.625 is 36.75,
     * which becomes 36. The cache is consulted before the context, keyed only by the dp value.
     */
    public int dpToPx(Context context, float dp) {
        Integer cachedPx = (Integer) dimenPxCache.get(dp);
        if (cachedPx != null) {
            return cachedPx;
        }

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return 0;

        Resources resources = context.getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);

        dimenPxCache.put(dp, pixels);
        return pixels;
    }

    /**
     * Drops a launch when the same key was launched less than 500 ms ago. The key is the target
     * class name, or the intent's hash code for intents without a component. Launch exceptions are
     * logged to Analytics and not rethrown.
     */
    public void startActivityDebounced(Activity activity, Intent intent) {
        if (activity == null)
            return;

        long now = System.currentTimeMillis();
        String key;
        if (intent.getComponent() != null) {
            key = intent.getComponent().getClassName();
        } else {
            key = String.valueOf(intent.hashCode());
        }

        Long lastClick = (Long) clickTimes.get(key);
        if (lastClick != null) {
            long diff = now - lastClick;
            if (diff < 500L) {
                return;
            }
        }

        if (intent.getComponent() != null) {
            String className = intent.getComponent().getClassName();
            // Activities with these class-name endings are brought forward if they already exist
            // in the task instead of being stacked again.
            if (className.endsWith("PlantiCloth") || className.endsWith("BeseechHonesty") || className.endsWith("FolloweHorseme")) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            }
        }

        // The time is stored before the launch is attempted, so a failed start still blocks a
        // retry for 500 ms.
        clickTimes.put(key, now);

        try {
            // In child mode, the zero animation resources make the transition run without an
            // animation.
            if (BibleApplication.childMode) {
                ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(activity, 0, 0);
                activity.startActivity(intent, options.toBundle());
            } else {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            Analytics.INSTANCE.logAction("Utils", "Start activity", "Error: " + e);
        }
    }

    /**
     * Returns the "splash" value (default 1), or 1 when an input is null, the JSON is empty, or
     * the JSON cannot be parsed. Each key is read as a string with a resource default, converted
     * by parseIntOr with a fixed fallback, and stored as an int. Some keys are renamed on the way:
     * "shop" becomes "canbuy", "listado" becomes "las_biblias", and "tazaderefresco" becomes
     * "sfashiQbscd". For example, {"splash":"3","natives":"x"} stores natives as 2 (the fallback),
     * takes the other keys from resource defaults, and returns 3.
     */
    public int parseRemoteConfig(Context context, String jsonString, SharedPreferences preferences, Analytics analytics) {
        if (context == null || jsonString == null || preferences == null) {
            return 1;
        }

        SharedPreferences.Editor editor = preferences.edit();

        String nativeAdCode = null;
        String interAdCode = null;
        String exitsCode = null;
        String toolbarCode = null;
        String natCode = null;
        String storeCode = null;
        String videoAdCode = null;
        String shortcutCode = null;
        String callPromptCode = null;
        String firstIntervalCode = null;
        String otherIntervalCode = null;
        String splashIntervalCode = null;
        String rememberCode = null;
        String buyMenuCode = null;
        String nativeRateCode = null;
        String listingCode = null;
        String refreshRateCode = null;
        String exitAdCode = null;

        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            if (jsonObject.length() == 0)
                return 1;

            // Values read before a failure are kept, the rest stay null
            try {
                nativeAdCode = jsonObject.optString("natives", context.getString(ResIdsC.default_natives));
                interAdCode = jsonObject.optString("inters", context.getString(ResIdsC.default_inters));
                exitsCode = jsonObject.optString("exits", context.getString(ResIdsC.default_exits));
                toolbarCode = jsonObject.optString("toolbar", context.getString(ResIdsC.default_toolbar));
                natCode = jsonObject.optString("nat", context.getString(ResIdsC.default_nat));
                storeCode = jsonObject.optString("store", context.getString(ResIdsC.default_store));
                videoAdCode = jsonObject.optString("video", context.getString(ResIdsC.default_video));
                shortcutCode = jsonObject.optString("shortcut", context.getString(ResIdsC.default_shortcut));
                callPromptCode = jsonObject.optString("call_prompt", context.getString(ResIdsC.default_call_prompt));
                firstIntervalCode = jsonObject.optString("first_inter", context.getString(ResIdsC.default_first_inter));
                otherIntervalCode = jsonObject.optString("other_inter", context.getString(ResIdsC.default_other_inter));
                splashIntervalCode = jsonObject.optString("splash", context.getString(ResIdsC.default_splash));
                rememberCode = jsonObject.optString("remember", context.getString(ResIdsC.default_remember));
                buyMenuCode = jsonObject.optString("shop", "1");
                nativeRateCode = jsonObject.optString("rate_nativo", context.getString(ResIdsC.default_rate_nativo));
                listingCode = jsonObject.optString("listado", context.getString(ResIdsC.default_listado));
                refreshRateCode = jsonObject.optString("tazaderefresco", context.getString(ResIdsC.default_refresh_rate));
                exitAdCode = jsonObject.optString("exit_ad", context.getString(ResIdsC.default_exit_ad));
            } catch (Exception e) {
                if (analytics != null)
                    analytics.logAction("Parse Json", "Error", String.valueOf(e));

                FirebaseCrashlytics.getInstance().recordException(e);
            }

            int splashValue = 1;

            if (nativeAdCode != null)
                editor.putInt("natives", parseIntOr(nativeAdCode, 2));

            if (interAdCode != null)
                editor.putInt("inters", parseIntOr(interAdCode, 2));

            if (exitsCode != null)
                editor.putInt("exits", parseIntOr(exitsCode, 0));

            if (toolbarCode != null)
                editor.putInt("toolbar", parseIntOr(toolbarCode, 0));

            if (natCode != null)
                editor.putInt("nat", parseIntOr(natCode, 1));

            if (storeCode != null)
                editor.putInt("store", parseIntOr(storeCode, 0));

            if (videoAdCode != null)
                editor.putInt("video", parseIntOr(videoAdCode, 0));

            if (shortcutCode != null)
                editor.putInt("shortcut", parseIntOr(shortcutCode, 1));

            if (callPromptCode != null)
                editor.putInt("call_prompt", parseIntOr(callPromptCode, 1));

            if (firstIntervalCode != null)
                editor.putInt("first_inter", parseIntOr(firstIntervalCode, 3));

            if (otherIntervalCode != null)
                editor.putInt("other_inter", parseIntOr(otherIntervalCode, 3));

            if (splashIntervalCode != null) {
                editor.putInt("splash", parseIntOr(splashIntervalCode, 1));
                splashValue = parseIntOr(splashIntervalCode, 1);
            }

            if (rememberCode != null)
                editor.putInt("remember", parseIntOr(rememberCode, 5));

            if (buyMenuCode != null)
                editor.putInt("canbuy", parseIntOr(buyMenuCode, 1));

            if (nativeRateCode != null)
                editor.putInt("rate_nativo", parseIntOr(nativeRateCode, 1));

            if (listingCode != null)
                editor.putInt("las_biblias", parseIntOr(listingCode, 1));

            if (refreshRateCode != null)
                editor.putInt("sfashiQbscd", parseIntOr(refreshRateCode, 5));

            if (exitAdCode != null)
                editor.putInt("exit_ad", parseIntOr(exitAdCode, 1));

            // All writes go out in one apply; on a JSONException the editor is never applied, so
            // nothing is stored.
            editor.apply();
            return splashValue;
        } catch (JSONException e) {
            if (analytics != null)
                analytics.logAction("Parse json", "Error", String.valueOf(e));

            FirebaseCrashlytics.getInstance().recordException(e);
            return 1;
        }
    }


    /**
     * Uses an explicit intent, so the debounce key is the target class name.
     */
    public void openActivity(Activity activity, Class activityClass) {
        Intent intent = new Intent(activity, activityClass);
        startActivityDebounced(activity, intent);
    }


    /**
     * Appends one record "className|message|stackTrace###" to the "erfpDay" string. The string
     * keeps growing until reportStoredErrors sends the records and removes the key.
     */
    public void saveCrashLog(Context context, Throwable throwable) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences == null || throwable == null)
            return;

        String previousLogs = preferences.getString("erfpDay", "");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        String stackTrace = stringWriter.toString();

        String currentLog = throwable.getClass().getName() + "|" + throwable.getMessage() + "|" + stackTrace + "###";

        preferences.edit().putString("erfpDay", previousLogs + currentLog).apply();
    }



    /**
     * Calls the static reset hook of each list adapter in turn; nothing else in this class is
     * touched.
     */
    public void initLibraries() {
        SelectableListAdapter.resetColors();
        NumberAdapter.resetPrefs();
        VerseAdapter.resetPrefs();
        VerseListAdapter.resetColors();
        ModuleAdapter.resetCache();
        FontChoiceAdapter.resetColorCache();
    }


    /**
     * Returns a new drawable each call with only a 14 dp corner radius set; color and stroke are
     * left to the caller.
     */
    public GradientDrawable createRoundedDrawable(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        float cornerRadiusPx = dpToPx(context, 14.0f);
        gradientDrawable.setCornerRadius(cornerRadiusPx);
        return gradientDrawable;
    }


    /**
     * Overwrites the file with content followed by a line separator from println. An IOException
     * is recorded and swallowed, and try-with-resources closes the writer either way.
     */
    public void writeTextFile(String filePath, String content) {
        try (PrintWriter writer = new PrintWriter(new FileWriter(filePath))) {
            writer.println(content);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    /**
     * Reads the pipe-separated record stored under storageKey and, when it has at least 8 fields,
     * returns them reordered. For example, "A|B|C|D|E|7|G|H" gives [7, H, A, G, D, C, B, E], and a
     * non-numeric sixth field gives "1" in the first slot. Fewer than 8 fields gives an empty
     * list.
     */
    public ArrayList getStoredEntry(Context context, String storageKey) {
        Context resolvedContext;
        if (context != null)
            resolvedContext = context;
        else
            resolvedContext = BibleApplication.getAppContext();

        if (resolvedContext == null)
            return new ArrayList();

        Context appContext = resolvedContext.getApplicationContext();
        SharedPreferences preferences = getPreferences(appContext);

        ArrayList resultList = new ArrayList();

        String storedValue = "";
        if (preferences != null)
            storedValue = preferences.getString(storageKey, "");

        if (!storedValue.isEmpty()) {
            String[] parts = storedValue.split("\\|");
            if (parts.length >= 8) {
                String title = parts[0];
                String subtitle = parts[1];
                String language = parts[2];
                String versionYear = parts[3];
                String versionCombined = parts[4];
                int versionNumber = parseIntOr(parts[5], 1);
                String abbreviation = parts[6];
                String publisher = parts[7];

                resultList.add(String.valueOf(versionNumber));
                resultList.add(publisher);
                resultList.add(title);
                resultList.add(abbreviation);
                resultList.add(versionYear);
                resultList.add(language);
                resultList.add(subtitle);
                resultList.add(versionCombined);
            }
        } else if (storageKey.equals("qjointRests")) {
            BibleRepository repository = BibleRepository.INSTANCE;
            Context localContext = resolvedContext;

            // Builds the record from a random verse, its book info and a random background index,
            // in the order chapterNumber, lastChapter, verseNumber, bookId, imageIndex,
            // verseColor, bookTitle, verseText, then a trailing 0.
            Runnable task = () -> {
                VerseItem verse = repository.findRandomVerse(context, null, null, true);
                if (verse == null)
                    return;

                Integer chapterNumber = 1;
                Integer lastChapter = 1;
                String bookTitle = "";

                ChapterInfo chapterInfo = repository.getVerseByNumber(context, verse.getBook());
                // Without book info, the defaults of 1, 1 and an empty title are kept.
                if (chapterInfo != null) {
                    bookTitle = chapterInfo.getName();
                    chapterNumber = chapterInfo.getNumber();
                    lastChapter = chapterInfo.getBookId();
                }

                String verseText = verse.getText();
                int bookId = verse.getVerse();
                int verseNumber = verse.getChapter();

                int verseColor = repository.getVerseColor(context, chapterNumber);
                ImageUtils imageUtils = ImageUtils.INSTANCE;
                int imageIndex = imageUtils.randomBackgroundId(localContext);

                if (preferences != null) {
                    String recordString =
                            chapterNumber + "|" +
                                    lastChapter + "|" +
                                    verseNumber + "|" +
                                    bookId + "|" +
                                    imageIndex + "|" +
                                    verseColor + "|" +
                                    bookTitle + "|" +
                                    verseText +
                                    "|0";

                    preferences.edit().putString("qjointRests", recordString).apply();
                }
            };

            new Thread(task).start();
        }

        return resultList;
    }


    /**
     * Colors only the negative button, using the "inbeAupb" theme color. getButton can return null
     * before the dialog has been shown, in which case nothing changes.
     */
    public void tintDialogButton(Context context, AlertDialog dialog) {
        if (dialog == null || context == null)
            return;

        int colorPrimary = getThemeColor(context, "inbeAupb");
        TextView dialogButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

        if (dialogButton != null)
            dialogButton.setTextColor(colorPrimary);
    }


    public void setModTypeAndOpen(Context context, int maxModType, String target) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        int newModType;
        // Toggles between the two types: 2 becomes 1, 1 becomes 2, and any other value becomes 1.
        if (maxModType == 2) {
            newModType = 1;
        } else if (maxModType == 1) {
            newModType = 2;
        } else {
            newModType = 1;
        }

        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("modType", newModType);
            editor.putBoolean("qijbOtherwi", true);
            editor.apply();

            // Colors may depend on the stored type, so the color cache is dropped before the
            // restart.
            clearIntCache();
        }

        Intent intent = new Intent(context, PrincesTempted.class);
        intent.putExtra("Action", target);
        showToast(context, context.getString(ResIdsC.mod_type_changed), Toast.LENGTH_LONG, Gravity.CENTER);

        // The 1.5 s delay gives the toast time to appear before ProcessPhoenix kills the process
        // and relaunches it into PrincesTempted with the "Action" extra.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            Context appContext = BibleApplication.getAppContext();
            ProcessPhoenix.triggerRebirth(appContext, intent);
        }, 1_500);
    }

    public void clearRealmCache() {
        hasLargeRealm = null;
    }

    /**
     * Returns defaultValue for null, empty or unparsable input. parseInt does not trim, so "12"
     * gives 12 but " 12" or "12.0" gives defaultValue.
     */
    public int parseIntOr(String numberString, int defaultValue) {
        if (numberString == null || numberString.isEmpty())
            return defaultValue;

        try {
            return Integer.parseInt(numberString);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }


    /**
     * Returns the stored "hasundeQazey" flag only when the remembered version is at least the
     * current version code, the realm file is over 1 MiB, and "ithoseProfane" equals the current
     * version. Otherwise it returns false, and when mode is true it also stores the current
     * version and clears the flag. For example, with version 40 everywhere and a 5 MiB realm, the
     * flag is returned; with "ithoseProfane" at 39, the result is false.
     */
    public boolean checkUpdatePrompt(Context context, SharedPreferences prefs,  boolean mode) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return false;

        if (prefs == null) {
            return false;
        }

        boolean result = prefs.getBoolean("hasundeQazey", false);
        int alreadyRemember = prefs.getInt("xsolomoRemain", 0);
        Context appContext = context.getApplicationContext();
        // hasLargeRealmFile caches its answer in a static field, so this reflects the first check
        // since the last clearRealmCache.
        boolean hasLargeRealm = hasLargeRealmFile(appContext, appContext.getResources().getString(ResIdsC.database_name));
        int appVersion = app.ads2.AppUtils.INSTANCE.getAppVersionCode(context);
        int packageVersion = prefs.getInt("ithoseProfane", 0);

        if (alreadyRemember >= appVersion && hasLargeRealm && packageVersion == appVersion) {
            return result;
        }

        if (mode) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("xsolomoRemain", appVersion);
            editor.putBoolean("hasundeQazey", false);
            editor.apply();
        }

        return false;
    }



    /**
     * Joins the UTF-16 code unit values of the string with ':', so "Ab" gives "65:98" and an empty
     * string gives "".
     */
    public String toCharCodes(String input) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            int charCode = input.charAt(i);
            stringBuilder.append(charCode);
            if (i != input.length() - 1) {
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    public void showToast(Context context, String message, int duration, int gravity) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        Toast toast = Toast.makeText(context, message, duration);
        // From Android 11, text toasts ignore gravity, so it is only applied on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }

    /**
     * Silently does nothing when isNetworkAvailable reports false or the URL is null; otherwise
     * WebViewActivity receives the URL in the "whoUrl" extra.
     */
    public void openInWebView(Context context, String url) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        if (!app.ads2.AppUtils.INSTANCE.isNetworkAvailable(context)) {
            return;
        }
        if (url == null) {
            return;
        }

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("whoUrl", url);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context contextFinal = context;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                contextFinal.startActivity(intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }


    /**
     * Maps a font level to a text scale with (2·level + 12) / 16: level 0 gives 0.75, level 2
     * gives 1.0, and level 4 gives 1.25. Only the last level and its result are kept; a different
     * level recomputes.
     */
    public float computeTextScale(int level) {

        if (level != cachedTextScaleLevel) {
            cachedTextScale = -1f;
            cachedTextScaleLevel = level;
        }

        // -1 marks an empty cache, so a negative result (level −7 or below) is recomputed on every
        // call.
        if (cachedTextScale < 0) {
            cachedTextScale = (level * 2f + 12f) / 16f;
        }

        return cachedTextScale;
    }



    public void openVerseActivity(Context context, String target, int chapQuant, String verseText, String bookName, int verseNumber, int chapterNumber, int bookId, int backgroundImgId) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        Intent intent = new Intent(context, AshesStren.class);

        intent.putExtra("ChapQuant", chapQuant);
        intent.putExtra("v_text", verseText);
        intent.putExtra("b_name", bookName);
        intent.putExtra("v_number", verseNumber);
        intent.putExtra("c_number", chapterNumber);
        intent.putExtra("b_id", bookId);
        intent.putExtra("imgBg", backgroundImgId);
        intent.putExtra("eprogeniUzhq", target);
        // Gives each launch a distinct action string, the current time in milliseconds, so no two
        // of these intents compare equal.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context localContext = context;

        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                localContext.startActivity(intent);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        });
    }

    /**
     * A new instance from the constant state is mutated so that later tint or alpha changes do not
     * spread to other drawables sharing that state. A drawable without constant state is returned
     * as is, not copied.
     */
    public Drawable mutableDrawableCopy(Drawable drawable) {
        if (drawable == null) return null;

        Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            return drawable;
        }

        return constantState.newDrawable().mutate();
    }


    /**
     * Drops only trailing whitespace, so "Text\n\n " becomes "Text" and leading spaces stay; null
     * becomes "".
     */
    public CharSequence trimTrailingWhitespace(CharSequence source) {
        if (source == null) {
            return "";
        }

        int length = source.length();
        while (length > 0 && Character.isWhitespace(source.charAt(length - 1))) {
            length--;
        }
        return source.subSequence(0, length);
    }

    /**
     * Switches BibleApplication.analyticsEnabled off; it stays off if it already was.
     */
    public void resetDebugFlag() {
        if (BibleApplication.analyticsEnabled) {
            BibleApplication.analyticsEnabled = false;
        }
    }

    /**
     * Deletes children first, depth-first, so each directory is empty by the time its own delete
     * runs. A failed delete is logged to Crashlytics and not thrown, and the walk continues.
     */
    public void deleteRecursively(File folderFile) {
        if (folderFile != null && folderFile.isDirectory()) {
            File[] fileList = folderFile.listFiles();
            if (fileList != null) {
                for (File nestedFile : fileList) {
                    deleteRecursively(nestedFile);
                }
            }
        }

        if (folderFile != null && !folderFile.delete()) {
            FirebaseCrashlytics.getInstance().log("Delete dir error: " + folderFile.getPath());
        }
    }

    public void goToMainActivity(Context context, String target) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        Intent intent = new Intent().setClass(context, CitieFlying.class);
        // CLEAR_TOP with SINGLE_TOP finishes the activities above an existing CitieFlying and
        // hands it this intent instead of creating a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("eprogeniUzhq", target);
        Context localContext = context;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                localContext.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Analytics.INSTANCE.logAction("Utils", "Go to main", "Error: " + e);
            }
        });
    }

    /**
     * Note the argument order: value comes before key. The value is trimmed before storing, so "
     * abc " is saved as "abc".
     */
    public void putTrimmedString(SharedPreferences preferences, String value, String key) {
        if (preferences == null)
            return;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value.trim());
        editor.apply();
    }

    /**
     * Setting the level to -1 ensures the next computeTextScale call recomputes for any
     * non-negative level.
     */
    public void resetScaleCache() {
        cachedTextScale = -1f;
        cachedTextScaleLevel = -1;
    }


    public void saveLastReadAndOpen(Context context,
                                    String bookName,
                                    int chapterNumber,
                                    int bookId,
                                    int verseNumber,
                                    int chapQuant,
                                    int dailyFlagValue,
                                    String source) {
        // All calls share one debounce key, so any two calls within 500 ms drop the second one,
        // whatever its source.
        long currentTime = System.currentTimeMillis();
        Long lastClickTime = (Long) clickTimes.get("pvdbHeuwv");
        
        if (lastClickTime != null) {
            long timePassed = currentTime - lastClickTime;
            if (timePassed < 500L) {
                return;
            }
        }
        
        // The time is stored before the context checks, so even a call that returns early blocks
        // the next 500 ms.
        clickTimes.put("pvdbHeuwv", currentTime);

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        SharedPreferences prefs = getPreferences(context);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            // The chapter is stored as a string under "last" + bookName, which is the key
            // getLastChapter reads back.
            editor.putString("last" + bookName, String.valueOf(chapterNumber));
            editor.putInt("lastBook", bookId);
            editor.apply();
        }

        // For "Link", the context wrappers are unwrapped until a ChapterHost is found, and the
        // chapter opens there directly. If no ChapterHost is in the chain, nothing opens.
        if (source != null && source.equals("Link")) {
            Context tempContext = context;
            while (tempContext instanceof ContextWrapper) {
                if (tempContext instanceof ChapterHost) {
                    ((ChapterHost) tempContext).openChapter(
                            bookName,
                            chapterNumber,
                            bookId,
                            verseNumber,
                            chapQuant,
                            dailyFlagValue,
                            source
                    );
                    break;
                }
                tempContext = ((ContextWrapper) tempContext).getBaseContext();
            }
        } else {
            Intent intent = new Intent(context, DecreeBroke.class);
            intent.putExtra("Book", bookId);
            intent.putExtra("ChapQuant", chapQuant);
            intent.putExtra("BookName", bookName);
            intent.putExtra("Chap", chapterNumber);
            intent.putExtra("Ver", verseNumber);
            intent.putExtra("Daily", dailyFlagValue);
            intent.putExtra("eprogeniUzhq", source);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context localContext = context;

            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    localContext.startActivity(intent);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            });
        }
    }


    /**
     * The first successful lookup is cached in a static field, so later calls return that same
     * file whatever context they pass. An exception is recorded and yields null, and the next call
     * tries again.
     */
    public SharedPreferences getPreferences(Context context) {
        if (preferences != null)
            return preferences;

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return null;

        try {
            preferences = context.getSharedPreferences("rdeclariPnhoq", Context.MODE_PRIVATE);
            return preferences;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }


    /**
     * Chains three steps. First, buildDecryptionKey decrypts its constant using the package name
     * as key. Second, that result is decoded to text and used as the key to decrypt the
     * getCipherKey string. Third, the decoded plaintext is returned as NO_WRAP Base64 of its UTF-8
     * bytes, giving a single line with no line breaks.
     */
    public String buildEncodedPayload() {
        byte[] payloadBytes = new byte[0];
        String rc4Key = buildDecryptionKey();
        String payload = decodeToUtf8(decryptRc4(getCipherKey(), decodeToUtf8(rc4Key)));
        try {
            payloadBytes = payload.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return Base64.encodeToString(payloadBytes, Base64.NO_WRAP);
    }

    public void installProviderAsync(Context context) {
        // When BibleApplication.updateAvailable is set, the provider install is skipped entirely.
        if (BibleApplication.updateAvailable)
            return;

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        try {
            Context finalContext = context;
            new Handler(Looper.getMainLooper()).post(() -> installSecurityProvider(finalContext));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Uppercases the first letter after the start or after whitespace and leaves everything else
     * as is. A non-letter keeps the flag set, so "hello  (world" gives "Hello  (World" and "3rd"
     * gives "3Rd". Letters inside a word are not lowercased, so "hELLO" gives "HELLO".
     */
    public String capitalizeWords(String text) {
        if (TextUtils.isEmpty(text)) {
            return text;
        }

        char[] characters = text.toCharArray();
        StringBuilder result = new StringBuilder();
        boolean previousWhitespace = true;

        for (char c : characters) {
            if (previousWhitespace && Character.isLetter(c)) {
                result.append(Character.toUpperCase(c));
                previousWhitespace = false;
            } else {
                if (Character.isWhitespace(c)) {
                    previousWhitespace = true;
                }
                result.append(c);
            }
        }

        return result.toString();
    }


    /**
     * Picks one entry uniformly at random from the string array resource; an empty array gives "".
     */
    public String randomStringArrayItem(Context context, int arrayResourceId) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return "";

        Resources resources = context.getResources();
        String[] stringArray = resources.getStringArray(arrayResourceId);

        if (stringArray.length == 0)
            return "";

        Random random = new Random();
        int randomIndex = random.nextInt(stringArray.length);
        return stringArray[randomIndex];
    }


    public TextView createDefaultTextView(Context context, String text) {
        // Uses 15 dp padding.
        return createTextView(context, text, 15);
    }

    /**
     * Looks up each listed WebView provider package and keeps the highest major version, the part
     * of versionName before the first dot: for example, "120.0.6099.230" gives 120. Missing
     * packages and unparsable names are skipped. The result is cached even when it is 0; only a
     * missing context returns 0 without caching.
     */
    public int getWebViewMajorVersion(Context context) {
        if (cachedWebViewMajor != -1)
            return cachedWebViewMajor;

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return 0;

        String[] packageNames = {
                "com.google.android.webview",
                "com.android.chrome",
                "com.android.webview",
                "com.google.android.trichromelibrary"
        };

        int best = 0;

        for (int i = 0; i < packageNames.length; i++) {
            String pkg = packageNames[i];

            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
                String versionName = info.versionName;
                if (versionName != null) {
                    int major = Integer.parseInt(versionName.split("\\.")[0]);
                    if (major > best) {
                        best = major;
                    }
                }
            } catch (Exception ignored) {
            }
        }

        cachedWebViewMajor = best;
        return best;
    }


    /**
     * Builds a list-row TextView at 34 sp in the "inbeAupb" theme color, padded on the start, top
     * and bottom but not the end. Returns null without a context.
     */
    public TextView createTextView(Context context, String text, int paddingDpInt) {
        if (context == null) {
            return null;
        }

        int paddingDp = dpToPx(context, paddingDpInt);
        int textColor = getThemeColor(context, "inbeAupb");

        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextSize(34.0f);
        textView.setTextColor(textColor);
        textView.setPadding(paddingDp, paddingDp, 0, paddingDp);
        textView.setGravity(Gravity.START);

        // A freshly created view normally has no layout params, so the else branch usually
        // supplies AbsListView params that fill the width.
        AbsListView.LayoutParams params = (AbsListView.LayoutParams) textView.getLayoutParams();
        if (params != null) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            params = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        textView.setLayoutParams(params);

        return textView;
    }


    /**
     * Returns 4 on Android 13 and later and 3 before; through computeTextScale, these give scales
     * of 1.25 and 1.125.
     */
    public int getDefaultFontLevel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return 4;
        } else {
            return 3;
        }
    }

    /**
     * Returns false for a missing source and otherwise whatever File.renameTo reports. The target
     * is not checked beforehand.
     */
    public boolean renameFile(File sourceFile, File targetFile) {
        if (sourceFile.exists()) {
            return sourceFile.renameTo(targetFile);
        }
        return false;
    }


    /**
     * Decodes the input to bytes with TextDecoder, then RC4-decrypts them using the key's bytes in
     * the platform default charset; mode 2 is Cipher.DECRYPT_MODE. The plaintext is built with the
     * default charset and cached under input plus key. Any listed failure is logged and returns
     * null, which is not cached.
     */
    public String decryptRc4(String encryptedInput, String key) {
        String output = null;

        if (encryptedInput == null || key == null)
            return output;

        String cacheKey = encryptedInput + key;
        String cachedOutput = (String) decodeCache.get(cacheKey);
        if (cachedOutput != null) {
            return cachedOutput;
        }

        try {
            Cipher rc4Cipher = Cipher.getInstance("RC4");
            SecretKeySpec rc4Key = new SecretKeySpec(key.getBytes(), "RC4");
            rc4Cipher.init(2, rc4Key);

            byte[] decodedBytes = TextDecoder.INSTANCE.decode(encryptedInput);
            byte[] decryptedBytes = rc4Cipher.doFinal(decodedBytes);
            output = new String(decryptedBytes);

            decodeCache.put(cacheKey, output);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
                 | BadPaddingException | IllegalBlockSizeException | IOException exception) {
            Analytics.INSTANCE.logAction("Utils", "Decode string", "Error: " + exception);
        }

        return output;
    }



    /**
     * Returns the chapter saved by saveLastReadAndOpen, or null when nothing is saved for the book
     * or the preferences are unavailable. Returns "" only when no context exists.
     */
    public String getLastChapter(Context context, String bookName) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return "";

        String lastChapter = null;
        SharedPreferences prefs = getPreferences(context);
        if (prefs != null)
            lastChapter = prefs.getString("last" + bookName, null);

        return lastChapter;
    }


    public int pxToDp(Context context, int px) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return 0;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Divides by the horizontal physical dpi over 160 and rounds: for example, 320 px at xdpi
        // 480 is 320/3 ≈ 106.7, which becomes 107.
        int dp = Math.round(px / (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

        return dp;
    }

    /**
     * Like listTextFiles but keeps every regular file and does not sort, so the order is whatever
     * listFiles returns.
     */
    public List listFilesIn(String directoryPath) {
        List files = new ArrayList();
        File directory = new File(directoryPath);

        if (directory.exists() && directory.isDirectory()) {
            File[] fileArray = directory.listFiles();

            if (fileArray != null) {
                for (File file : fileArray) {
                    if (file.isFile()) {
                        files.add(file);
                    }
                }
            }
        }

        return files;
    }


    /**
     * Fades in over duration milliseconds, then fades out over the next duration, for 2×duration
     * in total. Neither animation sets fillAfter, so the drawn alpha returns to normal once the
     * set ends.
     */
    public void pulseView(View view, int duration) {
        if (view == null)
            return;

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(duration);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(duration);
        fadeOut.setDuration(duration);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(fadeIn);
        animationSet.addAnimation(fadeOut);
        view.setAnimation(animationSet);
    }


    /**
     * Builds a full-screen layout with the loading background color and a centered 100×100 px
     * indeterminate spinner tinted with the "inbeAupb" theme color. The spinner is added only
     * while the activity is alive; otherwise, an empty colored layout is returned.
     */
    public RelativeLayout createLoadingLayout(Context context, Activity activity) {
        if (context == null)
            return null;

        RelativeLayout relativeLayout = new RelativeLayout(context);
        int backgroundColor = ContextCompat.getColor(context, ResIdsU.colorLoadingBackground);
        relativeLayout.setBackgroundColor(backgroundColor);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        ColorStateList colorStateList = ColorStateList.valueOf(getThemeColor(context, "inbeAupb"));
        progressBar.setIndeterminateTintList(colorStateList);

        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        progressBar.setIndeterminate(true);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(100, 100);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            // The RelativeLayout params passed to addView replace the MATCH_PARENT params set on
            // the progress bar above.
            relativeLayout.addView(progressBar, layoutParams);
        }

        return relativeLayout;
    }

    public String buildShareText(Context context,
                                 String target,
                                 String bookName,
                                 String chapterNumber,
                                 String verseNumber,
                                 String verseText) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return "";

        // "WA" wraps the reference in asterisks and the verse in underscores for chat bold and
        // italic, then adds the footer and the store listing link built from the package name.
        // "FB" returns a single line with emoji and no link. Any other target gives the plain
        // multi-line form with the footer and link.
        switch (target) {
            case "WA":
                return "\u271d *" + bookName + " " + chapterNumber + ":" + verseNumber + "*\n\n"
                        + "_\"" + verseText + "\"_\n\n*"
                        + context.getResources().getString(ResIdsC.share_footer)
                        + "*\n" + "https://play.google.com/store/apps/details?id=" + context.getPackageName();
            case "FB":
                return "\u271d\ufe0f " + bookName + " " + chapterNumber + ":" + verseNumber + " \u201c" + verseText + "\u201d \ud83d\ude4f";
            default:
                return "\u271d " + bookName + " " + chapterNumber + ":" + verseNumber + "\n\n"
                        + "\"" + verseText + "\"" + "\n\n"
                        + context.getResources().getString(ResIdsC.share_footer)
                        + "\n" + "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        }
    }


    public void finishSafely(Activity activity) {
        // An activity that is already finishing is left alone, so finish is not called twice.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Both ends are inclusive: min 3 and max 5 give bound 3, so nextInt returns 0..2 and the
     * result is 3..5. max must be at least min, otherwise nextInt throws IllegalArgumentException.
     */
    public int randomBetween(int min, int max) {
        int randomBound = max - min + 1;
        int random = new Random().nextInt(randomBound);
        return random + min;
    }

    /**
     * Decodes the value to bytes with TextDecoder, then builds a UTF-8 string from them. On a
     * decode error, the empty array gives "".
     */
    public String decodeToUtf8(String value) {
        byte[] decodedBytes = new byte[0];
        try {
            decodedBytes = TextDecoder.INSTANCE.decode(value);
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Analytics.INSTANCE.logAction("Utils", "Decode", "Error: " + e);
        }

        String decodedString = null;
        try {
            decodedString = new String(decodedBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Analytics.INSTANCE.logAction("Utils", "Decode", "Error: " + e);
        }

        return decodedString;
    }

    /**
     * Checks for <files path>/<package>.<realmName>.realm and answers true only above 1 MiB;
     * exactly 1,048,576 bytes is 1.0 MiB, which gives false. The first answer is cached for every
     * realmName until clearRealmCache runs.
     */
    public boolean hasLargeRealmFile(Context context, String realmName) {
        if (hasLargeRealm != null) {
            return hasLargeRealm;
        }

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return false;

        boolean result;
        String databaseName = context.getPackageName() + '.' + realmName;

        String realmPath = BibleApplication.getFilesPath();
        File directory = new File(realmPath);
        File realmFile = new File(directory, databaseName + ".realm");

        if (realmFile.exists()) {
            double fileSizeInBytes = realmFile.length();
            double fileSizeInMB = fileSizeInBytes / 1024.0 / 1024.0;
            result = fileSizeInMB > 1.0;
        } else {
            result = false;
        }

        hasLargeRealm = result;
        return result;
    }

    public void openPlayStore(Context context) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        // When hasPermission reports the store package, its app is opened through a market URI;
        // otherwise, the store page opens as a web address through openUrl.
        if (app.ads2.AppUtils.INSTANCE.hasPermission(context, "com.android.vending")) {
            Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
            Intent playIntent = new Intent(Intent.ACTION_VIEW, uri);
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Context localContext = context;
            new Handler(Looper.getMainLooper()).post(() -> startActivitySafely(localContext, playIntent));
        } else {
            openUrl(context, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        }
    }

    public void hideKeyboard(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        // With nothing focused, a new detached View stands in. It has no root window insets, so in
        // that case nothing is hidden.
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) {
            currentFocus = new View(activity);
        }
        View view = currentFocus;
        WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(view);


        // The keyboard is hidden only when it is visible, on the main looper, after re-checking
        // that the activity is still alive.
        if (rootWindowInsets != null &&
                rootWindowInsets.isVisible(WindowInsetsCompat.Type.ime())) {

            new Handler(Looper.getMainLooper()).post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
        }
    }


    /**
     * Reads "pfdjsBcami" as ';'-separated entries of '|'-separated fields whose first field is the
     * entry key. It returns field fieldIndex of the first entry whose key matches. For example,
     * "k1|a|b;k2|c|d" with key "k2" and index 2 gives "d". fieldIndex must be below the matched
     * entry's field count.
     */
    public String getSavedEntryField(Context context, String storageKey, int fieldIndex) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return "";

        SharedPreferences prefs = getPreferences(context);
        String entriesString = "";

        if (prefs != null)
            entriesString = prefs.getString("pfdjsBcami", "");

        if (!entriesString.isEmpty()) {
            String[] entries = entriesString.split(";");
            if (entries.length > 0) {
                for (String entry : entries) {
                    String[] fields = entry.split("\\|");
                    if (fields[0].equals(storageKey)) {
                        return fields[fieldIndex];
                    }
                }
            }
        }

        return "";
    }


    /**
     * Appends "\n" after every line read, so the line endings become "\n" and a non-empty result
     * always ends with one. An IOException is recorded and the text read so far is returned.
     */
    public String readFileText(File file) {
        StringBuilder textBuilder = new StringBuilder();
        try (BufferedReader buffReader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = buffReader.readLine()) != null) {
                textBuilder.append(line).append("\n");
            }
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return textBuilder.toString();
    }


    public void setGradientBackground(AppBarLayout appBarLayout, int color1, int color2) {
        if (appBarLayout == null)
            return;

        // BOTTOM_TOP places color1 at the bottom edge and color2 at the top.
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{color1, color2});

        appBarLayout.setBackground(gradient);
    }

    public void setVisibilityAnimated(final View view, final int visibility) {
        // Uses a fixed 200 ms duration.
        animateVisibility(view, visibility, 200);
    }

    /**
     * The per-name typefaceCache map is kept, so the next getTypeface call only re-reads the
     * preference and reuses any typeface already created.
     */
    public void clearCache() {
        cachedTypeface = null;
        cachedFontType = null;
    }


    public void animateVisibility(final View view, final int visibility, final long duration) {
        // A view already at the target visibility is left alone, including any animation it is
        // running.
        if (view == null || view.getVisibility() == visibility) return;

        // A cancelled ViewPropertyAnimator does not run its end action, so cancelling here stops
        // an earlier hide from switching visibility after this call.
        view.animate().cancel();

        // Child mode switches visibility instantly without fading.
        if (BibleApplication.childMode) {
            view.setVisibility(visibility);
            return;
        }

        if (visibility == View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            // setListener(null) clears any listener left on the shared animator by earlier
            // animations.
            view.animate()
                    .alpha(1f)
                    .setDuration(duration)
                    .setListener(null);
        } else {

            // The end action holds the view only weakly, so the animation does not keep a
            // discarded view alive.
            final WeakReference viewRef = new WeakReference<>(view);

            view.animate()
                    .alpha(0f)
                    .setDuration(duration)
                    .withEndAction(() -> {
                        View targetView = (View) viewRef.get();
                        if (targetView != null) {
                            // Alpha is reset to 1 after hiding so a later plain
                            // setVisibility(VISIBLE) shows the view opaque. A view detached before
                            // the fade ends is left at alpha 0 with its old visibility.
                            if (targetView.isAttachedToWindow()) {
                                targetView.setVisibility(visibility);
                                targetView.setAlpha(1f);
                            }
                        }
                    });

        }

    }


    /**
     * Compares colors by Euclidean distance in CIE Lab space; black and white are about 100 apart
     * on lightness alone. The comparison is strict, so a distance equal to threshold counts as
     * different.
     */
    public boolean isColorSimilar(int color1, int color2, double threshold) {

        double[] lab1 = new double[3];
        double[] lab2 = new double[3];

        ColorUtils.colorToLAB(color1, lab1);
        ColorUtils.colorToLAB(color2, lab2);

        double deltaL = lab1[0] - lab2[0];
        double deltaA = lab1[1] - lab2[1];
        double deltaB = lab1[2] - lab2[2];
        double deltaE = Math.sqrt(Math.pow(deltaL, 2) + Math.pow(deltaA, 2) + Math.pow(deltaB, 2));

        return deltaE < threshold;
    }

    /**
     * Reads "pref_font_type" from the default shared preferences and caches the typeface until
     * clearCache runs. Without a cache or a context, it returns Typeface.DEFAULT uncached.
     */
    public Typeface getTypeface(Context context) {
        if (cachedTypeface != null)
            return cachedTypeface;

        if (context == null)
            return Typeface.DEFAULT;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String fontName = prefs.getString("pref_font_type", "default");

        cachedTypeface = getTypefaceByName(fontName);
        return cachedTypeface;
    }



    /**
     * Pins the VIEW intent to the first package in the list that hasPermission reports, and starts
     * it on the main looper. If none is found, the URL goes to openInWebView instead. The intent
     * is kept out of recents and carries an empty extra-headers bundle.
     */
    public void openUrl(Context context, String url) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        Bundle headers = new Bundle();
        intent.putExtra(Browser.EXTRA_HEADERS, headers);

        String[] browsers = {
                "com.android.chrome",
                "com.chrome.beta",
                "com.android.browser",
                "com.opera.browser",
                "com.opera.mini.native",
                "org.mozilla.firefox",
                "com.opera.gx",
                "com.ksmobile.cb",
                "com.UCMobile.intl",
                "com.cloudmosa.puffinFree",
                "com.sec.android.app.sbrowser",
                "com.mi.globalbrowser.mini",
                "com.microsoft.emmx",
                "com.brave.browser",
                "mobi.mgeek.TunnyBrowser",
                "com.yandex.browser",
                "org.mozilla.focus",
                "com.tencent.qq",
                "com.nhn.android.search",
                "com.dolphin.browser",
                "com.duckduckgo.mobile.android",
                "com.htc.browser",
                "org.torproject.torbrowser",
                "com.huawei.browser",
                "com.lenovo.browser",
                "com.light.browser",
                "com.uc.browser",
                "com.zte.browser",
                "com.ucturbo",
                "com.avast.android.secure.browser",
                "pure.lite.browser",
                "com.kiwibrowser.browser",
                "com.opera.touch",
                "com.vivaldi.browser",
                "com.mx.browser",
                "mark.via.gp",
                "com.webbrowser.securebrowsing.app",
                "com.internet.tvbrowser",
                "com.heytap.browser"
        };

        boolean foundBrowser = false;

        for (int i = 0; i < browsers.length; i++) {
            String packageName = browsers[i];
            if (app.ads2.AppUtils.INSTANCE.hasPermission(context, packageName)) {
                intent.setPackage(packageName);
                foundBrowser = true;
                Context localContext = context;
                new Handler(Looper.getMainLooper()).post(() -> {
                    try {
                        localContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Analytics.INSTANCE.logAction("Utils", "Open url", "Error: " + e);
                    }
                });
                break;
            }
        }

        if (!foundBrowser) {
            openInWebView(context, url);
        }

        // Whichever path was taken, the finished-task counter is incremented when isExitingApp
        // reports true.
        if (app.ads2.AppUtils.INSTANCE.isExitingApp(context)) {
            BibleApplication.finishedTasks.incrementAndGet();
        }
    }

    /**
     * Splits the "erfpDay" log on "###" and each record on at most its first two '|', so pipes
     * inside the stack trace stay in the third part. Each record is sent as a new Exception with
     * message "className: message". For example, "java.io.IOException|disk full|trace###" gives
     * "java.io.IOException: disk full". The sent exception carries this method's stack, not the
     * original one. The key is removed afterwards.
     */
    public void reportStoredErrors(Context context) {
        SharedPreferences prefs = getPreferences(context);
        if (prefs == null)
            return;

        String stored = prefs.getString("erfpDay", "");
        if (stored.isEmpty())
            return;

        String[] errors = stored.split("###");
        for (int i = 0; i < errors.length; i++) {
            String error = errors[i];
            if (error.isEmpty())
                continue;

            String[] parts = error.split("\\|", 3);
            if (parts.length < 2)
                continue;

            Exception e = new Exception(parts[0] + ": " + parts[1]);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        prefs.edit().remove("erfpDay").apply();
    }

    /**
     * A null context returns the platform default without touching the cache. Otherwise,
     * "fontLevel" is read from the getPreferences file (not the default preferences that hold the
     * font type) and cached until clearFontLevel.
     */
    public int getFontLevel(Context context) {
        if (context == null)
            return getDefaultFontLevel();

        if (cachedFontLevel != null) {
            return cachedFontLevel;
        }

        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            cachedFontLevel = preferences.getInt("fontLevel", getDefaultFontLevel());
        } else {
            cachedFontLevel = getDefaultFontLevel();
        }

        return cachedFontLevel;
    }



    public int randomBookId() {
        // Picks uniformly among the 20 ResIdsW.book_* resource ids.
        List bookRes = Arrays.asList(
                ResIdsW.book_1,
                ResIdsW.book_2,
                ResIdsW.book_3,
                ResIdsW.book_4,
                ResIdsW.book_5,
                ResIdsW.book_6,
                ResIdsW.book_7,
                ResIdsW.book_8,
                ResIdsW.book_9,
                ResIdsW.book_10,
                ResIdsW.book_11,
                ResIdsW.book_12,
                ResIdsW.book_13,
                ResIdsW.book_14,
                ResIdsW.book_15,
                ResIdsW.book_16,
                ResIdsW.book_17,
                ResIdsW.book_18,
                ResIdsW.book_19,
                ResIdsW.book_20
        );


        Random random = new Random();
        int randomIndex = random.nextInt(bookRes.size());
        int randomBookId = (int) bookRes.get(randomIndex);

        return randomBookId;
    }


    /**
     * Uses the system resources, so it reflects the device's first locale rather than any app
     * override, in Locale.toString form such as "en_US". When that is empty, the default_locale
     * resource is used. The result is cached in a static field with no reset method.
     */
    public String getLocaleString(Context context) {
        if (localeTag != null)
            return localeTag;

        if (context == null)
            context = BibleApplication.getAppContext();


        if (context == null)
            return "";

        Locale currentLocale;
        String tempLocale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList locales = Resources.getSystem().getConfiguration().getLocales();
            currentLocale = locales.get(0);
        } else {
            //noinspection deprecation
            currentLocale = Resources.getSystem().getConfiguration().locale;
        }

        if (currentLocale != null) {
            tempLocale = currentLocale.toString();
        } else {
            tempLocale = "";
        }
        if (tempLocale.isEmpty()) {
            tempLocale = context.getResources().getString(ResIdsC.default_locale);
        }

        localeTag = tempLocale.trim();
        return localeTag;
    }





    public boolean isWithinHours(int hours, long timeInMillis) {
        long currentTime = new Date().getTime();
        // Casting hours to long first keeps the product from overflowing int: 600 hours is
        // 2,160,000,000 ms, above Integer.MAX_VALUE. Timestamps in the future also count as within
        // range.
        return currentTime - timeInMillis < (long) hours * 60 * 60 * 1_000;
    }


    /**
     * Lists files named "<...>.<name>.extras.realm" in the files path and returns the segment
     * before "extras". For example, "pkg.app.kjv.extras.realm" splits into five parts, and index
     * 5−3=2 gives "kjv".
     */
    public List listExtrasRealmNames() {
        List realmNames = new ArrayList();
        String realmPath = BibleApplication.getFilesPath();
        File directory = new File(realmPath);

        if (directory.exists() && directory.isDirectory()) {
            File[] fileArray = directory.listFiles();
            if (fileArray != null) {
                for (File file : fileArray) {
                    if (file.isFile() && file.getName().endsWith(".extras.realm")) {
                        String[] parts = file.getName().split("\\.");
                        realmNames.add(parts[parts.length - 3]);
                    }
                }
            }
        }

        return realmNames;
    }

    /**
     * Skips the work when the locale equals the last one applied. It tries the platform
     * LocaleManager first. Any Throwable from that path leads to updating the app resources'
     * configuration directly. Either way, currentLocale records the locale.
     */
    public void setAppLocale(Context context, Locale locale) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return;

        if (locale == null || locale.equals(currentLocale))
            return;

        try {
            String languageTag = locale.toLanguageTag();
            LocaleListCompat localeListToApply = LocaleListCompat.forLanguageTags(languageTag);
            context.getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags(languageTag));
            currentLocale = locale;
        } catch (Throwable ignored) {
            Resources resources = context.getResources();
            Configuration configuration = new Configuration(resources.getConfiguration());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocale(locale);
                configuration.setLocales(new LocaleList(locale));
                //noinspection deprecation
                resources.updateConfiguration(configuration, resources.getDisplayMetrics());
            } else {
                configuration.locale = locale;
                DisplayMetrics displayMetrics = resources.getDisplayMetrics();
                //noinspection deprecation
                resources.updateConfiguration(configuration, displayMetrics);
            }
            currentLocale = locale;
        }
    }

    public void clearIntCache() {
        intCache.clear();
    }

    /**
     * Returns the framework's "navigation_bar_height" dimension in pixels, or 0 when the resource
     * is not defined.
     */
    public int getNavigationBarHeight(Context context) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return 0;

        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }
    }



    /**
     * Reads "vuygozEdgjo" from the default preferences; a blank value or "system" means the device
     * locale string. Only "zh" goes through getLocaleForLanguage; other names become a language
     * tag with '_' changed to '-', so "pt_BR" becomes pt-BR. A tag with no language falls back to
     * new Locale(name). The result is memoized in overrideLocale until resetOverrideLocale.
     */
    public Locale getLocale(Context context) {
        if (overrideLocale != null)
            return overrideLocale;

        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return null;

        String defaultLocale = getLocaleString(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String datosGuardados = preferences.getString("vuygozEdgjo", defaultLocale);
        String localeName = (datosGuardados.trim().isEmpty() || "system".equalsIgnoreCase(datosGuardados)) ? defaultLocale : datosGuardados.trim();

        Locale baseLocale = getLocaleForLanguage(context, localeName);
        if (baseLocale == null) {
            baseLocale = Locale.forLanguageTag(localeName.replace('_', '-'));
            if (baseLocale.getLanguage().isEmpty()) {
                baseLocale = new Locale(localeName);
            }
        }

        Locale finalLocale = baseLocale;
        overrideLocale = finalLocale;
        return finalLocale;
    }




    /**
     * Decrypts a fixed constant using the package name as the RC4 key, so the result depends on
     * the application id. Returns null when no app context exists.
     */
    public String buildDecryptionKey() {
        Context context = BibleApplication.getAppContext();
        if (context == null) {
            return null;
        }

        return decryptRc4("Uuv1qlfljda8NPXMnv09TkkTm14=", context.getPackageName());
    }

    /**
     * null and "default" map to Typeface.DEFAULT; any other name is created once as a NORMAL-style
     * family typeface and then served from typefaceCache.
     */
    public Typeface getTypefaceByName(String fontName) {
        if (fontName == null || fontName.equals("default")) {
            return Typeface.DEFAULT;
        }

        Typeface customFont = (Typeface) typefaceCache.get(fontName);
        if (customFont != null) {
            return customFont;
        }

        Typeface newTypeface = Typeface.create(fontName, Typeface.NORMAL);
        typefaceCache.put(fontName, newTypeface);

        if (newTypeface != null) {
            return newTypeface;
        } else {
            return Typeface.DEFAULT;
        }
    }

    public File findFile(String filesDir, String databaseName, String fileExtension) {
        File dbFile = new File(filesDir, databaseName + '.' + fileExtension);
        // Returns the file only when it exists and is a regular file; otherwise null.
        return (dbFile.exists() && dbFile.isFile()) ? dbFile : null;
    }


    public void setEdgeColor(RecyclerView recyclerView, int color) {
        if (recyclerView == null)
            return;

        // Every overscroll direction gets a new EdgeEffect tinted with the same color.
        recyclerView.setEdgeEffectFactory(new RecyclerView.EdgeEffectFactory() {
            @Override
            protected EdgeEffect createEdgeEffect(RecyclerView view, int direction) {
                EdgeEffect edgeEffect = new EdgeEffect(view.getContext());
                edgeEffect.setColor(color);
                return edgeEffect;
            }
        });
    }


    /**
     * Only "zh" is handled: a stored "zfellowsPublish" value other than "cn" gives Chinese with
     * country TW, otherwise CN. Every other language returns null, so getLocale falls back to
     * parsing the tag.
     */
    public Locale getLocaleForLanguage(Context context, String language) {
        if (context == null)
            context = BibleApplication.getAppContext();

        if (context == null)
            return null;

        SharedPreferences prefs = getPreferences(context);

        Locale locale = null;
        if (language.equals("zh")) {
            String defaultZ;
            if (prefs != null)
                defaultZ = prefs.getString("zfellowsPublish", "cn");
            else
                defaultZ = "cn";
            if (!defaultZ.equals("cn")) {
                locale = new Locale(language, "tw");
            } else {
                locale = new Locale(language, "cn");
            }
        }
        return locale;
    }

    public void deleteFile(String filesDir, String databaseName) {
        // The path is filesDir, then '.', then databaseName, joined as one string with no
        // separator added: "/data/files" and "db" give "/data/files.db". Whether the delete
        // succeeds is not checked.
        File dbFile = new File(filesDir + "." + databaseName);
        if (dbFile.exists()) {
            dbFile.delete();
        }
    }


    public boolean fileExists(String directory, String name, String extension) {
        // Same check as findFile, reported as a boolean.
        File file = new File(directory, name + "." + extension);
        return file.exists() && file.isFile();
    }

    public int getSmallIcon() {
        return appres.Drawables.smallIcon;
    }


}
