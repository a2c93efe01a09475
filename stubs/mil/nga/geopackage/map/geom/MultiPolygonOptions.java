/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.PolygonOptions;
import java.util.ArrayList;
import java.util.List;

/** The polygons of a multipolygon, with optional style options applied to each when added to a map. */
public class MultiPolygonOptions {
    private List<PolygonOptions> polygonOptions = new ArrayList<>();
    private PolygonOptions options;

    public void add(PolygonOptions polygonOption) { polygonOptions.add(polygonOption); }
    public List<PolygonOptions> getPolygonOptions() { return polygonOptions; }
    public void setPolygonOptions(List<PolygonOptions> polygonOptions) { this.polygonOptions = polygonOptions; }
    public PolygonOptions getOptions() { return options; }
    public void setOptions(PolygonOptions options) { this.options = options; }
}
