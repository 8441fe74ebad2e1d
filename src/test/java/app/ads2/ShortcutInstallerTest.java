/*
 * Prepares the app, sets the run counter to 1, and builds the home screen from the splash path. It
 * then taps the first book and builds the chapter screen from the intent that home started. The
 * test waits until the ShortcutManager holds a pinned shortcut and checks that there is exactly
 * one, labelled "Bible". It also checks that "shorcutInstalled" holds the app version setting.
 * Finally it starts the splash with the shortcut's intent and expects it to go on to home.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.temptinivok.HandsSurel;
import bible.teenagers.temptinivok.PrincesTempted;

/** On an even run the chapter screen offers a home-screen shortcut, which starts the app. */
@RunWith(RobolectricTestRunner.class)
public class ShortcutInstallerTest {

    @Test
    public void theChapterScreenPinsAShortcutThatOpensTheApp() throws Exception {
        TestSupport.quietFirebaseSessions();
        TestSupport.online();
        AppStart.createProviders();
        TestSupport.installDatabase();
        android.content.SharedPreferences prefs = app.ads.AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("numRun", 1).apply();
        Intent fromSplash = new Intent(RuntimeEnvironment.getApplication(), CitieFlying.class)
                .putExtra("eprogeniUzhq", "rsneezeThrice");
        CitieFlying home = Robolectric.buildActivity(CitieFlying.class, fromSplash).setup().get();
        RecyclerView books = home.findViewById(ResIdsX.bookList);
        // Measuring and laying out the list at 1080 by 1920 makes the RecyclerView create its
        // rows, so getChildAt(0) has a view to click.
        books.measure(0, 0);
        books.layout(0, 0, 1080, 1920);
        books.getChildAt(0).performClick();
        Intent chapters = AppStart.nextStartedPastPrompts(home);
        assertEquals(HandsSurel.class.getName(), chapters.getComponent().getClassName());
        HandsSurel chapterScreen = Robolectric.buildActivity(HandsSurel.class, chapters).setup().get();

        ShortcutManager manager = chapterScreen.getSystemService(ShortcutManager.class);
        TestSupport.waitFor(() -> !manager.getPinnedShortcuts().isEmpty());
        List<ShortcutInfo> pinned = manager.getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Bible", pinned.get(0).getShortLabel().toString());
        // The stored marker must equal the version value, so the pin is recorded against this app
        // version.
        assertEquals(AppUtils.INSTANCE.getAppVersionSetting(chapterScreen), prefs.getInt("shorcutInstalled", 0));

        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(Intent.ACTION_MAIN, shortcut.getAction());
        // The splash is built from the shortcut's own intent, which checks that the intent itself,
        // not just the pin, leads to home.
        PrincesTempted splash = Robolectric.buildActivity(PrincesTempted.class, shortcut).setup().get();
        assertEquals(CitieFlying.class.getName(), AppStart.nextStartedPastPrompts(splash).getComponent().getClassName());
    }
}
