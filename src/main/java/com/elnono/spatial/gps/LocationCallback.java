/*
 * Callback type for location changes and status codes; as written, both method bodies only throw,
 * because throw null raises a NullPointerException.
 */
package com.elnono.spatial.gps;

import android.location.Location;

public class LocationCallback {
	public void onLocationChanged (Location location) {
		throw null;
	}

	public boolean handleStatus(final int status) {
		throw null;
	}
}
