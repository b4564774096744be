/*
 * Holds one booking as plain values that the constructor sets once. There are no setters, so a
 * Booking never changes after it is created, and Serializable lets a whole instance be passed or
 * stored through Java serialization.
 */
package com.dorrinix.data;

import java.io.Serializable;

public class Booking implements Serializable {
	
	private String id;
	private String pointOfInterestId;
	private String date;
	private int diners;
	private int state;
	
	public Booking (
			String id,
			String pointOfInterestId,
			String date,
			int diners,
			int state
	) { 
		
		this.id = id;
		this.pointOfInterestId = pointOfInterestId;
		this.date = date;
		this.diners = diners;
		this.state = state;
		
	}
	
	
	public String getId () {
		return id; 
	}
	
	public String getPointOfInterestId () {
		return pointOfInterestId;
	}
	
	public String getDate () {
		return date; 
	}
	
	public int getDiners () {
		return diners;
	}
	
	public int getState () {
		return state;
	}
	
}
