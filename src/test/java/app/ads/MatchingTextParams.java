package app.ads;

import android.graphics.text.LineBreakConfig;
import android.text.PrecomputedText;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's legacy Paint can't compare two paints for text measurement (its native answer is
 * always "different"), so text precomputed for a TextView is refused when it is set. This lets
 * the text be used as on a device, where the TextView's own parameters match.
 */
@Implements(PrecomputedText.Params.class)
public class MatchingTextParams {
    @Implementation
    protected int checkResultUsable(TextPaint paint, TextDirectionHeuristic textDir, int strategy,
                                    int frequency, LineBreakConfig lineBreakConfig) {
        return PrecomputedText.Params.USABLE;
    }
}
