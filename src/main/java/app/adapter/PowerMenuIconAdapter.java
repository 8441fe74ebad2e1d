/*
 * Renders power-menu rows that each have an icon and a label. A row reuses the holder stored in
 * its tag, reads the item at its position as a DrawableLabel, fills both views, and then hands the
 * filled view to the base adapter's getView, whose result is returned.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.skydoves.powermenu.MenuBaseAdapter;

import app.res2.ResIdsX;
import app.res2.ResIdsY;

public class PowerMenuIconAdapter extends MenuBaseAdapter {

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IconViewHolder holder;
        final Context context = parent.getContext();

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(ResIdsY.power_menu_item_icon, parent, false);
            holder = new IconViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (IconViewHolder) convertView.getTag();
        }

        // Every menu item must be a DrawableLabel, or this cast throws ClassCastException.
        app.ads.DrawableLabel itemDrawable = (app.ads.DrawableLabel) getItem(position);
        holder.iconView.setImageDrawable(itemDrawable.getIcon());
        holder.textView.setText(itemDrawable.getLabel());

        // The base class receives convertView with its icon and label already set.
        return super.getView(position, convertView, parent);
    }

    static class IconViewHolder {
        ImageView iconView;
        TextView textView;

        IconViewHolder(View view) {
            this.iconView = (ImageView) view.findViewById(ResIdsX.item_drawable);
            this.textView = (TextView) view.findViewById(ResIdsX.item_label);
        }
    }
}
