// Stand-in for the Google Play services maps library, written for this project (not the vendor's code).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

// Linear mapping around the camera target: 256 * 2^zoom pixels per 360 degrees of longitude,
// latitude stretched by 1 / cos(target latitude) as in Mercator near the target.
public class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    static double pixelsPerDegree(float zoom) {
        return 256 * Math.pow(2, zoom) / 360;
    }

    private double xScale() {
        return pixelsPerDegree(camera.zoom);
    }

    private double yScale() {
        return xScale() / Math.cos(Math.toRadians(camera.target.latitude));
    }

    public Point toScreenLocation(LatLng latLng) {
        return new Point((int) Math.round(width / 2.0 + (latLng.longitude - camera.target.longitude) * xScale()),
                (int) Math.round(height / 2.0 - (latLng.latitude - camera.target.latitude) * yScale()));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(camera.target.latitude - (point.y - height / 2.0) / yScale(),
                camera.target.longitude + (point.x - width / 2.0) / xScale());
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }
}
