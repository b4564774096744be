/*
 * Turns a horizontal strip of items into a selector. When the finger lifts, it checks the scroll
 * position every 100 ms, and once two readings match it picks the child of the inner LinearLayout
 * that lies under the strip's horizontal center. With no activity set, the pick is a click on that
 * child; otherwise it is a marker click on the search fragment if one is set, or else on the
 * activity's navigation fragment. centerChild does the reverse, scrolling a given child to the
 * center.
 */
package com.dorrinix.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dorrinix.MainActivity;
import com.dorrinix.TabletNavigationFragment;
import com.dorrinix.TabletSearchFragment;
import com.dorrinix.util.listeners.OnScrollStoppedListener;

public class SelectorHorizontalScrollView extends HorizontalScrollView implements OnScrollStoppedListener {

    private Runnable scrollCheckTask;
    private MainActivity mainActivity;
    private TabletSearchFragment searchFragment;
    /**
     * When false, onScrollStopped selects nothing; SearchRelativeLayout switches it on size
     * changes.
     */
    private boolean selectorFeatureEnabled = true;

    /**
     * Scroll X recorded by startScrollCheckTask and compared after each 100 ms wait.
     */
    private int initialPosition;

    public SelectorHorizontalScrollView(Context context) {
        super(context);
        setupScrollCheckTask();
    }

    public SelectorHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupScrollCheckTask();
    }

    public SelectorHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupScrollCheckTask();
    }

    public void setSelectorFeatureEnabled(boolean selectorFeatureEnabled) {
        this.selectorFeatureEnabled = selectorFeatureEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) { // User lifted finger
            startScrollCheckTask();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStopped() {
        // Center in content coordinates, so it can be compared with the children's left and right;
        // for example, width 1000 and scrollX 200 give 700.
        int horizontalScrollViewCenter = getWidth() / 2 + getScrollX();

        // Looking for the point of interest that is to get selected
        LinearLayout linearLayout = (LinearLayout) getChildAt(0);

        if (selectorFeatureEnabled && linearLayout != null) {
            // Selecting point of interest
            for (int i = 0; i < linearLayout.getChildCount(); ++i) {
                View childView = linearLayout.getChildAt(i);
                assert childView != null;
                // The test is half-open, so a center that falls exactly on a shared edge matches
                // only the right-hand child; for example, 700 falls in a child spanning 600 to
                // 800.
                if (childView.getLeft() <= horizontalScrollViewCenter && horizontalScrollViewCenter < childView.getRight()) {
                    // Without an activity the child handles its own click; otherwise the index
                    // passed on is i - 1, so the child at position 1 becomes marker 0.
                    if (mainActivity == null) {
                        childView.performClick();
                    } else if (searchFragment != null) {
                        // The strip of home's search screen selects on that screen
                        searchFragment.clickPointOfInterestIndexMapMarker(i - 1);
                    } else {
                        // Selecting points of interest marked on the map
                        TabletNavigationFragment tabletNavigationFragment = (TabletNavigationFragment) mainActivity.navigationFragment;
                        // The cast throws if the activity's navigationFragment is not a
                        // TabletNavigationFragment.
                        tabletNavigationFragment.clickPointOfInterestIndexMapMarker(i - 1);
                    }
                    // Stops at the first match, so at most one item is selected.
                    break;
                }
            }
        }
    }

    private void setupScrollCheckTask() {
        scrollCheckTask = new Runnable() {
            @Override
            public void run() {
                int newPosition = getScrollX();
                // Equal readings 100 ms apart count as stopped; otherwise the current position is
                // recorded and the check is posted again, repeating until scrolling settles.
                if (initialPosition - newPosition == 0) { // Has stopped
                    onScrollStopped();
                } else {
                    startScrollCheckTask();
                }
            }
        };
    }

    /**
     * Public so callers can start a check without a touch; each call records the current position
     * and schedules one more check.
     */
    public void startScrollCheckTask() {
        initialPosition = getScrollX();
        postDelayed(scrollCheckTask, 100);
    }

    public void centerChild(int childIndex) {
        try {
            ViewGroup horizontalScrollViewChildView = (ViewGroup) getChildAt(0);
            if (horizontalScrollViewChildView != null) {
                View childView = horizontalScrollViewChildView.getChildAt(childIndex);
                if (childView != null) {
                    // Example: child left 600, width 200 and view width 1000 give 600 - 500 + 100
                    // = 200, which lines up the child's center with the view's center.
                    int scrollX = childView.getLeft() - getWidth() / 2 + childView.getWidth() / 2;
                    smoothScrollTo(scrollX, 0);
                }
            }
        } catch (Exception exception) {
            // Any failure, such as a first child that is not a ViewGroup, is printed and the
            // scroll is skipped.
            exception.printStackTrace();
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setSearchFragment(TabletSearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }
}
