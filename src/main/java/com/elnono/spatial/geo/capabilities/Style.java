/*
 * Holds no state: its setters accept a name and title but keep neither.
 */
package com.elnono.spatial.geo.capabilities;

public class Style {
	public static String NAME = "Name";
	public static String TITLE = "Title";
	
	public void setName (String name)
	{}
	
	public void setTitle (String title)
	{
		
	}
	
	public Style()
	{}

	
}
