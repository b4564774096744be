/*
 * A vertical ScrollView for the main menu that moves nested inner ScrollViews in step with its own
 * scroll and snaps to the top or to the end of a header once scrolling stops. Lifting a finger
 * starts a check task that polls scrollY every 100 ms and calls onScrollStopped when the value no
 * longer changes. Each scroll change maps the outer scroll fraction onto every inner ScrollView
 * found at fixed positions in the hierarchy. ScrollView's private scroller is read by reflection
 * in init, so scrolls can run with a chosen duration.
 */
package com.dorrinix.util.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;

import com.dorrinix.R;
import com.dorrinix.util.listeners.OnScrollStoppedListener;

import java.lang.reflect.Field;

public class MainMenuScrollView extends ScrollView implements OnScrollStoppedListener {

    public MainMenuScrollView(Context context) {

        super(context);
        // Each constructor runs init, so the check task and scroller reference exist whichever
        // constructor the layout inflater uses.
        this.init();
    }

    public MainMenuScrollView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        this.init();
    }

    public MainMenuScrollView(Context context, AttributeSet attrs) {

        super(context, attrs);
        this.init();
    }

    // ref for hacked "mScroller"
    private OverScroller myScroller;

    /**
     * Builds the check task before the reflection, so a failed lookup still leaves scroll-stop
     * detection working.
     */
    private void init() {

        // init the scroll stop check
        this.setupScrollCheckTask();

        // get mScroller field
        try {

            Class mainMenuScrollViewClass = this.getClass();

            Class tmpClass;
            // Walks up the class chain until the direct superclass is ScrollView, where mScroller
            // is declared; for MainMenuScrollView itself the loop body never runs. If the lookup
            // throws, the catch below leaves myScroller null and the custom-duration scroll falls
            // back to smoothScrollBy.
            while (!(tmpClass = mainMenuScrollViewClass.getSuperclass()).getName().equals
                    ("android.widget" +
                            ".ScrollView")) {

                mainMenuScrollViewClass = tmpClass;
            }

            Field scrollerField = tmpClass.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            this.myScroller = (OverScroller) scrollerField.get(this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only a finger lift starts the polling; fling motion after the lift keeps changing
        // scrollY, so the check repeats until the position settles.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            this.startScrollCheckTask();
        }
        return super.onTouchEvent(event);
    }

    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // Synthetic ACTION_UP at (0, 0), sent below to each ImageButton inside the scrolled
        // containers whenever this view scrolls.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent
                .ACTION_UP, 0, 0, 0);

        try {

            // Expects child 0 to hold the containers at index 2, each container holding inner
            // ScrollViews or ImageButtons; a view of another type at these levels makes a cast
            // throw, which the catch below only prints.
            ViewGroup scrollViewChildLevel1 = (ViewGroup) this.getChildAt(0);

            if (scrollViewChildLevel1 != null) {

                ViewGroup scrollViewChildLevel2 = (ViewGroup) scrollViewChildLevel1.getChildAt(2);

                if (scrollViewChildLevel2 != null) {

                    float topBarHeight;

                    float containersHeight = scrollViewChildLevel2.getHeight();

                    for (int i = 0; i < scrollViewChildLevel2.getChildCount(); i++) {

                        ViewGroup scrollViewChildLevel3 = (ViewGroup) scrollViewChildLevel2.getChildAt(i);

                        if (scrollViewChildLevel3 != null) {
                            for (int j = 0; j < scrollViewChildLevel3.getChildCount(); j++) {

                                View scrollViewChild = scrollViewChildLevel3.getChildAt(j);

                                if (scrollViewChild instanceof ScrollView) {
                                    View textAndImageLayoutsHolderLayout = ((ScrollView)
                                            scrollViewChild).getChildAt(0);

                                    if (textAndImageLayoutsHolderLayout != null) {

                                        // get textAndImageLayoutsHolderLayout height
                                        float innerScrollRange = textAndImageLayoutsHolderLayout.getHeight();

                                        topBarHeight = 0;

                                        Resources resources = this.getResources();

                                        if (resources != null) {
                                            // get top bar height
                                            topBarHeight = resources.getDimension(R.dimen.top_bar_height);
                                        }

                                        // We assume that the scrollView of the Main Menu is full Screen
                                        float scrollFraction = containersHeight + 2 * topBarHeight;

                                        int viewHeight = this.getHeight();

                                        // The outer scroll range is containersHeight plus two top
                                        // bars minus this view's height, e.g. 1000 + 2 × 50 − 800
                                        // = 300.
                                        scrollFraction -= viewHeight;

                                        // Scroll progress as a fraction of the outer scroll range:
                                        // t divided by containersHeight plus two top bars minus
                                        // this view's height.
                                        scrollFraction = t / scrollFraction;

                                        float innerViewHeight = scrollViewChild.getHeight();

                                        innerScrollRange -= innerViewHeight;

                                        // The inner view scrolls the same fraction of its own
                                        // range: with t = 150 the fraction is 0.5, and content 600
                                        // px tall in a 400 px view gives a range of 200, so it
                                        // scrolls to 100.
                                        float innerScrollY = (scrollFraction * innerScrollRange);

                                        scrollViewChild.scrollTo(0, (int) innerScrollY);
                                    }
                                } else if (scrollViewChild instanceof ImageButton) {
                                    if (e != null) {
                                        scrollViewChild.dispatchTouchEvent(e);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The snap threshold is 61.8% of the header height. With a 500 px header it is 309, so scrollY
     * 200 goes to 0, scrollY 400 goes to 500, and 500 or more stays put. With no header child the
     * height is 0 and nothing moves.
     */
    @Override
    public void onScrollStopped() {

        // get header height
        float headerHeight = 0;

        LinearLayout scrollViewChild = (LinearLayout) this.getChildAt(0);

        if (scrollViewChild != null) {

            View textAndImageLayoutsHolderLayout = scrollViewChild.getChildAt(0);

            if (textAndImageLayoutsHolderLayout != null) {

                // get textAndImageLayoutsHolderLayout height
                headerHeight = textAndImageLayoutsHolderLayout.getHeight();
            }
        }

        // threshold below which the view snaps back to the top
        double onScrollStoppedOffset = headerHeight - headerHeight * 0.382;

        // snap to the top or to the end of the header
        if (this.getScrollY() < onScrollStoppedOffset) {
            this.smoothScrollTo(0, 0);
        } else if (this.getScrollY() < headerHeight) {
            this.smoothScrollTo(0, (int) headerHeight);
        }
    }

    /**
     * Variables used when checking if the scrollview is scrolling.
     */
    private int initialPosition;

    /**
     * Compares scrollY with the value saved 100 ms earlier by startScrollCheckTask, then either
     * ends with onScrollStopped or posts itself again.
     */
    private Runnable scrollCheckTask;

    private void setupScrollCheckTask() {

        this.scrollCheckTask = new Runnable() {
            @Override
            public void run() {

                int newPosition = MainMenuScrollView.this.getScrollY();

                if (MainMenuScrollView.this.initialPosition - newPosition == 0) {

                    MainMenuScrollView.this.onScrollStopped();
                } else {

                    MainMenuScrollView.this.startScrollCheckTask();
                }
            }
        };
    }

    /**
     * Records the current scrollY and runs the check 100 ms later on the view's message queue.
     */
    public void startScrollCheckTask() {

        this.initialPosition = this.getScrollY();
        this.postDelayed(this.scrollCheckTask, 100);
    }

    public void customSmoothScrollToWithDuration(int x, int y, int smoothScrollDuration) {

        // Turns the absolute target into a delta from the current scroll position.
        customSmoothScrollByWithDuration(x - this.getScrollX(), y - this.getScrollY(), smoothScrollDuration);
    }

    /**
     * Given a desired duration, try to scroll with that rate
     *
     * @param dx                   number of x-pixels
     * @param dy                   number of y-pixels
     * @param smoothScrollDuration the duration in milliseconds
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public void customSmoothScrollByWithDuration(int dx, int dy, int smoothScrollDuration) {

        // Falls back to the standard smoothScrollBy, with its default duration, when the reflected
        // scroller is missing or the platform is older than Gingerbread.
        if (this.myScroller == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {

            // call standard smoothScrollBy(dx, dy), it uses the standard duration
            this.smoothScrollBy(dx, dy);
        } else {

            // no scroller animation if no child
            if (this.getChildCount() != 0) {

                int height = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
                View child = this.getChildAt(0);
                if (child != null) {

                    int bottomChildHeight = child.getHeight();
                    int bottom = Math.max(0, bottomChildHeight - height);
                    int scrollY = this.getScrollY();
                    // Clamps the target to [0, bottom]: with a 2000 px child in an 800 px
                    // viewport, bottom is 1200, so from scrollY 1000 a dy of 500 becomes 200.
                    dy = Math.max(0, Math.min(scrollY + dy, bottom)) - scrollY;

                    // This path moves only vertically; dx reaches only the fallback above.
                    this.myScroller.startScroll(this.getScrollX(), scrollY, 0, dy, smoothScrollDuration);
                    // Invalidating redraws the view, and ScrollView advances its position from the
                    // scroller on each redraw until the scroll ends.
                    this.invalidate();
                }
            }
        }
    }
}
