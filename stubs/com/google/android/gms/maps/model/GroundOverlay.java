// Stand-in for the Google Play services maps library, written for this project (not the vendor's code).
package com.google.android.gms.maps.model;

public class GroundOverlay {
    private final LatLngBounds bounds;
    private final BitmapDescriptor image;

    public GroundOverlay(GroundOverlayOptions options) {
        bounds = options.getBounds();
        image = options.getImage();
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }
}
