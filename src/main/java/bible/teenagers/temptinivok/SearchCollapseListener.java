/*
 * Handles expanding and collapsing the search action item on the chapter screen. Expanding logs an
 * analytics click when Analytics is available, sets searching mode and hides the item. Collapsing
 * reverses this: it leaves searching mode, reloads the chapter, shows the item again, shows
 * chapter navigation at once and hides the search results. Both handlers return true, so the menu
 * item goes ahead and expands or collapses.
 */
package bible.teenagers.temptinivok;

import app.ads.Analytics;
import app.ads.AppUtils;

import android.view.MenuItem;
import android.view.View;

final class SearchCollapseListener
        implements MenuItem.OnActionExpandListener {

    final DecreeBroke owner;

    SearchCollapseListener(DecreeBroke owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        owner.supportInvalidateOptionsMenu();
        DecreeBroke.setSearching(owner, false);
        // Replaces the search results with the verses for the current book, chapter, version and
        // start/end verse range, and refreshChapter then redraws the chapter.
        DecreeBroke.setVerses(
                owner,
                DecreeBroke.loadVerses(
                        owner,
                        DecreeBroke.getCurrentBook(owner),
                        DecreeBroke.getCurrentChapter(owner),
                        DecreeBroke.getCurrentVersion(owner),
                        DecreeBroke.getStartVerse(owner),
                        DecreeBroke.getEndVerse(owner)));
        DecreeBroke.refreshChapter(owner);
        item.setVisible(true);
        AppUtils.INSTANCE.animateVisibility(
                DecreeBroke.getChapterNavigation(owner),
                View.VISIBLE, 0L);
        AppUtils.INSTANCE.animateVisibility(
                DecreeBroke.getSearchResultsView(owner),
                View.GONE, 0L);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if (Analytics.INSTANCE != null) {
            Analytics.INSTANCE.logAction("Chapter", "Click", "Search");
        }
        DecreeBroke.setSearching(owner, true);
        item.setVisible(false);
        return true;
    }
}
