/*
 * Launches the app to its home screen through AppStart and taps the Share menu item. It then
 * inspects the chooser that tap starts, reading the wrapped share intent from EXTRA_INTENT.
 */
package bible.teenagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res2.ResIdsX;

/** The home menu's "Share" invites to the app with its store link, in words that speak of the app. */
@RunWith(RobolectricTestRunner.class)
public class HomeShareTest {

    @Test
    public void theHomeMenuSharesTheAppsInvitation() throws Exception {
        CitieFlying home = AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        shadowOf(home).clickMenuItem(ResIdsX.menuShare);
        // The home screen starts a notification permission request, and nextStartedPastPrompts
        // passes over it so that the chooser comes back.
        Intent chooser = AppStart.nextStartedPastPrompts(home);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Read the Bible every day with this app:\nhttps://play.google.com/store/apps/details?id=bible.teenagers",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // String.valueOf turns a missing title into "null", which contains no "verse" and so
        // passes.
        assertFalse(String.valueOf(chooser.getCharSequenceExtra(Intent.EXTRA_TITLE)).toLowerCase().contains("verse"));
        assertFalse(share.getStringExtra(Intent.EXTRA_SUBJECT).toLowerCase().contains("verse"));
    }
}
