/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.Marker;
import java.util.ArrayList;
import java.util.List;

/** The markers of a multipoint on the map. */
public class MultiMarker {
    private List<Marker> markers = new ArrayList<>();

    public void add(Marker marker) { markers.add(marker); }
    public List<Marker> getMarkers() { return markers; }
    public void setMarkers(List<Marker> markers) { this.markers = markers; }

    public void remove() {
        for (Marker marker : markers) marker.remove();
    }
}
