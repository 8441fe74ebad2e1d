package app.download;

import static org.junit.Assert.assertEquals;

import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.ads.TestSupport;
import app.res2.RId;
import bible.teenagers.R;
import bible.teenagers.temptinivok.SettingsActivity;

/** While a Bible downloads, choosing one again is refused; once the download ends, a new one can start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadInProgressTest {

    @Test
    public void aSecondDownloadIsRefusedWhileOneRuns() throws Exception {
        SettingsActivity settings = FaultyServer.chooseAsv();

        // The download's end reaches the app on the main looper, which has not run since.
        ListAdapter rows = BibleVersions.openList("asv");
        int dialogs = ShadowDialog.getShownDialogs().size();
        BibleVersions.row(rows, "asv").performClick();
        assertEquals(settings.getString(R.string.download_in_progress), ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        TestSupport.waitFor(() -> new File(settings.getFilesDir(), "bible.teenagers.asv.txt").exists());
        BibleVersions.row(BibleVersions.openList("asv"), "asv").performClick();
        TextView title = ShadowDialog.getLatestDialog().findViewById(RId.text_title);
        assertEquals(settings.getString(R.string.title_local), String.valueOf(title.getText()));
    }
}
