/*
 * A ScrollView that runs a caller-given action each time its scroll position lands exactly on the
 * bottom of its first child.
 */
package com.dorrinix.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ProgressiveScrollView extends ScrollView {

    private Runnable bottomReachedAction;

    public ProgressiveScrollView(Context context) {
        super(context);
    }

    public ProgressiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProgressiveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setBottomReachedAction(Runnable bottomReachedAction) {
        this.bottomReachedAction = bottomReachedAction;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        View childView = getChildAt(0);
        // Bottom means y equals child height minus view height, for example 2000 - 800 = 1200.
        // This check needs a child to be present, and post runs the action after this callback.
        if (y == childView.getHeight() - getHeight()) {
            post(bottomReachedAction);
        }
    }
}
