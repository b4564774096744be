package com.dorrinix.util.listeners;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.dorrinix.R;

/**
 * Touch listener for a footer that toggles between shown and hidden by a tap on a button region or
 * by a vertical swipe, ignoring input while its own animation runs.
 */
public class TabletFooterOnTouchListener implements View.OnTouchListener {


    /**
     * Y position where the current touch started
     */
    private float startY;

    /**
     * Minimum vertical distance in pixels a touch has to move to be considered a swipe
     */
    private float moveOffset;

    private float clickOffsetX1;

    private float clickOffsetX2;

    private float clickOffsetY;

    /**
     * Flag indicating if the footer is hidden
     */
    private boolean isFooterHidden;

    /**
     * Flag representing if an animation is currently in progress
     */
    private boolean isAnimationInProgress;

    /**
     * The footer is assumed to start hidden, so the first tap or upward swipe shows it.
     */
    public TabletFooterOnTouchListener(Context context) {

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

        // init consts
        moveOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);

         // On "normal" screens the button region is the rightmost 70dp of the screen; otherwise it
         // is a 70dp band centred horizontally, e.g. 1280px wide at density 2 gives 570 to 710.
         if (context.getResources().getString(R.string.screen_size).equals("normal")) {
             clickOffsetX1 = displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                     displayMetrics);
             clickOffsetX2 = displayMetrics.widthPixels;
         } else {
             clickOffsetX1 = displayMetrics.widthPixels / 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
                     displayMetrics);
             clickOffsetX2 = displayMetrics.widthPixels / 2 + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35,
                     displayMetrics);
         }

        // Taps count as button taps only within the top 20dp of the view, measured in view
        // coordinates while X uses raw screen coordinates.
        clickOffsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);

        // init flag
        this.isFooterHidden = true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // get current touched position
        int eventAction = event.getAction();

        // Masking drops the pointer index bits so secondary pointer events do not hide the plain
        // action codes.
        switch (eventAction & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:

                // store start Y position
                this.startY = event.getY();

                break;

            // A release is treated as a tap only when it ended within moveOffset vertically of
            // where it began; otherwise the move handler has already dealt with it.
            case MotionEvent.ACTION_UP:

                // Must not be an in move event
                if (Math.abs(event.getY() - this.startY) < this.moveOffset) {

                    // is this a click event on the button?
                    if (event.getRawX() >= this.clickOffsetX1
                            && event.getRawX() <= this.clickOffsetX2
                            && event.getY() <= this.clickOffsetY) {

                        // hide footer if it is currently shown
                        if (!this.isFooterHidden && !this.isAnimationInProgress) {
                            this.hideFooter(v);
                            // Breaking here keeps the show branch below from running right after
                            // hiding, since both checks read the flag hideFooter just flipped.
                            break;
                        }

                        // show footer if it is currently hidden
                        if (this.isFooterHidden && !this.isAnimationInProgress) {
                            this.showFooter(v);
                            break;
                        }
                    }
                }

                break;

            // Moving down by at least moveOffset hides and moving up shows, so a single swipe can
            // trigger only once per animation because the in-progress flag blocks repeats.
            case MotionEvent.ACTION_MOVE:

                // hide footer if the current touch position allows it and it is currently being shown
                if (event.getY() > this.startY) {
                    if (event.getY() - this.startY >= this.moveOffset && !this.isFooterHidden
                            && !this.isAnimationInProgress) {
                        this.hideFooter(v);
                    }

                } else if (event.getY() < this.startY) {

                    // show footer if the current touch position allows it and it is currently hidden
                    if (this.startY - event.getY() >= this.moveOffset && this.isFooterHidden
                            && !this.isAnimationInProgress) {
                        this.showFooter(v);
                    }
                }

                break;
        }

        // listener consumed an event
        return true;
    }

    /**
     * Hides a footer view
     *
     * @param view footer view
     */
    public void hideFooter(View view) {

        // set animation in progress
        this.isAnimationInProgress = true;

        // create animation object to move the footer
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.RELATIVE_TO_SELF, -0.9f, Animation.RELATIVE_TO_SELF, 0.0f);
        // Both animations use the same 350ms duration so hide and show feel symmetric.
        anim.setDuration(350);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // set that the animation is complete
                TabletFooterOnTouchListener.this.isAnimationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // start animation
        view.startAnimation(anim);

        // change view properties
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (params != null) {
            // The margin matches the 90% translation, leaving 10% of the footer visible; the
            // animation runs from the old position back to zero offset after the layout change.
            params.bottomMargin = (int) (-view.getHeight() * 0.9);
        }

        // Layout params are reapplied after the animation starts so the view jumps to its final
        // place while the translation plays over it.
        view.setLayoutParams(params);

        // set that it is now hidden
        this.isFooterHidden = true;
    }

    /**
     * Shows a footer view
     *
     * @param view footer view
     */
    public void showFooter(View view) {

        // set animation in progress
        this.isAnimationInProgress = true;

        // create animation object to move the footer
        TranslateAnimation anim = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                0.0f, Animation.RELATIVE_TO_SELF, 0.9f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(350);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // set that the animation is complete
                TabletFooterOnTouchListener.this.isAnimationInProgress = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // start animation
        view.startAnimation(anim);

        // change view properties
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (params != null) {
            // Zero margin restores the footer fully; the +0.9 start offset makes it appear to
            // slide up from the hidden position.
            params.bottomMargin = 0;
        }

        view.setLayoutParams(params);

        // set that it is now shown
        this.isFooterHidden = false;
    }

}
