/*
 * Location subclass built with a null provider; only subclasses or same-package code can construct
 * it.
 */
package com.elnono.spatial.gps;

import android.location.Location;

public class RTKLocation extends Location {
    protected RTKLocation() {
        super((String) null);
    }
}
