package com.dorrinix.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that can be paired with a brother so both scroll together.
 */
public class BrotheredScrollView extends ScrollView {

    private BrotheredScrollView brotherScrollView;

    public BrotheredScrollView(Context context) {

        super(context);
    }

    public BrotheredScrollView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    public BrotheredScrollView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public void setBrotherScrollView(BrotheredScrollView brotherScrollView) {

        this.brotherScrollView = brotherScrollView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // without a brother scroll myself, otherwise let the one with the taller child handle the touch
        boolean didAnyScroll = false;

        if (this.brotherScrollView == null) {
            didAnyScroll = super.onTouchEvent(event);
        } else {

            View myChild = this.getChildAt(0);
            View myBrotherChild = this.brotherScrollView.getChildAt(0);

            // Only do things if at least one of us has a child
            if (myChild != null || myBrotherChild != null) {

                // With both children present, the view whose content is taller takes the touch,
                // since it has the larger scroll range; a missing child defers to the other view.
                didAnyScroll = myChild != null && myBrotherChild == null ? super.onTouchEvent(event)
                        : myChild == null ? this.brotherScrollView.onTouchEvent(event)
                        : myChild.getHeight() < myBrotherChild.getHeight() ? this.brotherScrollView.onTouchEvent(event)
                        : super.onTouchEvent(event);
            }
        }
        return didAnyScroll;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        // pass scroll parameters to brother scrollview for him
        // to scroll as well
        if (this.brotherScrollView != null) {
            // Mirroring the position keeps the pair aligned; scrollTo only calls back here when
            // the position changes, so two linked views do not loop endlessly.
            this.brotherScrollView.scrollTo(l, t);
        }

        super.onScrollChanged(l, t, oldl, oldt);
    }
}
