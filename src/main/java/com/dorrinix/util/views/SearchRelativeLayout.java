/*
 * Reacts to its own height changes by resizing and repadding a points-of-interest selector found
 * among its descendants. It switches between a compact strip with selection enabled and a taller
 * layout with selection disabled. Each time all three views are found, it also puts a fresh empty
 * ViewPager inside frameLayoutBlack and fades the whole layout in. The search fragment, when set,
 * is asked to recenter its points on the map after the compact switch.
 */
package com.dorrinix.util.views;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorrinix.MainActivity;
import com.dorrinix.R;
import com.dorrinix.TabletSearchFragment;

public class SearchRelativeLayout extends RelativeLayout {

    private MainActivity mainActivity;
    /**
     * Optional; used only to recenter points of interest after the compact layout is chosen.
     */
    private TabletSearchFragment searchFragment;

    public SearchRelativeLayout(Context context) {
        super(context);
    }

    public SearchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setSearchFragment(TabletSearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Checking if keyboard is shown
        Resources resources = getResources();
        // Stays null, which skips all the work, if resources are unavailable.
        DisplayMetrics displayMetrics = null;
        if (resources != null) {
            displayMetrics = resources.getDisplayMetrics();
        }
        if (displayMetrics != null) {
            int screenHeight = displayMetrics.heightPixels;
            // Threshold height: the screen height minus 150 dp, converted to pixels for this
            // density.
            final float offset = screenHeight - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
            RelativeLayout pointsOfInterestSelectorLayout = (RelativeLayout) findViewById(R.id.relativeLayoutPointsOfInterestSelector);
            SelectorHorizontalScrollView pointsOfInterestSelector = (SelectorHorizontalScrollView) findViewById(R.id.horizontalScrollViewPointsOfInterest);
            LinearLayout pointsOfInterestLayout = (LinearLayout) findViewById(R.id.linearLayoutPointsOfInterest);
            // If any of the three views is missing from this layout's tree, the size change is
            // ignored.
            if (pointsOfInterestSelectorLayout != null && pointsOfInterestSelector != null && pointsOfInterestLayout != null) {
                RelativeLayout.LayoutParams pointsOfInterestSelectorLayoutParams = (RelativeLayout.LayoutParams) pointsOfInterestSelectorLayout.getLayoutParams();
                RelativeLayout.LayoutParams pointsOfInterestSelectorParams = (RelativeLayout.LayoutParams) pointsOfInterestSelector.getLayoutParams();
                if (pointsOfInterestSelectorLayoutParams != null && pointsOfInterestSelectorParams != null) {
                    // If the keyboard is shown, the points of interest selector is shown fullscreen
                    if (offset > 0 && h > offset && oldh != 0) {
                        pointsOfInterestSelectorLayoutParams.height = MarginLayoutParams.WRAP_CONTENT;
                        // The selector is cut to a single gallery cell height while its container
                        // wraps around it.
                        pointsOfInterestSelectorParams.height = (int) resources.getDimension(R.dimen.gallery_cell_height);

                        pointsOfInterestLayout.setPadding(0, 0, 0, 0);

                        if (searchFragment != null) {
                            // Runs 300 ms later, after this layout change has been requested.
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    searchFragment.centerPointsOfInterestOnMap();
                                }
                            }, 300);
                        }
                        // Setting selector feature depending on screen height
                        pointsOfInterestSelector.setSelectorFeatureEnabled(true);
                        // Calling onScrollStopped right away selects whatever item now sits under
                        // the selector's center, without waiting for a touch.
                        pointsOfInterestSelector.onScrollStopped();
                    } else {
                        pointsOfInterestSelectorLayoutParams.height = MarginLayoutParams.MATCH_PARENT;
                        // Example: at density 2 the extra 160 dp adds 320 px to the cell height.
                        pointsOfInterestSelectorParams.height = (int) resources.getDimension(R.dimen.gallery_cell_height) + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, displayMetrics);

                        // Adding padding so that the two images are shown
                        pointsOfInterestLayout.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 130, displayMetrics), 0, 0);

                        // Setting selector feature depending on screen height
                        pointsOfInterestSelector.setSelectorFeatureEnabled(false);
                    }
                    pointsOfInterestSelectorLayout.setLayoutParams(pointsOfInterestSelectorLayoutParams);

                    // Replacing the view pager and fading the whole layout in
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            FrameLayout viewPagerLayout = (FrameLayout) SearchRelativeLayout.this.findViewById(R.id.frameLayoutBlack);
                            viewPagerLayout.removeAllViews();

                            ViewPager viewPager = new ViewPager(getContext());
                            viewPager.setLayoutParams(new ViewGroup.LayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT));
                            viewPagerLayout.addView(viewPager);

                            // Fades this layout from fully transparent to opaque over 200 ms after
                            // a 500 ms start offset; fillAfter keeps it opaque afterwards.
                            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                            alphaAnimation.setStartOffset(500);
                            alphaAnimation.setDuration(200);
                            alphaAnimation.setFillAfter(true);

                            startAnimation(alphaAnimation);

                        }
                    }, 50);
                }
            }
        }
    }
}
