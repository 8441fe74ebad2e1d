package app.res2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.Analytics;
import app.ads.AppUtils;
import app.ads.BibleRepository;
import app.ads2.ImageUtils;
import app.ads2.RateDialog;

/**
 * Base of the app's screens: the app's preferences and helpers, the chosen language, and a
 * context scaled to the chosen text size for lists and dialogs.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected final AppUtils settingsHelper = AppUtils.INSTANCE;
    protected final app.ads2.AppUtils appHelper = app.ads2.AppUtils.INSTANCE;
    protected final Analytics analytics = Analytics.INSTANCE;
    protected final BibleRepository currentState = BibleRepository.INSTANCE;
    protected final ImageUtils imageHelper = ImageUtils.INSTANCE;
    protected final RateDialog rateHelper = RateDialog.INSTANCE;
    protected SharedPreferences prefs;
    protected SharedPreferences defaultPrefs;
    protected Context baseContext;
    protected AutoCompleteTextView searchView;
    protected AutoCompleteTextView autoCompleteView;
    protected RecyclerView recyclerView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(AppUtils.createLocalizedContext(newBase, AppUtils.INSTANCE.getLocale(newBase)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseContext = this;
        prefs = settingsHelper.getPreferences(this);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** Sets this screen's night mode (an AppCompatDelegate MODE_NIGHT_* value); call before onCreate. */
    protected void setThemeMode(int mode) {
        getDelegate().setLocalNightMode(mode);
    }

    /** A context whose text is scaled to the chosen text size. */
    protected Context getFontContext() {
        return settingsHelper.applyFontScale(this, new Configuration(getResources().getConfiguration()),
                settingsHelper.computeTextScale(settingsHelper.getFontLevel(this)), false);
    }
}
