package bible.teenagers.temptinivok;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;

import app.ads.TestSupport;
import bible.teenagers.R;

/** Steps on the lists of favourites, notes and highlights as a user takes them. */
public final class ListSteps {
    private ListSteps() {
    }

    /** The row of the list that shows a verse containing this text. */
    public static View row(RecyclerView rows, String text) {
        TestSupport.idle();
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView verse = rows.getChildAt(i).findViewById(R.id.verseText);
            if (verse != null && String.valueOf(verse.getText()).contains(text)) {
                return rows.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the menu icon of a row and picks the item with this id from the menu it opens. */
    public static void pickFromRowMenu(View row, int itemId) {
        row.findViewById(R.id.bookmarkIcon).performClick();
        TestSupport.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(items.getChildAt(i), i, i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + itemId);
    }
}
