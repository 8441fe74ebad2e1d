/*
 * Taps the cross-reference link inside the comment under John 1:1 and checks that the reader jumps
 * to Genesis 1. It also checks that the last-book preference now names Genesis, stored as 1. The
 * tap is built from the text layout, so it lands on the link's own glyphs.
 */
package bible.teenagers.temptinivok;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.ads.AppUtils;
import app.ads.MatchingTextParams;
import bible.teenagers.R;

/** The cross-reference link in John 1:1's comment opens the verse it names, Genesis 1:1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class CrossReferenceTest {

    private static void tapLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        // The first URLSpan is used. One is added to its start so that the offset falls inside the
        // link, not on its edge.
        int at = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(at);
        float x = layout.getPrimaryHorizontal(at) + view.getTotalPaddingLeft();
        // Layout coordinates do not include the view's padding, so the padding is added. Taking
        // the middle between the line's top and bottom puts y inside that line.
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theLinkOpensTheVerseItNames() throws Exception {
        // Grid position 3 is John in this database, and chapter 1 holds the verse whose comment
        // has the link.
        HandsSurel grid = ReaderSteps.openBook(ReaderSteps.home(), 3);
        DecreeBroke reader = ReaderSteps.openChapter(grid, 1);

        tapLink(ReaderSteps.verseRow(reader, 1).findViewById(R.id.crossRef));
        ReaderSteps.waitForChapter(reader, "Genesis 1");
        assertEquals(1, AppUtils.INSTANCE.getPreferences(reader).getInt("lastBook", 0));
    }
}
