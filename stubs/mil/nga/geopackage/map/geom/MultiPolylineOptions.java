/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

/** The lines of a multilinestring, with optional style options applied to each when added to a map. */
public class MultiPolylineOptions {
    private List<PolylineOptions> polylineOptions = new ArrayList<>();
    private PolylineOptions options;

    public void add(PolylineOptions polylineOption) { polylineOptions.add(polylineOption); }
    public List<PolylineOptions> getPolylineOptions() { return polylineOptions; }
    public void setPolylineOptions(List<PolylineOptions> polylineOptions) { this.polylineOptions = polylineOptions; }
    public PolylineOptions getOptions() { return options; }
    public void setOptions(PolylineOptions options) { this.options = options; }
}
