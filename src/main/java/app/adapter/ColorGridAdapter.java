/*
 * Supplies grid cells that show color swatches. Each cell inflates a layout or reuses one with its
 * view holder stored in the tag, fills an oval with the color at that position, and shows the
 * check mark only where that color equals the selected color. The constructor swaps a null context
 * for the application context and a null array for an empty one, so the grid then has zero cells.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import bible.teenagers.BibleApplication;

import app.res2.ResIdsX;
import app.res2.ResIdsY;

public class ColorGridAdapter extends BaseAdapter {
    private final int[] colors;
    /**
     * The selection is matched by color value, not by position, so every cell holding a duplicate
     * of this color is checked.
     */
    private int selectedColor;
    private final Context context;

    public ColorGridAdapter(Context context, int[] colors, int selectedColor) {
        this.context = context == null ? BibleApplication.getAppContext() : context;
        this.colors = colors == null ? new int[0] : colors;
        this.selectedColor = selectedColor;
    }

    @Override
    public int getCount() {
        return colors != null ? colors.length : 0;
    }

    @Override
    public Object getItem(int position) {
        if (colors != null && position >= 0 && position < colors.length) {
            return colors[position];
        }
        // An out-of-range position yields a boxed 0 instead of throwing an exception.
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ColorViewHolder holder;
        if (context == null) {
            return convertView;
        }

        // A reused view must carry the ColorViewHolder that was set as its tag on the inflation
        // branch, or the cast below fails.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(ResIdsY.color_item, parent, false);
            holder = new ColorViewHolder();
            holder.colorView = convertView.findViewById(ResIdsX.colorView);
            holder.checkView = convertView.findViewById(ResIdsX.checkView);
            convertView.setTag(holder);
        } else {
            holder = (ColorViewHolder) convertView.getTag();
        }

        if (colors != null && position >= 0 && position < colors.length) {
            int color = colors[position];
            // A new drawable is built on each bind, so no two cells are handed the same instance.
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(color);

            holder.colorView.setBackground(shape);

            if (color == selectedColor) {
                holder.checkView.setVisibility(View.VISIBLE);
            } else {
                // Both branches set the visibility because a recycled cell may still show the
                // check from the color it held before.
                holder.checkView.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    static class ColorViewHolder {
        ImageView colorView;
        ImageView checkView;
    }
}
