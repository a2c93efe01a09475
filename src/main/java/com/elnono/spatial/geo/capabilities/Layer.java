package com.elnono.spatial.geo.capabilities;

import java.util.ArrayList;

/**
 * name and title start empty, so their getters return null only after a setter was given null.
 */
public class Layer implements java.io.Serializable {
	/**
	 * Public static and not final, so any code can reassign these names.
	 */
	public static String NAME = "Name";
	public static String TITLE = "Title";
	public static String ABSTRACT="Abstract";
	public static String STYLE = "Style";
	public static String CRS = "CRS";
	public static String SRS = "SRS";
	private String name = "";
	private String title= "";
	
	// The SRS value is not kept.
	public void setSrs(String val)
	{
	}
	
	// The styles are not kept.
	public void setStyles(ArrayList<Style> styles) {
	}


	
	public Layer()
	{
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	
}
