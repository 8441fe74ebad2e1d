/*
 * Runs a full first start through AppStart.launch, which passes through the install screen when
 * the splash starts it. It then checks the home list and the flag the start stores.
 */
package bible.teenagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ads.AppUtils;
import app.res2.ResIdsX;

/** The first start installs the databases and ends on the home screen with the books. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartInstallsTheDatabasesAndShowsTheBooks() throws Exception {
        CitieFlying home = AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        RecyclerView books = home.findViewById(ResIdsX.bookList);
        // getItemCount counts every book in the adapter, laid out or not. The sample data has four
        // books.
        assertEquals(4, books.getAdapter().getItemCount());
        SharedPreferences prefs = AppUtils.INSTANCE.getPreferences(home);
        // The start sets "hasundeQazey" to true; the false default stands for a key never written.
        assertTrue(prefs.getBoolean("hasundeQazey", false));
    }
}
