package com.dorrinix.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.dorrinix.MainActivity;

/**
 * Scroll view of a place's (or event's) page. Scrolling can be turned off: then it neither
 * scrolls nor intercepts touches, so they reach the views around it. Each scroll moves the
 * places viewer's touch offset up by the scroll offset, so the photos at the top of the page
 * keep their swipes while they scroll away.
 */
public class PointOfInterestScrollView extends ScrollView {

    private boolean scrolling = true;

    public PointOfInterestScrollView(Context context) {
        super(context);
    }

    public PointOfInterestScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PointOfInterestScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrolling && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrolling && super.onTouchEvent(ev);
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
