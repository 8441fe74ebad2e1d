package bible.teenagers;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.res2.ResIdsX;

/**
 * The app's start in its host: launches the launcher activity as Android does, follows it to the
 * home screen and prints what that screen shows. Run it with the command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        CitieFlying home = AppStart.launch(AppStart.launcherIntent(), CitieFlying.class);
        TextView title = home.findViewById(ResIdsX.toolbarTitle);
        RecyclerView books = home.findViewById(ResIdsX.bookList);
        books.measure(0, 0);
        books.layout(0, 0, 1080, 1920);
        StringBuilder out = new StringBuilder("\n").append(title.getText()).append('\n');
        for (int i = 0; i < books.getChildCount(); i++) {
            TextView row = findText(books.getChildAt(i));
            out.append("  ").append(row != null ? row.getText() : "?").append('\n');
        }
        System.out.println(out);
    }

    private static TextView findText(android.view.View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null && found.getText().length() > 0) {
                    return found;
                }
            }
        }
        return null;
    }
}
