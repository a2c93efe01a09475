package com.elnono.spatial.geo.mapsutils.kml;

import java.util.ArrayList;
import java.util.List;

/**
 * A KML Document or Folder: the placemarks directly in it and its nested containers.
 */
public class KmlContainer {
    private final List<KmlPlacemark> placemarks = new ArrayList<>();
    private final List<KmlContainer> containers = new ArrayList<>();

    public List<KmlPlacemark> getPlacemarks() {
        return placemarks;
    }

    public List<KmlContainer> getContainers() {
        return containers;
    }
}
