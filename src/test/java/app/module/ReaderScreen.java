/*
 * Opens a chapter in the reader through ReaderSteps with the extras the chapter grid sends. It
 * then measures and lays out the verse list so that its rows exist as views. The other helpers
 * walk that laid-out tree. firstVerse, verseTypeface and verseSize all take the first view with
 * the verseText id and throw an AssertionError when none is shown.
 */
package app.module;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import bible.teenagers.R;
import bible.teenagers.temptinivok.DecreeBroke;
import bible.teenagers.temptinivok.ReaderSteps;

/** Opens a chapter in the reader as the chapter grid does, and reads what its verse list shows. */
public final class ReaderScreen {
    private ReaderScreen() {
    }

    /**
     * The caller passes the book number, chapter, book name and the book's chapter count as
     * extras; "eprogeniUzhq" is always "Chap" here.
     */
    public static DecreeBroke open(int book, int chapter, String name, int chapters) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DecreeBroke.class).putExtra("Book", book)
                .putExtra("Chap", chapter).putExtra("ChapQuant", chapters).putExtra("BookName", name)
                .putExtra("eprogeniUzhq", "Chap");
        DecreeBroke reader = ReaderSteps.show(intent);
        RecyclerView verses = reader.findViewById(R.id.rvChapters);
        // An exact width of 1080 and up to 20000 of height are given so the list binds and lays
        // out its rows; without the layout the list would have no children to read.
        verses.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        verses.layout(0, 0, 1080, 20000);
        return reader;
    }

    /** The shown text views of the verse list, in order. */
    public static List<TextView> shown(DecreeBroke reader) {
        List<TextView> out = new ArrayList<>();
        collect(reader.findViewById(R.id.rvChapters), out);
        return out;
    }

    /**
     * Each shown text is followed by a newline, so the result ends with one and contains checks
     * can match single verses.
     */
    public static String text(DecreeBroke reader) {
        StringBuilder all = new StringBuilder();
        for (TextView view : shown(reader)) {
            all.append(view.getText()).append('\n');
        }
        return all.toString();
    }

    /**
     * Hidden or gone views are skipped with their whole subtree.
     */
    private static void collect(View view, List<TextView> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A non-empty TextView is taken as a leaf, while empty ones are left out; the walk is
        // depth-first, so the order follows the screen's layout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * This throws when no verse view is shown, which also stops verseTypeface and verseSize from
     * returning a value for an empty chapter.
     */
    public static TextView firstVerse(DecreeBroke reader) {
        for (TextView view : shown(reader)) {
            if (view.getId() == R.id.verseText) {
                return view;
            }
        }
        throw new AssertionError("no verse shown");
    }

    public static Typeface verseTypeface(DecreeBroke reader) {
        return firstVerse(reader).getTypeface();
    }

    public static float verseSize(DecreeBroke reader) {
        return firstVerse(reader).getTextSize();
    }
}
