/*
 * Goes online, opens Settings and waits until the Bible version list has an "asv" entry, then
 * opens the dialog and reads two rows. The asv row must show a down-triangle mark, its
 * description, and a line with language and size. The kjv row must show a check mark. The test
 * server must have received a POST to /F/bibles.json.
 */
package app.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ads.TestSupport;
import app.res2.ResIdsX;
import appserver.AppServer;

/** Settings → Bible version lists the server's modules beside the installed ones. */
@RunWith(RobolectricTestRunner.class)
public class BibleListTest {

    @Test
    public void bibleVersionListsTheServersModulesBesideTheInstalledOnes() throws Exception {
        TestSupport.online();
        BibleVersions.openSettings();
        ListAdapter rows = BibleVersions.openList("asv");

        View asv = BibleVersions.row(rows, "asv");
        assertEquals("asv \u25bc", ((TextView) asv.findViewById(ResIdsX.moduleName)).getText().toString());
        assertEquals("American Standard Version", ((TextView) asv.findViewById(ResIdsX.moduleDescription)).getText().toString());
        assertEquals("English - (0.01 MB)", ((TextView) asv.findViewById(ResIdsX.moduleLanguage)).getText().toString());
        View kjv = BibleVersions.row(rows, "kjv");
        assertEquals("kjv \u2713", ((TextView) kjv.findViewById(ResIdsX.moduleName)).getText().toString());
        // Each recorded request starts with its method and path, so the prefix match checks both.
        assertTrue(AppServer.received.stream().anyMatch(r -> r.startsWith("POST /F/bibles.json")));
    }
}
