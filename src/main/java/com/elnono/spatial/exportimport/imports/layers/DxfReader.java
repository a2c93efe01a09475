package com.elnono.spatial.exportimport.imports.layers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import mil.nga.sf.geojson.Feature;
import mil.nga.sf.geojson.FeatureCollection;
import mil.nga.sf.geojson.Geometry;
import mil.nga.sf.geojson.LineString;
import mil.nga.sf.geojson.MultiPoint;
import mil.nga.sf.geojson.Point;
import mil.nga.sf.geojson.Polygon;
import mil.nga.sf.geojson.Position;

/**
 * Turns the ENTITIES section of a text DXF file into GeoJSON geometries. The file is read as pairs
 * of lines: a group code, then its value. Codes are matched with contains(), so each test also
 * checks the value or excludes a longer code. skipNextRead keeps its value across calls and
 * across files; readVertices sets polylineMode afresh for each POLYLINE.
 */
class DxfReader {
    // when set, the ENTITIES loop reuses the last pair instead of reading a new one
    private static boolean skipNextRead = false;
    // 1: a POLYLINE becomes a LineString, 2: it becomes a Polygon
    private static int polylineMode = 1;
    // enough characters for one group code and value pair
    private static final int PAIR_LIMIT = 4096;

    /**
     * Returns null if opening, decoding or parsing throws anywhere, including a number format
     * error inside a LINE entity.
     */
    public static FeatureCollection readFile(File file) {
        String dxfEncoding = "";
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
            // No charset was given to this reader, so this is the platform default, which the
            // second reader then names explicitly.
            dxfEncoding = isr.getEncoding();
            isr.close();

            fis.close();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), dxfEncoding))) {
                return readFeatures(in);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Always returns a collection, which is empty when no ENTITIES section is found. Pairs outside
     * ENTITIES are skipped two lines at a time, and a trailing odd line ends the loop.
     */
    public static FeatureCollection readFeatures(BufferedReader in) throws IOException {
        String text = null;
        String lineText = null;


        List<Geometry> geometries = new ArrayList<>();

        while ((text = in.readLine()) != null && (lineText = in.readLine()) != null) {
            Log.e("SECTION TOP 0", text + "||||" + lineText);

            if (text.contains("0") && lineText.equals("SECTION")) {
                // The pair after "0/SECTION" holds the section name under code 2; only ENTITIES is
                // parsed.
                text = in.readLine();
                lineText = in.readLine();
                if (text.contains("2") && lineText.equals("ENTITIES")) {

                    Log.e("SECTION TOP 1", text + "||||" + lineText);
                    while (skipNextRead || (text = in.readLine()) != null && (lineText = in.readLine()) != null) {
                        skipNextRead = false;
                        Log.e("SECTION TOP 1", text + "||||" + lineText);
                        if (text.contains("0") && lineText.equals("ENDSEC")) {
                            System.out.println("end of Entities");
                            break;
                        }
                        // Each reader below advances the same stream itself. This loop resumes
                        // with the pair that follows wherever the reader stopped.
                        if (text.contains("0") && lineText.equals("LINE")) {
                            LineString ls = readLineEntity(in);
                            if (ls != null) {
                                geometries.add(ls);
                            }
                        }
                        if (text.contains("0") && lineText.equals("LWPOLYLINE")) {
                            LineString ls = readLwPolyline(in);
                            if (ls != null) {
                                geometries.add(ls);
                            }
                        }

                        if (text.contains("0") && lineText.equals("POINT")) {
                            MultiPoint pt = readPointEntity(in);
                            if (pt != null) {
                                geometries.add(pt);
                            }
                        }
                        if (text.contains("0") && lineText.equals("POLYLINE")) {
                            LineString vs = readVertices(in);
                            // polylineMode is tested only after readVertices, because readVertices
                            // sets it from the POLYLINE's code 70 value.
                            if (polylineMode == 1 && vs != null) {
                                geometries.add(vs);
                            }
                            if (polylineMode == 2 && vs != null) {
                                List<List<Position>> coordinates = new ArrayList<>();
                                // The vertex list becomes the polygon's only ring, closed with a
                                // copy of its first position.
                                List<Position> ring = vs.getCoordinates();
                                ring.add(ring.get(0));
                                coordinates.add(ring);
                                Polygon plgShape = Polygon.fromCoordinates(coordinates);
                                geometries.add(plgShape);
                            }
                        }
                    }
                }
            }
        }
        FeatureCollection collection = new FeatureCollection();
        HashMap<String, Object> crs = new HashMap<>();
        crs.put("type", "name");
        HashMap<String, Object> properties = new HashMap<>();
        // Every import is labelled EPSG:5514, and coordinates are passed through without
        // reprojection.
        properties.put("name", "urn:ogc:def:crs:EPSG::5514");
        crs.put("properties", properties);
        collection.setForeignMember("crs", crs);
        for (int i = 0; i < geometries.size(); i++) {
            Feature feature = new Feature();
            feature.setGeometry(geometries.get(i));
            collection.addFeature(feature);
        }
        return collection;
    }

    // marks the stream, so that a pair which ends a loop can be read again
    private static boolean mark(BufferedReader in) throws IOException {
        in.mark(PAIR_LIMIT);
        return true;
    }

    public static LineString readLwPolyline(BufferedReader in) {
        // skip the layer pairs, then read the vertex count, the closed flag and the vertices
        try {
            String text = null;
            String lineText = null;
            while (mark(in) && (text = in.readLine()) != null && (lineText = in.readLine()) != null) {
                if (!text.contains("8")) {
                    in.reset();
                    break;
                }
            }

            // Each loop below ends at the first pair whose code doesn't match and hands that pair
            // back, to the next loop or, after the last vertex, to readFeatures. The expected
            // order is layer, count, flag, then X, Y, Z for each vertex.
            int mCount = 0;
            while (mark(in) && (text = in.readLine()) != null && (lineText = in.readLine()) != null) {
                if (!text.contains("90")) {
                    in.reset();
                    break;
                }
                mCount = Integer.parseInt(lineText.trim());
            }

            boolean isClosed = false;
            while (mark(in) && (text = in.readLine()) != null && (lineText = in.readLine()) != null) {
                if (!text.contains("70")) {
                    in.reset();
                    break;
                }
                // The flag is a bit field; bit 1 marks a closed polyline, whatever other bits are set.
                int flag = Integer.parseInt(lineText.trim());
                isClosed = (flag & 1) == 1;
            }

            List<Position> mPoints = new ArrayList<>();
            double x = 0;
            double y = 0;
            double z = 0;

            // A closed polyline reads all its vertices and repeats the first at the end. For
            // example, a count of 4 gives 4 read positions plus a copy of the first. With a count
            // of 0 and the closed flag, get(0) throws and null is returned.
            for (int i = 0; i < mCount; i++) {
                while (mark(in) && (text = in.readLine()) != null && (lineText = in.readLine()) != null) {
                    if (!text.contains("10")) {
                        in.reset();
                        break;
                    }
                    x = Double.parseDouble(lineText);
                }
                while (mark(in) && (text = in.readLine()) != null && (lineText = in.readLine()) != null) {
                    if (!text.contains("20")) {
                        in.reset();
                        break;
                    }
                    y = Double.parseDouble(lineText);
                }
                while (mark(in) && (text = in.readLine()) != null && (lineText = in.readLine()) != null) {
                    if (!text.contains("30")) {
                        in.reset();
                        break;
                    }
                    z = Double.parseDouble(lineText);
                }
                // A coordinate missing from a vertex keeps the previous vertex's value, and Z
                // stays 0 for 2D data.
                Position geo = new Position(x, y, z);
                mPoints.add(geo);
            }
            if (isClosed) {
                mPoints.add(mPoints.get(0));
            }
            return LineString.fromCoordinates(mPoints);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the start point from codes 10/20/30 and the end point from codes 11/21/31, stopping
     * after the code containing "21" and the code 31 pair that follows it, if any. If the stream
     * ends first, unread coordinates stay 0. An unparsable X or Y throws out through readFeatures.
     */
    public static LineString readLineEntity(BufferedReader in) throws IOException {
        String text;
        String lineText;
        double xS = 0;
        double yS = 0;
        double zS = 0;
        double xE = 0;
        double yE = 0;
        double zE = 0;

        while ((text = in.readLine()) != null && (lineText = in.readLine()) != null) {

            // "100" also contains "10" but is a subclass marker, not a coordinate.
            if (text.contains("10") && !text.equals("100")) {
                xS = Double.parseDouble(lineText);
            }
            if (text.contains("20")) {
                yS = Double.parseDouble(lineText);
            }
            // "330" also contains "30". An unparsable Z leaves 0.
            if (text.contains("30") && !text.equals("330")) {
                zS = 0;
                try {
                    zS = Double.parseDouble(lineText);
                } catch (Exception e) {
                }
            }

            if (text.contains("11")) {
                xE = Double.parseDouble(lineText);
            }
            if (text.contains("21")) {
                yE = Double.parseDouble(lineText);
                // the end point's Z follows its Y; any other pair is handed back to readFeatures
                if (mark(in) && (text = in.readLine()) != null && (lineText = in.readLine()) != null
                        && text.contains("31")) {
                    try {
                        zE = Double.parseDouble(lineText);
                    } catch (Exception e) {
                    }
                } else {
                    in.reset();
                }
                break;  // stop once the end point has been read
            }
        }
        Position StartGeo = new Position(xS, yS, zS);
        Position EndGeo = new Position(xE, yE, zE);

        List<Position> mPoints = new ArrayList<>();
        mPoints.add(StartGeo);
        mPoints.add(EndGeo);
        return LineString.fromCoordinates(mPoints);
    }

    public static MultiPoint readPointEntity(BufferedReader in) {
        // read the point's coordinates
        try {
            String text;
            String lineText;
            double xP = 0;
            double yP = 0;
            double zP = 0;

            // The loop ends at the Z pair, at the Y pair when no Z pair follows it (that pair is
            // handed back to readFeatures), or at a Z pair seen before Y.
            while ((text = in.readLine()) != null && (lineText = in.readLine()) != null) {

                if (text.contains("10") && !text.equals("100")) {
                    xP = Double.parseDouble(lineText);
                }
                if (text.contains("20")) {
                    yP = Double.parseDouble(lineText);
                    if (!(mark(in) && (text = in.readLine()) != null && (lineText = in.readLine()) != null
                            && text.contains("30") && !text.equals("330"))) {
                        in.reset();
                        break;
                    }
                }
                if (text.contains("30") && !text.equals("330")) {
                    try {
                        zP = Double.parseDouble(lineText);
                    } catch (Exception e) {
                    }
                    break;
                }
            }

            // An X of exactly 0 is taken as no point: null is returned and the caller adds
            // nothing.
            if (xP != 0) {
                Position geo = new Position(xP, yP, zP);
                List<Position> mPoints = new ArrayList<>();

                mPoints.add(geo);
                return MultiPoint.fromCoordinates(mPoints);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads POLYLINE pairs up to a SEQEND value or the end of the stream, and returns null if no
     * vertex was kept. It also sets the static polylineMode from the POLYLINE's own code 70 flag,
     * read before its first VERTEX: 2 when bit 1 (closed) is set, else 1.
     */
    public static LineString readVertices(BufferedReader in) throws IOException {
        LineString vs = null;

        // read the vertices up to SEQEND

        String text;
        String lineText;
        List<Position> mPoints = new ArrayList<>();
        double x = 0;
        double y = 0;
        double z = 0;
        Point pointWithZRemoved = null;
        polylineMode = 1;


        while ((text = in.readLine()) != null && (lineText = in.readLine()) != null) {
            if (lineText.contains("SEQEND") || lineText.contains("SEQEND")) {
                break;
            }

            // A VERTEX has code 70 flags of its own, so only the flag before the first VERTEX counts.
            if (text.contains("70") && mPoints.isEmpty() && pointWithZRemoved == null) {
                polylineMode = (Integer.parseInt(lineText.trim()) & 1) == 1 ? 2 : 1;
            }

            // A VERTEX pair opens a pending point and clears X and Y, so the point waits for its
            // own. Header coordinates read before the first VERTEX are parsed but never stored.
            if (text.contains("0") && lineText.contains("VERTEX")) {
                pointWithZRemoved = new Point();
                x = 0;
                y = 0;
            }

            if (text.contains("10") && !text.equals("100")) {
                x = Double.parseDouble(lineText);
            }
            if (text.contains("20")) {
                y = Double.parseDouble(lineText);
            }
            if (text.contains("30") && !text.equals("330")) {
                z = 0;
                try {
                    z = Double.parseDouble(lineText);
                } catch (Exception e) {
                }
            }

            if (pointWithZRemoved != null) {
                // The pending point is stored the first time X and Y are both non-zero, then
                // cleared. Each VERTEX therefore adds at most one position.
                if (x != 0 && y != 0) {
                    pointWithZRemoved.setCoordinates(new Position(x, y, z));
                    mPoints.add(pointWithZRemoved.getCoordinates());
                    pointWithZRemoved = null;
                }
            }
        }

        if (mPoints.size() > 0) {
            vs = LineString.fromCoordinates(mPoints);
        }

        return vs;
    }
}
