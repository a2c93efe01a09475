/*
 * Converts a shapefile, given directly or as a zip archive, into a GeoJSON FeatureCollection built
 * as an org.json object. getGeoJsonLayer unpacks a zip beside itself and reads the .prj to add a
 * crs member. It then hands the base path to the native readShapefile and turns each returned
 * SHPRecord into a Feature through record2JSONFeature. That method dispatches on the record's
 * geometry code to the point, line or polygon builder and adds attributes from getProperties. The
 * helpers report failure by returning null, and getGeoJsonLayer returns null on any exception.
 */
package com.elnono.nativebridge;

import com.elnono.spatial.exportimport.exports.ExportObject;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonCoordinate;
import com.elnono.spatial.utilities.AppUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Shp2geojson {

    static {
        // A load failure is only printed, so the class still initializes; the error shows up
        // later, when readShapefile is first called.
        try {
            System.loadLibrary("mapitnative");
        }catch(Throwable t){
            System.err.println("Unable to load shapelibandroid native library: " + t);
        }
    }

    /**
     * shapePath must end in a three-letter extension such as .shp or .zip, and the .prj and the
     * files the reader needs are looked up in the same directory under the same base name. The
     * result is null on any exception, an object without "type" when no records are read, and
     * otherwise the FeatureCollection.
     */
    public static JSONObject getGeoJsonLayer(String shapePath) {
        JSONObject geojson = new JSONObject();
        try {
            File f = new File(shapePath);
            // Drops the last four characters, e.g. "roads.zip" gives "roads"; a name shorter than
            // four characters throws here and the method returns null.
            final String shFile = f.getName().substring(0,f.getName().length()-4);
            // A bare file name has no parent, so getParentFile returns null, this line throws and
            // the result is null.
            String extractPath = f.getParentFile().getPath();

            String assetPath = f.getName();
            // Lower-cased so that "ROADS.ZIP" is unzipped too.
            String fileExtension = assetPath.substring(assetPath.length() - 3, assetPath.length()).toLowerCase();
            if (fileExtension.equals("zip")) {
                // ZipUtils only logs extraction errors, so a bad archive shows up later as no
                // records rather than as an exception.
                ZipUtils.unzip(shapePath, extractPath);
            }

            //extract projection
            String prjFilePath = extractPath +"/"+shFile+".prj";
            File prjFile = new File(prjFilePath);
            if(prjFile.exists() && !prjFile.isDirectory()){
                String prjText= AppUtils.readFileToString(prjFile.getPath());
                // Any code other than 4326 becomes a named crs, e.g. a parsed 2154 gives
                // "urn:ogc:def:crs:EPSG::2154"; for 4326 no crs member is added.
                int epsg = ExportObject.Companion.parseEpsgCode(prjText);
                if(epsg != 4326){
                    JSONObject crs=new JSONObject("{\"type\": \"name\",\"properties\":{\"name\": \"urn:ogc:def:crs:EPSG::"+epsg+"\"}}");
                    geojson.put("crs",crs);
                }
            }


            // The reader gets the path without extension and may return null.
            ArrayList<SHPRecord> recordsList = readShapefile(extractPath +"/"+shFile);

            // When no records come back, geojson holds at most the crs member, with no "type" or
            // "features", and no files are cleaned up.
            if (recordsList != null && recordsList.size() > 0) {
                geojson.put("type", "FeatureCollection");
                JSONArray features = new JSONArray();
                for (SHPRecord record : recordsList) {
                    // A record with an unknown geometry code or a failed conversion yields null,
                    // which is still passed to put.
                    JSONObject jfeature = record2JSONFeature(record);
                    features.put(jfeature);
                }
                geojson.put("features", features);

                //clean up files
                File dir = new File(extractPath);
                // Matching is by base name plus a dot, so "roads.shp" is removed but "roads_old.dbf"
                // is not; files are only removed after a zip was extracted, and the zip is kept.
                File[] file = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(shFile + ".");
                    }
                });
                for (File deleteFile : file) {
                    if(!fileExtension.equals("zip") || deleteFile.getName().toLowerCase().endsWith(".zip")){
                        continue;
                    }
                    deleteFile.delete();
                }
            }

        } catch (Exception e) {
            // Replacing any partial result lets callers tell failure (null) from an empty layer.
            e.printStackTrace();
            geojson = null;
        }
        return geojson;
    }

    /**
     * Implemented in the mapitnative library and called with the base path without extension.
     */
    protected static native ArrayList<SHPRecord> readShapefile(String shapePath);

    //helpers;
    protected static JSONObject getLineGeometry(ArrayList<GeoJsonCoordinate> coords) {
        // Every coordinate goes into one LineString in list order, whatever the record's geometry
        // code; an empty list gives empty coordinates, and any exception gives null.
        try {
            JSONObject jSONGeometry = new JSONObject();
            jSONGeometry.put("type", "LineString");
            JSONArray jCoordsList = new JSONArray();
            for (GeoJsonCoordinate coord : coords) {
                jCoordsList.put(coord.getJSONPosition());
            }
            jSONGeometry.put("coordinates", jCoordsList);
            return jSONGeometry;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected static JSONObject getPointGeometry(ArrayList<GeoJsonCoordinate> coords, int shpGeometryType) {
        JSONObject geometry = null;
        try {
            geometry = new JSONObject();
            // Code 0 keeps only the first coordinate, so extra coordinates are dropped, and an
            // empty list throws and gives null.
            if (shpGeometryType == 0) {
                geometry.put("type", "Point");
                geometry.put("coordinates", coords.get(0).getJSONPosition());
            }
            // A code other than 0 or 3 matches neither branch and returns an empty object, not
            // null.
            if (shpGeometryType == 3) {
                geometry.put("type", "MultiPoint");
                JSONArray jCoordsList = new JSONArray();
                for (GeoJsonCoordinate coord : coords) {
                    jCoordsList.put(coord.getJSONPosition());
                }
                geometry.put("coordinates", jCoordsList);
            }

        } catch (Exception e) {
            e.printStackTrace();
            geometry = null;
        }
        return geometry;
    }

    /**
     * Ring i spans partStarts[i] up to partStarts[i+1], and the last ring runs to the end. For
     * example, 10 coordinates with starts [0,4] give rings 0-3 and 4-9. Ring 0 always begins at
     * index 0. Code 2 gives a Polygon of all rings, code 5 a MultiPolygon of one polygon per part.
     */
    protected static JSONObject getPolygonGeometry(ArrayList<GeoJsonCoordinate> coords, int shpGeometryType, int nParts, ArrayList<Integer> partStarts) {
        JSONObject geometry = new JSONObject();
        try {
            if (shpGeometryType == 2) {
                geometry.put("type", "Polygon");
                JSONArray jPartsList = new JSONArray();
                JSONArray jCoordsList;
                for (int part = 0; part < nParts; part++) {
                    jCoordsList = new JSONArray();
                    // A single part ignores partStarts and takes every coordinate as one ring; an
                    // nParts of 0 gives an empty coordinates array.
                    if (nParts == 1) {
                        for (GeoJsonCoordinate coord : coords) {
                            // This per-coordinate catch lets a bad coordinate be skipped in the
                            // single-part case, while in the branches below one failure discards
                            // the whole geometry.
                            try {
                                jCoordsList.put(coord.getJSONPosition());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (nParts > 1) {
                        if (part == 0) {
                            // Part 0 ends where part 1 starts and never reads partStarts.get(0).
                            for (int c = 0; c < partStarts.get(1); c++) {
                                jCoordsList.put(coords.get(c).getJSONPosition());
                            }
                        }
                        if (part > 0 && part < nParts - 1) {
                            for (int c = partStarts.get(part); c < partStarts.get(part + 1); c++) {
                                jCoordsList.put(coords.get(c).getJSONPosition());
                            }
                        }

                        if (part == nParts - 1) {
                            for (int c = partStarts.get(part); c < coords.size(); c++) {
                                jCoordsList.put(coords.get(c).getJSONPosition());
                            }
                        }
                    }
                    jPartsList.put(jCoordsList);
                }
                geometry.put("coordinates", jPartsList);
            }

            // Codes other than 2 and 5 leave an empty object rather than null.
            if (shpGeometryType == 5) {
                geometry.put("type", "MultiPolygon");
                // each part is one polygon with a single ring
                JSONArray jPolygonsList = new JSONArray();
                for (int part = 0; part < nParts; part++) {
                    // E.g. 12 coordinates with starts [0,5,8] and nParts 3 give end values 5, 8
                    // and 12, so the rings are 0-4, 5-7 and 8-11.
                    int end = part < nParts - 1 ? partStarts.get(part + 1) : coords.size();
                    JSONArray jCoordsList = new JSONArray();
                    for (int c = partStarts.get(part); c < end; c++) {
                        jCoordsList.put(coords.get(c).getJSONPosition());
                    }
                    jPolygonsList.put(new JSONArray().put(jCoordsList));
                }
                geometry.put("coordinates", jPolygonsList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            geometry = null;
        }
        return geometry;
    }

    protected static JSONObject getProperties(ArrayList<ShpField> fields, int fid) {
        JSONObject jproperties = null;
        try {
            jproperties = new JSONObject();
            // Id comes from the shape ID and is put first, so an attribute named "Id" replaces it.
            jproperties.put("Id", fid);
            for (ShpField f : fields) {
                // Type 3 (date) values "YYYYMMDD" are written as "YYYY-MM-DD"; if that throws, e.g.
                // on a short string, the raw value is stored.
                if(f.getType()==3){
                    // A null value becomes the string "null", which is too short for the third
                    // substring, so the catch stores the raw null.
                    String date = f.getStringFieldValue();
                    try{
                        jproperties.put(f.getFieldName(),date.substring(0, 4)+"-"+date.substring(4, 6)+"-"+date.substring(6, 8));
                    }catch (Exception ex){
                        jproperties.put(f.getFieldName(),f.getFieldValue());
                    }
                }else{
                    // org.json removes the key when the value is null, so null attributes do not
                    // appear in properties.
                    jproperties.put(f.getFieldName(),f.getFieldValue());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            jproperties = null;
        }
        return jproperties;
    }

    protected static JSONObject record2JSONFeature(SHPRecord record) {
        JSONObject feature = null;
        try {
            feature = new JSONObject();
            feature.put("type", "Feature");
            JSONObject geometry = null;
            // geometry type codes as delivered by the native reader
            switch (record.geometryType) {
                case 0:
                    geometry = getPointGeometry(record.coordinates, record.geometryType);
                    break;
                case 3:
                    geometry = getPointGeometry(record.coordinates, record.geometryType);
                    break;
                case 2:
                    // getNRings supplies the part count, and getAnPartStarts gives the start index
                    // of each part within coordinates.
                    geometry = getPolygonGeometry(record.coordinates, record.geometryType, record.getNRings(), record.getAnPartStarts());
                    break;
                case 5:
                    geometry = getPolygonGeometry(record.coordinates, record.geometryType, record.getNRings(), record.getAnPartStarts());
                    break;
                case 1:
                    geometry = getLineGeometry(record.coordinates);
                    break;
                case 4:
                    geometry = getLineGeometry(record.coordinates);
                    break;
                default:
            }
            // The feature keeps its geometry even if getProperties fails, because put drops a null
            // properties value.
            if (geometry != null) {
                feature.put("geometry", geometry);
                JSONObject properties = getProperties(record.attributes, record.getShapeID());
                feature.put("properties", properties);
            }
            else{
                feature= null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            feature = null;
        }
        return feature;
    }
}
