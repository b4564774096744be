package com.dorrinix.util;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view by setting its layout width and height on each frame, from the start size to
 * the end size. The end size stays in the layout params after the animation, and a duration of 0
 * sets it at once.
 */
public class ResizeAnimation extends Animation {
	
	private View view;
	private float fromWidth;
	private float fromHeight;
	private float toWidth;
	private float toHeight;
	
	/**
	 * Sizes are in pixels, as the layout params hold them.
	 */
	public ResizeAnimation(View view, float fromWidth, float fromHeight, float toWidth, float toHeight) {
		
		this.view = view;
		this.fromWidth = fromWidth;
		this.fromHeight = fromHeight;
		this.toWidth = toWidth;
		this.toHeight = toHeight;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// The cast truncates. Going from 100 to 201 at 0.5 gives 150.
		layoutParams.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
		layoutParams.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
		view.requestLayout();
	}
	
	/**
	 * Tells the animation framework that the view's bounds change, so the area around it is
	 * redrawn too.
	 */
	@Override
	public boolean willChangeBounds() {
		
		return true;
	}
}
