/*
 * Shows one photo from internal storage full screen as an endless horizontal strip the user drags.
 * onCreate reads the file's bounds, picks a power-of-two sample size, decodes the photo once and
 * hands the bitmap to PanoramaView, whose offset, changed by touch moves, sets where onDraw starts
 * tiling copies.
 */
package com.dorrinix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Full-screen 360 photo, opened with the "imageName" extra: the name of the file in internal
 * storage. The photo fills the screen height and wraps around when dragged horizontally.
 */
public class PanoramaActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		String path = getFileStreamPath(getIntent().getStringExtra("imageName")).getPath();

		// Decode at no more than twice the screen height
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int screenHeight = getResources().getDisplayMetrics().heightPixels;
		options.inSampleSize = 1;
		// Doubles while halving again would still leave a screen's height: a 4000-pixel photo on a
		// 1000-pixel screen gets 2, then 4 (4000/8 is below 1000), so it decodes 1000 high.
		while (options.outHeight / (options.inSampleSize * 2) >= screenHeight)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;

		setContentView(new PanoramaView(this, BitmapFactory.decodeFile(path, options)));
	}

	private static class PanoramaView extends View {

		private final Bitmap bitmap;
		private final RectF rect = new RectF();
		private float offset;
		private float lastX;

		public PanoramaView(Context context, Bitmap bitmap) {
			super(context);
			this.bitmap = bitmap;
			setBackgroundColor(Color.BLACK);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (bitmap == null)
				return;

			float width = (float) bitmap.getWidth() * getHeight() / bitmap.getHeight();
			// Java's remainder keeps the sign of offset, so a positive result is moved back one
			// tile: with width 1000 and offset 250 the first copy starts at -750, leaving no gap
			// at the left.
			float x = offset % width;
			if (x > 0)
				x -= width;
			for (; x < getWidth(); x += width) {
				rect.set(x, 0, x + width, getHeight());
				canvas.drawBitmap(bitmap, null, rect, null);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				offset += event.getX() - lastX;
				invalidate();
			}
			// Set on every action, so a new finger-down resets the reference and the first move
			// adds only the distance from there.
			lastX = event.getX();
			return true;
		}
	}
}
