package com.dorrinix.data;

import java.io.Serializable;

/**
 * Another guide app: its name, store package name (link), icon, location and list position.
 * Immutable; equals is identity.
 */
public class App implements Serializable {
	
	private String name;
	private String link;
	private String image;
	private double latitude;
	private double longitude;
	private int position;
	
	/**
	 * No argument is checked. Values are stored as given, nulls included, and returned as they
	 * are.
	 */
	public App (
			String name,
			String link,
			String image,
			double latitude,
			double longitude,
			int position
	) {
		
		this.name = name;
		this.link = link;
		this.image = image;
		this.latitude = latitude;
		this.longitude = longitude;
		this.position = position;
		
	}
	
	
	public String getName () {
		return name;
	}
	
	public String getLink () {
		return link;
	}
	
	public String getImage () {
		return image;
	}
	
	public double getLatitude () {
		return latitude;
	}
	
	public double getLongitude () {
		return longitude;
	}
	
	public int getPosition () {
		return position;
	}
	
}
