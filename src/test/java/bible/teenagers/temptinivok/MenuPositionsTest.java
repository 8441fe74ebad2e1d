/*
 * Opens the reader straight from a link, and the menu is then expected to have no comments item.
 * So position 5, which is the comments toggle in DisplayTogglesTest, is the second-Bible toggle
 * here. The preferences prove which switch moved.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ads.AppUtils;
import app.ads.MatchingTextParams;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;

/**
 * Opened straight from a link, before any chapter grid has looked for comments, the reader's menu
 * has no comments item: its last item still toggles the second Bible.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class MenuPositionsTest {

    @Test
    public void withoutTheCommentsItemTheLastItemTogglesTheSecondBible() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bible.teenagers://R?B=1&C=1"))
                .setClassName(RuntimeEnvironment.getApplication(), PrincesTempted.class.getName());
        DecreeBroke reader = ReaderSteps.show(AppStart.nextStarted(AppStart.launch(link, CitieFlying.class)));
        assertEquals(View.VISIBLE, ReaderSteps.verseRow(reader, 1).findViewById(R.id.headingText).getVisibility());

        // With the comments item absent, the items after notes and numbers shift down one place.
        // So 5 is the last item.
        ReaderSteps.pickFromMenu(reader, 5);
        assertEquals(View.GONE, ReaderSteps.verseRow(reader, 1).findViewById(R.id.headingText).getVisibility());
        assertFalse(AppUtils.INSTANCE.getPreferences(reader).getBoolean("yattainCease", true));
        // showComments still reads true, which shows that position 5 did not toggle comments.
        assertTrue(AppUtils.INSTANCE.getPreferences(reader).getBoolean("showComments", true));
    }
}
