// Stand-in for the Google Play services maps library, written for this project (not the vendor's code).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdate {
    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    // A bounds update centres on the bounds and takes the largest zoom (2 to 21) that fits them inside the padding.
    CameraPosition resolve(int width, int height) {
        if (position != null) return position;
        double cos = Math.cos(Math.toRadians(bounds.getCenter().latitude));
        double w = Math.max(1, width - 2 * padding);
        double h = Math.max(1, height - 2 * padding);
        double pixelsPerDegree = Math.min(w / (bounds.northeast.longitude - bounds.southwest.longitude),
                h * cos / (bounds.northeast.latitude - bounds.southwest.latitude));
        double zoom = Math.log(pixelsPerDegree / Projection.pixelsPerDegree(0)) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)));
    }
}
