/*
 * Shows a list of integers in a RecyclerView and marks one chosen value. Each row shows the
 * number, an accessibility label and one of two backgrounds, picked by comparing the value with
 * selectedNumber. Taps pass both the position and the value to a NumberClickListener. The base
 * drawables and colors are static and loaded once, resetPrefs lets the next instance reload the
 * colors, and each instance tints the selected drawable it holds. setSelected refreshes only the
 * affected rows, and setTypeface rebinds all of them.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.AppUtils;
import app.res2.ResIdsC;
import app.res2.ResIdsU;
import app.res2.ResIdsW;
import app.res2.ResIdsX;
import app.res2.ResIdsY;

import bible.teenagers.BibleApplication;

import java.util.ArrayList;
import java.util.Collections;

public class NumberAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final Drawable selectedDrawable;
    private final Drawable normalDrawable;
    private Typeface typeface;
    private ArrayList numbers;
    private NumberClickListener listener;
    /**
     * Shared by all instances and loaded only while still null; resetPrefs does not clear them.
     */
    private static Drawable selectedBase, normalBase;
    private static int tintColor, textColorNormal, textColorSelected;
    /**
     * Guards the three static colors; resetPrefs clears it so the next constructor reads them from
     * the current theme.
     */
    private static boolean prefsLoaded = false;
    /**
     * The selected number itself, not an adapter position. -1 means none is selected.
     */
    private int selectedNumber = -1;

    public NumberAdapter(Context context, ArrayList numbers) {
        AppUtils utils = AppUtils.INSTANCE;
        this.context = context;
        this.numbers = numbers;
        this.typeface = utils.getTypeface(context);

        // Under this condition the caller's list itself is shuffled, because numbers holds the
        // same reference.
        if (BibleApplication.pendingRestart && !BibleApplication.firstLaunchDone) {
            Collections.shuffle(this.numbers);
        }

        if (selectedBase == null) selectedBase = ContextCompat.getDrawable(context, ResIdsW.numberSelected);
        if (normalBase == null) normalBase = ContextCompat.getDrawable(context, ResIdsW.numberNormal);

        // Rows use these instance drawables, not the static bases.
        this.selectedDrawable = utils.mutableDrawableCopy(selectedBase);
        this.normalDrawable = utils.mutableDrawableCopy(normalBase);

        if (!prefsLoaded) {
            tintColor = utils.getThemeColor(context, "inbeAupb");
            textColorNormal = ContextCompat.getColor(context, ResIdsU.textPrimary);
            textColorSelected = ContextCompat.getColor(context, ResIdsU.background);
            prefsLoaded = true;
        }
        // The selected background takes the theme color read with "inbeAupb"; it is applied only
        // here, so a later resetPrefs affects only adapters built afterwards.
        if (selectedDrawable != null) selectedDrawable.setTint(tintColor);
    }

    public static void resetPrefs() { prefsLoaded = false; }

    public interface NumberClickListener {
        void onSelected(int pos, int number);
    }

    public void setListener(NumberClickListener l) { this.listener = l; }

    public class NumberHolder extends RecyclerView.ViewHolder {
        public TextView numberView;
        /**
         * Last typeface applied to this row, used to skip setTypeface when a rebind brings the
         * same one.
         */
        private Typeface boundTypeface;

        public NumberHolder(View view) {
            super(view);
            numberView = view.findViewById(ResIdsX.numberText);
            view.setOnClickListener(v -> onNumberClicked(v));
        }

        private void onNumberClicked(View v) {
            if (listener != null) {
                // -1 means the holder has no adapter position, so the tap is ignored.
                int pos = getBindingAdapterPosition();
                if (pos != -1) {
                    // Both the position and the value are passed, since a shuffled list makes them
                    // differ.
                    listener.onSelected(pos, (int) numbers.get(pos));
                }
            }
        }
    }

    @Override public int getItemCount() { return (numbers != null) ? numbers.size() : 0; }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        bindNumber((NumberHolder) holder, pos);
    }

    public void bindNumber(NumberHolder holder, int position) {
        // Null entries are not bound, so such a row keeps whatever its recycled view showed.
        Integer numObj = (Integer) numbers.get(position);
        if (numObj != null) {
            int num = numObj;
            String text = String.valueOf(num);
            holder.numberView.setText(text);
            // The content description is the numberLabel string, a space and the number, for
            // example the label followed by " 12".
            holder.itemView.setContentDescription(context.getString(ResIdsC.numberLabel) + " " + text);

            // Compared by value: with numbers [5, 2, 9] and selectedNumber 2, only the row at
            // position 1 gets the selected background and text color.
            if (num == selectedNumber) {
                holder.numberView.setBackground(selectedDrawable);
                holder.numberView.setTextColor(textColorSelected);
            } else {
                holder.numberView.setBackground(normalDrawable);
                holder.numberView.setTextColor(textColorNormal);
            }

            if (typeface != null && !typeface.equals(holder.boundTypeface)) {
                holder.numberView.setTypeface(typeface);
                holder.boundTypeface = typeface;
            }
        }
    }

    @Override
    public NumberHolder onCreateViewHolder(ViewGroup parent, int vt) {
        View v = LayoutInflater.from(context).inflate(ResIdsY.numberItem, parent, false);
        return new NumberHolder(v);
    }

    public void setSelected(int num) {
        // The rows currently holding the old and new numbers are refreshed, wherever they sit.
        // Values of 0 or below refresh nothing.
        int oldPos = selectedNumber > 0 ? numbers.indexOf(selectedNumber) : -1;
        int newPos = num > 0 ? numbers.indexOf(num) : -1;
        // The new value is stored even when it is not in the list, so no row is refreshed yet any
        // later bind of that number shows it selected.
        selectedNumber = num;
        if (oldPos >= 0 && oldPos < numbers.size()) notifyItemChanged(oldPos);
        if (newPos >= 0 && newPos < numbers.size()) notifyItemChanged(newPos);
    }

    public void setTypeface(Typeface tf) {
        this.typeface = tf;
        // Every row rebinds, and each holder picks up the new typeface through the boundTypeface
        // check.
        notifyDataSetChanged();
    }
}
