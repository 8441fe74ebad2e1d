package bible.teenagers.widget;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Grid layout manager that sets its span count to the number of columns of the given
 * width that fit into the available space.
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

    private final int columnWidth;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        super(context, 1);
        this.columnWidth = columnWidth;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        if (availableWidth > 0 && columnWidth > 0) {
            int spanCount = Math.max(1, availableWidth / columnWidth);
            setSpanCount(spanCount);
        }
        super.onLayoutChildren(recycler, state);
    }
}
