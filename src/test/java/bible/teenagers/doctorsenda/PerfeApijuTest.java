/*
 * Resolves the notification-settings intent Android builds for the package. It starts the activity
 * that answers it and checks that this activity forwards to the Settings screen and finishes
 * itself.
 */
package bible.teenagers.doctorsenda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import bible.teenagers.temptinivok.SettingsActivity;

/** The notification settings entry Android shows for the app opens the app's Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PerfeApijuTest {

    @Test
    public void notificationSettingsEntryOpensTheSettingsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent entry = new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.NOTIFICATION_PREFERENCES")
                .setPackage(app.getPackageName());
        // Querying the package manager tests the manifest's intent filter. Only index 0 is read,
        // so the app's handler must come first.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(entry, 0);
        assertEquals(PerfeApiju.class.getName(), handlers.get(0).activityInfo.name);

        PerfeApiju opened = Robolectric.buildActivity(PerfeApiju.class,
                entry.setClassName(app, handlers.get(0).activityInfo.name)).setup().get();

        // The forward happens during setup, so the started intent is already queued by the time
        // the activity is returned.
        Intent next = shadowOf(opened).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // isFinishing shows the activity closes at once and leaves only Settings open.
        assertTrue(opened.isFinishing());
    }
}
