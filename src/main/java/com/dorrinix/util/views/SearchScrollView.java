package com.dorrinix.util.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Container of the search screen: it holds the results' scroll view and the background logo.
 */
public class SearchScrollView extends RelativeLayout {

    /**
     * The three constructors match RelativeLayout's, so the view inflates from layout XML with or
     * without a style.
     */
    public SearchScrollView(Context context) {
        super(context);
    }

    public SearchScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
