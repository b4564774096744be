/*
 * Gives every map marker the same inflated layout as its whole info window, so the contents
 * callback returns nothing.
 */
package com.dorrinix.util;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.dorrinix.R;

public class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private LayoutInflater layoutInflater;
    
    public InfoWindowAdapter(LayoutInflater layoutInflater) {
    	
    	this.layoutInflater = layoutInflater;
    }

    @Override
    @SuppressLint("InflateParams")
    public View getInfoWindow(Marker marker) {
        
    	// Inflated with no parent, so the root's layout parameters are not applied; the lint
    	// annotation silences that warning.
    	return layoutInflater.inflate(R.layout.layout_info_window, null);
    }

    @Override
    public View getInfoContents(Marker marker) {
        
    	return null;
    }
}
