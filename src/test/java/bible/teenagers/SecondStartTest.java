package bible.teenagers;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bible.teenagers.temptinivok.PrincesTempted;

/** Once the databases are installed, a new start goes straight to the home screen. */
@RunWith(RobolectricTestRunner.class)
public class SecondStartTest {

    @Test
    public void aSecondStartSkipsTheInstallScreen() throws Exception {
        AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        // A new process starts without the install screen having run in it.
        BibleApplication.darkTheme = false;
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what the first start opened
        }

        PrincesTempted splash = Robolectric.buildActivity(PrincesTempted.class, AppStart.launcherIntent()).setup().get();
        Intent next = AppStart.nextStartedPastPrompts(splash);
        assertEquals(CitieFlying.class.getName(), next.getComponent().getClassName());
    }
}
