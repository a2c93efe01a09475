/*
 * Exposes a polygon as an outer LatLng boundary plus a list of inner LatLng boundaries.
 */
package com.elnono.spatial.geo.mapsutils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface DataPolygon<T> extends Geometry {
	public List<LatLng> getOuterBoundaryCoordinates();
	public List<List<LatLng>> getInnerBoundaryCoordinates();
}
