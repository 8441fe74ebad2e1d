/*
 * A text view that paints a translucent black rectangle behind each laid-out line before drawing
 * the text itself, giving each line its own backing band.
 */
package bible.teenagers.doctorsenda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class HebronGjbzh extends AppCompatTextView {
    private final Rect bounds = new Rect();
    private final Paint paint = new Paint();


    public HebronGjbzh(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        // An alpha of 150 out of 255 makes the band about 59% opaque.
        paint.setAlpha(150);
    }


    // Draws a translucent box behind each line of text
    @Override
    public void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            int lineCount = layout.getLineCount();
            for (int i = 0; i < lineCount; i++) {
                bounds.top = layout.getLineTop(i);
                // Each box extends 10 px beyond the text on both sides.
                bounds.left = (int) (layout.getLineLeft(i) - 10);
                bounds.right = (int) layout.getLineRight(i) + 10;
                // Lines other than the last lose the extra line spacing, so neighboring boxes
                // leave the spacing gap uncovered.
                bounds.bottom = (int) (layout.getLineBottom(i) - ((i == lineCount - 1) ? 0 : layout.getSpacingAdd()));

                canvas.drawRect(bounds, paint);
            }
        } else {
            // With no layout yet, a redraw is requested for the next frame so the boxes appear
            // once layout exists.
            postInvalidateOnAnimation();
        }
        super.onDraw(canvas);
    }

}
