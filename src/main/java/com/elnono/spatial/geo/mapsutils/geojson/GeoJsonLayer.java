/*
 * Parses a GeoJSON object into features once, at construction, and draws them on a GoogleMap on
 * each addLayerToMap. Points become markers, lines become polylines, and polygons become filled
 * shapes with holes. Each multi geometry expands into one map object per member. Every map object
 * added is kept in a list, so removeLayerFromMap can take all of them off again. The default
 * styles are read at drawing time, so style changes take effect on the next addLayerToMap.
 */
package com.elnono.spatial.geo.mapsutils.geojson;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the features of a GeoJSON object (WGS 84 longitude/latitude) on a map with the layer's
 * default point, line and polygon styles.
 */
public class GeoJsonLayer {
    private final GoogleMap map;
    private final String layerId;
    private final List<GeoJsonFeature> features;
    private final GeoJsonPointStyle defaultPointStyle = new GeoJsonPointStyle();
    private final GeoJsonLineStringStyle defaultLineStringStyle = new GeoJsonLineStringStyle();
    private final GeoJsonPolygonStyle defaultPolygonStyle = new GeoJsonPolygonStyle();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();

    public GeoJsonLayer(GoogleMap map, JSONObject geoJsonFile, String layerId) {
        if (geoJsonFile == null) {
            throw new IllegalArgumentException("GeoJSON file cannot be null");
        }
        this.map = map;
        this.layerId = layerId;
        // Unreadable features are skipped inside the parser, so the layer may hold fewer features
        // than the object, or none.
        this.features = new GeoJsonParser(geoJsonFile, layerId).getFeatures();
    }

    public String getLayerId() {
        return layerId;
    }

    public GeoJsonPointStyle getDefaultPointStyle() {
        return defaultPointStyle;
    }

    public GeoJsonLineStringStyle getDefaultLineStringStyle() {
        return defaultLineStringStyle;
    }

    public GeoJsonPolygonStyle getDefaultPolygonStyle() {
        return defaultPolygonStyle;
    }

    /**
     * Adds every feature's geometry to the map at the given z-index; a layer already on the map is
     * removed first.
     */
    public void addLayerToMap(int zIndex) {
        // Removing first makes a repeated add replace the drawn objects instead of drawing them
        // twice.
        removeLayerFromMap();
        for (GeoJsonFeature feature : features) {
            // Features without a geometry are kept by the parser but have nothing to draw.
            if (feature.hasGeometry()) {
                addGeometry(feature.getGeometry(), zIndex);
            }
        }
    }

    public void removeLayerFromMap() {
        for (Marker marker : markers) {
            marker.remove();
        }
        for (Polyline polyline : polylines) {
            polyline.remove();
        }
        for (Polygon polygon : polygons) {
            polygon.remove();
        }
        // Cleared so that a second removal, or the removal inside the next add, finds nothing left
        // to remove.
        markers.clear();
        polylines.clear();
        polygons.clear();
    }

    /**
     * Multi geometries draw each member as a separate map object at the same z-index; any other
     * geometry type draws nothing.
     */
    private void addGeometry(GeoJsonGeometry geometry, int zIndex) {
        if (geometry instanceof GeoJsonPoint) {
            addPoint((GeoJsonPoint) geometry, zIndex);
        } else if (geometry instanceof GeoJsonMultiPoint) {
            for (GeoJsonPoint point : ((GeoJsonMultiPoint) geometry).getPoints()) {
                addPoint(point, zIndex);
            }
        } else if (geometry instanceof GeoJsonLineString) {
            addLineString((GeoJsonLineString) geometry, zIndex);
        } else if (geometry instanceof GeoJsonMultiLineString) {
            for (GeoJsonLineString line : ((GeoJsonMultiLineString) geometry).getLineStrings()) {
                addLineString(line, zIndex);
            }
        } else if (geometry instanceof GeoJsonPolygon) {
            addPolygon((GeoJsonPolygon) geometry, zIndex);
        } else if (geometry instanceof GeoJsonMultiPolygon) {
            for (GeoJsonPolygon polygon : ((GeoJsonMultiPolygon) geometry).getPolygons()) {
                addPolygon(polygon, zIndex);
            }
        }
    }

    private void addPoint(GeoJsonPoint point, int zIndex) {
        GeoJsonCoordinate c = point.getCoordinates();
        MarkerOptions options = defaultPointStyle.toMarkerOptions()
                .position(new LatLng(c.getY(), c.getX()))
                .zIndex(zIndex);
        Marker marker = map.addMarker(options);
        // Only objects the map returned are tracked for removal.
        if (marker != null) markers.add(marker);
    }

    private void addLineString(GeoJsonLineString line, int zIndex) {
        PolylineOptions options = defaultLineStringStyle.toPolylineOptions()
                .addAll(GeoJsonPolygon.toLatLngs(line.getCoordinates()))
                .zIndex(zIndex);
        Polyline polyline = map.addPolyline(options);
        if (polyline != null) polylines.add(polyline);
    }

    private void addPolygon(GeoJsonPolygon polygon, int zIndex) {
        // A polygon with no rings has no outer boundary to draw, so it is skipped.
        if (polygon.getCoordinates().isEmpty()) return;
        PolygonOptions options = defaultPolygonStyle.toPolygonOptions()
                .addAll(polygon.getOuterBoundaryCoordinates())
                .zIndex(zIndex);
        // Each inner boundary becomes a hole cut out of the outer one.
        for (List<LatLng> hole : polygon.getInnerBoundaryCoordinates()) {
            options.addHole(hole);
        }
        Polygon added = map.addPolygon(options);
        if (added != null) polygons.add(added);
    }
}
