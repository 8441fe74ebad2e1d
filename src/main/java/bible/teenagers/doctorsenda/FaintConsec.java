/*
 * A plain Preference with the three standard constructors, so it can be inflated from XML or
 * created in code; it adds no behavior of its own.
 */
package bible.teenagers.doctorsenda;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class FaintConsec extends Preference {
    public FaintConsec(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaintConsec(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public FaintConsec(Context context) {
        super(context);
    }
}
