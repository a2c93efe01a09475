/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.geom;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;
import mil.nga.geopackage.BoundingBox;
import mil.nga.sf.GeometryType;

/** A geometry's map shape: the geometry type, what kind of shape object it is, and the object. */
public class GoogleMapShape {
    private GeometryType geometryType;
    private GoogleMapShapeType shapeType;
    private Object shape;

    public GoogleMapShape(GeometryType geometryType, GoogleMapShapeType shapeType, Object shape) {
        this.geometryType = geometryType;
        this.shapeType = shapeType;
        this.shape = shape;
    }

    public GeometryType getGeometryType() { return geometryType; }
    public void setGeometryType(GeometryType geometryType) { this.geometryType = geometryType; }
    public GoogleMapShapeType getShapeType() { return shapeType; }
    public void setShapeType(GoogleMapShapeType shapeType) { this.shapeType = shapeType; }
    public Object getShape() { return shape; }
    public void setShape(Object shape) { this.shape = shape; }

    /** Removes the shape's objects from the map; options not added to a map have nothing to remove. */
    public void remove() {
        switch (shapeType) {
            case MARKER: ((Marker) shape).remove(); break;
            case POLYLINE: ((Polyline) shape).remove(); break;
            case POLYGON: ((Polygon) shape).remove(); break;
            case MULTI_MARKER: ((MultiMarker) shape).remove(); break;
            case MULTI_POLYLINE: ((MultiPolyline) shape).remove(); break;
            case MULTI_POLYGON: ((MultiPolygon) shape).remove(); break;
            default: break;
        }
    }

    /** Every coordinate of the shape. */
    public List<LatLng> latLngs() {
        List<LatLng> points = new ArrayList<>();
        switch (shapeType) {
            case LAT_LNG: points.add((LatLng) shape); break;
            case MARKER_OPTIONS: points.add(((MarkerOptions) shape).getPosition()); break;
            case MARKER: points.add(((Marker) shape).getPosition()); break;
            case POLYLINE_OPTIONS: points.addAll(((PolylineOptions) shape).getPoints()); break;
            case POLYLINE: points.addAll(((Polyline) shape).getPoints()); break;
            case POLYGON_OPTIONS: points.addAll(((PolygonOptions) shape).getPoints()); break;
            case POLYGON: points.addAll(((Polygon) shape).getPoints()); break;
            case MULTI_LAT_LNG: points.addAll(((MultiLatLng) shape).getLatLngs()); break;
            case MULTI_MARKER:
                for (Marker m : ((MultiMarker) shape).getMarkers()) points.add(m.getPosition());
                break;
            case MULTI_POLYLINE_OPTIONS:
                for (PolylineOptions p : ((MultiPolylineOptions) shape).getPolylineOptions()) points.addAll(p.getPoints());
                break;
            case MULTI_POLYLINE:
                for (Polyline p : ((MultiPolyline) shape).getPolylines()) points.addAll(p.getPoints());
                break;
            case MULTI_POLYGON_OPTIONS:
                for (PolygonOptions p : ((MultiPolygonOptions) shape).getPolygonOptions()) points.addAll(p.getPoints());
                break;
            case MULTI_POLYGON:
                for (Polygon p : ((MultiPolygon) shape).getPolygons()) points.addAll(p.getPoints());
                break;
            default: break;
        }
        return points;
    }

    /** Grows the WGS84 bounding box (degrees) in place to take in the shape's coordinates. */
    public void expandBoundingBox(BoundingBox boundingBox) {
        for (LatLng p : latLngs()) {
            boundingBox.setMinLongitude(Math.min(boundingBox.getMinLongitude(), p.longitude));
            boundingBox.setMaxLongitude(Math.max(boundingBox.getMaxLongitude(), p.longitude));
            boundingBox.setMinLatitude(Math.min(boundingBox.getMinLatitude(), p.latitude));
            boundingBox.setMaxLatitude(Math.max(boundingBox.getMaxLatitude(), p.latitude));
        }
    }

    /** The WGS84 bounding box of the shape's coordinates (degrees), or null when it has none. */
    public BoundingBox boundingBox() {
        List<LatLng> points = latLngs();
        // An empty shape gives null in this stub, unlike the geopackage-android-map library, whose
        // boundingBox starts from a box with minimums of Double.MAX_VALUE and maximums of
        // -Double.MAX_VALUE, expands it with the shape and returns it, so an empty shape there
        // yields that inverted box instead of null.
        if (points.isEmpty()) {
            return null;
        }
        double minLon = Double.MAX_VALUE, minLat = Double.MAX_VALUE;
        double maxLon = -Double.MAX_VALUE, maxLat = -Double.MAX_VALUE;
        for (LatLng p : points) {
            minLon = Math.min(minLon, p.longitude);
            maxLon = Math.max(maxLon, p.longitude);
            minLat = Math.min(minLat, p.latitude);
            maxLat = Math.max(maxLat, p.latitude);
        }
        return new BoundingBox(minLon, minLat, maxLon, maxLat);
    }
}
