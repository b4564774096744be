/*
 * Builds a side drawer from two layers: a menu view at the back of this RelativeLayout and, in
 * front of it, a scroll container. The container holds a screen-wide main view plus blank padding
 * of screen width minus margin on the side opposite the gravity. Opening, closing and the
 * full-menu mode work by scrolling that container and changing its padding, while the menu's
 * margins and width move with paired translate and resize animations. A scrim laid over the main
 * view can be tinted and faded. setMainView must run before any method that touches
 * drawerScrollView or scrimView, and setMenuView before those that touch menuView.
 */
package com.dorrinix.util.views;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dorrinix.R;
import com.dorrinix.util.ResizeAnimation;

public class DorriNixNavigationDrawer extends RelativeLayout {

    /**
     * Side chosen in setMainView; each method checks it against LEFT or START to pick the scroll
     * and padding direction, and treats any other value as the right side.
     */
    private int gravity;
    /**
     * Pixel width read in init; it is both the menu's left margin and the amount taken off the
     * screen width for the padding and the menu width.
     */
    private int margin;
    /**
     * Defaults to black and is kept so that a color set before setMainView is applied when the
     * scrim is created.
     */
    private int scrimColor;

    /**
     * Created in setMainView on top of the main view; null until then.
     */
    private ImageView scrimView;
    private View menuView;

    private NavigationDrawerScrollView drawerScrollView;

    public DorriNixNavigationDrawer(Context context) {
        super(context);
        init();
    }

    public DorriNixNavigationDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DorriNixNavigationDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // Initialising attributes
    private void init() {
        scrimColor = Color.BLACK;
        // The int cast truncates any fractional pixel part of the dimension.
        margin = (int) getResources().getDimension(R.dimen.drawer_margin);
    }

    /**
     * Paints the scrim at once if it exists; otherwise setMainView applies the stored color later.
     */
    public void setScrimColor(int color) {
        scrimColor = color;
        if (scrimView != null) {
            scrimView.setBackgroundColor(scrimColor);
        }
    }

    /**
     * Only the four horizontal gravities build the layout; any other value returns without adding
     * views or setting fields.
     */
    public void setMainView(final View mainView, int gravity) {
        if (gravity == Gravity.LEFT || gravity == Gravity.RIGHT || gravity == Gravity.START || gravity == Gravity.END) {
            this.gravity = gravity;

            drawerScrollView = new NavigationDrawerScrollView(getContext());
            drawerScrollView.setHorizontalScrollBarEnabled(false);
            drawerScrollView.setHorizontalFadingEdgeEnabled(false);
            drawerScrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
            // Wrap-content width lets the inner row grow to main view plus padding, which is wider
            // than the screen.
            FrameLayout.LayoutParams linearLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);

            LinearLayout linearLayout = new LinearLayout(getContext());
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Example: a 1080 px screen with a 200 px margin gives 880 px of padding, so the row
            // is 1080 + 880 = 1960 px wide, and its blank part lets the menu behind show through.
            int padding = displayMetrics.widthPixels - margin;
            if (gravity == Gravity.LEFT || gravity == Gravity.START) {
                linearLayout.setPadding(0, 0, padding, 0);
            } else {
                linearLayout.setPadding(padding, 0, 0, 0);
            }

            RelativeLayout mainViewLayout = new RelativeLayout(getContext());
            mainViewLayout.addView(mainView);
            // The scrim is added after the main view so it is drawn over it, and it starts at
            // alpha 0 so nothing is tinted until a caller raises it.
            scrimView = new ImageView(getContext());
            // Reapplies the stored color now that the scrim view exists.
            setScrimColor(scrimColor);
            mainViewLayout.addView(scrimView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            setScrimViewAlpha(0f);
            // Fixing the main view at full screen width keeps it from shrinking inside the
            // wrap-content row.
            int mainViewWidth = getResources().getDisplayMetrics().widthPixels;
            FrameLayout.LayoutParams mainViewLayoutParams = new FrameLayout.LayoutParams(mainViewWidth, FrameLayout.LayoutParams.MATCH_PARENT);
            linearLayout.addView(mainViewLayout, mainViewLayoutParams);
            drawerScrollView.addView(linearLayout, linearLayoutParams);
            addView(drawerScrollView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Index 0 puts the menu first in child order, so the scroll container, added later, is drawn
     * over it; the left margin leaves the first margin pixels free.
     */
    public void setMenuView(final View menuView) {
        this.menuView = menuView;
        RelativeLayout.LayoutParams menuViewLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        menuViewLayoutParams.leftMargin = margin;

        addView(menuView, 0, menuViewLayoutParams);

        // Posting waits until the menu has been laid out, so getHeight returns its measured height
        // rather than 0.
        menuView.post(new Runnable() {
            @Override
            public void run() {

                // Resizing view (needed for animations)
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                View currentMenuView = DorriNixNavigationDrawer.this.menuView;
                // The from and to sizes are equal (screenWidth - margin wide at the current
                // height), and the zero duration applies them at once.
                ResizeAnimation resizeAnimation = new ResizeAnimation(currentMenuView, screenWidth - margin, currentMenuView.getHeight(), screenWidth - margin, currentMenuView.getHeight());
                resizeAnimation.setDuration(0);
                currentMenuView.startAnimation(resizeAnimation);
            }
        });
    }

    /**
     * Needs setMainView first, because it uses scrimView directly. Below API 11 View.setAlpha does
     * not exist, so a zero-length AlphaAnimation with fillAfter holds the alpha instead.
     */
    public void setScrimViewAlpha(float alpha) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
            alphaAnimation.setDuration(0);
            alphaAnimation.setFillAfter(true);
            scrimView.startAnimation(alphaAnimation);
        } else {
            scrimView.setAlpha(alpha);
        }
    }

    public void openDrawer() {
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            // Opening to the right (since it starts closed)
            drawerScrollView.scrollRight();
        } else {
            drawerScrollView.scrollLeft();
        }
    }

    public void closeDrawer() {
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            // Closing to the left (since it starts open)
            drawerScrollView.scrollLeft();
        } else {
            drawerScrollView.scrollRight();
        }
    }

    public boolean isDrawerOpen() {
        // Reports open whenever the container's horizontal scroll offset is anything but 0.
        return drawerScrollView.getScrollX() != 0;
    }

    public boolean isFullMenuShown() {
        // True only when the menu's laid-out width equals the screen width in pixels, for example
        // 1080 on a 1080 px screen; a menu of screenWidth - margin gives false.
        return menuView.getWidth() == getResources().getDisplayMetrics().widthPixels;
    }

    public void showFullMenu() {
        // Changing padding so the menu fits on the screen with full width
        View linearLayout = drawerScrollView.getChildAt(0);
        // Padding grows to the full screen width, for example 1080 px, so the row becomes two
        // screens wide.
        int padding = getResources().getDisplayMetrics().widthPixels;
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            linearLayout.setPadding(0, 0, padding, 0);
        } else {
            linearLayout.setPadding(padding, 0, 0, 0);
        }
        // The scroll is posted so that it runs after this method returns and the padding change
        // has been requested.
        linearLayout.post(new Runnable() {
            @Override
            public void run() {
                if (gravity == Gravity.LEFT || gravity == Gravity.START) {
                    drawerScrollView.scrollRight(620);
                } else {
                    drawerScrollView.scrollLeft(620);
                }
            }
        });

        // Animating menu to show full width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        // The left margin is set to 0 below, so starting the translation at +margin keeps the menu
        // where it was on screen and then slides it left; with a 200 px margin it moves from x 200
        // to 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, margin, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        ResizeAnimation resizeAnimation = new ResizeAnimation(menuView, screenWidth - margin, menuView.getHeight(), screenWidth, menuView.getHeight());

        // true makes both animations share one interpolator, and the 200 ms set on the set applies
        // to both.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(200);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(resizeAnimation);

        menuView.startAnimation(animationSet);

        // Setting margins
        RelativeLayout.LayoutParams menuViewLayoutParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        menuViewLayoutParams.leftMargin = 0;
        menuView.setLayoutParams(menuViewLayoutParams);
    }

    public void reduceMenu() {
        if (gravity == Gravity.LEFT || gravity == Gravity.START) {
            // Scrolls by one margin, negative toward the left side, with 440 passed as the
            // duration.
            drawerScrollView.customSmoothScrollByWithDuration(-margin, 440);
        } else {
            drawerScrollView.customSmoothScrollByWithDuration(margin, 440);
        }

        // Restoring padding once the scroll has finished
        drawerScrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                View linearLayout = drawerScrollView.getChildAt(0);
                // Same value that setMainView used, for example 1080 - 200 = 880, so the row
                // returns to its normal width.
                int padding = getResources().getDisplayMetrics().widthPixels - margin;
                if (gravity == Gravity.LEFT || gravity == Gravity.START) {
                    linearLayout.setPadding(0, 0, padding, 0);
                } else {
                    linearLayout.setPadding(padding, 0, 0, 0);
                }
            }
        }, 600);

        // Animating menu back to the reduced width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;

        // The layout moves to leftMargin margin below, so starting at -margin keeps the menu at
        // its previous x 0 on screen and then slides it right by margin.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE, -margin, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f);
        ResizeAnimation resizeAnimation = new ResizeAnimation(menuView, screenWidth, menuView.getHeight(), screenWidth - margin, menuView.getHeight());

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.setDuration(200);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Setting margins
                RelativeLayout.LayoutParams menuViewLayoutParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
                // When the 200 ms set ends, clearing the negative right margin lets the
                // MATCH_PARENT width drop to the parent width minus margin.
                menuViewLayoutParams.rightMargin = 0;
                menuView.setLayoutParams(menuViewLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(resizeAnimation);

        menuView.startAnimation(animationSet);

        RelativeLayout.LayoutParams menuViewLayoutParams = (RelativeLayout.LayoutParams) menuView.getLayoutParams();
        // With leftMargin margin and rightMargin -margin, the MATCH_PARENT width still equals the
        // parent width (1080 - 200 + 200 = 1080 on a screen-wide drawer), so the menu keeps its
        // full width during the slide.
        menuViewLayoutParams.leftMargin = margin;
        menuViewLayoutParams.rightMargin = -margin;
        menuView.setLayoutParams(menuViewLayoutParams);
    }
}
