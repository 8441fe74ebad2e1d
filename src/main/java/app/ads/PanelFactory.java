/*
 * Builds a VerseAdapter over the verse text and gives it the verses, separating layout and colour;
 * returns null when there is no context.
 */
package app.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import app.adapter.VerseAdapter;

public enum PanelFactory {

    INSTANCE;

    public VerseAdapter createPanel(Context context, ArrayList<String> verseText, ArrayList<String> verses, RelativeLayout separatingLayout, String colorInHex) {
        if (context == null)
            return null;

        VerseAdapter adapter = new VerseAdapter(context, verseText);
        adapter.setVerses(verses, separatingLayout, colorInHex);

        return adapter;
    }

}
