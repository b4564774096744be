/*
 * Holds one point of interest: its identity, category link, contact and promotion texts, map
 * position and whether it can be booked. All values are set by the constructor and read back
 * through getters. Unlike Booking, Category and Event, it doesn't implement Serializable.
 */
package com.dorrinix.data;

public class PointOfInterest {

	/**
	 * This id is numeric, while Booking and Event refer to points of interest through String ids.
	 */
	private int id;
	private String slug;
	private int categoryId;
	private String name;
	private int orderNumber;
	private String description;
	private String address;
	private String phone;
	private String email;
	private String website;
	private String facebook;
	private String twitter;
	private String schedule;
	private String prices;
	private String others;
	private String promoTitle;
	private String promoText;
	private String promoImage;
	/**
	 * Latitude and longitude are single-precision floats, so a value near 100 degrees is stored in
	 * steps of about 0.0000076 degrees, which is under a metre on the ground.
	 */
	private float latitude;
	private float longitude;
	private boolean bookable;

	
	/**
	 * Takes 21 arguments and stores each as given with no checks. Because many String parameters
	 * sit next to each other, a call that mixes up their order still compiles.
	 */
	public PointOfInterest (
		int id,
		String slug,
		int categoryId,
		String name,
		int orderNumber,
		String description,
		String address,
		String phone,
		String email,
		String website,
		String facebook,
		String twitter,
		String schedule,
		String prices,
		String others,
		String promoTitle,
		String promoText,
		String promoImage,
		float latitude,
		float longitude,
		boolean bookable
	) {
		
		this.id = id;
		this.slug = slug;
		this.categoryId = categoryId;
		this.name = name;
		this.orderNumber = orderNumber;
		this.description = description;
		this.address = address;
		this.phone = phone;
		this.email = email;
		this.website = website;
		this.facebook = facebook;
		this.twitter = twitter;
		this.schedule = schedule;
		this.prices = prices;
		this.others = others;
		this.promoTitle = promoTitle;
		this.promoText = promoText;
		this.promoImage = promoImage;
		this.latitude = latitude;
		this.longitude = longitude;
		this.bookable = bookable;
		
	}
	
	public int getId () { return this.id; }

	public String getSlug () { return this.slug; }

	public int getCategoryId () { return this.categoryId; }

	public String getName () { return this.name; }

	public int getOrderNumber () { return this.orderNumber; }

	public String getDescription () { return this.description; }

	public String getAddress () { return this.address; }

	public String getPhone () { return this.phone; }

	public String getEmail () { return this.email; }

	public String getWebsite () { return this.website; }

	public String getFacebook () { return this.facebook; }

	public String getTwitter () { return this.twitter; }

	public String getSchedule () { return this.schedule; }

	public String getPrices () { return this.prices; }

	public String getOthers () { return this.others; }

	public String getPromoTitle () { return this.promoTitle; }

	public String getPromoText () { return this.promoText; }

	public String getPromoImage () { return this.promoImage; }

	public float getLatitude () { return this.latitude; }

	public float getLongitude () { return this.longitude; }
	
	/**
	 * This boolean accessor uses the is prefix and returns the flag passed to the constructor.
	 */
	public boolean isBookable () { return this.bookable; }
	
}
