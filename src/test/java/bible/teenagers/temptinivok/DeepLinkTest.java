package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ads.MatchingTextParams;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;

/** A link bible.teenagers://R?B=<book>&C=<chapter> starts the app at that chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class DeepLinkTest {

    @Test
    public void theLinkOpensItsChapter() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bible.teenagers://R?B=2&C=2"))
                .setClassName(RuntimeEnvironment.getApplication(), PrincesTempted.class.getName());
        CitieFlying home = AppStart.launch(link, CitieFlying.class);
        DecreeBroke reader = ReaderSteps.show(AppStart.nextStarted(home));
        // B=2 is the book numbered 2, Ruth, the same number stored as lastBook in the navigation
        // test. C=2 is its second chapter.
        assertEquals("Ruth 2", ReaderSteps.title(reader));
    }
}
