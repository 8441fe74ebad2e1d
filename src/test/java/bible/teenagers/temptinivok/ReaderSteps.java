package bible.teenagers.temptinivok;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import app.ads.TestSupport;
import app.res2.ResIdsX;
import bible.teenagers.AppStart;
import bible.teenagers.CitieFlying;
import bible.teenagers.R;

/** Reading steps as a user takes them: from the home screen to a book's chapters and a chapter. */
public final class ReaderSteps {
    private ReaderSteps() {
    }

    public static CitieFlying home() throws Exception {
        return AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
    }

    /** Taps the book at this row of the home screen and shows the chapter grid it opens. */
    public static HandsSurel openBook(CitieFlying home, int row) throws Exception {
        RecyclerView books = home.findViewById(ResIdsX.bookList);
        TestSupport.idle();
        books.getChildAt(row).performClick();
        return Robolectric.buildActivity(HandsSurel.class, AppStart.nextStarted(home)).setup().get();
    }

    /** Taps a chapter in the grid and shows the chapter it opens, once its verses are listed. */
    public static DecreeBroke openChapter(HandsSurel grid, int chapter) throws Exception {
        RecyclerView chapters = grid.findViewById(ResIdsX.chapter_list);
        TestSupport.idle();
        chapters.getChildAt(chapter - 1).performClick();
        return show(AppStart.nextStarted(grid));
    }

    public static DecreeBroke show(Intent intent) throws Exception {
        DecreeBroke reader = Robolectric.buildActivity(DecreeBroke.class, intent).setup().get();
        RecyclerView verses = reader.findViewById(R.id.rvChapters);
        TestSupport.waitFor(() -> verses.getAdapter() != null && verses.getAdapter().getItemCount() > 2);
        TestSupport.idle();
        return reader;
    }

    public static String title(DecreeBroke reader) {
        return String.valueOf(((TextView) reader.findViewById(R.id.lblVers)).getText());
    }

    /** Waits until the chapter shown is this one ("Ruth 1"). */
    public static void waitForChapter(DecreeBroke reader, String title) throws InterruptedException {
        TestSupport.waitFor(() -> title.equals(title(reader)));
        TestSupport.idle();
    }

    /** The row of the chapter list that shows this verse (row 0 is the chapter's title). */
    public static View verseRow(DecreeBroke reader, int verse) {
        RecyclerView verses = reader.findViewById(R.id.rvChapters);
        verses.scrollToPosition(verse);
        TestSupport.idle();
        for (int i = 0; i < verses.getChildCount(); i++) {
            View row = verses.getChildAt(i);
            TextView number = row.findViewById(R.id.verseNumber);
            if (number != null && String.valueOf(verse).contentEquals(number.getText())) {
                return row;
            }
        }
        throw new AssertionError("verse " + verse + " not shown");
    }

    /** Opens the reader's menu (the button at the bottom) and picks the item at this position. */
    public static void pickFromMenu(DecreeBroke reader, int position) {
        reader.findViewById(R.id.menuBtn).performClick();
        TestSupport.idle();
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView items = content.findViewById(com.skydoves.powermenu.R.id.power_menu_listView);
        items.performItemClick(items.getChildAt(position), position, position);
        TestSupport.idle();
    }

    /** Long-presses a verse and picks the item with this title from the menu it opens. */
    public static void pickFromVerseMenu(DecreeBroke reader, int verse, String title) {
        verseRow(reader, verse).performLongClick();
        TestSupport.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(items.getChildAt(i), i, i);
                TestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Taps a row of the list a picker dialog shows. */
    public static void pickInDialog(int listId, int row) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(listId);
        TestSupport.idle();
        list.getChildAt(row).performClick();
        TestSupport.idle();
    }
}
