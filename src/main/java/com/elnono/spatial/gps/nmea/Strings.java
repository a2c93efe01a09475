/*
 * Treats null, empty and whitespace-only strings alike as blank.
 */
package com.elnono.spatial.gps.nmea;

public class Strings {
    public static boolean isBlank(final String string) {
        return string == null || string.trim().length() == 0;
    }
}
