/*
 * Writes a mark, a favourite flag and a note through BibleRepository, then reads them back from
 * the user realm and the list loaders. It then repeats the same calls to undo them. The second
 * round shows the calls toggle: the same mark again clears it to 0 and a second toggle unflags,
 * while the rows themselves remain.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import bible.teenagers.BibleApplication;
import io.realm.Realm;
import model.BookmarkEntity;
import model.VerseItem;

/** A verse's highlight, favourite flag and note outlive the realm they were written through. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest {
    private final BibleRepository repository = BibleRepository.INSTANCE;

    /**
     * Finds the user-realm row at this book, chapter and verse by the stored field names, and
     * fails the test when none exists.
     */
    private static BookmarkEntity stored(int book, int chapter, int verse) {
        Realm user = BibleApplication.getRealmForName("user");
        try {
            BookmarkEntity row = user.where(BookmarkEntity.class).equalTo("obedienTenons", book)
                    .equalTo("tabernacIncrease", chapter).equalTo("continualWildernes", verse).findFirst();
            assertNotNull(row);
            return row;
        } finally {
            user.close();
        }
    }

    @Test
    public void savedUserDataIsReadBackAfterTheRealmsReopenAndCanBeRemoved() throws Exception {
        TestSupport.installDatabase();
        repository.saveVerseMark(1, 1, 1, 5);
        repository.toggleVerseFlag(4, 1, 1);
        repository.saveNote(3, 1, 1, "Like a tree by the water", "");
        // Runs the main looper for up to 100 ms so work posted there finishes before the rows are
        // read.
        TestSupport.idle();

        assertEquals(5, stored(1, 1, 1).getMark());
        assertTrue(stored(4, 1, 1).isFlagged());
        assertEquals("Like a tree by the water", stored(3, 1, 1).getNote());
        // Only book 4 is flagged, so favourites hold one verse; notes and marked verses likewise
        // each find their one row.
        ArrayList<VerseItem> favourites = repository.loadBookmarks(RuntimeEnvironment.getApplication(), "kjv");
        assertEquals(1, favourites.size());
        assertEquals(4, favourites.get(0).getBook());
        assertEquals(1, repository.loadNotes(RuntimeEnvironment.getApplication(), "kjv").size());
        assertEquals(1, repository.loadMarkedVerses(RuntimeEnvironment.getApplication(), "kjv").size());

        repository.saveVerseMark(1, 1, 1, 5);
        repository.toggleVerseFlag(4, 1, 1);
        repository.clearVerseNote(3, 1, 1);
        TestSupport.idle();

        // Rows are kept with cleared values rather than deleted, which is why stored still finds
        // them.
        assertEquals(0, stored(1, 1, 1).getMark());
        assertFalse(stored(4, 1, 1).isFlagged());
        assertEquals("", stored(3, 1, 1).getNote());
        assertTrue(repository.loadBookmarks(RuntimeEnvironment.getApplication(), "kjv").isEmpty());
        assertTrue(repository.loadNotes(RuntimeEnvironment.getApplication(), "kjv").isEmpty());
    }
}
