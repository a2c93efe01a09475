/*
 * Holds one global mutable on/off flag, false until code sets it.
 */
package com.elnono.spatial.config;

public class Config {
    public static boolean enabled = false;
}
