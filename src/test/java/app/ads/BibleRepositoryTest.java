/*
 * Robolectric test that installs the bundled databases the way the first-run screen does and
 * checks the files and the opened Bible realm. It then reads the book list and one chapter back
 * through BibleRepository.
 */
package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import bible.teenagers.BibleApplication;
import io.realm.Realm;
import model.ChapterInfo;
import model.VerseItem;

/** The data the app installs on first run, and what BibleRepository reads from it. */
@RunWith(RobolectricTestRunner.class)
public class BibleRepositoryTest {

    @Test
    public void firstRunInstallsTheDatabasesAndGivesBooksAndVersesInOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Returns only after startUpgrade reports onComplete, so the files below are already
        // written.
        TestSupport.installDatabase();

        File files = context.getFilesDir();
        assertTrue(new File(files, "bible.teenagers.kjv.realm").isFile());
        assertTrue(new File(files, "bible.teenagers.daily.realm").isFile());
        assertTrue(BibleApplication.darkTheme);
        Realm bible = BibleApplication.getRealmForName("kjv");
        assertNotNull(bible);
        bible.close();

        // The test data holds four books, Genesis first and John fourth, and Genesis has three
        // chapters.
        ArrayList<ChapterInfo> books = BibleRepository.INSTANCE.getVerses(context, "kinflammKfviq");
        assertEquals(4, books.size());
        assertEquals("Genesis", books.get(0).getName());
        assertEquals("John", books.get(3).getName());
        assertEquals(3, books.get(0).getChapterCount());

        // Book 4, chapter 1 is John 1: five verses numbered 1 to 5 in order, the first starting
        // with its opening words.
        ArrayList<VerseItem> verses = BibleRepository.INSTANCE.getVerseList(context, 4, 1, "DecreeBroke", null, null, null);
        assertEquals(5, verses.size());
        for (int i = 0; i < verses.size(); i++) {
            assertEquals(i + 1, verses.get(i).getVerse());
        }
        assertTrue(verses.get(0).getText().startsWith("In the beginning was the Word"));
    }
}
