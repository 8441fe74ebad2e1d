/*
 * Builds the home screen from the splash path with the run counter at 3, then 4, then 6, and
 * checks the latest dialog each time. Run 3 shows none. Run 4 shows the rate dialog, and its No
 * button leaves the rate_declined toast. At run 6 the latest dialog is still that same object, so
 * no new one appeared.
 */
package app.ads2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import bible.teenagers.CitieFlying;
import bible.teenagers.R;

/** The rate dialog comes only on the listed runs, and no more once the user has said No. */
@RunWith(RobolectricTestRunner.class)
public class RateDialogRunsTest {

    @Test
    public void anUnlistedRunShowsNoDialogAndNoEndsThem() throws Exception {
        RateRuns.installed();
        RateRuns.homeAfterRuns(3);
        assertNull(ShadowDialog.getLatestDialog());

        CitieFlying home = RateRuns.homeAfterRuns(4);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.findViewById(R.id.button_no).performClick();
        assertEquals(home.getString(R.string.rate_declined), ShadowToast.getTextOfLatestToast());

        RateRuns.homeAfterRuns(6);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
