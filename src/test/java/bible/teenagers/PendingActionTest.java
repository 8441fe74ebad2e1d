package bible.teenagers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bible.teenagers.temptinivok.PlantiCloth;

/** An Action given to the launcher (a notification, a shortcut) is opened from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class PendingActionTest {

    @Test
    public void theHomeScreenOpensThePendingAction() throws Exception {
        CitieFlying home = AppStart.launch(AppStart.launcherIntent().putExtra("Action", "Favorites"), CitieFlying.class);
        assertEquals(PlantiCloth.class.getName(), AppStart.nextStarted(home).getComponent().getClassName());
    }
}
