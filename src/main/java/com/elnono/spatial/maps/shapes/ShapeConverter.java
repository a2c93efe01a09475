/*
 * Holds four projection transforms built once in the constructor. Two convert between the layer
 * projection and WGS84; they are left null when there is no projection or it already is WGS84. The
 * other two convert between WGS84 and Web Mercator and are used for simplification. toShape turns
 * points, lines, polygons and their multi forms into LatLng-based option objects wrapped in
 * GoogleMapShape. The reverse methods rebuild simple-feature geometries from drawn polylines and
 * polygons. The static convertShape adds option shapes to a GoogleMap and wraps the resulting map
 * objects; beyond the transforms, an instance keeps only the optional tolerance.
 */
package com.elnono.spatial.maps.shapes;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import mil.nga.geopackage.map.geom.GoogleMapShape;
import mil.nga.geopackage.map.geom.GoogleMapShapeType;
import mil.nga.geopackage.map.geom.MultiLatLng;
import mil.nga.geopackage.map.geom.MultiMarker;
import mil.nga.geopackage.map.geom.MultiPolygonOptions;
import mil.nga.geopackage.map.geom.MultiPolyline;
import mil.nga.geopackage.map.geom.MultiPolylineOptions;
import mil.nga.proj.Projection;
import mil.nga.proj.ProjectionConstants;
import mil.nga.proj.ProjectionFactory;
import mil.nga.sf.Geometry;
import mil.nga.sf.LineString;
import mil.nga.sf.MultiLineString;
import mil.nga.sf.MultiPoint;
import mil.nga.sf.MultiPolygon;
import mil.nga.sf.Point;
import mil.nga.sf.proj.GeometryTransform;
import mil.nga.sf.util.GeometryUtils;

/**
 * Converts between simple-feature geometries in a layer's projection and Google map shapes in
 * WGS84, and adds converted shapes to a map. Without a projection the geometries are taken as
 * WGS84 longitude/latitude.
 */
public class ShapeConverter {

    /**
     * Null when no reprojection is needed; every use checks for null and passes points through
     * unchanged.
     */
    private final GeometryTransform toWgs84;
    private final GeometryTransform fromWgs84;
    private final GeometryTransform toWebMercator;
    private final GeometryTransform fromWebMercator;
    /**
     * Null means no simplification; setTolerance never stores zero or a negative value.
     */
    private Double tolerance;

    public ShapeConverter() {
        this(null);
    }

    public ShapeConverter(Projection projection) {
        Projection wgs84 = ProjectionFactory.getProjection(ProjectionConstants.EPSG_WORLD_GEODETIC_SYSTEM);
        // A projection equal to WGS84 gets no transform, the same as passing null.
        if (projection != null && !projection.equals(wgs84)) {
            toWgs84 = GeometryTransform.create(projection, wgs84);
            fromWgs84 = toWgs84.getInverseTransformation();
        } else {
            toWgs84 = null;
            fromWgs84 = null;
        }
        // Simplification works in metres, so these transforms are built even when the layer has no
        // projection.
        toWebMercator = GeometryTransform.create(wgs84, ProjectionConstants.EPSG_WEB_MERCATOR);
        fromWebMercator = toWebMercator.getInverseTransformation();
    }

    /**
     * Lines and rings are simplified to this distance in metres (Web Mercator) when converted
     * to shapes; 0 or less keeps every point.
     */
    public void setTolerance(double tolerance) {
        this.tolerance = tolerance > 0 ? tolerance : null;
    }

    // ----- geometry -> shape -----

    public GoogleMapShape toShape(Geometry geometry) {
        // Each single geometry type maps to one option object and each multi type to a list of
        // them; any other geometry type throws IllegalArgumentException.
        switch (geometry.getGeometryType()) {
            case POINT:
                // A point becomes a bare LatLng rather than marker options; convertShape later
                // wraps it in a marker with default options.
                return new GoogleMapShape(geometry.getGeometryType(), GoogleMapShapeType.LAT_LNG, toLatLng((Point) geometry));
            case LINESTRING:
                return new GoogleMapShape(geometry.getGeometryType(), GoogleMapShapeType.POLYLINE_OPTIONS, toPolylineOptions((LineString) geometry));
            case POLYGON:
                return new GoogleMapShape(geometry.getGeometryType(), GoogleMapShapeType.POLYGON_OPTIONS, toPolygonOptions((mil.nga.sf.Polygon) geometry));
            case MULTIPOINT: {
                MultiLatLng multi = new MultiLatLng();
                for (Point point : ((MultiPoint) geometry).getPoints()) {
                    multi.add(toLatLng(point));
                }
                return new GoogleMapShape(geometry.getGeometryType(), GoogleMapShapeType.MULTI_LAT_LNG, multi);
            }
            case MULTILINESTRING: {
                MultiPolylineOptions multi = new MultiPolylineOptions();
                for (LineString line : ((MultiLineString) geometry).getLineStrings()) {
                    multi.add(toPolylineOptions(line));
                }
                return new GoogleMapShape(geometry.getGeometryType(), GoogleMapShapeType.MULTI_POLYLINE_OPTIONS, multi);
            }
            case MULTIPOLYGON: {
                MultiPolygonOptions multi = new MultiPolygonOptions();
                for (mil.nga.sf.Polygon polygon : ((MultiPolygon) geometry).getPolygons()) {
                    multi.add(toPolygonOptions(polygon));
                }
                return new GoogleMapShape(geometry.getGeometryType(), GoogleMapShapeType.MULTI_POLYGON_OPTIONS, multi);
            }
            default:
                throw new IllegalArgumentException("Unsupported geometry type: " + geometry.getGeometryType());
        }
    }

    /** Same as {@link #toShape}. */
    public GoogleMapShape convert(Geometry geometry) {
        return toShape(geometry);
    }

    /** Same as {@link #toShape}. */
    public GoogleMapShape toGoogleMapShape(Geometry geometry) {
        return toShape(geometry);
    }

    private LatLng toLatLng(Point point) {
        Point wgs = toWgs84 != null ? toWgs84.transform(point) : point;
        // Simple-feature points hold longitude in x and latitude in y, while LatLng takes latitude
        // first.
        return new LatLng(wgs.getY(), wgs.getX());
    }

    private List<LatLng> toLatLngs(List<Point> points) {
        List<Point> wgs = toWgs84 != null ? toWgs84.transform(points) : points;
        // Only lines with more than two points are simplified: the points are projected to Web
        // Mercator, thinned to the tolerance and projected back to degrees.
        if (tolerance != null && wgs.size() > 2) {
            wgs = fromWebMercator.transform(GeometryUtils.simplifyPoints(toWebMercator.transform(wgs), tolerance));
        }
        List<LatLng> latLngs = new ArrayList<>();
        for (Point p : wgs) {
            latLngs.add(new LatLng(p.getY(), p.getX()));
        }
        return latLngs;
    }

    /** A ring without its closing point (a map polygon closes itself). */
    private List<LatLng> toRing(LineString ring) {
        List<LatLng> latLngs = toLatLngs(ring.getPoints());
        // Example: ring A,B,C,A becomes A,B,C; an open list such as A,B,C is left as is.
        if (latLngs.size() > 1 && latLngs.get(0).equals(latLngs.get(latLngs.size() - 1))) {
            latLngs.remove(latLngs.size() - 1);
        }
        return latLngs;
    }

    private PolylineOptions toPolylineOptions(LineString line) {
        return new PolylineOptions().addAll(toLatLngs(line.getPoints()));
    }

    private PolygonOptions toPolygonOptions(mil.nga.sf.Polygon polygon) {
        PolygonOptions options = new PolygonOptions();
        List<LineString> rings = polygon.getRings();
        // The first ring is the outer boundary and every later ring becomes a hole; a polygon with
        // no rings yields empty options.
        if (!rings.isEmpty()) {
            options.addAll(toRing(rings.get(0)));
            for (int i = 1; i < rings.size(); i++) {
                options.addHole(toRing(rings.get(i)));
            }
        }
        return options;
    }

    // ----- map shapes -> geometry -----

    private Point toPoint(LatLng latLng) {
        // Reverses toLatLng: longitude becomes x, and the point is projected back into the layer
        // projection when one is set.
        Point point = new Point(latLng.longitude, latLng.latitude);
        return fromWgs84 != null ? fromWgs84.transform(point) : point;
    }

    private LineString toLineString(List<LatLng> latLngs, boolean closed) {
        LineString line = new LineString();
        for (LatLng latLng : latLngs) {
            line.addPoint(toPoint(latLng));
        }
        // Closes rings: a drawn polygon A,B,C gets A appended to give A,B,C,A, while an already
        // closed list or an open polyline is left alone; numPoints() > 0 also keeps get(0) from
        // running on an empty list.
        if (closed && line.numPoints() > 0 && !latLngs.get(0).equals(latLngs.get(latLngs.size() - 1))) {
            line.addPoint(toPoint(latLngs.get(0)));
        }
        return line;
    }

    public LineString toLineString(Polyline polyline) {
        return toLineString(polyline.getPoints(), false);
    }

    public MultiLineString toMultiLineString(List<Polyline> polylines) {
        MultiLineString multi = new MultiLineString();
        for (Polyline polyline : polylines) {
            multi.addLineString(toLineString(polyline));
        }
        return multi;
    }

    /** The map polygon with its holes as a simple-feature polygon with closed rings. */
    public mil.nga.sf.Polygon toSfPolygon(Polygon polygon) {
        mil.nga.sf.Polygon result = new mil.nga.sf.Polygon();
        // The outer ring is added even when it is empty, while empty holes are skipped.
        result.addRing(toLineString(polygon.getPoints(), true));
        for (List<LatLng> hole : polygon.getHoles()) {
            if (!hole.isEmpty()) {
                result.addRing(toLineString(hole, true));
            }
        }
        return result;
    }

    public MultiPolygon toMultiPolygon(List<Polygon> polygons) {
        MultiPolygon multi = new MultiPolygon();
        for (Polygon polygon : polygons) {
            multi.addPolygon(toSfPolygon(polygon));
        }
        return multi;
    }

    // ----- adding to a map -----

    /**
     * Adds the shape's options to the map and returns the shape of the map objects made
     * (LAT_LNG and MARKER_OPTIONS give MARKER, MULTI_LAT_LNG gives MULTI_MARKER, and so on).
     * Shapes already on a map are returned unchanged. The style options of a multi shape are
     * applied to each part.
     */
    public static GoogleMapShape convertShape(GoogleMap map, GoogleMapShape shape) {
        Object object = shape.getShape();
        switch (shape.getShapeType()) {
            case LAT_LNG:
                // A bare LatLng becomes a marker with default options at that position.
                return new GoogleMapShape(shape.getGeometryType(), GoogleMapShapeType.MARKER,
                        map.addMarker(new MarkerOptions().position((LatLng) object)));
            case MARKER_OPTIONS:
                return new GoogleMapShape(shape.getGeometryType(), GoogleMapShapeType.MARKER,
                        map.addMarker((MarkerOptions) object));
            case POLYLINE_OPTIONS:
                return new GoogleMapShape(shape.getGeometryType(), GoogleMapShapeType.POLYLINE,
                        map.addPolyline((PolylineOptions) object));
            case POLYGON_OPTIONS:
                return new GoogleMapShape(shape.getGeometryType(), GoogleMapShapeType.POLYGON,
                        map.addPolygon((PolygonOptions) object));
            case MULTI_LAT_LNG: {
                MultiLatLng multiLatLng = (MultiLatLng) object;
                MultiMarker markers = new MultiMarker();
                for (LatLng latLng : multiLatLng.getLatLngs()) {
                    MarkerOptions options = new MarkerOptions().position(latLng);
                    // The multi shape's marker options, when set, supply the style; their position
                    // is not used, so each marker keeps its own point.
                    MarkerOptions style = multiLatLng.getMarkerOptions();
                    if (style != null) {
                        options.icon(style.getIcon()).title(style.getTitle()).snippet(style.getSnippet())
                                .draggable(style.isDraggable()).visible(style.isVisible())
                                .rotation(style.getRotation()).zIndex(style.getZIndex());
                    }
                    markers.add(map.addMarker(options));
                }
                return new GoogleMapShape(shape.getGeometryType(), GoogleMapShapeType.MULTI_MARKER, markers);
            }
            case MULTI_POLYLINE_OPTIONS: {
                MultiPolylineOptions multi = (MultiPolylineOptions) object;
                MultiPolyline polylines = new MultiPolyline();
                PolylineOptions style = multi.getOptions();
                for (PolylineOptions part : multi.getPolylineOptions()) {
                    PolylineOptions options = part;
                    if (style != null) {
                        // With a shared style, a new options object is built for each part from
                        // that part's points, so the shared style replaces the part's own; without
                        // a shared style the part is added as it is.
                        options = new PolylineOptions().addAll(part.getPoints()).color(style.getColor())
                                .width(style.getWidth()).zIndex(style.getZIndex())
                                .visible(style.isVisible()).clickable(style.isClickable());
                    }
                    polylines.add(map.addPolyline(options));
                }
                return new GoogleMapShape(shape.getGeometryType(), GoogleMapShapeType.MULTI_POLYLINE, polylines);
            }
            case MULTI_POLYGON_OPTIONS: {
                MultiPolygonOptions multi = (MultiPolygonOptions) object;
                mil.nga.geopackage.map.geom.MultiPolygon polygons = new mil.nga.geopackage.map.geom.MultiPolygon();
                PolygonOptions style = multi.getOptions();
                for (PolygonOptions part : multi.getPolygonOptions()) {
                    PolygonOptions options = part;
                    if (style != null) {
                        options = new PolygonOptions().addAll(part.getPoints()).fillColor(style.getFillColor())
                                .strokeColor(style.getStrokeColor()).strokeWidth(style.getStrokeWidth())
                                .zIndex(style.getZIndex()).visible(style.isVisible()).clickable(style.isClickable());
                        // The new options were built from the outline points only, so the part's
                        // holes are copied over explicitly.
                        for (List<LatLng> hole : part.getHoles()) {
                            options.addHole(hole);
                        }
                    }
                    polygons.add(map.addPolygon(options));
                }
                return new GoogleMapShape(shape.getGeometryType(), GoogleMapShapeType.MULTI_POLYGON, polygons);
            }
            default:
                // Shapes that are already map objects, and any other shape type, are returned
                // without touching the map.
                return shape;
        }
    }
}
