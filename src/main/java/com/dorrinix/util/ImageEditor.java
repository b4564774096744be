/*
 * Static helpers that return new bitmaps: cropping by redrawing, blurring by repeated rescaling,
 * and joining two images side by side.
 */
package com.dorrinix.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ImageEditor {

	public static Bitmap obtainBitmapPortion(Bitmap initialBitmap, int x, int y, int width, int height) {

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Drawing at (x, y) means negative values select the region starting at (-x, -y).
        canvas.drawBitmap(initialBitmap, x, y, null);

        return bitmap;
	}
	
	public static Bitmap blurBitmap(Bitmap bitmap, int blurRadius) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		for (int i = 1; i <= blurRadius; i++) {

			// Example: width 100, radius 3 goes 200, 100, 66, back to 100, 200, then 100.
			bitmap = Bitmap.createScaledBitmap(bitmap, (w / i) * 2, (h / i) * 2, true);
		}

		for (int i = blurRadius - 1; i >= 1; i--) {

			bitmap = Bitmap.createScaledBitmap(bitmap, (w / i) * 2, (h / i) * 2, true);
		}

		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
	
	public static Bitmap joinBitmapsHorizontally(Bitmap bitmap1, Bitmap bitmap2) {

	    // Height comes from bitmap1 alone; taller parts of bitmap2 are cut off.
	    Bitmap composedBitmap = Bitmap.createBitmap(bitmap1.getWidth() + bitmap2.getWidth(), bitmap1.getHeight(), Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(composedBitmap);
	    canvas.drawBitmap(bitmap1, 0, 0, null);
	    canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);

	    return composedBitmap;
	}
}
