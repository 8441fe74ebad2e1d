package bible.teenagers.temptinivok;

import android.view.MenuItem;
import android.view.View;

final class SearchCollapseListener
        implements MenuItem.OnActionExpandListener {

    final ChapterActivity owner;

    SearchCollapseListener(ChapterActivity owner) {
        this.owner = owner;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        owner.Y0();
        ChapterActivity.setSearching(owner, false);
        ChapterActivity.setVerses(
                owner,
                ChapterActivity.loadVerses(
                        owner,
                        ChapterActivity.getCurrentBook(owner),
                        ChapterActivity.getCurrentChapter(owner),
                        ChapterActivity.getCurrentVersion(owner),
                        ChapterActivity.getStartVerse(owner),
                        ChapterActivity.getEndVerse(owner)));
        ChapterActivity.refreshChapter(owner);
        item.setVisible(true);
        owner.settingsHelper.animateVisibility(
                ChapterActivity.getChapterNavigation(owner),
                View.VISIBLE, 0L);
        owner.settingsHelper.animateVisibility(
                ChapterActivity.getSearchResultsView(owner),
                View.GONE, 0L);
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        if (owner.analytics != null) {
            owner.analytics.logAction("Chapter", "Click", "Search");
        }
        ChapterActivity.setSearching(owner, true);
        item.setVisible(false);
        return true;
    }
}
