/*
 * Builds an old-format SQLite bible.db with one note and two verse rows, then launches the app. It
 * checks that the start copies them into user-realm BookmarkEntity rows and deletes the old file.
 * It then checks that loadBookmarks lists both verse rows with the Bible realm's text. The notas
 * table supplies note text and date, and versiculos supplies the flag (bis) and the mark.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import bible.teenagers.AppStart;
import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import io.realm.Realm;
import model.BookmarkEntity;
import model.VerseItem;

/** An old version's SQLite bible.db is moved into the user realm at the start, then removed. */
@RunWith(RobolectricTestRunner.class)
public class LegacyMigrationTest {

    @Test
    public void theStartMigratesTheOldDatabaseAndRemovesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File old = context.getDatabasePath("bible.db");
        old.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(old, null);
        db.execSQL("CREATE TABLE notas (_id INTEGER PRIMARY KEY, book_number INTEGER, chapter INTEGER, verse INTEGER, text TEXT, date TEXT)");
        db.execSQL("CREATE TABLE versiculos (libro INTEGER, capitulo INTEGER, numero INTEGER, bis INTEGER, mark INTEGER)");
        ContentValues note = new ContentValues();
        note.put("book_number", 1);
        note.put("chapter", 1);
        note.put("verse", 1);
        note.put("text", "Written in the old app");
        note.put("date", "2020-01-02 03:04:05");
        db.insert("notas", null, note);
        // Each row is {libro, capitulo, numero, bis, mark}: book 2, 1:2 flagged with mark 0, and
        // book 3, 2:1 flagged with mark 7.
        int[][] verses = {{2, 1, 2, 1, 0}, {3, 2, 1, 1, 7}};
        for (int[] row : verses) {
            ContentValues verse = new ContentValues();
            verse.put("libro", row[0]);
            verse.put("capitulo", row[1]);
            verse.put("numero", row[2]);
            verse.put("bis", row[3]);
            verse.put("mark", row[4]);
            db.insert("versiculos", null, verse);
        }
        db.close();

        // Starts the launcher screen and waits until pywjezRegist is stored true in the app
        // preferences, the point the test treats as the start having finished.
        CitieFlying home = AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        TestSupport.waitFor(() -> AppUtils.INSTANCE.getPreferences(home).getBoolean("pywjezRegist", false));
        TestSupport.idle();

        // The old database is removed, not left beside the realm.
        assertFalse(old.exists());
        Realm user = BibleApplication.getRealmForName("user");
        try {
            BookmarkEntity noted = user.where(BookmarkEntity.class).equalTo("obedienTenons", 1)
                    .equalTo("tabernacIncrease", 1).equalTo("continualWildernes", 1).findFirst();
            assertEquals("Written in the old app", noted.getNote());
            assertEquals("2020-01-02 03:04:05", noted.getNoteDate());
            BookmarkEntity marked = user.where(BookmarkEntity.class).equalTo("obedienTenons", 3)
                    .equalTo("tabernacIncrease", 2).equalTo("continualWildernes", 1).findFirst();
            // bis 1 becomes the favourite flag, and the mark column carries over unchanged, 7
            // here.
            assertTrue(marked.isFlagged());
            assertEquals(7, marked.getMark());
        } finally {
            user.close();
        }
        // The favourites list finds both on the Bible's own verses: Ruth 1:2 and Psalms 2:1.
        List<String> favourites = new ArrayList<>();
        // The note-only verse 1:1 of book 1 isn't listed because it was never flagged; each entry
        // is book, chapter:verse and the first 12 characters of the text.
        for (VerseItem item : BibleRepository.INSTANCE.loadBookmarks(context, "kjv")) {
            favourites.add(item.getBook() + " " + item.getChapter() + ":" + item.getVerse() + " " + item.getText().substring(0, 12));
        }
        // Sorted because this test doesn't check the order loadBookmarks returns.
        Collections.sort(favourites);
        assertEquals(Arrays.asList("2 1:2 And the name", "3 2:1 Why do the h"), favourites);
    }
}
