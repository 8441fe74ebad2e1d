/*
 * A preference category whose title text is colored, on each bind, with the theme color saved
 * under "inbeAupb", the primary color FaithBlessed writes.
 */
package bible.teenagers.doctorsenda;

import app.ads.AppUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceViewHolder;

public class RewardPosse extends PreferenceCategory {
    private final Context context;

    public RewardPosse(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (context == null)
            return;
        final TextView titleView = (TextView) holder.findViewById(android.R.id.title);
        if (titleView != null) {
            int color = AppUtils.INSTANCE.getThemeColor(context, "inbeAupb");

            // A result of 0 leaves the title's default color unchanged.
            if (color != 0) {
                titleView.setTextColor(color);
            }
        }

    }
}
