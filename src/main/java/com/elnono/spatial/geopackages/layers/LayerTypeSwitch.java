/*
 * Declares a final class with no members, so nothing can subclass it.
 */
package com.elnono.spatial.geopackages.layers;

public final class LayerTypeSwitch {
}
