/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.geom;

/** What the shape object of a GoogleMapShape is: map options not yet added, or objects on the map. */
public enum GoogleMapShapeType {
    LAT_LNG,
    MARKER_OPTIONS,
    POLYLINE_OPTIONS,
    POLYGON_OPTIONS,
    MULTI_LAT_LNG,
    MULTI_POLYLINE_OPTIONS,
    MULTI_POLYGON_OPTIONS,
    MARKER,
    POLYLINE,
    POLYGON,
    MULTI_MARKER,
    MULTI_POLYLINE,
    MULTI_POLYGON
}
