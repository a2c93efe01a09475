/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.Polyline;
import java.util.ArrayList;
import java.util.List;

/** The polylines of a multilinestring on the map. */
public class MultiPolyline {
    private List<Polyline> polylines = new ArrayList<>();

    public void add(Polyline polyline) { polylines.add(polyline); }
    public List<Polyline> getPolylines() { return polylines; }
    public void setPolylines(List<Polyline> polylines) { this.polylines = polylines; }

    public void remove() {
        for (Polyline polyline : polylines) polyline.remove();
    }
}
