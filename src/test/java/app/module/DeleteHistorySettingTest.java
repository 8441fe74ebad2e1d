/*
 * Seeds two stored searches, then counts the suggestions a freshly built search screen offers. It
 * does this before and after Delete history is tapped, and expects 2 and then 0.
 */
package app.module;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.AutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import app.ads.AppUtils;
import bible.teenagers.R;
import bible.teenagers.activities.SearchActivity;

/** Settings → Delete history empties the searches the search screen suggests. */
@RunWith(RobolectricTestRunner.class)
public class DeleteHistorySettingTest {

    /**
     * A new SearchActivity is built on every call, so each count reflects the stored history at
     * that moment.
     */
    private static int suggestions() {
        Application app = RuntimeEnvironment.getApplication();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
        return ((AutoCompleteTextView) search.findViewById(R.id.searchInput)).getAdapter().getCount();
    }

    @Test
    public void deleteHistoryEmptiesTheSearchSuggestions() throws Exception {
        // Settings is opened first, so its setup cannot overwrite the history seeded on the next
        // line.
        SettingsScreen.open();
        AppUtils.INSTANCE.getPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("gnamesHeigh", new HashSet<>(Arrays.asList("light", "word"))).apply();
        // Two distinct words in the set give two suggestions.
        assertEquals(2, suggestions());

        SettingsScreen.find("pref_delete_history").performClick();

        assertEquals(0, suggestions());
    }
}
