/*
 * Builds an output path in the export object's external output folder, parses the object's GeoJSON
 * string and hands the parsed features to the native Geojson2shp bridge. It returns a File for the
 * path the bridge reports. It returns null when there are no features, when the bridge gives back
 * an empty or null path, or when any exception is thrown, which is printed and not rethrown.
 */
package com.elnono.spatial.exportimport.exports.csv;

import android.content.Context;

import com.elnono.nativebridge.Geojson2shp;
import com.elnono.spatial.exportimport.exports.ExportObject;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonParser;
import com.elnono.spatial.utilities.AppUtils;

import java.io.File;

import org.json.JSONObject;

/**
 * Exports the GeoJSON features of an export object to a shapefile.
 */
public class ZipShapefileExporter {
    public static File exportToShapefile(ExportObject exportObject, Context context) {
        try {
            String filename = "";
            // With the header flag set, the layer name alone is the base name. Otherwise a
            // formatted timestamp is appended after an underscore, such as "roads_" plus the
            // timestamp.
            if (exportObject.getIncludeHeader()) {
                filename = exportObject.getLayerName();
            } else {
                String timestamp = AppUtils.formatTimestamp(System.currentTimeMillis());
                filename = exportObject.getLayerName() + "_" + timestamp;
            }
            String file = AppUtils.getExternalDir(exportObject.getOutputFolder()).getPath() + "/" + filename;
            JSONObject jsonTable = new JSONObject(exportObject.getGeoJson());
            GeoJsonParser gjp = new GeoJsonParser(jsonTable, "");
            // An empty feature list skips the bridge entirely and falls through to the null
            // return.
            if (gjp.getFeatures().size() > 0) {
               String result = Geojson2shp.exportGeoJsonLayer2Shp(gjp.getFeatures(), file, exportObject, context);
               // A null or empty string from the bridge counts as failure.
               if (result != null && result.length() > 0) {
                   return new File(result);
               }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
