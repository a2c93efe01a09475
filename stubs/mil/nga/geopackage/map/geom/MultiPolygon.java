/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.Polygon;
import java.util.ArrayList;
import java.util.List;

/** The polygons of a multipolygon on the map. */
public class MultiPolygon {
    private List<Polygon> polygons = new ArrayList<>();

    public void add(Polygon polygon) { polygons.add(polygon); }
    public List<Polygon> getPolygons() { return polygons; }
    public void setPolygons(List<Polygon> polygons) { this.polygons = polygons; }

    public void remove() {
        for (Polygon polygon : polygons) polygon.remove();
    }
}
