/*
 * Checks the Commentary list and what each choice stores. Opening a chapter in HandsSurel first
 * and waiting for "dableNqkfd" makes the installed extras known before Settings opens. The test
 * then compares the entries and picks "No commentary". After that it picks "kjv" and checks the
 * preference and the extras realm path.
 */
package app.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.AppUtils;
import app.ads.TestSupport;
import bible.teenagers.BibleApplication;
import bible.teenagers.temptinivok.HandsSurel;

/** Settings → Commentary lists the installed extras by name, turns comments off or opens the chosen extras. */
@RunWith(RobolectricTestRunner.class)
public class CommentarySettingTest {
    @Test
    public void commentaryPickedTurnsCommentsOffOrOpensItsExtras() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.quietFirebaseSessions();
        TestSupport.installDatabase();
        // The chapter screen is set up before Settings, and its write of "dableNqkfd" is what the
        // wait on the next line watches for.
        Robolectric.buildActivity(HandsSurel.class, new Intent(app, HandsSurel.class).putExtra("Book", 1)
                .putExtra("BookName", "Genesis").putExtra("eprogeniUzhq", "Main").putExtra("ChapQuant", 3)).setup();
        TestSupport.waitFor(() -> AppUtils.INSTANCE.getPreferences(app).contains("dableNqkfd"));
        SettingsScreen.open();

        ListPreference commentary = SettingsScreen.find("pref_commentaries");
        TestSupport.waitFor(commentary::isEnabled);
        // Exactly two entries are expected: the off choice and one installed extras set, named for
        // display.
        assertArrayEquals(new CharSequence[]{"No commentary", "King James Version notes"}, commentary.getEntries());
        // SettingsScreen.choose matches on entry values, so this works because the off row's value
        // is the text "No commentary" itself.
        SettingsScreen.choose("pref_commentaries", "No commentary");
        // The default passed is true, so reading false proves the choice wrote the flag.
        assertFalse(AppUtils.INSTANCE.getPreferences(app).getBoolean("showComments", true));

        SettingsScreen.choose("pref_commentaries", "kjv");
        assertEquals("kjv", AppUtils.INSTANCE.getPreferences(app).getString("extras", ""));
        // Picking "kjv" also points the shared extras realm config at that module's file.
        assertTrue(BibleApplication.extrasRealmConfig.getPath().endsWith("bible.teenagers.kjv.extras.realm"));
    }
}
