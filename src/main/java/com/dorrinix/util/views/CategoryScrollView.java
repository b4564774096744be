package com.dorrinix.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The category list's scroll view. On top of the bottom-reached action it moves a following view
 * (the map under the list's transparent top) up by half the scroll offset, which keeps the middle
 * of the map's still visible part on the same spot of the map.
 */
public class CategoryScrollView extends ProgressiveScrollView {

    /**
     * May stay null; then only the inherited scrolling behaviour applies.
     */
    private View followingView;

    public CategoryScrollView(Context context) {
        super(context);
    }

    public CategoryScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CategoryScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setFollowingView(View followingView) {
        this.followingView = followingView;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);

        if (followingView != null) {
            // The argument is the absolute offset, not a change. Scrolling to y = 200 puts the
            // view at -100, so it moves at half the list's speed.
            followingView.setTranslationY(-y / 2f);
        }
    }
}
