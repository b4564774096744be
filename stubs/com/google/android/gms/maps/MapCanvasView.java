// Stand-in for the Google Play services maps library, written for this project (not the vendor's code).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;

// Draws a flat background, the ground overlays, polylines and marker icons, and holds the info window view above its marker.
class MapCanvasView extends FrameLayout {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        setWillNotDraw(false);
        setBackgroundColor(0xFFE5E3DF);
        map.view = this;
        update();
    }

    void update() {
        View window = map.getInfoWindowView();
        if (getChildCount() == 0 ? window != null : getChildAt(0) != window) {
            removeAllViews();
            if (window != null) {
                if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
                addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }
        }
        requestLayout();
        invalidate();
    }

    private Bitmap bitmapOf(BitmapDescriptor descriptor) {
        if (descriptor == null) return null;
        if (descriptor.getBitmap() != null) return descriptor.getBitmap();
        return BitmapFactory.decodeResource(getResources(), descriptor.getResourceId());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Projection projection = map.getProjection();
        for (GroundOverlay overlay : map.getGroundOverlays()) {
            Bitmap image = bitmapOf(overlay.getImage());
            if (image == null) continue;
            Point sw = projection.toScreenLocation(overlay.getBounds().southwest);
            Point ne = projection.toScreenLocation(overlay.getBounds().northeast);
            canvas.drawBitmap(image, null, new Rect(sw.x, ne.y, ne.x, sw.y), paint);
        }
        // Every line is 4 pixels wide. The real map's default polyline width is 10 pixels.
        paint.setStrokeWidth(4);
        for (PolylineOptions line : map.getPolylines()) {
            paint.setColor(line.getColor());
            Point last = null;
            for (LatLng latLng : line.getPoints()) {
                Point point = projection.toScreenLocation(latLng);
                if (last != null) canvas.drawLine(last.x, last.y, point.x, point.y, paint);
                last = point;
            }
        }
        for (Marker marker : map.getMarkers()) {
            Point point = projection.toScreenLocation(marker.getPosition());
            Bitmap icon = bitmapOf(marker.getIcon());
            if (icon != null) {
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight(), paint);
            } else {
                // A marker without an icon becomes a plain red dot, while the real map draws its
                // default pin.
                paint.setColor(Color.RED);
                canvas.drawCircle(point.x, point.y, 8, paint);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Marker marker = map.getInfoWindowMarker();
        if (getChildCount() == 0 || marker == null) return;
        View window = getChildAt(0);
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        Bitmap icon = bitmapOf(marker.getIcon());
        int x = point.x - window.getMeasuredWidth() / 2;
        int y = point.y - (icon != null ? icon.getHeight() : 0) - window.getMeasuredHeight();
        window.layout(x, y, x + window.getMeasuredWidth(), y + window.getMeasuredHeight());
    }
}
