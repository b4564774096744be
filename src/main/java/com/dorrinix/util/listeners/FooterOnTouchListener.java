/*
 * Shows a footer view in response to touches on it: an upward drag of at least 10 dp, or a short
 * tap in a small zone at the top centre of the view, calls showFooter, while hideFooter is left
 * for other code to call. Both methods change the footer's bottom margin at once and play a 200 ms
 * slide from the old offset, so the move looks animated. isFooterHidden and isAnimationInProgress
 * are shared between the touch handler and both methods, and the handler shows the footer only
 * when it is hidden and no slide is running. setBottomMargin supplies the margin of the hidden
 * state; left at 0, hiding and showing move nothing.
 */
package com.dorrinix.util.listeners;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

public class FooterOnTouchListener implements View.OnTouchListener {

    /**
     * Y of the last ACTION_DOWN in view coordinates; MOVE and UP measure the drag from it.
     */
    private float startY;
    private float clickOffsetX1;
    private float clickOffsetX2;
    private float clickOffsetY;
    private float moveOffset;
    private boolean isFooterHidden;
    private int bottomMargin;
    private boolean isAnimationInProgress;

    public FooterOnTouchListener(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Drag threshold of 10 dp, e.g. 30 px at density 3: drags must reach it and taps must stay
        // under it.
        moveOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        // The tap band spans 35 dp either side of the screen centre and is compared with raw
        // screen X; at 1080 px wide and density 3 it runs from 540 - 105 = 435 to 645 px.
        clickOffsetX1 = (metrics.widthPixels / 2) - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, metrics);
        clickOffsetX2 = (metrics.widthPixels / 2) + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, metrics);
        // Taps count only in the top 20 dp of the view, since getY is relative to the view.
        clickOffsetY  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        // Starts hidden so the first qualifying gesture can show the footer.
        isFooterHidden = true;
        bottomMargin = 0;
    }

    /**
     * Applied by hideFooter and undone by showFooter; a new value takes effect on the next of
     * those calls, not at once.
     */
    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Upward drag shows the footer.
                if (event.getY() < startY && (startY - event.getY()) >= moveOffset &&
                        isFooterHidden && !isAnimationInProgress) {
                    // A drag up by at least moveOffset, e.g. from Y 500 to 470 with a 30 px
                    // threshold, shows the footer; isFooterHidden turns false at once, so later
                    // MOVEs of the same drag do not repeat it.
                    showFooter(v);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Tap on the footer handle shows the footer.
                if (Math.abs(event.getY() - startY) < moveOffset &&
                        event.getRawX() >= clickOffsetX1 && event.getRawX() <= clickOffsetX2 &&
                        event.getY() <= clickOffsetY && isFooterHidden && !isAnimationInProgress) {
                    // A release within moveOffset of the down point, inside the centre band and
                    // the top strip, counts as a tap on the handle.
                    showFooter(v);
                }
                break;
        }
        // Returning true, including for ACTION_DOWN, keeps the rest of the gesture coming to this
        // listener.
        return true;
    }

    public void hideFooter(final View footer) {
        // Set before the slide starts and cleared in onAnimationEnd; onTouch ignores gestures
        // while it is set.
        isAnimationInProgress = true;
        // Y runs from bottomMargin to 0 while the margin below changes by the same amount, so the
        // footer starts drawn where it was and slides into its new place.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, bottomMargin, Animation.ABSOLUTE, 0f);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        footer.startAnimation(translateAnimation);
        // The cast requires the footer's parent to be a RelativeLayout; with no layout params the
        // slide still plays but the margin stays.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) footer.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = bottomMargin;
            footer.setLayoutParams(layoutParams);
        }
        // Set at once, not at animation end, so the state follows the layout change.
        isFooterHidden = true;
    }

    public void showFooter(View footer) {
        isAnimationInProgress = true;
        // Mirror of hideFooter: Y runs from -bottomMargin to 0 while the margin returns to 0.
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, -bottomMargin, Animation.ABSOLUTE, 0f);
        translateAnimation.setDuration(200);
        translateAnimation.setInterpolator(new DecelerateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        footer.startAnimation(translateAnimation);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) footer.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.bottomMargin = 0;
            footer.setLayoutParams(layoutParams);
        }
        isFooterHidden = false;
    }
}
