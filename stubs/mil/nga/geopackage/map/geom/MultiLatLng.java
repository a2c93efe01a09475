/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

/** The points of a multipoint, with the marker options used when they are added to a map. */
public class MultiLatLng {
    private List<LatLng> latLngs = new ArrayList<>();
    private MarkerOptions markerOptions;

    public void add(LatLng latLng) { latLngs.add(latLng); }
    public List<LatLng> getLatLngs() { return latLngs; }
    public void setLatLngs(List<LatLng> latLngs) { this.latLngs = latLngs; }
    public MarkerOptions getMarkerOptions() { return markerOptions; }
    public void setMarkerOptions(MarkerOptions markerOptions) { this.markerOptions = markerOptions; }
}
