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

import java.lang.reflect.Field;

import app.ads.AppUtils;
import app.ads.MatchingTextParams;
import bible.teenagers.BibleApplication;
import bible.teenagers.R;
import io.realm.Realm;
import model.ExtraTextEntity;

/** A cross-reference link in a verse's comment opens the verse it names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MatchingTextParams.class)
public class CrossReferenceTest {

    /**
     * Comments (the extras table the reader shows with live links) get one with a link; the sample
     * keeps its linked text among the verse titles, which are shown as plain text.
     */
    private static void addComment(int book, int chapter, int verse, String html) throws Exception {
        ExtraTextEntity comment = new ExtraTextEntity();
        Object[][] values = {{"obedienTenons", book}, {"tabernacIncrease", chapter}, {"continualWildernes", verse}, {"text", html}};
        for (Object[] value : values) {
            Field field = ExtraTextEntity.class.getDeclaredField((String) value[0]);
            field.setAccessible(true);
            field.set(comment, value[1]);
        }
        Realm extras = BibleApplication.getRealmForName("extras");
        extras.executeTransaction(realm -> realm.insert(comment));
        extras.close();
    }

    private static void tapLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        int at = text.getSpanStart(text.getSpans(0, text.length(), URLSpan.class)[0]) + 1;
        Layout layout = view.getLayout();
        int line = layout.getLineForOffset(at);
        float x = layout.getPrimaryHorizontal(at) + view.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theLinkOpensTheVerseItNames() throws Exception {
        HandsSurel grid = ReaderSteps.openBook(ReaderSteps.home(), 3);
        addComment(43, 1, 2, "As in <a href=\"B:1 1:3\">Genesis 1:3</a>, the Word speaks first.");
        DecreeBroke reader = ReaderSteps.openChapter(grid, 1);

        tapLink(ReaderSteps.verseRow(reader, 2).findViewById(R.id.crossRef));
        ReaderSteps.waitForChapter(reader, "Genesis 1");
        assertEquals(1, AppUtils.INSTANCE.getPreferences(reader).getInt("lastBook", 0));
    }
}
