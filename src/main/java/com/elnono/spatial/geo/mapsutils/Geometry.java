/*
 * Common supertype for map geometries, each naming its kind as a string.
 */
package com.elnono.spatial.geo.mapsutils;

public interface Geometry<T> {
	public String getGeometryType();
}
