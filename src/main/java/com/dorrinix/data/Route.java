/*
 * A Category whose inherited settings are fixed, plus an ordered list of point-of-interest ids and
 * a path made of string-to-double maps.
 */
package com.dorrinix.data;

import java.util.ArrayList;
import java.util.HashMap;

public class Route extends Category {


    private ArrayList<String> pointsOfInterestIds;
    private ArrayList<HashMap<String, Double>> path;

    
    public Route (
    		int id,
    		int parentId, 
    		String name,
    		int order,
    		ArrayList<String> pointsOfInterestIds,
    		ArrayList<HashMap<String, Double>> path
    ) {
    	// Routes have no slug, images or highlight, and use points order 2
    	super(id, "", parentId, name, order, 2, "", "", "", false, false, false);
    	
    	// Both lists are copied shallowly, so later changes to the caller's lists don't reach the
    	// route, but the HashMaps inside path are shared. Passing a null list throws
    	// NullPointerException.
    	this.pointsOfInterestIds = new ArrayList<String>(pointsOfInterestIds);
    	this.path = new ArrayList<HashMap<String, Double>>(path);
    	

    }
    
    public ArrayList<String> getPointsOfInterestIds () { return this.pointsOfInterestIds; }
    
    public ArrayList<HashMap<String, Double>> getPath () { return this.path; }
}
