/*
 * Turns fling gestures on a view into swipe callbacks; left and right must be handled, up and down
 * are optional.
 */
package app.ads;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class SwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector detector;

    public SwipeTouchListener(final Context context) {
        detector = new GestureDetector(context.getApplicationContext(), new SwipeGestureListener());
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        if (motionEvent == null)
            return false;
        // Every release also performs a click, so the view's click handling and accessibility
        // events still fire after a swipe.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
            view.performClick();
        return detector.onTouchEvent(motionEvent);
    }

    public abstract void onSwipeLeft();

    public abstract void onSwipeRight();

    public void onSwipeUp() {}

    public void onSwipeDown() {}

    private final class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {

        private final int SWIPE_THRESHOLD = 180;
        private final int SWIPE_VELOCITY_THRESHOLD = 150;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning false makes onTouch return false for the down event. The rest of the
            // gesture then reaches the detector only when the view itself consumes the down, as a
            // clickable view does.
            return false;
        }

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // GestureDetector can pass a null start event, which is ignored.
            if (e1 == null)
                return false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The dominant axis decides the direction. Example: diffX -200, diffY 40 and
                // velocityX -600 pass both thresholds (180 px, 150 px/s) and call onSwipeLeft.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch (Exception exception) {
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
            // The fling is never reported as consumed.
            return false;
        }

    }

}
