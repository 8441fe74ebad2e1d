/*
 * Shows one existing view as a RecyclerView item that can be hidden. The item count is 1 while
 * visible and 0 otherwise, and setVisible reports an insert or a removal at position 0 only when
 * the state actually changes. bindView is an empty hook that runs on every bind.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class SingleViewAdapter extends RecyclerView.Adapter<SingleViewAdapter.SingleViewHolder> {
    private boolean visible = true;
    private final View view;

    public SingleViewAdapter(View view) {
        this.view = view;
    }

    @Override
    public void onBindViewHolder(SingleViewHolder holder, int position) {
        bindView(holder, position);
    }

    public void bindView(SingleViewHolder holder, int position) {
    }

    /**
     * The same view instance is returned each time, with its layout params replaced by full width
     * and wrap-content height.
     */
    public SingleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(layoutParams);
        return new SingleViewHolder(view);
    }

    public void setVisible(boolean isVisible) {
        // The guard keeps each notification matched to a real change of getItemCount between 0 and
        // 1. A repeated insert or removal would not match the count.
        if (visible != isVisible) {
            visible = isVisible;
            if (isVisible) {
                notifyItemInserted(0);
            } else {
                notifyItemRemoved(0);
            }
        }
    }

    public static class SingleViewHolder extends RecyclerView.ViewHolder {
        SingleViewHolder(View itemView) {
            super(itemView);
        }
    }

    public int getItemCount() {
        return visible ? 1 : 0;
    }
}
