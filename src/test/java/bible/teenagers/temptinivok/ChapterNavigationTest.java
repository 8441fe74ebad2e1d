/*
 * Drives the reader across the edge between two books with both the arrow buttons and horizontal
 * swipes. In this database, grid position 0 opens Genesis, whose last chapter is 3, and the next
 * book is Ruth. The test also checks that the last-book preference follows the move, and that the
 * previous arrow is disabled on Genesis 1.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ads.AppUtils;
import app.ads.MatchingTextParams;
import bible.teenagers.R;

/** Next and previous chapter, by the arrows and by a swipe, go on into the next or previous book. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class ChapterNavigationTest {

    /**
     * Sends only a DOWN and an UP 100 ms apart, with 10 px of vertical drift. Going from a small x
     * to a large x moves back a chapter, and going from large to small moves forward.
     */
    private static void swipe(View list, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 310, 0));
    }

    @Test
    public void arrowsAndSwipesCrossTheEndOfABook() throws Exception {
        // Grid positions count from 0, so position 0 is Genesis. Chapter 3 is its last chapter
        // here, which is why the next arrow leads into Ruth.
        DecreeBroke reader = ReaderSteps.openChapter(ReaderSteps.openBook(ReaderSteps.home(), 0), 3);
        View list = reader.findViewById(R.id.rvChapters);

        reader.findViewById(R.id.nextChapterBtn).performClick();
        ReaderSteps.waitForChapter(reader, "Ruth 1");
        // Book numbers in preferences count from 1, so Ruth, the second book, is stored as 2.
        assertEquals(2, AppUtils.INSTANCE.getPreferences(reader).getInt("lastBook", 0));

        swipe(list, 100, 600);
        ReaderSteps.waitForChapter(reader, "Genesis 3");
        swipe(list, 600, 100);
        ReaderSteps.waitForChapter(reader, "Ruth 1");
        reader.findViewById(R.id.prevChapterBtn).performClick();
        ReaderSteps.waitForChapter(reader, "Genesis 3");

        reader.findViewById(R.id.prevChapterBtn).performClick();
        ReaderSteps.waitForChapter(reader, "Genesis 2");
        reader.findViewById(R.id.prevChapterBtn).performClick();
        ReaderSteps.waitForChapter(reader, "Genesis 1");
        // Genesis 1 has no previous chapter, so the arrow is expected to be disabled, not merely
        // to do nothing.
        assertFalse(reader.findViewById(R.id.prevChapterBtn).isEnabled());
    }
}
