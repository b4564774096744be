/*
 * A ViewPager that ignores any gesture whose first touch lands within touchOffset pixels of its
 * top. This applies both to its own touch handling and to interception, so that top band is left
 * to other views.
 */
package com.dorrinix.util.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class PointsOfInterestViewPager extends ViewPager {

    boolean isPagingEnabled = true;

    //  touch offset in pixels
    private float maxTouchOffset;
    private float touchOffset = 0.f;

    public PointsOfInterestViewPager(Context context) {

        super(context);
    }

    public PointsOfInterestViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {

        this.isPagingEnabled = pagingEnabled;
    }

    public void setTouchOffset(float touchOffset) {

        this.touchOffset = touchOffset;
        // maxTouchOffset keeps the base band that addTouchOffset adds to.
        this.maxTouchOffset = touchOffset;
    }

    public void addTouchOffset(float touchOffset) {
        // Not cumulative: after setTouchOffset(100), addTouchOffset(30) gives 130, and a later
        // addTouchOffset(10) gives 110.
        this.touchOffset = this.maxTouchOffset + touchOffset;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Returning false for the down event means the pager receives none of the rest of that
            // gesture.
            return event.getY() > this.touchOffset && super.onTouchEvent(event);
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return event.getY() > this.touchOffset && super.onInterceptTouchEvent(event);
        }

        return super.onInterceptTouchEvent(event);
    }
}
