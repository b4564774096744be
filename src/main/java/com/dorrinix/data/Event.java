/*
 * Carries one event's details, all as strings, fixed by the constructor and read back through
 * getters. Serializable lets whole instances be written or passed with Java serialization. Links
 * to a category and a point of interest are held as string ids, not as object references.
 */
package com.dorrinix.data;

import java.io.Serializable;

public class Event implements Serializable {
	
	private String id;
	private String name;
	private String categoryId;
	private String categoryName;
	private String pointOfInterestId;
	private String description;
	private String web;
	private String mail;
	private String facebook;
	private String twitter;
	private String dateStart;
	private String dateEnd;
	private String photo;
	
	
	/**
	 * Takes thirteen strings in a fixed order and stores each one unchanged, with no parsing or
	 * validation. Callers must keep exactly this order: swapping two arguments, such as dateStart
	 * and dateEnd, still compiles.
	 */
	public Event (
			String id,
			String name,
			String categoryId,
			String categoryName,
			String pointOfInterestId,
			String description,
			String web,
			String mail,
			String facebook,
			String twitter,
			String dateStart,
			String dateEnd,
			String photo
	) {
		
		this.id = id;
		this.name = name;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.pointOfInterestId = pointOfInterestId;
		this.description = description;
		this.web = web;
		this.mail = mail;
		this.facebook = facebook;
		this.twitter = twitter;
		this.dateStart = dateStart;
		this.dateEnd = dateEnd;
		this.photo = photo;
		
	}
	
	
	public String getId () {
		return id; 
	}
	
	public String getName () {
		return name;
	}
	
	public String getCategoryId () {
		return categoryId;
	}
	
	public String getCategoryName () {
		return categoryName;
	}
	
	public String getPointOfInterestId () {
		return pointOfInterestId;
	}
	
	public String getDescription () {
		return description;
	}
	
	public String getWeb () {
		return web;
	}
	
	public String getMail () {
		return mail;
	}
	
	public String getFacebook () {
		return facebook;
	}
	
	public String getTwitter () {
		return twitter;
	}
	
	public String getDateStart () {
		return dateStart;
	}
	
	public String getDateEnd () {
		return dateEnd;
	}
	
	public String getPhoto () {
		return photo;
	}
	
	
}
