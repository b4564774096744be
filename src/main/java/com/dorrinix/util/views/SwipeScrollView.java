/*
 * Watches move events for a horizontal drag of more than 120 dp from where the move began, and
 * posts the matching left or right action once per gesture. Lifting the finger re-arms detection,
 * and every event still goes to ScrollView so vertical scrolling keeps working.
 */
package com.dorrinix.util.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.ScrollView;

// Scroll view to allow swipe left and right to trigger actions
public class SwipeScrollView extends ScrollView {

    private Runnable onSwipeToLeftRunnable;
    private Runnable onSwipeToRightRunnable;

    private boolean detectSwipes = true;
    /**
     * -1 means no start position has been recorded yet; it is set from the first move event, not
     * the down event.
     */
    private float startingX = -1;

    public SwipeScrollView(Context context) {
        super(context);
    }

    public SwipeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnSwipeToLeftRunnable(Runnable onSwipeToLeftRunnable) {
        this.onSwipeToLeftRunnable = onSwipeToLeftRunnable;
    }

    public void setOnSwipeToRightRunnable(Runnable onSwipeToRightRunnable) {
        this.onSwipeToRightRunnable = onSwipeToRightRunnable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (detectSwipes && ev.getAction() == MotionEvent.ACTION_MOVE) { // User is moving finger
            if (startingX == -1) { // User started swiping
                startingX = ev.getX();
            }
            Resources resources = getResources();
            if (resources != null) {
                // Example: at density 2 the threshold is 240 px, so a move starting at x 100
                // triggers a right swipe beyond 340 and a left swipe below -140.
                float swipeThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, resources.getDisplayMetrics());
                if (ev.getX() > startingX + swipeThreshold) { // User is swiping to the right
                    post(onSwipeToRightRunnable);
                    // Turning detection off keeps one gesture from posting again until ACTION_UP.
                    detectSwipes = false;
                } else if (ev.getX() < startingX - swipeThreshold) { // User is swiping to the left
                    post(onSwipeToLeftRunnable);
                    detectSwipes = false;
                }
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) { // User lifted finger
            // Resets both fields so the next gesture starts fresh.
            detectSwipes = true;
            startingX = -1;
        }
        return super.onTouchEvent(ev);
    }
}
