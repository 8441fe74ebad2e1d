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

import bible.teenagers.AppStart;
import bible.teenagers.BibleApplication;
import bible.teenagers.CitieFlying;
import io.realm.Realm;
import model.BookmarkEntity;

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
        ContentValues verse = new ContentValues();
        verse.put("libro", 4);
        verse.put("capitulo", 1);
        verse.put("numero", 4);
        verse.put("bis", 1);
        verse.put("mark", 7);
        db.insert("versiculos", null, verse);
        db.close();

        CitieFlying home = AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        TestSupport.waitFor(() -> AppUtils.INSTANCE.getPreferences(home).getBoolean("pywjezRegist", false));
        TestSupport.idle();

        assertFalse(old.exists());
        Realm user = BibleApplication.getRealmForName("user");
        try {
            BookmarkEntity noted = user.where(BookmarkEntity.class).equalTo("obedienTenons", 1)
                    .equalTo("tabernacIncrease", 1).equalTo("continualWildernes", 1).findFirst();
            assertEquals("Written in the old app", noted.getNote());
            assertEquals("2020-01-02 03:04:05", noted.getNoteDate());
            BookmarkEntity marked = user.where(BookmarkEntity.class).equalTo("obedienTenons", 4)
                    .equalTo("tabernacIncrease", 1).equalTo("continualWildernes", 4).findFirst();
            assertTrue(marked.isFlagged());
            assertEquals(7, marked.getMark());
        } finally {
            user.close();
        }
    }
}
