package com.dorrinix.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.dorrinix.MainActivity;

/**
 * Scroll view of a place's (or event's) page. setScrolling(false) stops a scroll in progress,
 * so the page holds still where it is. Each scroll moves the places viewer's touch offset up by
 * the scroll offset, so the photos at the top of the page keep their swipes while they scroll
 * away.
 */
public class PointOfInterestScrollView extends ScrollView {

    public PointOfInterestScrollView(Context context) {
        super(context);
    }

    public PointOfInterestScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointOfInterestScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * true does nothing, because scrolling is never blocked.
     */
    public void setScrolling(boolean scrolling) {
        if (!scrolling) {
            // A zero-length scroll replaces a fling that is still running.
            smoothScrollBy(0, 0);
        }
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        // The navigation fragment passes this on only while a places viewer is shown.
        if (getContext() instanceof MainActivity && ((MainActivity) getContext()).navigationFragment != null) {
            ((MainActivity) getContext()).navigationFragment.addPointsOfInterestViewerTouchOffset(-y);
        }
    }
}
