/*
 * Converts a list of GeoJSON features into a zipped ESRI shapefile set. The public entry reads
 * export preferences and chooses a point, line or polygon writer from the first feature's geometry
 * type. Each writer first calls the native createShapefile with a field schema built from the
 * first feature. It then calls native writeRecord once per feature, passing parallel Y/X/Z/M
 * coordinate lists, a zero-based record index and optional part start offsets. Polygons are
 * written to a "TEMP" shapefile first, rewound natively into the final name, and their temp .dbf
 * and .shx are renamed over. The entry then adds .prj and .cpg files, zips the set and deletes the
 * loose files.
 */
package com.elnono.nativebridge;

import android.content.Context;

import com.elnono.spatial.R;
import com.elnono.spatial.exportimport.exports.ExportObject;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonCoordinate;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonFeature;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonLineString;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonMultiLineString;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonMultiPoint;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonMultiPolygon;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonPoint;
import com.elnono.spatial.geo.mapsutils.geojson.GeoJsonPolygon;
import com.elnono.spatial.geo.models.SpatialRefInfo;
import com.elnono.spatial.utilities.FileUtils;
import com.elnono.spatial.utilities.PreferenceStore;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import mil.nga.geopackage.db.GeoPackageDataType;
import mil.nga.geopackage.features.user.FeatureColumn;

public  class Geojson2shp {

    /**
     * Runs once, when the class is initialised. A load failure is only printed, so any later
     * native method call here fails with UnsatisfiedLinkError instead.
     */
    static
    {
        try {
            System.loadLibrary("mapitnative");

        } catch (Throwable e) {
            System.err.println("Unable to load shapelibandroid native library: " + e);
        }
    }

    /**
     * Returns the path from ZipUtils.zip, or null if any exception reaches the outer catch. An
     * empty features list fails at get(0) and also yields null. Files are named shpfilename plus
     * an extension, so shpfilename must be a path without an extension.
     */
    public static String exportGeoJsonLayer2Shp(ArrayList<GeoJsonFeature> features, String shpfilename, ExportObject exportData, Context context)
    {
        SpatialRefInfo srs = exportData.getSpatialRef();
        PreferenceStore.Companion companion = PreferenceStore.Companion;
        // Defaults: GPS fields off, 3D output on (the stored flag means 2D, so it is inverted),
        // and coordinate fields on.
        boolean includeGPS = companion.getBooleanPref(R.string.includeGPSInfo, false);
        boolean is3Dformat = !companion.getBooleanPref(R.string.exportSHPas2D, false);
        boolean includeCoordinates = companion.getBooleanPref(R.string.exportCoordinatesAsFields, true);
        String fileName = shpfilename;
        try {
            // Only the first feature decides the writer and the shape type code. Later features of
            // other types fall through that writer's branches.
            String geomType = features.get(0).getGeometry().getType().toUpperCase();
            if (geomType.equalsIgnoreCase("Point")) {
                // The native side interprets these shape type codes: 0 for Point and 3 for
                // MultiPoint here, 1 for lines and 2 for polygons below. The boolean becomes 1/0
                // because the JNI methods take an int.
                exportPointLayerToShp(features, fileName, 0, exportData.getColumns(), includeGPS, is3Dformat?1:0, includeCoordinates);
            }
            // These are separate ifs rather than else-ifs. Only one can match, because a type
            // string equals one name at most.
            if (geomType.equalsIgnoreCase("MultiPoint"))
                exportPointLayerToShp(features, fileName, 3, exportData.getColumns(), includeGPS, is3Dformat ? 1 : 0, includeCoordinates);
            if (geomType.equalsIgnoreCase("LineString") || geomType.equalsIgnoreCase("MultiLineString"))
                exportLineLayerToShp(features, fileName, exportData.getColumns(), is3Dformat ? 1 : 0);
            if (geomType.equalsIgnoreCase("Polygon") || geomType.equalsIgnoreCase("MultiPolygon"))
                exportPolygonLayerToShp(features, fileName, exportData.getColumns(), is3Dformat ? 1 : 0);

            // Four slots hold .shp, .dbf, .shx and .cpg. A known SRS (srid > 0) grows the array to
            // five, and slot 4 holds the .prj.
            String[] files2Zip = new String[4];
            if (srs != null && srs.getSrid()>0) {
                files2Zip = new String[5];
                // PrintWriter creates or truncates the file. A FileNotFoundException goes to the
                // outer catch, so the method returns null.
                PrintWriter writetoprj = new PrintWriter(fileName + ".prj");
                writetoprj.println(srs.getSrText());
                writetoprj.close();
                files2Zip[4] = fileName + ".prj";
            }
            files2Zip[0] = fileName + ".shp";
            files2Zip[1] = fileName + ".dbf";
            files2Zip[2] = fileName + ".shx";
            //add utf8 .cpg file
            FileUtils.copyAssetToFile(context,"utf8.cpg",fileName+".cpg");
            files2Zip[3] = fileName + ".cpg";


            // Zipping must finish before the loop below removes the source files.
            String zipfilename = ZipUtils.zip(files2Zip, fileName + ".zip");

            // File.delete reports failure by returning false, which is ignored. Only the loose
            // files are removed, and the zip stays.
            try {
                //delete shapefiles
                for (String filename : files2Zip) {
                    new File(filename).delete();
                }
            } catch (Exception es) {
                es.printStackTrace();
            }
            return zipfilename;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shape type 1. No GPS or coordinate fields are added. Each feature becomes one record whose
     * index counts up from 0.
     */
    private static void exportLineLayerToShp(ArrayList<GeoJsonFeature> features, String shpfilename, List<FeatureColumn> columns, int is3Dformat)
    {
        // The schema comes from the first feature. Every record's fields are built by the same
        // call with the same flags, so they follow the same column order.
        createShapefile(shpfilename, getFieldsForFeature(features.get(0),columns, false, false),1,is3Dformat);

        int index = 0;
        for(GeoJsonFeature feature : features)
        {
            ShpFieldsAdapter<ShpField> fields = getFieldsForFeature(feature,columns,false,false);
            String geomType = feature.getGeometry().getType();
            // The four lists grow together and always have equal length. M is always 0.0.
            ArrayList<Double> coordinatesY = new ArrayList<Double>();
            ArrayList<Double> coordinatesX = new ArrayList<Double>();
            ArrayList<Double> coordinatesZ = new ArrayList<Double>();
            ArrayList<Double> coordinatesM = new ArrayList<Double>();


            // Written as a single part with nParts 1 and no part start list. A failed cast is
            // caught, and the record is still written with whatever coordinates were gathered,
            // possibly none.
            if (geomType.equalsIgnoreCase("LineString"))
            {
                try
                {
                    List<GeoJsonCoordinate> coords = ((GeoJsonLineString) feature.getGeometry()).getCoordinates();
                    for (GeoJsonCoordinate coord : coords)
                    {
                        coordinatesY.add(coord.getY());
                        coordinatesX.add(coord.getX());
                        coordinatesZ.add(coord.getZ());
                        coordinatesM.add(0.0);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                writeRecord(shpfilename, coordinatesY, coordinatesX, coordinatesZ, coordinatesM, fields, index, 1,  1, null, is3Dformat);

            }
            // Each line's first coordinate offset becomes a part start. Example: lines of 3 and 4
            // points give anPartStarts [0, 3], partsCount 2 and 7 coordinates. This branch has no
            // try, so a cast failure propagates and the entry returns null.
            if (geomType.equalsIgnoreCase("MultiLineString"))
            {
                List<GeoJsonLineString> linestrings = ((GeoJsonMultiLineString) feature.getGeometry()).getLineStrings();
                int partsCount = 0;
                int offset = 0;
                ArrayList<Integer> anPartStarts = new ArrayList();

                for ( GeoJsonLineString linestrig : linestrings)
                {
                    anPartStarts.add(offset);
                    partsCount++;
                    List<GeoJsonCoordinate> coords = linestrig.getCoordinates();
                    for (GeoJsonCoordinate coord : coords)
                    {
                        offset++;
                        coordinatesY.add(coord.getY());
                        coordinatesX.add(coord.getX());
                        coordinatesZ.add(coord.getZ());
                        coordinatesM.add(0.0);
                    }
                }
                writeRecord(shpfilename, coordinatesY, coordinatesX, coordinatesZ, coordinatesM, fields, index, 1, partsCount, anPartStarts, is3Dformat);
            }

            // The index advances for every feature, including ones neither branch handled, which
            // wrote no record.
            index++;
        }
    }

    /**
     * shapeId is passed straight through as the native shape type. Point records carry nParts 0
     * and no part starts.
     */
    private static void exportPointLayerToShp(ArrayList<GeoJsonFeature> features, String shpfilename, int shapeId, List<FeatureColumn> columns, boolean includeGPS, int is3Dformat, boolean includeCoordinates)
    {
        createShapefile(shpfilename, getFieldsForFeature(features.get(0),columns, includeGPS, includeCoordinates),shapeId,is3Dformat);

        int index = 0;
        for(GeoJsonFeature feature : features)
        {
            ShpFieldsAdapter<ShpField> fields = getFieldsForFeature(feature,columns, includeGPS, includeCoordinates);
            String geomType = feature.getGeometry().getType();
            ArrayList<Double> coordinatesY = new ArrayList<Double>();
            ArrayList<Double> coordinatesX = new ArrayList<Double>();
            ArrayList<Double> coordinatesZ = new ArrayList<Double>();
            ArrayList<Double> coordinatesM = new ArrayList<Double>();

            // A single coordinate per record.
            if (geomType.equalsIgnoreCase("Point"))
            {
                try
                {
                    GeoJsonCoordinate coord  = ((GeoJsonPoint)feature.getGeometry()).getCoordinates();
                        coordinatesY.add(coord.getY());
                        coordinatesX.add(coord.getX());
                        coordinatesZ.add(coord.getZ());
                        coordinatesM.add(0.0);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // All points of a MultiPoint go into one record, in list order.
            if (geomType.equalsIgnoreCase("MultiPoint"))
            {
                try {
                    List<GeoJsonPoint> coords = ((GeoJsonMultiPoint) feature.getGeometry()).getPoints();
                    for (GeoJsonPoint coordx : coords) {
                        GeoJsonCoordinate coord = coordx.getCoordinates();
                        coordinatesY.add(coord.getY());
                        coordinatesX.add(coord.getX());
                        coordinatesZ.add(coord.getZ());
                        coordinatesM.add(0.0);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Runs for every feature, even when a caught exception or an unmatched type left the
            // lists empty.
            writeRecord(shpfilename, coordinatesY, coordinatesX,coordinatesZ,coordinatesM, fields,index, shapeId, 0, null,is3Dformat);
            index++;
        }
    }

    /**
     * Records go to shpfilename + "TEMP" with shape type 2. rewindPolygons then writes the final
     * .shp.
     */
    private static void exportPolygonLayerToShp(ArrayList<GeoJsonFeature> features, String shpfilename, List<FeatureColumn> columns, int is3Dformat)
    {
        //write to temp shapefile first
        String tempShpfilename = shpfilename + "TEMP";
        createShapefile(tempShpfilename, getFieldsForFeature(features.get(0),columns, false,false),2,is3Dformat);

        int index = 0;

        for(GeoJsonFeature feature : features)
        {
            String geomType = feature.getGeometry().getType();
            ShpFieldsAdapter<ShpField> fields = getFieldsForFeature(feature,columns,false,false);
            ArrayList<Integer> anPartStarts = new ArrayList();
            ArrayList<Double> coordinatesY = new ArrayList<Double>();
            ArrayList<Double> coordinatesX = new ArrayList<Double>();
            ArrayList<Double> coordinatesZ = new ArrayList<Double>();
            ArrayList<Double> coordinatesM = new ArrayList<Double>();

            // A single-ring Polygon keeps nParts 0. Example: an outer ring of 5 points and a hole
            // of 4 give anPartStarts [0, 5] and nParts 2. One ring of 5 gives [0] and nParts 0.
            int nParts = 0;
            int offset = 0;
            if (geomType.equalsIgnoreCase("Polygon"))
            {
                try
                {
                    List<? extends List<GeoJsonCoordinate>> polygrings = ((GeoJsonPolygon) feature.getGeometry()).getCoordinates();
                    for (List<GeoJsonCoordinate> polgring  : polygrings) {
                        anPartStarts.add(offset);
                        for (GeoJsonCoordinate coord : polgring)
                        {
                            offset++;
                            coordinatesY.add(coord.getY());
                            coordinatesX.add(coord.getX());
                            coordinatesZ.add(coord.getZ());
                            coordinatesM.add(0.0);
                        }
                    }
                    if (polygrings.size() > 1)
                        nParts = polygrings.size();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Every ring of every polygon gets a part start. Example: polygons with rings of (5,
            // 4) points and (4) points give anPartStarts [0, 5, 9] and nParts 3.
            if (geomType.equalsIgnoreCase("MultiPolygon"))
            {
                try {
                    List<GeoJsonPolygon> multiPolygons = ((GeoJsonMultiPolygon) feature.getGeometry()).getPolygons();
                    for (GeoJsonPolygon polygon : multiPolygons) {
                        List<? extends List<GeoJsonCoordinate>> polygrings = polygon.getCoordinates();
                        for (List<GeoJsonCoordinate> polgring  : polygrings)
                        {
                            anPartStarts.add(offset);
                            for (GeoJsonCoordinate coordx : polgring)
                            {
                                offset++;
                                coordinatesY.add(coordx.getY());
                                coordinatesX.add(coordx.getX());
                                coordinatesZ.add(coordx.getZ());
                                coordinatesM.add(0.0);
                            }
                        }
                        if (polygrings.size() > 1)
                            nParts += polygrings.size();
                        // Inside the loop the list is non-empty, so each single-ring polygon adds
                        // one. nParts therefore totals the rings, except that a polygon with zero
                        // rings adds nothing.
                        if (polygrings.size() == 1 && multiPolygons.size() > 0)
                            nParts++;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            writeRecord(tempShpfilename, coordinatesY, coordinatesX, coordinatesZ, coordinatesM, fields, index, 2, nParts, anPartStarts, is3Dformat); //write shape
            index++;
        }
        // Rewinding reads the temp shapefile and writes the destination. It must run before the
        // rename, which replaces the final .dbf and .shx with the temp ones and deletes the temp
        // .shp.
        rewindPolygons(tempShpfilename, shpfilename);
        renameTempSahpefileFiles(shpfilename);
    }

    /**
     * Builds one feature's attribute list in a fixed order: table columns, then geometry measures,
     * then GPS fields, then coordinate fields. Type codes are 0 by default (text and every other
     * type), 1 for integer types and 2 for floating types.
     */
    private static ShpFieldsAdapter<ShpField> getFieldsForFeature(GeoJsonFeature feature, List<FeatureColumn> columns, boolean includeGPS, boolean includeCoordinates) {
        ArrayList<ShpField> fieldsArray = new ArrayList<ShpField>();
        for(FeatureColumn column : columns) {
            try {
                // Primary key, geometry and BLOB columns are never exported.
                if (column.isPrimaryKey() || column.isGeometry() || column.getDataType() == GeoPackageDataType.BLOB)
                    continue;
                // Characters other than letters, digits, underscore and space are removed, then
                // whitespace runs become "_". Example: "Sample Depth (m)" becomes
                // "Sample_Depth_m", 14 characters, and is cut to "Sample_De". A name of exactly 10
                // characters is kept whole.
                String shpFieldName = column.getName().replaceAll("[^A-Za-z0-9_ ]", "").replaceAll("\\s+", "_");
                if (shpFieldName.length()>10)
                {
                    shpFieldName = shpFieldName.substring(0,9);
                }
                int iFieldType = 0;

                if (column.getDataType() == GeoPackageDataType.INT || column.getDataType() == GeoPackageDataType.INTEGER || column.getDataType() == GeoPackageDataType.MEDIUMINT || column.getDataType() == GeoPackageDataType.SMALLINT || column.getDataType() == GeoPackageDataType.TINYINT) {
                    iFieldType = 1;
                }
                if (column.getDataType() == GeoPackageDataType.REAL || column.getDataType() == GeoPackageDataType.DOUBLE || column.getDataType() == GeoPackageDataType.FLOAT) {
                    iFieldType = 2;
                }
                Object value = feature.getProperty(column.getName());

                // A string longer than 128 characters is cut to its first 127. A string of exactly
                // 128 is kept.
                if (value instanceof String) {
                    String str = (String) value;
                    if (str.length() > 128)
                        value = str.substring(0, 127);
                }


                // Coerces the value to the declared type. Integer and Long widen to double for
                // type 2. Double and Float truncate toward zero for type 1, so 3.9 becomes 3.
                // Nulls, strings and other values pass unchanged.
                if ((value instanceof Integer || value instanceof Long) && iFieldType == 2)
                {
                    value = ((Number) value).doubleValue();
                }
                else
                if ((value instanceof Double || value instanceof Float) && iFieldType == 1)
                {
                    value = ((Number) value).intValue();
                }


                fieldsArray.add(new ShpField(shpFieldName, iFieldType, value));

            }
            catch (Exception e){
                // A failing column is only printed. That field is then left out of this feature's
                // list alone.
                e.printStackTrace();
            }
        }

        // Lines and polygons get measure fields from the m_length/m_area properties, plus text
        // unit fields.
        if (feature.getGeometry() instanceof GeoJsonLineString || feature.getGeometry() instanceof GeoJsonMultiLineString)
        {
            fieldsArray.add(new ShpField("mLENGTH",2,feature.getProperty("m_length")));
            fieldsArray.add(new ShpField("mLENGTH_UNIT",0,feature.getProperty("m_length_unit")));
        }
        if (feature.getGeometry() instanceof GeoJsonPolygon || feature.getGeometry() instanceof GeoJsonMultiPolygon)
        {
            fieldsArray.add(new ShpField("mAREA",2,feature.getProperty("m_area")));
            fieldsArray.add(new ShpField("mAREA_UNIT",0,feature.getProperty("m_area_unit")));
        }

        // Sixteen GPS fields are appended in a fixed order. Some property names differ from the
        // field names, for example RTKStation becomes RTKSt.
        if (includeGPS && feature != null)
        {
            fieldsArray.add(new ShpField("HDOP",2,feature.getProperty("HDOP")));
            fieldsArray.add(new ShpField("VDOP",2,feature.getProperty("VDOP")));
            fieldsArray.add(new ShpField("PDOP",2,feature.getProperty("PDOP")));
            fieldsArray.add(new ShpField("GDOP",2,feature.getProperty("GDOP")));
            fieldsArray.add(new ShpField("TDOP",2,feature.getProperty("TDOP")));
            fieldsArray.add(new ShpField("HRMS",2,feature.getProperty("HRMS")));
            fieldsArray.add(new ShpField("VRMS",2,feature.getProperty("VRMS")));
            fieldsArray.add(new ShpField("RMS3D",2,feature.getProperty("RMS3D")));
            fieldsArray.add(new ShpField("RTKSt",0,feature.getProperty("RTKStation")));
            fieldsArray.add(new ShpField("RTKAge",2,feature.getProperty("RTKAge")));
            fieldsArray.add(new ShpField("fixType",0,feature.getProperty("fixType")));
            fieldsArray.add(new ShpField("SatUsed",1,feature.getProperty("SatUsed")));
            fieldsArray.add(new ShpField("SatInView",1,feature.getProperty("SatInView")));
            fieldsArray.add(new ShpField("averageNo",1,feature.getProperty("averageNo")));
            fieldsArray.add(new ShpField("AntHeigh",2,feature.getProperty("Ext_ant_heigh")));
            fieldsArray.add(new ShpField("GeoidH",2,feature.getProperty("GeoidHeight")));
        }

        // Lat/Lon and X/Y are added only as complete pairs, while Alt and Z are added alone. The
        // count therefore varies by feature, and the schema includes them only if the first
        // feature has them.
        if (includeCoordinates && feature != null)
        {

            if (feature.hasProperty("Lat") && feature.hasProperty("Lon"))
            {
                fieldsArray.add(new ShpField("Lat",2,feature.getProperty("Lat")));
                fieldsArray.add(new ShpField("Lon",2,feature.getProperty("Lon")));
            }
            if (feature.hasProperty("X")&& feature.hasProperty("Y"))
            {
                fieldsArray.add(new ShpField("X",2,feature.getProperty("X")));
                fieldsArray.add(new ShpField("Y",2,feature.getProperty("Y")));
            }
            if (feature.hasProperty("Alt"))
            {
                fieldsArray.add(new ShpField("Alt",2,feature.getProperty("Alt")));
            }
            if (feature.hasProperty("Z"))
            {
                fieldsArray.add(new ShpField("Z",2,feature.getProperty("Z")));
            }
        }


        // The native code reads fields only through size() and get(i), so this anonymous adapter
        // is a live view of the list.
        return new ShpFieldsAdapter<ShpField>(){
            @Override
            public int size() {
                return fieldsArray.size();
            }

            @Override
            public ShpField get(int i) {
                return fieldsArray.get(i);
            }
        };
    }

    /**
     * Returns the native test result for input 1. It is a simple round trip into the loaded
     * library.
     */
    public static String testNativeString()
    {
        return test(1);
    }

    /**
     * renameTo results are ignored, and only temp files that exist are touched. The temp .shp is
     * deleted because rewindPolygons has already written the final .shp.
     */
    private static void renameTempSahpefileFiles(String shpfilename)
    {
        //delete shp and rename dbf and shx
        File shpfile = new File(shpfilename+"TEMP.shp");
        File dbffile = new File(shpfilename+"TEMP.dbf");
        File dbffile2 = new File(shpfilename+".dbf");
        if (dbffile.exists())
        {
            dbffile.renameTo(dbffile2);
        }

        File shxfile = new File(shpfilename+"TEMP.shx");
        File shxfile2 = new File(shpfilename+".shx");
        if (shxfile.exists())
        {
            shxfile.renameTo(shxfile2);
        }

        if (shpfile.exists())
        {
            shpfile.delete();
        }

    }

    protected static native String test(int intest);
    /**
     * Every caller in this class ignores the returned boolean.
     */
    protected static native boolean createShapefile(String shpfilename, ShpFieldsAdapter<ShpField> zeshpfields, int shaptype, int is3Dformat);
    protected static native boolean writePointRecord(String shpfilename, double latitude, double longitude, double Z, double M, ShpFieldsAdapter<ShpField> fields, int shapeid, int shaptype);
    /**
     * The coordinate lists must be parallel and of equal length. anPartStarts holds zero-based
     * offsets into them, or null for records without parts.
     */
    protected static native boolean writeRecord(String shpfilename, ArrayList<Double> coordinatesY, ArrayList<Double> coordinatesX, ArrayList<Double> coordinatesZ, ArrayList<Double> coordinatesM, ShpFieldsAdapter<ShpField> fields, int shapeid, int shaptype, int nParts, ArrayList<Integer> anPartStarts, int is3Dformat);
    /**
     * Reads the shapefile named by the first argument and writes the result under the second name.
     */
    protected static native boolean rewindPolygons(String shpfilename,String Destshpfilename);
}
