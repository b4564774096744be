/*
 * Turns touches on a sub-category row into panel swipes and taps: moving right past a reference
 * point slides the row's content right to uncover a hidden panel of hiddenPanelWidth pixels,
 * moving left slides it back, and a release without a swipe performs the view's click. Each row is
 * a RelativeLayout inside a LinearLayout of rows, and the sliding content is the row's child at
 * POSITION_RELATIVE. The open row's index and open state live in lastPosition and isExpanded,
 * which ACTION_DOWN does not reset, so opening a panel on another row closes the earlier one.
 * showPanel and hidePanel move content by changing its margins and playing a 300 ms slide from the
 * old offset.
 */
package com.dorrinix.util.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class SubCategoryRowOnTouchListener implements View.OnTouchListener {

    /**
     * Raw screen X, updated on each MOVE until four have been counted; later moves compare against
     * it to tell a rightward swipe from a leftward one.
     */
    private int x;
    /**
     * Count of MOVE events since ACTION_DOWN; swipe handling waits until it exceeds 3.
     */
    private int movementSum = 0;
    /**
     * Index of the open or first touched row in the LinearLayout; -1 only until the first move,
     * and kept across gestures.
     */
    int lastPosition = -1;
    /**
     * Distance in pixels the content slides to uncover the hidden panel.
     */
    int hiddenPanelWidth;
    /**
     * Set on ACTION_UP and cleared on ACTION_DOWN.
     */
    private boolean isActionUp;
    /**
     * Whether a panel is open; kept across gestures and settable through setExpanded.
     */
    private boolean isExpanded;
    /**
     * True once this gesture opened or closed a panel; the release then performs no click.
     */
    private boolean hasSwiped;
    /**
     * Scratch reference to the params of the row last moved by showPanel or hidePanel.
     */
    private RelativeLayout.LayoutParams layoutParams;
    /**
     * Child index of the sliding content view inside each row RelativeLayout.
     */
    public static final int POSITION_RELATIVE = 1;

    public SubCategoryRowOnTouchListener(int hiddenPanelWidth) {
        super();
        this.hiddenPanelWidth = hiddenPanelWidth;
    }

    /**
     * Lets other code set the open state; the next swipe uses it to choose between opening and
     * closing.
     */
    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int eventX = (int) event.getRawX();
        int actionIndex = event.getActionIndex();
        int pointerIndex = event.findPointerIndex(actionIndex);
        // Layout contract: v's parent is a row RelativeLayout whose parent is the LinearLayout of
        // rows; the casts throw otherwise.
        final RelativeLayout relativeLayoutParent = (RelativeLayout) v.getParent();
        assert relativeLayoutParent != null;
        final LinearLayout linearLayoutParent = (LinearLayout) relativeLayoutParent.getParent();
        assert linearLayoutParent != null;
        final RelativeLayout.LayoutParams layoutParamsViewDown = (RelativeLayout.LayoutParams) v.getLayoutParams();
        assert layoutParamsViewDown != null;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Per-gesture state is reset here, while lastPosition and isExpanded are kept.
                isActionUp = false;
                movementSum = 0;
                hasSwiped = false;
                v.setPressed(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the listener's first move records a row here, since lastPosition never
                // returns to -1.
                if (lastPosition == -1) lastPosition = linearLayoutParent.indexOfChild((RelativeLayout) v.getParent());
                // Example: moves 1 to 4 set x, and from move 5 on eventX > x means the finger went
                // right of that point.
                if (movementSum > 3 && pointerIndex == 0) { // Handle horizontal swipes once a few move events have passed.
                    if (lastPosition != linearLayoutParent.indexOfChild((RelativeLayout) v.getParent())) { // In this case we have switched from one sub category row to another by scrolling.
                        // Only a rightward move opens the touched row here; a leftward move on a
                        // different row does nothing.
                        if (!isActionUp && eventX > x) {
                            RelativeLayout currentVisibleLayoutContentRow;
                            RelativeLayout currentHiddenLayoutContentRow;
                            // Looks up the touched row by its own index, then takes its sliding
                            // child.
                            currentVisibleLayoutContentRow = (RelativeLayout) linearLayoutParent.getChildAt(linearLayoutParent.indexOfChild((RelativeLayout) v.getParent()));
                            assert currentVisibleLayoutContentRow != null;
                            currentVisibleLayoutContentRow = (RelativeLayout) currentVisibleLayoutContentRow.getChildAt(POSITION_RELATIVE);
                            showPanel(currentVisibleLayoutContentRow); // Animate the current panel to the right so that we can see the hidden panel.
                            // lastPosition still names the earlier row here, so that row is closed
                            // before lastPosition moves to the touched one.
                            if (isExpanded && !isActionUp) {
                                currentHiddenLayoutContentRow = (RelativeLayout) linearLayoutParent.getChildAt(lastPosition);
                                assert currentHiddenLayoutContentRow != null;
                                currentHiddenLayoutContentRow = (RelativeLayout) currentHiddenLayoutContentRow.getChildAt(POSITION_RELATIVE);
                                hidePanel(currentHiddenLayoutContentRow); // Close the panel of the previously expanded row.
                            }
                            isExpanded = true;
                            // Later moves now take the same-row branch, which cannot reopen an
                            // open panel, so the show runs once.
                            lastPosition = linearLayoutParent.indexOfChild((RelativeLayout) v.getParent());
                            hasSwiped = true;
                        }
                    }
                    else { // In this case we have a horizontal scroll for the same sub category row.
                        // Leftward past x closes an open panel and rightward past x opens a closed
                        // one, so moving back and forth across x can toggle it more than once.
                        if (isExpanded && !isActionUp && eventX < x) {
                            RelativeLayout currentVisibleLayoutContentRow;
                            currentVisibleLayoutContentRow = (RelativeLayout) linearLayoutParent.getChildAt(linearLayoutParent.indexOfChild((RelativeLayout) v.getParent()));
                            assert currentVisibleLayoutContentRow != null;
                            currentVisibleLayoutContentRow = (RelativeLayout) currentVisibleLayoutContentRow.getChildAt(POSITION_RELATIVE);
                            hidePanel(currentVisibleLayoutContentRow);
                            isExpanded = false;
                            hasSwiped = true;
                        }
                        else if (!isExpanded && eventX > x) {
                            RelativeLayout currentVisibleLayoutContentRow;
                            currentVisibleLayoutContentRow = (RelativeLayout) linearLayoutParent.getChildAt(linearLayoutParent.indexOfChild((RelativeLayout) v.getParent()));
                            assert currentVisibleLayoutContentRow != null;
                            currentVisibleLayoutContentRow = (RelativeLayout) currentVisibleLayoutContentRow.getChildAt(POSITION_RELATIVE);
                            showPanel(currentVisibleLayoutContentRow);
                            isExpanded = true;
                            hasSwiped = true;
                        }
                    }
                }
                else x = eventX;
                movementSum++;
                // Once a panel has moved, the row drops its pressed look.
                if (hasSwiped) v.setPressed(false);
                break;
            case MotionEvent.ACTION_UP:
                isActionUp = true;
                // A tap counts only without a swipe and while the touched view's left margin is 0.
                if (!hasSwiped && layoutParamsViewDown.leftMargin == 0) { // No swipe: close an open panel after a delay and perform the click.
                    if (isExpanded) {
                        // Delay the closing so that the user can see the opened panel.
                        v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // lastPosition is read when this runs, 400 ms later, and
                                // isExpanded stays true until then.
                                RelativeLayout relativeLayoutVisibleContentRow = (RelativeLayout) linearLayoutParent.getChildAt(lastPosition);
                                assert relativeLayoutVisibleContentRow != null;
                                relativeLayoutVisibleContentRow = (RelativeLayout) relativeLayoutVisibleContentRow.getChildAt(POSITION_RELATIVE);
                                hidePanel(relativeLayoutVisibleContentRow);
                                isExpanded = false;
                            }
                        }, 400L);
                    }
                    // The click runs at once; only the closing of the open panel is delayed.
                    v.performClick();
                }
                v.setPressed(false);
                break;
            case MotionEvent.ACTION_CANCEL:
                v.setPressed(false);
                break;
            default:
                break;
        }
        v.invalidate(); // Refresh view to display any modifications.
        return true; // Consume the touch event.
    }

    // Used to animate and show the hidden panel.
    private void showPanel(RelativeLayout relativeLayoutContentRow) {
        float fromWidth;
        float toWidth = 0;
        // Example with a 200 px panel: margins become 200 and -200, moving the content right by
        // 200 with its width kept, and the slide starts at -200 so it begins drawn at its old
        // place.
        fromWidth = -hiddenPanelWidth;
        layoutParams = (RelativeLayout.LayoutParams) relativeLayoutContentRow.getLayoutParams();
        TranslateAnimation showPanelAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromWidth,
                Animation.ABSOLUTE, toWidth, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        showPanelAnimation.setDuration(300);
        layoutParams.leftMargin = hiddenPanelWidth;
        layoutParams.rightMargin = -hiddenPanelWidth;
        // Margins are set before the animation starts so the slide ends at the new layout
        // position.
        relativeLayoutContentRow.setLayoutParams(layoutParams);
        relativeLayoutContentRow.invalidate(); // Refresh view to display any modifications.
        relativeLayoutContentRow.startAnimation(showPanelAnimation);
    }

    // Used to animate and hide the hidden panel.
    private void hidePanel(RelativeLayout relativeLayoutContentRow) {
        float fromWidth;
        float toWidth = 0;
        // Reverse of showPanel: the slide starts at +hiddenPanelWidth, where the open content was
        // drawn, while the margins return to 0.
        fromWidth = hiddenPanelWidth;
        TranslateAnimation hidePanelAnimation = new TranslateAnimation(Animation.ABSOLUTE, fromWidth,
                Animation.ABSOLUTE, toWidth, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
        hidePanelAnimation.setDuration(300);
        relativeLayoutContentRow.startAnimation(hidePanelAnimation);
        layoutParams = (RelativeLayout.LayoutParams) relativeLayoutContentRow.getLayoutParams();
        assert layoutParams != null;
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;
        relativeLayoutContentRow.setLayoutParams(layoutParams);
        relativeLayoutContentRow.invalidate(); // Refresh view to display any modifications.
    }
}
