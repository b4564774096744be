// Stand-in for the Google Play services maps library, written for this project (not the vendor's code).
package com.google.android.gms.maps.model;

public class GroundOverlayOptions {
    private LatLngBounds bounds;
    private BitmapDescriptor image;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public BitmapDescriptor getImage() {
        return image;
    }
}
