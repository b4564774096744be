/*
 * A vertical scroll view that fades itself in as it scrolls down from the top, and runs a
 * caller-given action whenever it reaches the top. It also reads ScrollView's private scroller by
 * reflection so that a vertical smooth scroll can use its own duration. When that field cannot be
 * read, it falls back to the framework's smoothScrollBy.
 */
package com.dorrinix.util.views;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.OverScroller;
import android.widget.ScrollView;

import java.lang.reflect.Field;

public class SuggesterScrollView extends ScrollView {

    private Runnable runnable;
    private OverScroller overScroller;

    public SuggesterScrollView(Context context) {
        super(context);
        init();
    }

    public SuggesterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SuggesterScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Walks up from the runtime class to android.widget.ScrollView and reads its private mScroller
     * field. If no such ancestor exists, getSuperclass eventually returns null and the resulting
     * exception is caught like any reflection failure, leaving overScroller null.
     */
    private void init() {
        // Getting inner scroller through reflection
        try {
            Class parentClass = getClass();
            while (true) {
                parentClass = parentClass.getSuperclass();
                if (parentClass.getName().equals("android.widget.ScrollView")) {
                    break;
                }
            }
            Field scrollerField = parentClass.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            overScroller = (OverScroller) scrollerField.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Posts the action on each scroll event that ends at the very top.
        if (t == 0) {
            post(runnable);
        }

        // Changing opacity depending on the scroll Y position
        View childView = getChildAt(0);
        if (childView != null) {
            // The fade spans whichever is smaller, one view height or the full scroll range. For
            // example, view 800 and child 1200 give max 400, so t 200 yields alpha 0.5 and t 400
            // yields 1.
            int max = Math.min(getHeight(), childView.getHeight() - getHeight());
            float alpha = t * 1f / max;
            // Past the fade range alpha exceeds 1 and is skipped, leaving the last applied value;
            // when max is 0 the division gives NaN or infinity, which also fails this test.
            if (alpha <= 1f) {
                // Below API 11 a zero-length AlphaAnimation with fillAfter stands in for setAlpha.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
                    alphaAnimation.setDuration(0);
                    alphaAnimation.setFillAfter(true);
                    startAnimation(alphaAnimation);
                } else {
                    setAlpha(alpha);
                }
            }
        }
    }

    public void customSmoothScrollToWithDuration(int x, int y, int duration) {
        // Converts an absolute target into offsets from the current position.
        int dx = x - getScrollX();
        int dy = y - getScrollY();

        customSmoothScrollByWithDuration(dx, dy, duration);
    }

    public void customSmoothScrollByWithDuration(int dx, int dy, int duration) {
        if (overScroller == null) {
            // Fallback path: dx is used here, but the framework picks the duration.
            smoothScrollBy(dx, dy);
        } else {
            if (getChildCount() == 0) {
                // Nothing to do.
                return;
            }
            // Viewport height without vertical padding.
            int height = getHeight() - getPaddingBottom() - getPaddingTop();
            View child = getChildAt(0);
            if (child != null) {
                int bottom = child.getHeight();

                int maxY = Math.max(0, bottom - height);
                int scrollY = getScrollY();
                // Clamps the end position into 0..maxY; for example, child 1200, viewport 800,
                // scrollY 300 and dy 250 give min(550, 400) - 300 = 100.
                dy = Math.max(0, Math.min(scrollY + dy, maxY)) - scrollY;

                // Only vertical motion goes to the scroller, so dx is not used on this path.
                // invalidate makes ScrollView's computeScroll advance the scroller on each frame.
                overScroller.startScroll(getScrollX(), scrollY, 0, dy, duration);
                invalidate();
            }
        }
    }
}
