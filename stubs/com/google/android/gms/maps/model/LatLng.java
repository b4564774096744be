// Stand-in for the Google Play services maps library, written for this project (not the vendor's code).
package com.google.android.gms.maps.model;

public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        // Nothing is clamped or wrapped here, unlike the library.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
