/*
 * Covers the App language list. The first test picks "fr" and checks the stored value, the restart
 * intent and the locale of a reader built afterwards. The second test finds the row whose label
 * ends in "(rCN)", stores its value and checks what the app saves and the country the reader gets.
 */
package app.module;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.AppUtils;
import app.ads.TestSupport;
import bible.teenagers.temptinivok.DecreeBroke;

/** Settings → App language: the app restarts, and its screens then open in that language. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSettingTest {

    @Test
    public void chosenLanguageIsStoredAndScreensOpenInItAfterTheRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsScreen.open();
        SettingsScreen.choose("pref_language", "fr");

        // This key is read from the default shared preferences, while the Chinese test reads
        // "zfellowsPublish" from AppUtils' preferences.
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(app).getString("vuygozEdgjo", ""));
        // A one-slot array lets the lambda keep the intent it found.
        Intent[] restart = new Intent[1];
        TestSupport.waitFor(() -> (restart[0] = SettingsScreen.nextStarted()) != null);
        assertEquals("com.jakewharton.processphoenix.PhoenixActivity", restart[0].getComponent().getClassName());

        // The reader is only built and never set up, so the locale checked is the one applied to
        // its resources at creation.
        DecreeBroke reader = Robolectric.buildActivity(DecreeBroke.class, new Intent(app, DecreeBroke.class)
                .putExtra("Book", 4).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "John")).get();
        assertEquals("fr", reader.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void simplifiedChineseIsStoredAsTheSimplifiedScript() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingsScreen.open();
        ListPreference list = SettingsScreen.find("pref_language");
        TestSupport.waitFor(() -> list.isEnabled() && list.getEntries().length > 1);
        String simplified = null;
        // Every row is scanned and the last match wins; if no label ends in "(rCN)", simplified
        // stays null.
        for (int row = 0; row < list.getEntries().length; row++) {
            if (list.getEntries()[row].toString().endsWith("(rCN)")) {
                simplified = list.getEntryValues()[row].toString();
            }
        }
        SettingsScreen.choose("pref_language", simplified);

        // The chosen row's value is not what is checked; the stored "cn" is.
        assertEquals("cn", AppUtils.INSTANCE.getPreferences(app).getString("zfellowsPublish", ""));
        DecreeBroke reader = Robolectric.buildActivity(DecreeBroke.class, new Intent(app, DecreeBroke.class)
                .putExtra("Book", 4).putExtra("Chap", 1).putExtra("ChapQuant", 3).putExtra("BookName", "John")).get();
        assertEquals("CN", reader.getResources().getConfiguration().getLocales().get(0).getCountry());
    }
}
