/*
 * Turns swipe gestures on the chapter screen into navigation. Swiping down shows the navigation
 * bar and swiping up hides it, each with a 300 ms animation. Swiping left moves to the next
 * chapter and swiping right to the previous one, but only while the matching button is enabled.
 * Both chapter swipes call prepareChapterChange(1) before changeChapter.
 */
package bible.teenagers.temptinivok;

import app.ads.AppUtils;
import app.ads.SwipeTouchListener;

import android.content.Context;
import android.view.View;

final class ChapterPagerListener extends SwipeTouchListener {

    final DecreeBroke owner;

    ChapterPagerListener(DecreeBroke owner, Context ctx) {
        super(ctx);
        this.owner = owner;
    }

    @Override
    public void onSwipeDown() {
        // Both vertical swipes set the toggled flag to true; only the target visibility differs.
        DecreeBroke.setNavigationToggled(owner, true);
        AppUtils.INSTANCE.animateVisibility(
                DecreeBroke.getNavigationBar(owner),
                View.VISIBLE, 300L);
    }

    @Override
    public void onSwipeLeft() {
        // Go to next chapter on swipe left
        if (DecreeBroke.getNextButton(owner).isEnabled()) {
            owner.prepareChapterChange(1);
            DecreeBroke.changeChapter(owner, "next");
        }
    }

    @Override
    public void onSwipeRight() {
        // Go to previous chapter on swipe right
        if (DecreeBroke.getPrevButton(owner).isEnabled()) {
            owner.prepareChapterChange(1);
            DecreeBroke.changeChapter(owner, "prev");
        }
    }

    @Override
    public void onSwipeUp() {
        DecreeBroke.setNavigationToggled(owner, true);
        AppUtils.INSTANCE.animateVisibility(
                DecreeBroke.getNavigationBar(owner),
                View.GONE, 300L);
    }
}
