/*
 * Holds one category's settings as values fixed at construction and read back through getters. It
 * is Serializable, so instances can go through Java serialization. Route extends it, so each field
 * here also describes a route.
 */
package com.dorrinix.data;

import java.io.Serializable;

public class Category implements Serializable {

	private int id;
	private String slug;
	private int parentId;
	private String name;
	private int position;
	private int pointsOrder;
	private String imageName;
	private String iconName;
	private String highlighted;
	private boolean showGallery;
	private boolean hideAll;
	private boolean hideMap;


	/**
	 * Stores each argument as given with no checks, so null strings and any int values pass
	 * through unchanged.
	 */
	public Category (
		int id,
		String slug,
		int parentId,
		String name,
		int position,
		int pointsOrder,
		String imageName,
		String iconName,
		String highlighted,
		boolean showGallery,
		boolean hideAll,
		boolean hideMap
	) {
		this.id = id;
		this.slug = slug;
		this.parentId = parentId;
		this.name = name;
		this.position = position;
		this.pointsOrder = pointsOrder;
		this.imageName = imageName;
		this.iconName = iconName;
		this.highlighted = highlighted;
		this.showGallery = showGallery;
		this.hideAll = hideAll;
		this.hideMap = hideMap;
	}
	
	public int getId () { return id; }
	
	public String getSlug () { return slug; }
	 
	public int getParentId () { return parentId; }

	public String getName () { return name; }

	public int getPosition () { return position; }

	public int getPointsOrder () { return pointsOrder; }

	public String getImageName () { return imageName; }

	public String getIconName () { return iconName; }

	public String getHighlighted () { return highlighted; }

	public boolean getShowGallery () { return showGallery; }
	
	/**
	 * Unlike the other accessors it has no get prefix; it returns the hideAll flag exactly as
	 * passed to the constructor.
	 */
	public boolean hideAll () { return hideAll; }
	
	public boolean hideMap () { return hideMap; }
}
