/*
 * Lists ChapterInfo items in a RecyclerView. The item whose number equals selectedId gets the
 * selected background, the check icon and the selected text color; every other item gets the
 * normal set. The base drawables and colors are cached in static fields, so every adapter instance
 * shares them, and each instance tints the drawables it obtains from mutableDrawableCopy.
 * setSelectedId refreshes only the previous row and the new row, and a click passes the row
 * position and its item to the listener.
 */
package app.adapter;

import app.ads.AppUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.res2.ResIdsU;
import app.res2.ResIdsW;
import app.res2.ResIdsX;
import app.res2.ResIdsY;
import androidx.core.content.ContextCompat;
import model.ChapterInfo;

public class SelectableListAdapter extends RecyclerView.Adapter<SelectableListAdapter.ItemViewHolder> {

    private final Context context;
    private ArrayList items;
    /**
     * -1 means no selection. The value is compared with ChapterInfo.getNumber(), not with the row
     * position.
     */
    private long selectedId = -1;
    private ItemClickListener listener;
    private Typeface typeface;

    private final Drawable selectedBackground;
    private final Drawable normalBackground;
    private final Drawable selectedIcon;
    private final Drawable normalIcon;
    /**
     * These static caches are loaded once, from the context of the first adapter built, and are
     * reused by later instances.
     */
    private static Drawable selectedBackgroundRes;
    private static Drawable normalBackgroundRes;
    private static Drawable selectedIconRes;
    private static Drawable normalIconRes;
    private static int normalTextColor;
    private static int selectedTextColor;
    private static int iconTint;
    private static int strokeColor;
    /**
     * While this is true, later constructors skip reading the colors, even when they are given
     * another context. resetColors clears it, so the next construction reads the colors again.
     */
    private static boolean colorsInitialized = false;

    public interface ItemClickListener {
        void onItemClick(int position, ChapterInfo item);
    }

    public SelectableListAdapter(Context context, ArrayList items) {
        AppUtils appUtils = AppUtils.INSTANCE;
        this.context = context;
        this.items = items;
        typeface = appUtils.getTypeface(context);
        if (selectedBackgroundRes == null) {
            selectedBackgroundRes = ContextCompat.getDrawable(context, ResIdsW.bg_item_selected);
        }
        if (normalBackgroundRes == null) {
            normalBackgroundRes = ContextCompat.getDrawable(context, ResIdsW.bg_item);
        }
        if (selectedIconRes == null) {
            selectedIconRes = ContextCompat.getDrawable(context, ResIdsW.f_check);
        }
        if (normalIconRes == null) {
            normalIconRes = ContextCompat.getDrawable(context, ResIdsW.book);
        }

        selectedBackground = appUtils.mutableDrawableCopy(selectedBackgroundRes);
        normalBackground = appUtils.mutableDrawableCopy(normalBackgroundRes);
        selectedIcon = appUtils.mutableDrawableCopy(selectedIconRes);
        normalIcon = appUtils.mutableDrawableCopy(normalIconRes);

        if (!colorsInitialized) {
            normalTextColor = ContextCompat.getColor(context, ResIdsU.color_font_secondary);
            selectedTextColor = ContextCompat.getColor(context, ResIdsU.color_font);
            iconTint = appUtils.getThemeColor(context, "inbeAupb");
            strokeColor = appUtils.getThemeColor(context, "jaehjuWidvn");
            colorsInitialized = true;
        }

        // Tints are applied to the per-instance drawables, not to the static cached ones.
        if (normalIcon != null) {
            normalIcon.setTint(iconTint);
        }

        // The fill and stroke are changed only when the background is a LayerDrawable whose first
        // layer is a GradientDrawable. Any other shape is left as it was loaded.
        if (selectedBackground instanceof LayerDrawable) {
            Drawable d = ((LayerDrawable) selectedBackground).getDrawable(0);
            if (d instanceof GradientDrawable) {
                GradientDrawable gd = (GradientDrawable) d;
                gd.setColor(iconTint);
                float density = context.getResources().getDisplayMetrics().density;
                // The stroke is 1 dp in pixels, truncated. For example, density 2.75 gives (int)
                // 2.75 = 2 px.
                gd.setStroke((int) (1.0f * density), strokeColor);
            }
        }
    }

    public static void resetColors() {
        colorsInitialized = false;
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The old row is notified first, then the new row. When the id is unchanged, the same row is
     * notified twice. An id that matches no item causes no notification.
     */
    public void setSelectedId(long id) {
        long oldId = selectedId;
        selectedId = id;
        
        if (oldId != -1) {
            int oldIndex = indexOfId(oldId);
            if (oldIndex != -1) notifyItemChanged(oldIndex);
        }
        
        if (selectedId != -1) {
            int newIndex = indexOfId(selectedId);
            if (newIndex != -1) notifyItemChanged(newIndex);
        }
    }

    /**
     * Does a linear scan and returns the first row whose number equals id, or -1 if none does.
     */
    private int indexOfId(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (((ChapterInfo) items.get(i)).getNumber() == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void setItems(ArrayList items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void bindItem(ItemViewHolder holder, int position) {
        ChapterInfo item = (ChapterInfo) items.get(position);
        // A null item returns early, so the holder keeps whatever content it showed before.
        if (item == null) {
            return;
        }

        String text = item.getName();
        holder.textView.setText(text);
        holder.itemView.setContentDescription(text);

        // Each branch sets all three properties, so a recycled holder cannot keep the look of its
        // previous selection state.
        if (item.getNumber() == selectedId) {
            holder.container.setBackground(selectedBackground);
            holder.iconView.setImageDrawable(selectedIcon);
            holder.textView.setTextColor(selectedTextColor);
        } else {
            holder.container.setBackground(normalBackground);
            holder.iconView.setImageDrawable(normalIcon);
            holder.textView.setTextColor(normalTextColor);
        }

        // The typeface is applied only when it differs from the one cached on the holder, which
        // skips redundant setTypeface calls. A null typeface leaves the current one in place.
        if (typeface != null && !typeface.equals(holder.typeface)) {
            holder.textView.setTypeface(typeface);
            holder.typeface = typeface;
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(ResIdsY.list_item, parent, false);
        return new ItemViewHolder(view);
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public ConstraintLayout container;
        public TextView textView;
        public ImageView iconView;
        private Typeface typeface;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The root of the list_item layout must be a ConstraintLayout, or this cast throws.
            container = (ConstraintLayout) itemView;
            textView = itemView.findViewById(ResIdsX.text_name);
            iconView = itemView.findViewById(ResIdsX.icon);

            itemView.setOnClickListener(v -> onItemClicked(v));
        }

        private void onItemClicked(View v) {
            if (listener != null) {
                // The position is read at click time. NO_POSITION, which occurs while the row is
                // being removed or updated, is ignored.
                int pos = getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    ChapterInfo item = (ChapterInfo) items.get(pos);
                    if (item != null) {
                        listener.onItemClick(pos, item);
                    }
                }
            }
        }
    }
}
