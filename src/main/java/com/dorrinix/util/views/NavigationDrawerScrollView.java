package com.dorrinix.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

import com.dorrinix.R;
import com.dorrinix.util.listeners.OnScrollStoppedListener;

import java.lang.reflect.Field;
import java.util.Calendar;

/**
 * Horizontal scroll view acting as a navigation drawer: it only takes touches starting near the
 * right screen edge and settles fully open or closed.
 */
public class NavigationDrawerScrollView extends HorizontalScrollView implements OnScrollStoppedListener {

    /**
     * closed left offset
     */
    private float closedLeftOffset;

    /**
     * open left offset
     */
    private float openLeftOffset;

    /**
     * Variables used when checking if the scrollview is scrolling.
     */
    private int initialPosition;

    private Runnable scrollCheckTask;

    private State state;

    /**
     * Reference to the scroller of HorizontalScrollView, used for smooth scrolling
     * with a custom duration
     */
    private OverScroller myScroller;

    /**
     * Keeps track of the x coordinate of the event
     */
    private float startX;

    /**
     * Keeps track of when the event begun
     */
    private long startXTime;

    /**
     * Inits the new object here
     */
    public NavigationDrawerScrollView(Context context) {

        super(context);
        this.init();
    }

    /**
     * Inits the new object here
     */
    public NavigationDrawerScrollView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.init();
    }

    /**
     * Inits the new object here
     */
    public NavigationDrawerScrollView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.init();
    }

    /**
     * Init function. Also gets a reference to the "mScroller" object.
     */
    private void init() {

        // init listener
        this.setupScrollCheckTask();

        this.state = State.UNKNOWN;
        this.openLeftOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, this.getResources()
                .getDisplayMetrics());
        // closedLeftOffset and openLeftOffset set how wide the touch band left of the right screen
        // edge is, depending on whether scrollX is zero.
        this.closedLeftOffset = this.getResources().getDimension(R.dimen.drawer_margin);

        this.startX = -1;
        this.startXTime = -1;

        // try to access the mScroller field for later use
        try {
            Class scrollViewClass = this.getClass(); // class NavigationDrawerScrollView reference

            Class tmpClass;
            // Stops when the direct superclass is HorizontalScrollView, where mScroller is
            // declared; on failure myScroller stays null and the standard smooth scroll is used.
            while (!(tmpClass = scrollViewClass.getSuperclass()).getName().equals("android.widget" +
                    ".HorizontalScrollView")) {

                scrollViewClass = tmpClass;
            }

            Field mScrollerField = tmpClass.getDeclaredField("mScroller");
            mScrollerField.setAccessible(true);
            this.myScroller = (OverScroller) mScrollerField.get(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        View view = this.getChildAt(0);
        // Scrim alpha goes linearly from 0 to 0.7 across the scroll range; diff of zero would
        // divide by zero, and the parent must be a DorriNixNavigationDrawer.
        int diff = (view.getWidth() - this.getWidth());
        float alpha = 0.7f * this.getScrollX() / diff;

        // sets scrim alpha
        ((DorriNixNavigationDrawer) this.getParent()).setScrimViewAlpha(alpha);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int startOffset = this.getResources().getDisplayMetrics().widthPixels;

            if (this.getScrollX() == 0) {
                startOffset -= (int) this.openLeftOffset;
            } else {
                startOffset -= (int) this.closedLeftOffset;
            }

            int endOffset = this.getResources().getDisplayMetrics().widthPixels;

            float currentX = (ev.getX() + this.getScrollX());
            // Only a press within the edge band, in content coordinates, is intercepted; every
            // other event resets tracking and passes to children.
            if (startOffset < currentX && currentX < endOffset) {
                return true;
            }
        }

        this.resetState();

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Touches are only handled once they begin in the edge band, and start position and time
        // are recorded only once per gesture.
        if (this.state == State.UNKNOWN && (ev.getAction() == MotionEvent.ACTION_DOWN || ev.getAction() == MotionEvent
                .ACTION_MOVE)) {
            int startOffset = this.getResources().getDisplayMetrics().widthPixels;

            if (this.getScrollX() == 0) {
                startOffset -= (int) this.openLeftOffset;
            } else {
                startOffset -= (int) this.closedLeftOffset;
            }

            int endOffset = this.getResources().getDisplayMetrics().widthPixels;

            float currentX = (ev.getX() + this.getScrollX());
            if (startOffset < currentX && currentX < endOffset) {
                this.state = State.ENABLED;

                if (this.startX == -1) {
                    this.startX = ev.getX();
                    this.startXTime = Calendar.getInstance().getTimeInMillis();
                }
            } else {
                this.state = State.UNKNOWN;

                this.startX = -1;
                this.startXTime = -1;
            }
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float swipeOffsetStart = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, this.getResources()
                    .getDisplayMetrics());

            // A fast gesture under 150ms covering at least 20dp counts as a fling: rightwards
            // scrolls to 0, leftwards to the end.
            if ((Calendar.getInstance().getTimeInMillis() - this.startXTime) < 150 && Math.abs(ev.getX() - this
                    .startX) >=
                    swipeOffsetStart) {
                if (ev.getX() > this.startX) {
                    this.scrollLeft();
                } else if (ev.getX() < this.startX) {
                    this.scrollRight();
                }
            } else if ((Calendar.getInstance().getTimeInMillis() - this.startXTime) < 80 && Math.abs(ev.getX() - this
                    .startX) < swipeOffsetStart / 2f && this.getScrollX() > 0) {
                this.scrollLeft();
            } else {
                this.startScrollCheckTask();
            }

            this.resetState();
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            this.resetState();
        }

        // Events outside an enabled gesture are consumed by no one, so the scroll view does not
        // move for them.
        return this.state == State.ENABLED && super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStopped() {

        // detect current scroll view position
        this.detectPosition();
    }

    /**
     * Resets the current state to unknown
     */
    private void resetState() {

        this.startX = -1;
        this.startXTime = -1;

        this.state = State.UNKNOWN;
    }

    private void setupScrollCheckTask() {

        this.scrollCheckTask = new Runnable() {
            @Override
            public void run() {

                // Polling compares vertical scroll, which stays constant in a horizontal view, so
                // the first check after 100ms always reports stopped.
                int newPosition = NavigationDrawerScrollView.this.getScrollY();

                if (initialPosition - newPosition == 0) {
                    NavigationDrawerScrollView.this.onScrollStopped();
                } else {
                    NavigationDrawerScrollView.this.startScrollCheckTask();
                }
            }
        };
    }

    public void startScrollCheckTask() {

        this.initialPosition = this.getScrollY();
        this.postDelayed(this.scrollCheckTask, 100L);
    }

    /**
     * Animates scroll view based on specific rules
     */
    private void detectPosition() {

        View view = this.getChildAt(0);
        int diff = (view.getWidth() - this.getWidth());
        int middle = diff / 2;

        // Settles to whichever end is nearer, the midpoint of the scroll range deciding.
        if (this.getScrollX() < middle) {
            this.scrollLeft();
        } else {
            this.scrollRight();
        }
    }

    /**
     * Animate scroll view to the left
     */
    public void scrollLeft() {

        // scrolls to left of the scroll view
        this.customSmoothScrollToWithDuration(0, 350);
        this.resetState();
    }

    /**
     * Animate scroll view to the left
     */
    public void scrollLeft(int duration) {

        // scrolls to left of the scroll view
        this.customSmoothScrollToWithDuration(0, duration);
        this.resetState();
    }

    /**
     * Animate scroll view to the right
     */
    public void scrollRight() {

        // scrolls to right of the scroll view
        this.customSmoothScrollToWithDuration(Integer.MAX_VALUE, 350);
        this.resetState();
    }

    /**
     * Animate scroll view to the right
     */
    public void scrollRight(int duration) {

        // scrolls to right of the scroll view
        this.customSmoothScrollToWithDuration(Integer.MAX_VALUE, duration);
        this.resetState();
    }

    /**
     * Smoothly scroll to a certain position for a certain duration of time
     *
     * @param x                    that is the x coordinate to which it should scroll.
     * @param smoothScrollDuration that indicates how long in millis should it take to scroll.
     */
    public void customSmoothScrollToWithDuration(int x, int smoothScrollDuration) {
        this.customSmoothScrollByWithDuration(x - this.getScrollX(), smoothScrollDuration);
    }

    /**
     * Given a desired duration, try to scroll with that rate
     *
     * @param dx                   number of x-pixels to scroll by.
     * @param smoothScrollDuration that indicates how long in millis should it take to scroll.
     */
    public void customSmoothScrollByWithDuration(int dx, int smoothScrollDuration) {

        if (this.myScroller == null) {

            // reflection failed: call standard smoothScrollBy(dx, 0), it uses the standard duration
            this.smoothScrollBy(dx, 0);
        } else if (this.getChildCount() != 0) { // no scroller animation if no child

            int width = this.getWidth() - this.getPaddingRight() - this.getPaddingLeft();
            View child = this.getChildAt(0);
            if (child != null) {

                int rightChildWidth = child.getWidth();
                int right = Math.max(0, rightChildWidth - width);
                int scrollX = this.getScrollX();
                dx = Math.max(0, Math.min(scrollX + dx, right)) - scrollX;

                this.myScroller.startScroll(scrollX, this.getScrollY(), dx, 0, smoothScrollDuration);
                this.invalidate();
            }
        }
    }

    private enum State {
        ENABLED, UNKNOWN
    }
}
