/*
 * Shares one read-write handle to the bible.db SQLite file among callers by counting uses, and
 * copies user notes, flags and marks from it into BibleRepository. open raises the count and opens
 * the file only on the first use, and closeIfUnused lowers it and closes the file at zero, so each
 * open should be paired with one release. Every public method holds the same ReentrantLock, and
 * because it is reentrant, deleteDatabase2 can call closeIfUnused while already holding it.
 * migrateDatabase does nothing unless an open succeeded.
 */
package app.ads;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.provider.BaseColumns;

import model.ChapterInfo;

import bible.teenagers.BibleApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.realm.Realm;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public enum BibleDatabase {
    cstallEthbaa;

    private final Analytics analytics = Analytics.INSTANCE;
    private final AtomicInteger openCount = new AtomicInteger();
    private volatile SQLiteDatabase database;
    /**
     * The Realm is used only while migrateDatabase runs, and that method's finally block closes
     * and resets it.
     */
    private Realm userDb = null;
    private final ReentrantLock lock = new ReentrantLock();

    private void closeIfUnused() {
        lock.lock();
        try {
            // Example: two open calls raise the count to 2. The first release drops it to 1 and
            // keeps the file open, and the second drops it to 0 and closes it.
            if (openCount.decrementAndGet() == 0 && database != null) {
                database.close();
                database = null;
            }
        } finally {
            lock.unlock();
        }
    }

    public void deleteDatabase2() {
        lock.lock();
        try {
            // Releases one use before deleting, so the file is closed first when this caller held
            // the last use.
            closeIfUnused();
            BibleApplication.getAppContext().deleteDatabase("bible.db");
        } catch (Exception e) {
            // When the platform delete throws, the file is removed directly, and the error is
            // reported only if that fallback also fails.
            final File file = BibleApplication.getAppContext().getDatabasePath("bible.db");
            if (file == null || !file.exists() || !file.delete()) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            lock.unlock();
        }
    }

    public void open() {
        lock.lock();
        try {
            if (openCount.incrementAndGet() == 1) {
                try {
                    // An SQLiteException is only logged, which leaves database null so that
                    // migrateDatabase skips its work. WAL journaling is turned on for each new
                    // open.
                    database = SQLiteDatabase.openDatabase(BibleApplication.getAppContext().getDatabasePath("bible.db").getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
                    database.execSQL("PRAGMA journal_mode=WAL;");
                } catch (SQLiteException e) {
                    analytics.logAction("DB Helper", "Open db", "Error: " + e);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void migrateDatabase() {
        lock.lock();
        try {
            if(database != null) {
                BibleRepository dbHelper = BibleRepository.INSTANCE;
                Cursor cNotes = null, cMarks = null;
                try {
                    String[] columnsNotes = new String[]{"book_number", "chapter", "verse", "text", "date"};
                    cNotes = database.query("notas", columnsNotes, null, null, null, null, BaseColumns._ID);
                    try {
                        // A failure to open the Realm is only reported, and the copy still goes
                        // ahead.
                        if(userDb == null) userDb = BibleApplication.getRealmForName("user");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    int bookNumber, chapter, verse;
                    String date, text;
                    for (cNotes.moveToFirst(); !cNotes.isAfterLast(); cNotes.moveToNext()) {
                        bookNumber = cNotes.getInt(cNotes.getColumnIndexOrThrow("book_number"));
                        chapter = cNotes.getInt(cNotes.getColumnIndexOrThrow("chapter"));
                        verse = cNotes.getInt(cNotes.getColumnIndexOrThrow("verse"));
                        text = cNotes.getString(cNotes.getColumnIndexOrThrow("text"));
                        date = cNotes.getString(cNotes.getColumnIndexOrThrow("date"));
                        dbHelper.saveNote(bookNumber, chapter, verse, text, date);
                    }

                    String[] columnsMark = new String[]{"libro", "capitulo", "numero", "bis", "mark"};
                    // Only verses that have a flag or a nonzero mark need copying, and a row may
                    // trigger one or both of the calls below.
                    String selection = "bis = 1 OR mark != 0";
                    cMarks = database.query("versiculos", columnsMark, selection, null, null, null, null);
                    for (cMarks.moveToFirst(); !cMarks.isAfterLast(); cMarks.moveToNext()) {
                        int bBook = 1;
                        // The libro value is mapped to a book number through getVerseEntry, and
                        // when that lookup returns null the verse is stored under book 1.
                        ChapterInfo bookInfo = dbHelper.getVerseEntry(BibleApplication.getAppContext(), cMarks.getInt(cMarks.getColumnIndexOrThrow("libro")));
                        if(bookInfo != null) {
                            bBook = bookInfo.getNumber();
                        }
                        chapter = cMarks.getInt(cMarks.getColumnIndexOrThrow("capitulo"));
                        verse = cMarks.getInt(cMarks.getColumnIndexOrThrow("numero"));
                        if (cMarks.getInt(cMarks.getColumnIndexOrThrow("bis")) == 1) {
                            dbHelper.toggleVerseFlag(bBook, chapter, verse);
                        }
                        int mark = cMarks.getInt(cMarks.getColumnIndexOrThrow("mark"));
                        if(mark != 0){
                            dbHelper.saveVerseMark(bBook, chapter, verse, mark);
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends the migration at that row and is logged, and an open Realm
                    // transaction is cancelled.
                    analytics.logAction("DB Helper", "Migrate db", "Error: " + e);
                    if(userDb != null && userDb.isInTransaction()) userDb.cancelTransaction();
                } finally {
                    // Each cursor is closed in its own try, so a failing close cannot stop the
                    // other cursor or the Realm from being closed.
                    try {
                        if (cNotes != null) {
                            cNotes.close();
                        }
                    } catch (Exception ignored) {
                    }
                    try {
                        if (cMarks != null) {
                            cMarks.close();
                        }
                    } catch (Exception ignored) {
                    }

                    if(userDb != null && !userDb.isClosed()){
                        userDb.close();
                    }
                    userDb = null;
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
