/*
 * Passes the tapped marker's title to the navigation fragment's showPointOfInterest.
 */
package com.dorrinix.util.listeners;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.dorrinix.NavigationFragment;

public class GoogleMapPointOfInterestSelectorClickListener implements GoogleMap.OnMarkerClickListener {
    private NavigationFragment navigationFragment;

    public GoogleMapPointOfInterestSelectorClickListener(NavigationFragment navigationFragment) {
        this.navigationFragment = navigationFragment;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        navigationFragment.showPointOfInterest(marker.getTitle(), -1, -1, false, true);
        // Returning false lets the map also run its default marker behaviour, such as centring and
        // opening the info window.
        return false;
    }
}
