package bible.teenagers.temptinivok;

import app.ads.SwipeTouchListener;

import android.content.Context;
import android.view.View;

final class ChapterPagerListener extends SwipeTouchListener {

    final ChapterActivity owner;

    ChapterPagerListener(ChapterActivity owner, Context ctx) {
        super(ctx);
        this.owner = owner;
    }

    @Override
    public void onSwipeDown() {
        ChapterActivity.setNavigationToggled(owner, true);
        owner.settingsHelper.animateVisibility(
                ChapterActivity.getNavigationBar(owner),
                View.VISIBLE, 300L);
    }

    @Override
    public void onSwipeLeft() {
        // Go to next chapter on swipe left
        if (ChapterActivity.getNextButton(owner).isEnabled()) {
            owner.prepareChapterChange(1);
            ChapterActivity.changeChapter(owner, "next");
        }
    }

    @Override
    public void onSwipeRight() {
        // Go to previous chapter on swipe right
        if (ChapterActivity.getPrevButton(owner).isEnabled()) {
            owner.prepareChapterChange(1);
            ChapterActivity.changeChapter(owner, "prev");
        }
    }

    @Override
    public void onSwipeUp() {
        ChapterActivity.setNavigationToggled(owner, true);
        owner.settingsHelper.animateVisibility(
                ChapterActivity.getNavigationBar(owner),
                View.GONE, 300L);
    }
}
