/*
 * Supplies rows for a single-choice list in which each entry is drawn in its own typeface and only
 * the preselected row's check mark is tinted. The constructor reads one theme color into static
 * fields shared by every instance, and resetColorCache makes the next constructed adapter read it
 * again. getView reuses or inflates a row, sets its label, looks up the typeface for that position
 * in the fonts array, and sets or clears the check-mark tint.
 */
package app.adapter;

import app.ads.AppUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import app.res2.LayoutIds;

public class FontChoiceAdapter extends ArrayAdapter {

    /**
     * Shared by all instances: set true after the first constructor reads the color, and cleared
     * only by resetColorCache.
     */
    private static boolean colorsLoaded = false;
    private static int selectedColor;

    /**
     * Matched to the names by position; when null or shorter than the names, the extra rows keep
     * the row's default typeface.
     */
    private final String[] fonts;
    private final int selectedIndex;

    public FontChoiceAdapter(Context context, CharSequence[] names, String[] fonts, int selectedIndex) {
        super(context, android.R.layout.select_dialog_singlechoice, names);
        this.fonts = fonts;
        this.selectedIndex = selectedIndex;
        // Later instances skip this read, even when their context carries a different theme, until
        // resetColorCache is called.
        if(!colorsLoaded) {
            selectedColor = AppUtils.INSTANCE.getThemeColor(context, "inbeAupb");
            colorsLoaded = true;
        }
    }

    public static void resetColorCache() {
        colorsLoaded = false;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            convertView = li.inflate(LayoutIds.singleChoiceItem, parent, false);
        }
        TextView csTextView = convertView.findViewById(android.R.id.text1);
        // A row layout without android.R.id.text1 is returned without its label, typeface or tint
        // being set.
        if(csTextView == null) {
            return convertView;
        }

        CharSequence entry = (CharSequence) getItem(position);
        if (entry != null) {
            csTextView.setText(entry);
        }

        if (fonts != null && position < fonts.length) {
            String font = fonts[position];
            Typeface typeface = AppUtils.INSTANCE.getTypefaceByName(font);
            csTextView.setTypeface(typeface);
        }

        // The tint is cleared on the other rows so a recycled view that last showed the selected
        // row does not keep its color.
        if (convertView instanceof CheckedTextView) {
            CheckedTextView checkedTextView = (CheckedTextView) convertView;
            if (position == selectedIndex) {
                TextViewCompat.setCompoundDrawableTintList(checkedTextView, ColorStateList.valueOf(selectedColor));
            } else {
                TextViewCompat.setCompoundDrawableTintList(checkedTextView, null);

            }
        }

        return convertView;
    }
}
