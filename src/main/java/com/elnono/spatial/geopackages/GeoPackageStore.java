/*
 * Stores and reads the app's data in the GeoPackage that MapitApp.accessors currently exposes,
 * using only static helpers. The data falls into four groups. The first is app-owned attributes
 * tables: attribute sets, their fields, field values, styles, offline maps, online services and
 * WFS layers. The second is the mapit_layer_info table, which keeps one row per tile or feature
 * table, with a serialized LayerInfo and a serialized FieldInfo list. The third is feature tables,
 * kept together with their contents bounding box, geometry index entries and the rows tied to them
 * in mapit_point_details. The fourth is rows in SQLite's sqlite_sequence. The ensure* methods must
 * create a table before its readers and writers run, and syncLayerInfo must insert a
 * mapit_layer_info row before saveLayerInfo or saveFieldInfos can update it, because both only
 * update.
 */
package com.elnono.spatial.geopackages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.elnono.spatial.MapitApp;
import com.elnono.spatial.R;
import com.elnono.spatial.geo.WFS.WFSLayerInfo;
import com.elnono.spatial.geo.Bit;
import com.elnono.spatial.geo.models.AttributeSet;
import com.elnono.spatial.geo.models.AttributeSetField;
import com.elnono.spatial.geo.models.AttributeSetValue;
import com.elnono.spatial.geo.models.FieldInfo;
import com.elnono.spatial.geo.models.LayerInfo;
import com.elnono.spatial.geo.models.Style;
import com.elnono.spatial.geopackages.indexing.FeatureIndexTask;
import com.elnono.spatial.geopackages.indexing.IndexListener;
import com.elnono.spatial.mapoverlays.offline.mbtiles.OfflineMap;
import com.elnono.spatial.tiles.ServiceDefinition;
import com.elnono.spatial.session.MapEventHub;
import com.elnono.spatial.session.SessionHub;
import com.elnono.spatial.utilities.AesCrypto;
import com.elnono.spatial.utilities.MapLayers;
import com.elnono.spatial.utilities.MapUtils;
import com.elnono.spatial.utilities.ObjectStringCodec;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mil.nga.geopackage.BoundingBox;
import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.GeoPackageCore;
import mil.nga.geopackage.GeoPackageFactory;
import mil.nga.geopackage.GeoPackageManager;
import mil.nga.geopackage.attributes.AttributesColumn;
import mil.nga.geopackage.attributes.AttributesCursor;
import mil.nga.geopackage.attributes.AttributesDao;
import mil.nga.geopackage.attributes.AttributesRow;
import mil.nga.geopackage.attributes.AttributesTableMetadata;
import mil.nga.geopackage.contents.Contents;
import mil.nga.geopackage.contents.ContentsDao;
import mil.nga.geopackage.db.GeoPackageDataType;
import mil.nga.geopackage.db.TableColumnKey;
import mil.nga.geopackage.extension.nga.index.GeometryIndexDao;
import mil.nga.geopackage.extension.nga.index.GeometryIndexKey;
import mil.nga.geopackage.features.columns.GeometryColumns;
import mil.nga.geopackage.features.columns.GeometryColumnsDao;
import mil.nga.geopackage.features.user.FeatureColumn;
import mil.nga.geopackage.features.user.FeatureCursor;
import mil.nga.geopackage.features.user.FeatureDao;
import mil.nga.geopackage.features.user.FeatureRow;
import mil.nga.geopackage.features.user.FeatureTable;
import mil.nga.geopackage.features.user.FeatureTableMetadata;
import mil.nga.geopackage.srs.SpatialReferenceSystem;
import mil.nga.geopackage.srs.SpatialReferenceSystemDao;
import mil.nga.geopackage.tiles.user.TileDao;
import mil.nga.geopackage.user.UserColumn;
import mil.nga.geopackage.user.UserCoreDao;
import mil.nga.geopackage.user.UserCoreRow;
import mil.nga.geopackage.user.UserCursor;
import mil.nga.geopackage.user.UserDao;
import mil.nga.sf.Geometry;
import mil.nga.sf.GeometryEnvelope;
import mil.nga.sf.GeometryType;
import mil.nga.proj.Projection;
import mil.nga.proj.ProjectionFactory;
import mil.nga.sf.util.GeometryEnvelopeBuilder;

import org.locationtech.proj4j.CoordinateReferenceSystem;

/**
 * The class holds no fields of its own. Each method either takes a GeoPackage argument or fetches
 * one through MapitApp.accessors when it is called, so the database is the only state the methods
 * share.
 */
public class GeoPackageStore {

    /**
     * Removes a style row from mapit_styles. A field value that points at this style has its
     * styleId set to -1, which is the value the code writes elsewhere (resetStyleOfField,
     * saveField) to mean "no style". Returns quietly when there is no package or no
     * mapit_field_values table.
     */
    public static void deleteStyle(Activity activity, long styleId) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        AttributesDao valuesDao, dao;
        AttributesCursor cursor;
        valuesDao = gp.getAttributesDao("mapit_field_values");
        if (valuesDao == null) {
            return;
        }
        // The same where clause is used twice: once to check whether any value references the
        // style, and again in the no-prompt branch to detach those values.
        String whereClause = "styleId=" + styleId;
        cursor = valuesDao.query(whereClause, null);
        // One matching row is enough to count the style as in use, so only the first row is
        // fetched before the cursor is closed.
        boolean inUse = cursor.moveToNext();
        cursor.close();
        // The dialog is shown without blocking, so this method returns before the user answers.
        // Nothing changes unless the positive button is pressed.
        if (inUse) {
            // There are field values that reference this style. If user confirms, style is removed from these values...
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.deleteAreYouSure);
            builder.setMessage(R.string.useStyleInUse);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Values are detached before the style row is deleted, so no field value is
                    // left holding the id of a deleted style. This runs as raw SQL on the package
                    // database, not through the DAO.
                    String updateSQL = "UPDATE mapit_field_values SET styleId=-1 WHERE styleId=" + styleId;
                    gp.getDatabase().execSQL(updateSQL);
                    AttributesDao stylesDao = gp.getAttributesDao("mapit_styles");
                    stylesDao.deleteById(styleId);
                    dialog.dismiss();
                    // The session is closed only after both writes succeed on the "yes" path. The
                    // branch that does not prompt does not close it.
                    SessionHub.accessor.getInstance().closeSession();
                }
            });
            // Answering "no" only dismisses the dialog, so the style and every value that
            // references it stay unchanged.
            builder.setNegativeButton(R.string.txt_no, (dialog, which) -> dialog.dismiss());
            AlertDialog dlg = builder.create();
            dlg.show();
        } else {
            // This path is reached when the query found no referencing values, so the update
            // normally changes no rows. It is kept as a guard before the style row is deleted
            // without asking the user.
            ContentValues cv = new ContentValues();
            cv.put("styleId", -1);
            valuesDao.update(cv, whereClause, null);
            dao = gp.getAttributesDao("mapit_styles");
            dao.deleteById(styleId);
        }
    }

    /**
     * Writes every editable column of an AttributeSetField back to its mapit_fields row, looked up
     * by the field's id. It returns the same object it was given, unchanged. When there is no
     * package or table, nothing is written and the field is still returned.
     */
    public static AttributeSetField updateField(AttributeSetField field) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return field;
        }
        UserDao dao;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_fields");
        if (dao == null) {
            return field;
        }
        // The row is loaded first so that columns not set below, such as the id, are kept when
        // dao.update writes the whole row back.
        row = (AttributesRow) dao.queryForIdRow(field.getId());
        row.setValue("name", field.getFieldName());
        row.setValue("att_id", field.getAttributeSetId());
        row.setValue("data_type", field.getDataType());
        row.setValue("default_value", field.getDefaultValue());
        row.setValue("isStyled", field.isStylingField());
        dao.update(row);
        return field;
    }

    /**
     * Deletes one row of mapit_wfs_layers by id. It does nothing if there is no package or the
     * table is absent.
     */
    public static void deleteWfsLayer(long id) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserCoreDao dao;
        dao = gp.getAttributesDao("mapit_wfs_layers");
        if (dao == null) {
            return;
        }
        dao.deleteById(id);
    }

    /**
     * Saves a field. When the field is no longer a styling field, every value of that field is
     * first detached from its style (styleId set to -1), and then the field row is updated. When
     * it stays a styling field, only the field row is updated and the values keep their styles.
     */
    public static void saveField(AttributeSetField field) {
        if (field.isStylingField()) {
            GeoPackageStore.updateField(field);
        } else {
            GeoPackageStore.resetStyleOfField(field.getId());
            GeoPackageStore.updateField(field);
        }
    }

    /**
     * Grows the contents bounding box of a feature table so that it covers one more geometry. The
     * box is read in the feature DAO's projection, combined with the geometry's envelope, and
     * written back to the contents row. Call it after inserting or moving a feature.
     * recalculateBoundingBox is the method that shrinks a box.
     */
    public static void extendBoundingBox(GeoPackage gp, FeatureDao featureDao, Geometry geom) {
        ContentsDao dao;
        Contents hostLayer;
        BoundingBox box;
        GeometryEnvelope envelope;
        GeoPackageCore geoPackageCore = MapitApp.accessors.getGeoPackage();
        if (geoPackageCore == null)
            return;
        dao = geoPackageCore.getContentsDao();
        // Reads the current box in the same projection as the feature DAO, so the union below
        // combines coordinates that use one reference system.
        box = dao.getBoundingBox(featureDao.getProjection(), featureDao.getTableName());
        try {
            if (geom != null) {
                hostLayer = featureDao.getGeometryColumns().getContents();
                // If the contents row has no box yet, the method leaves it empty. It does not
                // start a new box from this one geometry, so a table whose box is unset stays
                // unset until recalculateBoundingBox runs.
                if (box != null) {
                    envelope = GeometryEnvelopeBuilder.buildEnvelope(geom);
                    // Example: a box of (0,0)-(10,10) and a point at (12,5) give (0,0)-(12,10).
                    // Any failure while building or saving the envelope is only printed.
                    hostLayer.setBoundingBox(box.union(new BoundingBox(envelope)));
                    dao.update(hostLayer);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the value text, the default flag and the style id of one mapit_field_values row. The
     * set and field ids are not touched. Returns the object it was passed.
     */
    public static AttributeSetValue updateValue(AttributeSetValue value) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return value;
        }
        UserDao dao;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_field_values");
        if (dao == null) {
            return value;
        }
        row = (AttributesRow) dao.queryForIdRow(value.getId());
        row.setValue("value", value.getValue());
        row.setValue("isDefault", value.isDefault());
        row.setValue("styleId", value.getStyleId());
        dao.update(row);
        return value;
    }

    /**
     * Turns a library GeometryType into the app's integer code: point 0, line string 1, polygon 2,
     * multipoint 3, multilinestring 4, multipolygon 5, generic geometry 6. createFeatureLayer and
     * isGeometryTypeMatch read the same numbering back.
     */
    public static int geometryTypeCode(GeometryType geometryType) {
        int result = -1;
        switch (geometryType) {
            case POINT:
                return 0;
            case MULTIPOINT:
                return 3;
            case LINESTRING:
                return 1;
            case MULTILINESTRING:
                return 4;
            case POLYGON:
                return 2;
            case MULTIPOLYGON:
                return 5;
            case GEOMETRY:
                return 6;
        }
        // Any type that is not listed, such as a geometry collection or a curve, gives -1.
        // loadLayerInfos then leaves such a layer out of the list.
        return result;
    }

    /**
     * Updates the row whose id column equals id, using only the columns present in values. It
     * returns the number of rows changed: 0 if no row has that id, 1 on success.
     */
    public static long updateAttributesRow(GeoPackage gp, String tableName, ContentValues values, long id) {
        AttributesDao dao;
        dao = gp.getAttributesDao(tableName);
        return dao.update(values, "id=" + id, null);
    }

    /**
     * Builds an AttributeSet from one mapit_attribute_sets row. It returns null when there is no
     * package or no table.
     */
    public static AttributeSet getAttributeSet(long setId) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return null;
        }
        UserDao dao;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_attribute_sets");
        if (dao == null) {
            return null;
        }
        row = (AttributesRow) dao.queryForIdRow(setId);
        return new AttributeSet(row.getId(), (String) row.getValue("name"), (String) row.getValue("description"));
    }

    /**
     * Returns a new box that covers both box and the envelope of g. When either argument is null,
     * or building the envelope throws, box is returned as it was. So a null box stays null and
     * cannot be seeded here; recalculateBoundingBox seeds its first box itself.
     */
    public static BoundingBox unionBoundingBox(Geometry g, BoundingBox box) {
        if ((g != null) && (box != null)) {
            try {
                GeometryEnvelope envelope = GeometryEnvelopeBuilder.buildEnvelope(g);
                return box.union(new BoundingBox(envelope));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return box;
    }

    /**
     * Reads one mapit_fields row into an AttributeSetField, including its default value. It
     * returns null when there is no package, no table or no row with that id.
     */
    public static AttributeSetField getAttributeSetField(long fieldId) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return null;
        }
        UserDao dao;
        AttributesRow row;
        AttributeSetField field = null;
        dao = gp.getAttributesDao("mapit_fields");
        if (dao == null) {
            return null;
        }
        row = (AttributesRow) dao.queryForIdRow(fieldId);
        if (row != null) {
            // att_id is read as a boxed Long and unboxed. The table definition in
            // ensureAttributesTables makes the column NOT NULL with a default of -1.
            long attributeSetId = (Long) row.getValue("att_id");
            field = new AttributeSetField(row.getId(), attributeSetId, (String) row.getValue("name"),
                    (String) row.getValue("data_type"), (boolean) row.getValue("isStyled"));
            field.setDefaultValue((String) row.getValue("default_value"));
        }
        return field;
    }

    /**
     * Stamps the contents row of a feature table with the current time as its last change.
     * deleteFeature calls it after removing a row. Errors are printed and otherwise ignored.
     */
    public static void touchContentsLastChange(GeoPackage gp, FeatureDao featureDao) {
        ContentsDao dao;
        Contents hostLayer;
        try {
            hostLayer = featureDao.getGeometryColumns().getContents();
            hostLayer.setLastChange(new Date());
            dao = gp.getContentsDao();
            dao.update(hostLayer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads one mapit_field_values row into an AttributeSetValue, including its style id. It
     * returns null only when there is no package or no table. The id passed in is reused as the
     * object's id.
     */
    public static AttributeSetValue getAttributeSetValue(long valueId) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return null;
        }
        UserDao dao;
        AttributesRow row;
        AttributeSetValue value;
        dao = gp.getAttributesDao("mapit_field_values");
        if (dao == null) {
            return null;
        }
        row = (AttributesRow) dao.queryForIdRow(valueId);
        long attributeSetId = (Long) row.getValue("att_id");
        long fieldId = (Long) row.getValue("field_id");
        value = new AttributeSetValue(valueId, attributeSetId, fieldId, (String) row.getValue("value"),
                (boolean) row.getValue("isDefault"), (Long) row.getValue("styleId"));

        return value;
    }

    /**
     * Brings mapit_layer_info in line with the tables the package really has. It adds a row for
     * each tile or feature table that has none, and removes rows for tables that are gone. Rows
     * that already exist are left as they are, so their serialized layer and field info survive.
     * Call it before saveLayerInfo on a new table, because that method only updates an existing
     * row.
     */
    public static void syncLayerInfo(GeoPackage gp) {
        ArrayList<String> metadata = new ArrayList<>();
        ArrayList<String> tables = new ArrayList<>();
        // Collects the table names that already have metadata. If reading fails partway, the list
        // holds only the names read so far, and those tables are treated as new and inserted again
        // below.
        Cursor c = gp.rawQuery("Select table_name FROM mapit_layer_info", null);
        try {
            while (c.moveToNext()) {
                metadata.add(c.getString(0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        AttributesDao dao = gp.getAttributesDao("mapit_layer_info");
        List<String> src;
        // Tile tables get a row with only the table name and data_type "tiles". loadLayerInfos
        // later fills in their projection and extent.
        if (gp.getTileTables().size() > 0) {
            src = gp.getTileTables();
            for (String tblName: src) {
                tables.add(tblName);
                if (!metadata.contains(tblName)) {
                    ContentValues values = new ContentValues();
                    values.put("table_name", tblName);
                    values.put("data_type", "tiles");
                    dao.insert(values);
                }
            }
        }
        // Feature tables, which include mapit_point_details and mapit_base_points once created,
        // get data_type "features" plus a copy of their geometry-column metadata.
        if (gp.getFeatureTables().size() > 0) {
            GeometryColumnsDao columnsDao;
            GeometryColumns columns;
            src = gp.getFeatureTables();
            for (String tblName: src) {
                tables.add(tblName);
                if (!metadata.contains(tblName)) {
                    ContentValues values = new ContentValues();
                    values.put("table_name", tblName);
                    values.put("data_type", "features");
                    columnsDao = gp.getGeometryColumnsDao();
                    try {
                        // If the geometry-column lookup fails or finds nothing, the row is still
                        // inserted without those columns. The defaults from ensureLayerInfoTable
                        // then apply, for example srs_id 4326.
                        columns = columnsDao.queryForTableName(tblName);
                        if (columns != null) {
                            values.put("geometry_column_name", columns.getColumnName());
                            values.put("geometry_type_name", columns.getGeometryTypeName());
                            values.put("srs_id", (int)columns.getSrsId());
                            values.put("z", columns.getZ());
                            values.put("m", columns.getM());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // The insert leaves layer_info and fields_info empty. loadLayerInfos and
                    // getFieldInfos treat empty text as "build from the table and save".
                    dao.insert(values);
                }
            }
        }
        // Stale rows are removed only when the package has at least one tile or feature table.
        // With zero tables nothing is deleted, so the metadata of an empty package is kept.
        if (tables.size() > 0)
            for (String tblName: metadata) {
                if (!tables.contains(tblName)) {
                    dao.delete("table_name=?", new String[]{tblName});
                }
            }
    }

    /**
     * Lists every value stored for one field, across all attribute sets. It returns null (not an
     * empty list) when there is no package or table, so callers must check for null. A field with
     * no values gives an empty list.
     */
    public static ArrayList<AttributeSetValue> getAttributeSetValues(long fieldId) {
        ArrayList<AttributeSetValue> fields = new ArrayList<>();
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return null;
        }
        UserCoreDao dao;
        AttributesCursor cursor;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_field_values");
        if (dao == null) {
            return null;
        }
        cursor = (AttributesCursor) dao.query("field_id=" + fieldId, null);
        if (cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    row = (AttributesRow) cursor.getRow();
                    long attributeSetId = (Long) row.getValue("att_id");
                    long fId = (Long) row.getValue("field_id");
                    AttributeSetValue value = new AttributeSetValue(row.getId(), attributeSetId, fId,
                            (String) row.getValue("value"), (boolean) row.getValue("isDefault"),
                            (Long) row.getValue("styleId"));

                    fields.add(value);
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return fields;
    }

    /**
     * Writes the offline map's settings back to mapit_offline_maps. The row id travels in the
     * map's file-size property, which getOfflineMaps fills from row.getId(). The visible column
     * takes the enabled flag, transparency takes the alpha, and zindex takes the order.
     */
    public static void updateOfflineMap(OfflineMap offlineMap) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserDao dao;
        dao = gp.getAttributesDao("mapit_offline_maps");
        if (dao == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("name", offlineMap.getName());
        cv.put("path", offlineMap.getUrl());
        cv.put("visible", offlineMap.isEnabled());
        cv.put("transparency", offlineMap.getAlpha());
        cv.put("zindex", offlineMap.getOrder());
        // Only the row whose id equals offlineMap.getFileSize() is changed. A value that matches
        // no id updates nothing.
        dao.update(cv, "id=" + offlineMap.getFileSize(), null);
    }

    /**
     * Returns every attribute set in row order, without its fields (loadFieldsForSets adds those).
     * It gives an empty list when there is no package, no table or no rows.
     */
    public static ArrayList<AttributeSet> getAttributeSets() {
        ArrayList<AttributeSet> sets = new ArrayList<>();
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return sets;
        }
        UserCoreDao dao;
        AttributesCursor cursor;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_attribute_sets");
        if (dao == null) {
            return sets;
        }
        cursor = (AttributesCursor) dao.queryForAll();
        if (cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    row = (AttributesRow) cursor.getRow();
                    AttributeSet set = new AttributeSet(row.getId(),
                            (String) row.getValue("name"),
                            (String) row.getValue("description"));
                    sets.add(set);
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return sets;
    }

    /**
     * Overwrites every stored column of one mapit_online_services row, matched by service.getId().
     * It uses the same column set as insertOnlineService, so the two must change together.
     */
    public static void updateOnlineService(ServiceDefinition service) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserDao dao;
        dao = gp.getAttributesDao("mapit_online_services");
        if (dao == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("name", service.getName());
        cv.put("service_type", service.getServiceType());
        cv.put("base_url", service.getBaseUrl());
        cv.put("url_parameters", service.getUrlParameters());
        cv.put("srs_id", service.getSrsId());
        cv.put("service_version", service.getServiceVersion());
        cv.put("visible", service.isVisible());
        cv.put("imagery_type", service.getImageryType());
        cv.put("security_key", service.getSecurityKey());
        cv.put("transparency", service.getTransparency());
        cv.put("zindex", service.getZIndex());
        dao.update(cv, "id=" + service.getId(), null);
    }

    /**
     * Loads one feature row by id from the named table. It returns null when the DAO is null. The
     * package itself is not checked for null here.
     */
    public static FeatureRow getFeatureRow(String tableName, long pointId) {
        GeoPackage gp;
        FeatureDao dao;
        gp = MapitApp.accessors.getGeoPackage();
        dao = gp.getFeatureDao(tableName);
        if (dao != null) {
            return (FeatureRow) dao.queryForIdRow(pointId);
        }
        return null;
    }

    /**
     * Sets the AUTOINCREMENT counter of a table in SQLite's sqlite_sequence table. The next
     * inserted row then gets seq+1. If the table has no row in sqlite_sequence, the UPDATE changes
     * nothing; insertSequenceRow creates that row.
     */
    public static void setSequenceSeed(long seq, String tableName) {
        String sqlSeedCommand;
        GeoPackageCore geoPackageCore;

        try {
            geoPackageCore = MapitApp.accessors.getGeoPackage();
            if (geoPackageCore == null) {
                return;
            }
            sqlSeedCommand = "UPDATE sqlite_sequence SET seq=" + seq + " where name='" + tableName + "';";
            geoPackageCore.getDatabase().execSQL(sqlSeedCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every row of a feature table in cursor order. On any failure, such as a missing
     * table, the rows read so far are returned and the error is printed.
     */
    public static ArrayList<FeatureRow> getFeatureRows(String tableName) {
        GeoPackage gp;
        FeatureCursor fc;
        FeatureDao dao;
        ArrayList<FeatureRow> points = new ArrayList<>();

        try {
            gp = MapitApp.accessors.getGeoPackage();
            dao = gp.getFeatureDao(tableName);
            fc = (FeatureCursor) dao.queryForAll();
            while (fc.moveToNext()) {
                FeatureRow fr = (FeatureRow) fc.getRow();
                points.add(fr);
            }
            if (fc != null)
                fc.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return points;
    }

    /**
     * Writes one WFS layer back to its mapit_wfs_layers row, matched by layer.getId(). Credentials
     * are stored in the same encrypted form that insertWfsLayer produces and that getWfsLayers
     * decodes.
     */
    public static void updateWfsLayer(WFSLayerInfo layer) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();

        if (gp == null) {
            return;
        }
        UserDao dao;
        dao = gp.getAttributesDao("mapit_wfs_layers");
        if (dao == null) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("name", layer.getTypeName());
        cv.put("description", layer.getLabel());
        cv.put("url", layer.getUrl());
        cv.put("colour", layer.getStrokeColor());
        cv.put("fillColour", layer.getFillColor());
        cv.put("lineWidth", layer.getStrokeWidth());
        cv.put("markerShape", layer.getShape());
        cv.put("markerSize", layer.getIconSize());
        cv.put("layerTitle", layer.getLayerId());
        cv.put("service_version", layer.getVersion());
        // Credentials are stored only when both the username and the password are non-empty.
        // Otherwise security_key becomes an empty string, which also clears credentials saved
        // earlier.
        String security_key = "";
        if ((layer.getUsername() != null) && (layer.getUsername().length() > 0) && (layer.getPassword() != null) && (layer.getPassword().length() > 0)) {
            String userName = layer.getUsername();
            MapUtils.Companion utils = MapUtils.Companion;
            // Each half is encrypted on its own with the app's encryption key, and the two halves
            // are joined by a literal "$$$". getWfsLayers splits on that marker.
            security_key = AesCrypto.encryptString(userName, utils.getEncryptionKey()) + "$$$" + AesCrypto.encryptString(layer.getPassword(), utils.getEncryptionKey());
        }
        cv.put("security_key", security_key);
        cv.put("maxFeatures", layer.getMaxFeatures());
        cv.put("minZoomLevel", layer.getMinZoomLevel());
        cv.put("zindex", layer.getZIndex());
        cv.put("visible", layer.getVisible());
        cv.put("boundingBox", layer.getBoundingBox());
        cv.put("geometryType", layer.getGeometryType());
        dao.update(cv, "id=" + layer.getId(), null);
    }

    /**
     * Counts the rows of a feature table through a full query cursor. It returns -1 if the package
     * or table is missing or the query throws, so callers can tell "no rows" (0) apart from
     * failure.
     */
    public static int countFeatures(String tableName) {
        GeoPackage gp;
        try {
            gp = MapitApp.accessors.getGeoPackage();
            FeatureCursor fc = (FeatureCursor) gp.getFeatureDao(tableName).queryForAll();
            int count = fc.getCount();
            fc.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Lists the fields of one attribute set in row order, each with its default value. It returns
     * an empty list when there is no package, no table or no matching fields.
     */
    public static ArrayList<AttributeSetField> getAttributeSetFields(long attributeSetId) {
        ArrayList<AttributeSetField> fields = new ArrayList<>();
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return fields;
        }
        UserCoreDao dao;
        AttributesCursor cursor;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_fields");
        if (dao == null) {
            return fields;
        }
        cursor = (AttributesCursor) dao.query("att_id=" + attributeSetId, null);
        if (cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    row = (AttributesRow) cursor.getRow();
                    AttributeSetField field = new AttributeSetField(row.getId(), attributeSetId,
                            (String) row.getValue("name"), (String) row.getValue("data_type"),
                            (boolean) row.getValue("isStyled"));
                    field.setDefaultValue((String) row.getValue("default_value"));
                    fields.add(field);
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return fields;
    }

    /**
     * Fills the fields list of each given set with its mapit_fields rows and returns the same
     * list. Fields are appended to set.getFields(), so calling this twice on the same objects adds
     * every field twice. If the package or table is missing, the sets are returned without further
     * changes.
     */
    public static ArrayList<AttributeSet> loadFieldsForSets(ArrayList<AttributeSet> sets, boolean onlyStyling) {
        ArrayList<AttributeSetField> fields;
        GeoPackage gp;
        UserCoreDao dao;
        AttributesCursor cursor;
        AttributesRow row;

        for (AttributeSet set : sets) {
            fields = new ArrayList<>();
            gp = MapitApp.accessors.getGeoPackage();
            if (gp == null) {
                return sets;
            }
            dao = gp.getAttributesDao("mapit_fields");
            if (dao == null) {
                return sets;
            }
            cursor = (AttributesCursor) dao.query("att_id=" + set.getId(), null);
            if (cursor.getCount() > 0) {
                try {
                    while (cursor.moveToNext()) {
                        row = (AttributesRow) cursor.getRow();
                        AttributeSetField field = new AttributeSetField(row.getId(), set.getId(),
                                (String) row.getValue("name"), (String) row.getValue("data_type"),
                                (boolean) row.getValue("isStyled"));
                        field.setDefaultValue((String) row.getValue("default_value"));
                        // The field keeps set.getId() as its attribute-set id rather than reading
                        // att_id again, because the query already filtered on that id.
                        set.getFields().add(field);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
        }
        return sets;
    }

    /**
     * Returns the non-geometry column descriptions of a feature table. It uses the copy cached in
     * the fields_info column of mapit_layer_info when one exists. Otherwise it builds the list
     * from the live table schema and caches it. addField, removeFieldInfo and updateFieldLinks all
     * edit this list and save it back with saveFieldInfos.
     */
    public static ArrayList<FieldInfo> getFieldInfos(GeoPackage gp, String tableName) {
        AttributesCursor cursor;
        String queryStatement, fieldsInfo;
        FeatureDao featureDao;
        FeatureTable table;
        ArrayList<FieldInfo> infos;
        FieldInfo info;
        AttributesDao dao = gp.getAttributesDao("mapit_layer_info");

        queryStatement = "table_name='" + tableName + "'";
        cursor = (AttributesCursor) dao.query(queryStatement, null);
        try {
            while (cursor.moveToNext()) {
                fieldsInfo = ((AttributesRow) cursor.getRow()).getValue("fields_info").toString();
                // An empty fields_info, as left by syncLayerInfo, means nothing is cached yet, so
                // the loop moves on and the schema is read below.
                if (!fieldsInfo.isEmpty()) {
                    infos = (ArrayList<FieldInfo>) ObjectStringCodec.deserialize(fieldsInfo);
                    boolean primaryKeyFound = false;
                    for (FieldInfo i : infos) {
                        if (i.isPrimaryKey()) {
                            primaryKeyFound = true;
                        }
                    }
                    // A cached list is trusted only if one of its entries is marked as the primary
                    // key. A list without one falls through and is rebuilt from the table, which
                    // also replaces the cached copy.
                    if (primaryKeyFound) {
                        return infos;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }

        // Rebuilding starts empty. If the feature DAO cannot be opened, the empty list is returned
        // and nothing is saved.
        infos = new ArrayList<>();
        try {
            featureDao = gp.getFeatureDao(tableName);
            table = (FeatureTable) featureDao.getTable();
            List<FeatureColumn> columns = table.getColumns();
            for (FeatureColumn column : columns) {
                // The geometry column is left out, so the list covers the key column and the plain
                // attribute columns. Each entry keeps its column index, name, type and default.
                if (!column.isGeometry()) {
                    info = new FieldInfo();
                    info.setId(column.getIndex());
                    info.setFieldName(column.getName());
                    info.setTableName(tableName);
                    info.setDefaultValue(column.getDefaultValue());
                    info.setFieldType(column.getDataType());
                    if (column.isPrimaryKey()) {
                        info.setPrimaryKey(true);
                    }
                    infos.add(info);
                }
            }
            // The rebuilt list is cached through an UPDATE on the table's mapit_layer_info row. If
            // that row does not exist, nothing is stored and the next call rebuilds the list
            // again.
            saveFieldInfos(gp, infos, tableName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return infos;
    }

    /**
     * Counts the fields of one attribute set. It returns -1 with no package, 0 with no
     * mapit_fields table, and otherwise the number of rows whose att_id matches.
     */
    public static int countFields(long attributeSetId) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return -1;
        }
        UserCoreDao dao;
        AttributesCursor cursor;
        dao = gp.getAttributesDao("mapit_fields");
        if (dao == null) {
            return 0;
        }
        cursor = (AttributesCursor) dao.query("att_id=" + attributeSetId, null);
        if (cursor.getCount() > 0) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        } else {
            cursor.close();
            return 0;
        }
    }

    /**
     * Returns the contents bounding box of the layer's table as map LatLngBounds. It returns null
     * when there is no package, no box, or the reprojection throws.
     */
    public static LatLngBounds getLayerBounds(LayerInfo layerInfo) {
        ContentsDao dao;
        BoundingBox box;
        GeoPackageCore geoPackageCore;

        try {
            geoPackageCore = MapitApp.accessors.getGeoPackage();
            if (geoPackageCore == null) {
                return null;
            }
            dao = geoPackageCore.getContentsDao();
            // The box is requested in EPSG:4326, so its values are latitudes and longitudes
            // whatever the table's own SRS. The minimum and maximum corners become the south-west
            // and north-east points.
            box = dao.getBoundingBox(ProjectionFactory.getProjection(4326), layerInfo.getTableName());
            LatLngBounds.Builder builder = LatLngBounds.builder();
            builder.include(new LatLng(box.getMinLatitude(), box.getMinLongitude()));
            builder.include(new LatLng(box.getMaxLatitude(), box.getMaxLongitude()));
            return builder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the cached LayerInfo of a table, with its Z and M flags refreshed from the
     * geometry-columns table. If there is no row, the text is empty, or anything throws, a new
     * LayerInfo is returned instead, so the result is never null.
     */
    public static LayerInfo getLayerInfo(GeoPackage gp, String tableName) {
        AttributesCursor cursor;
        String queryStatement, layerInfoJSON;
        GeometryColumnsDao columnsDao;
        GeometryColumns columns;
        LayerInfo info;
        AttributesDao dao = gp.getAttributesDao("mapit_layer_info");
        queryStatement = "table_name='" + tableName + "'";
        cursor = (AttributesCursor) dao.query(queryStatement, null);
        try {
            while (cursor.moveToNext()) {
                layerInfoJSON = ((AttributesRow) cursor.getRow()).getValue("layer_info").toString();
                if (!layerInfoJSON.isEmpty()) {
                    info = (LayerInfo) ObjectStringCodec.deserialize(layerInfoJSON);
                    columnsDao = gp.getGeometryColumnsDao();
                    columns = columnsDao.queryForTableName(tableName);
                    // Z and M are taken from the live geometry columns, not from the serialized
                    // object, so the result matches the schema even if the cached copy is older.
                    info.setZ((int) columns.getZ());
                    info.setM((int) columns.getM());
                    return info;
                }
            }
            // Reached when no row holds layer info. The finally block still closes the cursor
            // before this value is returned.
            info = new LayerInfo();
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
        info = new LayerInfo();
        return info;
    }

    /**
     * Returns a LayerInfo for each tile or feature table listed in mapit_layer_info, leaving out
     * mapit_point_details. Rows that already hold serialized layer info are decoded. Rows without
     * it are built from the package's schema and saved, so later loads take the cached path. An
     * exception stops the loop, and the layers collected so far are returned.
     */
    public static ArrayList<LayerInfo> loadLayerInfos(GeoPackage gp) {
        LayerInfo info;
        GeometryColumns columns;
        GeometryColumnsDao columnsDao;
        TileDao tileDao;
        String layerInfoString;
        FeatureCursor fc;
        Cursor c;
        gp.getAttributesDao("mapit_layer_info");
        // The raw query reads every column, because the loop below needs layer_info, table_name
        // and data_type. The NOT LIKE filter drops the point-details table, which is created as a
        // plain feature layer by ensurePointDetailsTable.
        c = gp.rawQuery("Select * FROM mapit_layer_info WHERE table_name NOT LIKE \"mapit_point_details\"", null);
        ArrayList<LayerInfo> infos = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                layerInfoString = c.getString(c.getColumnIndex("layer_info"));
                // A null or empty layer_info means the row came from syncLayerInfo and has not
                // been described yet, so it is built below.
                if ((layerInfoString != null) && (!layerInfoString.isEmpty())) {
                    info = (LayerInfo) ObjectStringCodec.deserialize(layerInfoString);
                    infos.add(info);
                } else {
                    info = new LayerInfo();
                    info.setTableName(c.getString(c.getColumnIndex("table_name")));
                    // Tile tables get type 10, the tile DAO's projection authority and code, and
                    // an extent laid out as minLon, minLat, maxLon, maxLat.
                    if (c.getString(c.getColumnIndex("data_type")).equals("tiles")) {
                        info.setType(10);
                        tileDao = gp.getTileDao(info.getTableName());
                        info.setCrsAuthority(tileDao.getProjection().getAuthority());
                        info.setCrsCode(tileDao.getProjection().getCode());
                        info.setExtent(new double[] {tileDao.getBoundingBox().getMinLongitude(),
                                tileDao.getBoundingBox().getMinLatitude(),
                                tileDao.getBoundingBox().getMaxLongitude(),
                                tileDao.getBoundingBox().getMaxLatitude()
                        });
                        infos.add(info);
                        saveLayerInfo(gp, info);
                    } else {
                        // Feature tables get type 11, start inactive, and take their geometry
                        // code, CRS and Z flag from the geometry-columns row. The CRS code is the
                        // numeric srs_id turned into text.
                        info.setType(11);
                        info.setActive(false);
                        columnsDao = gp.getGeometryColumnsDao();
                        columns = columnsDao.queryForTableName(info.getTableName());
                        info.setGeometryType(geometryTypeCode(columns.getGeometryType()));
                        info.setCrsAuthority(ProjectionFactory.getProjection(columns.getSrsId()).getAuthority());
                        info.setCrsCode("" + columns.getSrsId());
                        info.setZ((int) columns.getZ());
                        // The extent uses the same minLon, minLat, maxLon, maxLat order as tiles.
                        // It is left unset when getLayerBounds returns null, for example when the
                        // table has no box.
                        LatLngBounds b = getLayerBounds(info);
                        if (b != null) {
                            info.setExtent(new double[]{b.southwest.longitude, b.southwest.latitude, b.northeast.longitude, b.northeast.latitude});
                        }
                        // Only codes 0 to 5 are added here. Code -1, for an unsupported geometry
                        // type, is never added or saved, so such tables do not appear in the
                        // result.
                        if ((info.getGeometryType() == 0) ||
                                (info.getGeometryType() == 3) ||
                                (info.getGeometryType() == 1) ||
                                (info.getGeometryType() == 4) ||
                                (info.getGeometryType() == 2) ||
                                (info.getGeometryType() == 5)) {
                            infos.add(info);
                            saveLayerInfo(gp, info);
                        }
                        // A table declared with the generic GEOMETRY type (code 6) takes its type
                        // from the first non-null geometry it holds. An empty table is skipped and
                        // not saved, so it is checked again on every load until it has data.
                        if (info.getGeometryType() == 6) {
                            // The LIMIT 1 is appended to the where clause, so the database returns
                            // at most one row for the probe.
                            fc = gp.getFeatureDao(info.getTableName()).query(columns.getColumnName() + " IS NOT NULL LIMIT 1", null);
                            if (fc.moveToFirst()) {
                                // Example: a GEOMETRY table whose first stored value is a
                                // MultiPolygon is saved as code 5. Later loads read that cached
                                // code.
                                info.setGeometryType(geometryTypeCode((fc.getGeometry()).getGeometry().getGeometryType()));
                                infos.add(info);
                                saveLayerInfo(gp, info);
                            }
                            fc.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return infos;
    }

    /**
     * Returns the id that SQLite's AUTOINCREMENT would give the next row of tableName, read from
     * sqlite_sequence. It returns 0 when there is no package, no sequence row, or the query fails.
     */
    public static long nextSequenceId(String tableName) {
        try {
            GeoPackageCore geoPackageCore = MapitApp.accessors.getGeoPackage();
            if (geoPackageCore == null) {
                return 0;
            }
            String sqlCommand = "select seq from sqlite_sequence where name='" + tableName + "';";
            List<List<Object>> id = geoPackageCore.getDatabase().queryResults(sqlCommand, null);
            if (id.size() > 0) {
                // Example: a stored seq of 41 gives 42. The first column of the first result row
                // is cast straight to long.
                return (long)id.get(0).get(0) + 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Lists the online services of one type, ordered by zindex from lowest to highest, optionally
     * only the visible ones. Any failure while reading gives an empty list, or the services read
     * up to that point.
     */
    public static ArrayList<ServiceDefinition> getOnlineServices(int serviceType, boolean isVisible) {
        ArrayList<ServiceDefinition> services = new ArrayList<>();
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return services;
        }
        UserCoreDao dao = null;
        try {
            dao = gp.getAttributesDao("mapit_online_services");
        } catch (Exception ex) {
            try {
                // A missing mapit_online_services table is recognised only by this error text. The
                // table is then created, which also adds the default layers. This call still
                // returns an empty list because dao stays null; the next call finds the table.
                if (ex.getMessage().contains("No Contents Table exists")) {
                    ensureOnlineServicesTable(gp);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AttributesCursor cursor;
        AttributesRow row;
        try {
            // Reached both when the table was just created and when getAttributesDao failed for
            // another reason.
            if (dao == null) {
                return services;
            }
            String query = "service_type=" + serviceType;
            if (isVisible) {
                query += " AND visible=1";
            }
            // zindex ASC means the service with the smallest zindex comes first in the list.
            cursor = (AttributesCursor) dao.query(query, null, null, null, "zindex ASC");
            if (cursor.getCount() > 0) {
                try {
                    while (cursor.moveToNext()) {
                        row = (AttributesRow) cursor.getRow();
                        ServiceDefinition service = new ServiceDefinition();
                        service.setId(row.getId());
                        service.setName((String) row.getValue("name").toString());
                        service.setVisible((boolean) row.getValue("visible"));
                        service.setBaseUrl((String) row.getValue("base_url").toString());
                        String query_type = row.getValue("url_parameters").toString();
                        // For service type 100, "&service=WMS" is appended to the URL parameters
                        // unless they already contain "service=wms" in any letter case. Example:
                        // "layers=a" becomes "layers=a&service=WMS", while "SERVICE=WMS&layers=a"
                        // stays as it is.
                        if ((serviceType == 100) && (!query_type.toLowerCase().contains("service=wms"))) {
                            query_type += "&service=WMS";
                        }
                        service.setUrlParameters(query_type);
                        service.setZIndex((int) row.getValue("zindex"));
                        service.setTransparency((int) row.getValue("transparency"));
                        service.setServiceVersion((String) row.getValue("service_version").toString());
                        service.setServiceType((int) row.getValue("service_type"));
                        service.setSrsId((int) row.getValue("srs_id"));
                        if (row.getValue("imagery_type") != null) {
                            service.setImageryType((String) row.getValue("imagery_type").toString());
                        }
                        if (row.getValue("security_key") != null) {
                            service.setSecurityKey((String) row.getValue("security_key").toString());
                        }
                        services.add(service);
                    }
                } finally {
                    cursor.close();
                }
            } else {
                cursor.close();
            }
            return services;
        } catch (Exception ex) {
            ex.printStackTrace();
            return services;
        }
    }

    /**
     * Returns every offline map, ordered by zindex from lowest to highest. Each map's file-size
     * property holds its row id, which updateOfflineMap later uses to find the row.
     */
    public static ArrayList<OfflineMap> getOfflineMaps(GeoPackage gp) {
        ArrayList<OfflineMap> maps = new ArrayList<>();
        GeoPackage geoPackageCore = MapitApp.accessors.getGeoPackage();
        if (geoPackageCore == null) {
            return maps;
        }
        UserCoreDao dao;
        AttributesCursor cursor;
        AttributesRow row;
        dao = geoPackageCore.getAttributesDao("mapit_offline_maps");
        if (dao == null) {
            return maps;
        }
        // An empty where clause selects all rows. The zindex ordering differs from
        // getVisibleOfflineMaps, which sorts descending.
        cursor = (AttributesCursor) dao.query("", null, null, null, "zindex ASC");
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {
            try {
                while (cursor.moveToNext()) {
                    row = (AttributesRow) cursor.getRow();
                    OfflineMap map = new OfflineMap();
                    // Row id goes into the file-size property. This is the field updateOfflineMap
                    // uses to find the row.
                    map.setFileSize(row.getId());
                    map.setName((String) row.getValue("name").toString());
                    map.setEnabled((boolean) row.getValue("visible"));
                    map.setUrl((String) row.getValue("path").toString());
                    map.setOrder((int) row.getValue("zindex"));
                    map.setAlpha((int) row.getValue("transparency"));
                    maps.add(map);
                }
            } finally {
                cursor.close();
            }
        }
        return maps;
    }

    /**
     * Returns only the offline maps marked visible, ordered by zindex from highest to lowest. The
     * visible flag is set to 0 on insert, so a map appears here only after updateOfflineMap saves
     * it as enabled.
     */
    public static ArrayList<OfflineMap> getVisibleOfflineMaps(GeoPackage gp) {
        ArrayList<OfflineMap> maps = new ArrayList<>();
        GeoPackage geoPackageCore = MapitApp.accessors.getGeoPackage();
        if (geoPackageCore == null) {
            return maps;
        }
        UserCoreDao dao;
        AttributesCursor cursor;
        AttributesRow row;
        dao = geoPackageCore.getAttributesDao("mapit_offline_maps");
        if (dao == null) {
            return maps;
        }
        // Descending order puts the map with the largest zindex first, the opposite of
        // getOfflineMaps.
        cursor = (AttributesCursor) dao.query("visible=1", null, null, null, "zindex DESC");
        if (cursor.getCount() <= 0) {
            cursor.close();
        } else {
            try {
                while (cursor.moveToNext()) {
                    row = (AttributesRow) cursor.getRow();
                    OfflineMap map = new OfflineMap();
                    map.setFileSize(row.getId());
                    map.setName((String) row.getValue("name").toString());
                    map.setEnabled((boolean) row.getValue("visible"));
                    map.setUrl((String) row.getValue("path").toString());
                    map.setOrder((int) row.getValue("zindex"));
                    map.setAlpha((int) row.getValue("transparency"));
                    maps.add(map);
                }
            } finally {
                cursor.close();
            }
        }
        return maps;
    }

    /**
     * Loads one style by id, with its name and both colours as Long values. It returns null when
     * there is no package, no table, or any failure, which includes a missing row.
     */
    public static Style getStyle(long styleId) {
        try {
            GeoPackage gp;
            gp = MapitApp.accessors.getGeoPackage();
            if (gp == null) {
                return null;
            }
            UserDao dao;
            AttributesRow row;
            dao = gp.getAttributesDao("mapit_styles");
            if (dao == null) {
                return null;
            }
            row = (AttributesRow) dao.queryForIdRow(styleId);
            Style fStyle = new Style();

            fStyle.setId(styleId);
            fStyle.setName((String) row.getValue("name"));
            fStyle.setColour((Long) row.getValue("colour"));
            fStyle.setFillColour((Long) row.getValue("fillColour"));

            return fStyle;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns every style in row order, for example to fill a style picker. It gives an empty list
     * when there is no package, no table or no rows.
     */
    public static ArrayList<Style> getStyles() {
        ArrayList<Style> styles = new ArrayList<>();
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return styles;
        }
        UserCoreDao dao;
        AttributesCursor cursor;
        AttributesRow row;

        dao = gp.getAttributesDao("mapit_styles");
        if (dao == null) {
            return styles;
        }
        cursor = (AttributesCursor) dao.queryForAll();
        if (cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    row = (AttributesRow) cursor.getRow();
                    Style style = new Style();

                    style.setId(row.getId());
                    style.setName((String) row.getValue("name"));
                    style.setColour((Long) row.getValue("colour"));
                    style.setFillColour((Long) row.getValue("fillColour"));
                    styles.add(style);
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return styles;
    }

    public static List<String> getColumnNames(String tableName) {
        GeoPackage geoPackage;
        FeatureDao dao;
        Cursor c;

        List<String> list;
        String table_infoQuery = "pragma table_info('"+tableName+"');";
        list = new ArrayList<>();
        geoPackage = MapitApp.accessors.getGeoPackage();
        dao = geoPackage.getFeatureDao(tableName);

        c = dao.getDatabaseConnection().getDb().rawQuery(table_infoQuery, null);

        while (c.moveToNext()) {
            int index = c.getColumnIndex("name");
            list.add(c.getString(index));
        }
        c.close();
        return list;
    }

    /**
     * Creates the mapit_base_points point layer with a text "Name" label column and registers it
     * in mapit_layer_info. The layer starts hidden and not selectable, and shows labels from
     * "Name". Failures are printed and the layer is simply not added.
     */
    public static void addBasePointsLayer() {
        boolean created;
        try {
            LayerInfo layerInfo = new LayerInfo();
            layerInfo.setTableName("mapit_base_points");
            layerInfo.setType(11);
            layerInfo.setVisible(false);
            layerInfo.setMarkerShape(Bit.MarkerShapeType.defaultShape());
            layerInfo.setGeometryType(0);
            layerInfo.setZ(1);
            layerInfo.setSelectable(false);
            layerInfo.setLabelField("Name");
            layerInfo.setShowLabel(true);
            // The second argument marks this as the base-points layer, so createFeatureLayer adds
            // a "Name" column when none is supplied.
            created = GeoPackageStore.createFeatureLayer(layerInfo, true, null);
            if (created) {
                // syncLayerInfo must run first so that a metadata row exists. saveLayerInfo only
                // updates, so without that row the layer info would not be stored.
                GeoPackageStore.syncLayerInfo(MapitApp.accessors.getGeoPackage());
                GeoPackageStore.saveLayerInfo(MapitApp.accessors.getGeoPackage(), layerInfo);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lists the WFS layers, optionally only the visible ones, ordered by zindex from lowest to
     * highest. Stored credentials are decrypted into the username and password.
     */
    public static ArrayList<WFSLayerInfo> getWfsLayers(boolean isVisible) {
        ArrayList<WFSLayerInfo> layers = new ArrayList<>();
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return layers;
        }
        UserCoreDao dao;
        AttributesCursor cursor;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_wfs_layers");
        if (dao == null) {
            return layers;
        }
        // An empty where clause returns every layer. With isVisible it becomes "visible=1".
        String whereClause = "";
        if (isVisible) {
            whereClause += "visible=1";
        }
        cursor = (AttributesCursor) dao.query(whereClause, null, null, null, "zindex ASC");
        if (cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    row = (AttributesRow) cursor.getRow();
                    String typeName = (String) row.getValue("name").toString();
                    String baseURL = (String) row.getValue("url").toString();
                    WFSLayerInfo wfsLayer = new WFSLayerInfo(baseURL, typeName);
                    wfsLayer.setId(row.getId());
                    wfsLayer.setVisible((int)row.getValue("visible"));
                    wfsLayer.setZIndex((int)row.getValue("zindex"));
                    wfsLayer.setVersion((String)row.getValue("service_version").toString());
                    wfsLayer.setStrokeColor((int)row.getValue("colour"));
                    wfsLayer.setBoundingBox((String)row.getValue("boundingBox").toString());
                    String security_key = (String) row.getValue("security_key").toString();
                    if ((security_key != null) && (security_key.length() > 0)) {
                        // The stored credentials are separated by a literal "$$$".
                        String[] items = security_key.split("\\$\\$\\$");
                        // Credentials are restored only when the split gives exactly two parts.
                        // Any other count leaves the username and password unset.
                        if (items.length == 2) {
                            MapUtils.Companion utils = MapUtils.Companion;
                            wfsLayer.setUsername(AesCrypto.decryptString(items[0], utils.getEncryptionKey()));
                            wfsLayer.setPassword(AesCrypto.decryptString(items[1], utils.getEncryptionKey()));
                        }
                    }
                    wfsLayer.setLayerId((String)row.getValue("layerTitle").toString());
                    wfsLayer.setLabel((String)row.getValue("description").toString());
                    wfsLayer.setFillColor((int)row.getValue("fillColour"));
                    wfsLayer.setGeometryType((int)row.getValue("geometryType"));
                    wfsLayer.setStrokeWidth((int)row.getValue("lineWidth"));
                    wfsLayer.setShape((int)row.getValue("markerShape"));
                    wfsLayer.setIconSize((int)row.getValue("markerSize"));
                    wfsLayer.setMaxFeatures((int)row.getValue("maxFeatures"));
                    wfsLayer.setMinZoomLevel((int)row.getValue("minZoomLevel"));
                    layers.add(wfsLayer);
                }
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }
        return layers;
    }

    /**
     * Adds a column to a feature table and records it in the table's cached field list. The
     * definition is built from the FieldInfo's type, required flag and default value. Afterwards,
     * listeners on the map event hub are told about the new field. Any failure after the defaults
     * are prepared is printed, and the field list is left as it was.
     */
    public static void addField(FieldInfo info) {
        GeoPackage gp;
        ArrayList<FieldInfo> infos;
        String command;
        gp = MapitApp.accessors.getGeoPackage();
        String not_null = "";
        if (info.getRequired()) {
            not_null = "NOT NULL ";
        }
        String default_value = "";
        if (info.getDefaultValue() != null) {
            // TEXT defaults are wrapped in single quotes, with any quote inside doubled. Example:
            // O'Brien becomes DEFAULT 'O''Brien'. Other types put the default text in as written,
            // and an empty default adds no clause.
            if (info.getFieldType() == GeoPackageDataType.TEXT) {
                String default_text = "" + info.getDefaultValue();
                if (default_text.length() > 0) {
                    default_value = "DEFAULT '" + default_text.replace("'", "''") + "'";
                } else {
                    default_value = "";
                }
            } else {
                String default_text = "" + info.getDefaultValue();
                if (default_text.length() > 0) {
                    default_value = "DEFAULT " + default_text;
                } else {
                    default_value = "";
                }
            }
        }
        try {
            // The cached list is read before the ALTER. If getFieldInfos has to rebuild it from
            // the schema, the new column is not yet there, so it is not added twice when it is
            // appended below.
            infos = getFieldInfos(gp, info.getTableName());
            // Example: a required INTEGER field "count" with default 5 on table t gives ALTER
            // TABLE 't' ADD COLUMN 'count' INTEGER NOT NULL DEFAULT 5. Quotes in the field name
            // are doubled the same way.
            command = "ALTER TABLE '" + info.getTableName() +
                    "' ADD COLUMN '" + info.getFieldName().replace("'", "''") + "' " + info.getFieldType().name() + " " + not_null + default_value;
            gp.getDatabase().execSQL(command);
            FeatureDao featureDao = gp.getFeatureDao(info.getTableName());
            FeatureTable table = (FeatureTable) featureDao.getTable();
            List<FeatureColumn> columns = table.getColumns();
            // The column index, type, default and NOT NULL flag are copied from the table schema,
            // so the stored FieldInfo matches what the database actually holds.
            for (FeatureColumn column: columns) {
                if (column.isNamed(info.getFieldName())) {
                    info.setId(column.getIndex());
                    info.setFieldType(column.getDataType());
                    info.setDefaultValue(column.getDefaultValue());
                    info.setRequired(column.isNotNull());
                }
            }
            infos.add(info);
            GeoPackageStore.saveFieldInfos(gp, infos, info.getTableName());
            MapEventHub.MapEventHubAccessor hub = MapEventHub.accessor;
            // Listeners are told only when an event hub instance exists, and only after the field
            // list has been saved.
            if (hub.getInstance() != null) {
                hub.getInstance().notifyFieldInfo(info);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Asks the user whether to build the feature index for the layer's table. OK starts
     * FeatureIndexTask on the current package and passes progress to taskListener. Cancel only
     * closes the dialog. The method returns as soon as the dialog is shown.
     */
    public static void confirmCreateIndex(final Activity activity, final LayerInfo layerInfo, final IndexListener taskListener) {
        String message = activity.getString(R.string.geopackage_table_index_features_createIndex) + "  - " +
                layerInfo.getTableName() + " " +
                activity.getString(R.string.geopackage_table_index_features_index_title) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.geopackage_table_index_features_index_create_label) + " " +
                activity.getString(R.string.geopackage_table_index_features_index_title));
        builder.setMessage(message);
        builder.setPositiveButton(activity.getString(R.string.txt_ok), (dialog, which) ->
                FeatureIndexTask.startIndexing(activity, taskListener, MapitApp.accessors.getGeoPackage(), layerInfo.getTableName()));
        builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
        AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Tells whether a geometry type fits a layer code, treating the single and multi forms of a
     * kind as the same. Example: code 0 with MULTIPOINT and code 5 with POLYGON give true, code 2
     * with LINESTRING gives false. Code 6 and -1 never match.
     */
    public static boolean isGeometryTypeMatch(GeometryType gt1, int gt2) {
        if (((gt2 == 0) && ((gt1 == GeometryType.POINT) || (gt1 == GeometryType.MULTIPOINT))) ||
            ((gt2 == 3) && ((gt1 == GeometryType.MULTIPOINT) || (gt1 == GeometryType.POINT))) ||
            ((gt2 == 1) && ((gt1 == GeometryType.LINESTRING) || (gt1 == GeometryType.MULTILINESTRING))) ||
            ((gt2 == 4) && ((gt1 == GeometryType.MULTILINESTRING) || (gt1 == GeometryType.LINESTRING))) ||
            ((gt2 == 2) && ((gt1 == GeometryType.POLYGON) || (gt1 == GeometryType.MULTIPOLYGON))) ||
            ((gt2 == 5) && ((gt1 == GeometryType.MULTIPOLYGON) || (gt1 == GeometryType.POLYGON)))) {
            return true;
        }
        return false;
    }

    /**
     * Inserts a new attribute set, writes the generated row id back into the object, and returns
     * it. With no package or table, the object is returned without an id being set.
     */
    public static AttributeSet createAttributeSet(AttributeSet set) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return set;
        }
        AttributesDao dao;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_attribute_sets");
        if (dao == null) {
            return set;
        }
        row = dao.newRow();
        row.setValue("name", set.getName());
        row.setValue("description", set.getDescription());
        set.setId(dao.create(row));
        return set;
    }

    /**
     * Tells whether the current package has a feature table with this exact name. It returns false
     * when no package is open.
     */
    public static boolean hasFeatureTable(String tableName) {
        GeoPackageCore geoPackageCore = MapitApp.accessors.getGeoPackage();
        if (geoPackageCore == null) {
            return false;
        }
        List<String> featureLayers = geoPackageCore.getFeatureTables();
        return featureLayers.contains(tableName);
    }

    /**
     * Inserts a new mapit_fields row for the field, writes the generated id back into it, and
     * returns it. With no package or table the object is returned without an id being set.
     */
    public static AttributeSetField createField(AttributeSetField field) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return field;
        }
        AttributesDao dao;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_fields");
        if (dao == null) {
            return field;
        }
        row = dao.newRow();
        row.setValue("name", field.getFieldName());
        row.setValue("att_id", field.getAttributeSetId());
        row.setValue("data_type", field.getDataType());
        row.setValue("default_value", field.getDefaultValue());
        row.setValue("isStyled", field.isStylingField());
        field.setId(dao.create(row));
        return field;
    }

    /**
     * Empties a feature table but keeps its schema and metadata. It deletes every feature, the
     * table's geometry index entries, and its mapit_point_details rows together with their index
     * entries. Then it sets the table's AUTOINCREMENT counter back to 0. deleteLayer is the method
     * that drops the table.
     */
    public static void deleteFeatureTable(String tableName) {
        GeoPackage gp;
        UserCoreDao dao;
        GeometryIndexDao indexDao;
        UserCursor cursor;
        UserCoreRow row;
        GeometryIndexKey geometryIndexKey;
        try {
            gp = MapitApp.accessors.getGeoPackage();
            dao = gp.getFeatureDao(tableName);
            indexDao = GeometryIndexDao.create(gp);
            // An empty where clause deletes every row of the feature table.
            dao.delete("", null);
            // Index entries for the emptied table are removed in one step, so they are not left
            // pointing at deleted rows.
            indexDao.delete(indexDao.queryForTableName(tableName));
            //cleans leftover pointdetails geometry index and points
            dao = gp.getFeatureDao("mapit_point_details");
            String point_details_query = "table_name='" + tableName +"'";
            cursor = (FeatureCursor) dao.query(point_details_query, null);
            // Each point-details row has its own index entry, keyed by mapit_point_details and the
            // row id. These entries are removed before the rows themselves are deleted.
            while (cursor.moveToNext()) {
                row = (FeatureRow) cursor.getRow();
                geometryIndexKey = new GeometryIndexKey("mapit_point_details", row.getId());
                indexDao.deleteById(geometryIndexKey);
            }
            cursor.close();
            dao.delete(point_details_query, null);
            // After the reset, the next feature inserted into the emptied table gets id 1.
            resetSequence(tableName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Inserts a new mapit_field_values row, including its style id, writes the generated id back
     * into the value, and returns it. With no package or table nothing is inserted.
     */
    public static AttributeSetValue createValue(AttributeSetValue value) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return value;
        }
        AttributesDao dao;
        AttributesRow row;
        dao = gp.getAttributesDao("mapit_field_values");
        if (dao == null) {
            return value;
        }
        row = dao.newRow();
        row.setValue("value", value.getValue());
        row.setValue("att_id", value.getAttributeSetId());
        row.setValue("field_id", value.getFieldId());
        row.setValue("isDefault", value.isDefault());
        row.setValue("styleId", value.getStyleId());
        value.setId(dao.create(row));
        return value;
    }

    /**
     * Creates an attributes table from the given columns. The library adds an autoincrementing id
     * column in front of them. The caller's column indexes must leave room for that id, which is
     * why the ensure* methods number their columns from 1.
     */
    public static void createAttributesTable(GeoPackage gp, String tableName, ArrayList<AttributesColumn> columns) {
        AttributesTableMetadata tableMetadata;
        tableMetadata = new AttributesTableMetadata();
        tableMetadata.setTableName(tableName);
        tableMetadata.setAdditionalColumns(columns);
        tableMetadata.setAutoincrement(true);
        tableMetadata.buildColumns();
        gp.createAttributesTable(tableMetadata);
    }

    /**
     * Inserts the given column values into an attributes table and returns the new row id. It
     * returns -1 when no package is given.
     */
    public static long insertAttributesRow(GeoPackage gp, String tableName, ContentValues values) {
        AttributesDao dao;
        if (gp != null) {
            dao = gp.getAttributesDao(tableName);
            return dao.insert(values);
        }
        return -1;
    }

    /**
     * Creates an empty GeoPackage file named text in the app's geopackages directory. It does this
     * only while the map activity is set.
     */
    public static void createGeoPackage(String text) {
        MapitApp.Accessors appState;
        appState = MapitApp.accessors;
        if (appState.getMapActivity() != null) {
            File _path;
            GeoPackageManager manager;
            try {
                manager = GeoPackageFactory.getManager(appState.getMapActivity());
                _path = MapUtils.Companion.createExternalDirectory(appState.getGeopackagesDir());
                manager.createAtPath(text, _path);
            } catch (Exception e) {
                e.printStackTrace();
                // Only an "already exists" error is shown to the user, as a toast with the file
                // name put in place of {0}. Other failures are only printed.
                if (e.getMessage().contains("already exists")) {
                    String mess = appState.getMapActivity().getString(R.string.geopackage_exist).replace("{0}", text);
                    Toast.makeText(appState.getMapActivity(), mess, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Adds a sqlite_sequence row with seq 0 for tableName, so that setSequenceSeed has a row to
     * update. Errors, such as SQLite refusing the write, are printed.
     */
    public static void insertSequenceRow(String tableName) {
        String sqlSeedCommand;
        GeoPackageCore geoPackageCore;
        try {
            geoPackageCore = MapitApp.accessors.getGeoPackage();
            if (geoPackageCore == null) {
                return;
            }
            sqlSeedCommand = "INSERT INTO sqlite_sequence (seq,name) VALUES (0,'" + tableName + "');";
            geoPackageCore.getDatabase().execSQL(sqlSeedCommand);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a feature table from a LayerInfo. The table gets an autoincrementing fid key, a
     * geometry column named "geometry" with the layer's Z and M flags, and the given extra
     * columns. It returns true when the table was created and false when any step threw. It does
     * not add a mapit_layer_info row; callers run syncLayerInfo for that.
     */
    public static Boolean createFeatureLayer(LayerInfo newLayer, boolean isBasePointLayer, List<FeatureColumn> customFields) {
        GeoPackageCore gp;
        BoundingBox bb;
        GeometryColumns tableGeomCol;

        gp = MapitApp.accessors.getGeoPackage();
        tableGeomCol = new GeometryColumns();
        tableGeomCol.setId(new TableColumnKey(newLayer.getTableName(), "geometry"));
        // Codes 0 to 5 pick the geometry type. Any other code, including 6, leaves the type unset
        // on the geometry columns.
        if (newLayer.getGeometryType() == 0) tableGeomCol.setGeometryType(GeometryType.POINT);
        if (newLayer.getGeometryType() == 3) tableGeomCol.setGeometryType(GeometryType.MULTIPOINT);
        if (newLayer.getGeometryType() == 1) tableGeomCol.setGeometryType(GeometryType.LINESTRING);
        if (newLayer.getGeometryType() == 4) tableGeomCol.setGeometryType(GeometryType.MULTILINESTRING);
        if (newLayer.getGeometryType() == 2) tableGeomCol.setGeometryType(GeometryType.POLYGON);
        if (newLayer.getGeometryType() == 5) tableGeomCol.setGeometryType(GeometryType.MULTIPOLYGON);
        tableGeomCol.setZ((byte)newLayer.getZ());
        tableGeomCol.setM((byte)newLayer.getM());
        // A fixed starting extent for the table's contents row. extendBoundingBox and
        // recalculateBoundingBox replace it as features are written.
        bb = new BoundingBox(-90, -45, 90, 45);

        try {
            List<FeatureColumn> columns = customFields;
            if (columns == null) {
                columns = new ArrayList<>();
            }
            // The base-points layer always gets a label column. If no supplied column is named
            // "Name" or "Nazov", a TEXT column "Name" of length 256 is added at index 2, after fid
            // and geometry.
            if (isBasePointLayer) {
                boolean isNamePresent = false;
                for (UserColumn col: columns) {
                    if (col.isNamed("Name") || col.isNamed("Nazov")) {
                        isNamePresent = true;
                        break;
                    }
                }
                if (!isNamePresent) {
                    columns.add(FeatureColumn.createColumn(2, "Name", GeoPackageDataType.TEXT, 256L, false, null));
                }
            }

            SpatialReferenceSystem crs;
            try {
                // A CRS code that is not a number throws here, and the catch below falls back to
                // EPSG 4326.
                long code = Long.parseLong(newLayer.getCrsCode());
                Projection projection = ProjectionFactory.getProjection(code);
                CoordinateReferenceSystem projCRS = ProjectionFactory.getProjection(code).getCrs();
                SpatialReferenceSystemDao srsDao = gp.getSpatialReferenceSystemDao();
                crs = new SpatialReferenceSystem();
                crs.setSrsName(projCRS.getName());
                crs.setSrsId(code);
                crs.setOrganization(projection.getAuthority());
                crs.setDefinition(projCRS.getParameterString());
                crs.setDescription(projCRS.getName());
                crs.setOrganizationCoordsysId(code);
                // An SRS row built from the proj4j definition is added only if none exists yet.
                // Then the EPSG lookup either returns that row or creates one itself.
                srsDao.createIfNotExists(crs);
                crs = gp.getSpatialReferenceSystemDao().getOrCreateCode("EPSG", code);
                // An SRS id of 0 is treated as no usable system, and EPSG 4326 is used instead.
                if (crs.getSrsId() == 0L) {
                    crs = gp.getSpatialReferenceSystemDao().getOrCreateCode("EPSG", 4326);
                }
            } catch (Exception ex) {
                // Any failure while resolving the CRS also ends in EPSG 4326, so table creation is
                // not stopped by a bad code.
                crs = gp.getSpatialReferenceSystemDao().getOrCreateCode("EPSG", 4326);
            }
            tableGeomCol.setSrs(crs);
            FeatureTableMetadata tableMetadata = new FeatureTableMetadata();
            tableMetadata.setAdditionalColumns(columns);
            tableMetadata.setGeometryColumns(tableGeomCol);
            tableMetadata.setBoundingBox(bb);
            tableMetadata.setAutoincrement(true);
            // The key column is named fid, so code that reads ids must use that name.
            tableMetadata.setIdColumnName("fid");
            tableMetadata.buildColumns();
            gp.createFeatureTable(tableMetadata);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Inserts an offline map and returns the new row id, or -1 when there is no package or table.
     * The map is always stored as not visible.
     */
    public static long insertOfflineMap(OfflineMap offlineMap) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return -1;
        }
        UserDao dao;
        dao = gp.getAttributesDao("mapit_offline_maps");
        if (dao == null) {
            return -1;
        }
        ContentValues cv = new ContentValues();
        cv.put("name", offlineMap.getName());
        cv.put("path", offlineMap.getUrl());
        // The map's enabled flag is ignored here. A new map is stored hidden until
        // updateOfflineMap saves it as enabled.
        cv.put("visible", 0);
        cv.put("transparency", offlineMap.getAlpha());
        cv.put("zindex", offlineMap.getOrder());
        return dao.insert(cv);
    }

    /**
     * Creates the four attribute-set tables that are missing: sets, fields, field values and
     * styles. It also adds the isStyled and styleId columns to older fields and values tables that
     * lack them. The shared column list is cleared after each table, so one table's columns do not
     * spill into the next.
     */
    public static void ensureAttributesTables(GeoPackage gp) {
        ArrayList<AttributesColumn> columns = new ArrayList<>();
        List<String> tables;
        tables = gp.getAttributesTables();
        // When the list of attribute tables is null, the else branch creates all four tables
        // without checking each one.
        if (tables != null) {
            if (!tables.contains("mapit_attribute_sets")) {
                columns.add(AttributesColumn.createColumn(1,"name", GeoPackageDataType.TEXT, true, ""));
                columns.add(AttributesColumn.createColumn(2, "description", GeoPackageDataType.TEXT, true, ""));
                createAttributesTable(gp, "mapit_attribute_sets", columns);
                columns.clear();
            }

            if (!tables.contains("mapit_fields")) {
                columns.add(AttributesColumn.createColumn(1, "att_id", GeoPackageDataType.INTEGER, true, -1));
                columns.add(AttributesColumn.createColumn(2, "name", GeoPackageDataType.TEXT, true, ""));
                columns.add(AttributesColumn.createColumn(3, "data_type", GeoPackageDataType.TEXT, true, ""));
                columns.add(AttributesColumn.createColumn(4, "default_value", GeoPackageDataType.TEXT, true, ""));
                columns.add(AttributesColumn.createColumn(5, "isStyled", GeoPackageDataType.BOOLEAN, true, 0));
                createAttributesTable(gp, "mapit_fields", columns);
                columns.clear();
            } else {
                // A fields table without isStyled gets the column as BOOLEAN DEFAULT 0 NOT NULL,
                // and every row is marked as not a styling field.
                if (!gp.getDatabase().columnExists("mapit_fields", "isStyled")) {
                    try {
                        gp.getDatabase().addColumn("mapit_fields", "isStyled", "BOOLEAN DEFAULT 0 NOT NULL");
                        gp.getDatabase().execSQL("UPDATE mapit_fields SET isStyled=0");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (!tables.contains("mapit_field_values")) {
                columns.add(AttributesColumn.createColumn(1, "att_id", GeoPackageDataType.INTEGER, true, -1));
                columns.add(AttributesColumn.createColumn(2, "field_id", GeoPackageDataType.INTEGER, true, -1));
                columns.add(AttributesColumn.createColumn(3, "value", GeoPackageDataType.TEXT, true, ""));
                columns.add(AttributesColumn.createColumn(4, "isDefault", GeoPackageDataType.BOOLEAN, true, false));
                columns.add(AttributesColumn.createColumn(5, "styleId", GeoPackageDataType.INTEGER, true, -1));
                createAttributesTable(gp, "mapit_field_values", columns);
                columns.clear();
            } else {
                // A values table without styleId gets the column with default -1, and every row is
                // set to -1, the value meaning "no style".
                if (!gp.getDatabase().columnExists("mapit_field_values", "styleId")) {
                    try {
                        gp.getDatabase().addColumn("mapit_field_values", "styleId", "INTEGER DEFAULT -1 NOT NULL");
                        gp.getDatabase().execSQL("UPDATE mapit_field_values SET styleId=-1");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }

            if (!tables.contains("mapit_styles")) {
                columns.add(AttributesColumn.createColumn(1, "name", GeoPackageDataType.TEXT, true, ""));
                columns.add(AttributesColumn.createColumn(2, "colour", GeoPackageDataType.INTEGER, true, -65536));
                columns.add(AttributesColumn.createColumn(3, "fillColour", GeoPackageDataType.INTEGER, true, 1342223086));
                createAttributesTable(gp, "mapit_styles", columns);
                columns.clear();
            }
        } else {
            columns.add(AttributesColumn.createColumn(1, "name", GeoPackageDataType.TEXT, true, ""));
            columns.add(AttributesColumn.createColumn(2, "description", GeoPackageDataType.TEXT, true, ""));
            createAttributesTable(gp, "mapit_attribute_sets", columns);
            columns.clear();

            columns.add(AttributesColumn.createColumn(1, "att_id", GeoPackageDataType.INTEGER, true, -1));
            columns.add(AttributesColumn.createColumn(2, "name", GeoPackageDataType.TEXT, true, ""));
            columns.add(AttributesColumn.createColumn(3, "data_type", GeoPackageDataType.TEXT, true, ""));
            columns.add(AttributesColumn.createColumn(4, "default_value", GeoPackageDataType.TEXT, true, ""));
            columns.add(AttributesColumn.createColumn(5, "isStyled", GeoPackageDataType.BOOLEAN, true, 0));
            createAttributesTable(gp, "mapit_fields", columns);
            columns.clear();

            columns.add(AttributesColumn.createColumn(1, "att_id", GeoPackageDataType.INTEGER, true, -1));
            columns.add(AttributesColumn.createColumn(2, "field_id", GeoPackageDataType.INTEGER, true, -1));
            columns.add(AttributesColumn.createColumn(3, "value", GeoPackageDataType.TEXT, true, ""));
            columns.add(AttributesColumn.createColumn(4, "isDefault", GeoPackageDataType.BOOLEAN, true, false));
            columns.add(AttributesColumn.createColumn(5, "styleId", GeoPackageDataType.INTEGER, true, -1));
            createAttributesTable(gp, "mapit_field_values", columns);
            columns.clear();

            columns.add(AttributesColumn.createColumn(1, "name", GeoPackageDataType.TEXT, true, ""));
            columns.add(AttributesColumn.createColumn(2, "colour", GeoPackageDataType.INTEGER, true, -65536));
            columns.add(AttributesColumn.createColumn(3, "fillColour", GeoPackageDataType.INTEGER, true, 1342223086));
            createAttributesTable(gp, "mapit_styles", columns);
            columns.clear();
        }
    }

    /**
     * Inserts an online service with the same columns that updateOnlineService writes. It returns
     * the new row id, or -1 when there is no package or table.
     */
    public static long insertOnlineService(ServiceDefinition service) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return -1;
        }
        UserDao dao;
        dao = gp.getAttributesDao("mapit_online_services");
        if (dao == null) {
            return -1;
        }
        ContentValues cv = new ContentValues();
        cv.put("name", service.getName());
        cv.put("service_type", service.getServiceType());
        cv.put("base_url", service.getBaseUrl());
        cv.put("url_parameters", service.getUrlParameters());
        cv.put("srs_id", service.getSrsId());
        cv.put("service_version", service.getServiceVersion());
        cv.put("visible", service.isVisible());
        cv.put("imagery_type", service.getImageryType());
        cv.put("security_key", service.getSecurityKey());
        cv.put("transparency", service.getTransparency());
        cv.put("zindex", service.getZIndex());
        return dao.insert(cv);
    }

    /**
     * Creates mapit_layer_info only if it is missing. The table keeps per-table metadata: data
     * type, geometry column facts, and the serialized layer_info and fields_info text. A creation
     * failure is printed and not rethrown.
     */
    public static void ensureLayerInfoTable(GeoPackage gp) {
        ArrayList<AttributesColumn> columns;
        List<String> tables = gp.getAttributesTables();
        if (!tables.contains("mapit_layer_info")) {
            columns = new ArrayList<>();
            columns.add(AttributesColumn.createColumn(1, "table_name", GeoPackageDataType.TEXT, true, ""));
            columns.add(AttributesColumn.createColumn(2, "data_type", GeoPackageDataType.TEXT, true, ""));
            columns.add(AttributesColumn.createColumn(3, "geometry_column_name", GeoPackageDataType.TEXT, false, ""));
            columns.add(AttributesColumn.createColumn(4, "geometry_type_name", GeoPackageDataType.TEXT, false, ""));
            columns.add(AttributesColumn.createColumn(5, "srs_id", GeoPackageDataType.INT, false, 4326));
            columns.add(AttributesColumn.createColumn(6, "z", GeoPackageDataType.TINYINT, false, 1));
            columns.add(AttributesColumn.createColumn(7, "m", GeoPackageDataType.TINYINT, false, 0));
            columns.add(AttributesColumn.createColumn(8, "layer_info", GeoPackageDataType.TEXT, false, ""));
            columns.add(AttributesColumn.createColumn(9, "fields_info", GeoPackageDataType.TEXT, false, ""));
            try {
                GeoPackageStore.createAttributesTable(gp, "mapit_layer_info", columns);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Inserts a WFS layer with the same columns as updateWfsLayer, storing credentials only when
     * both parts are present. It returns the new row id, or -1 when there is no package or table.
     */
    public static long insertWfsLayer(WFSLayerInfo layer) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return -1;
        }
        UserDao dao;
        dao = gp.getAttributesDao("mapit_wfs_layers");
        if (dao == null) {
            return -1;
        }
        ContentValues cv = new ContentValues();
        cv.put("name", layer.getTypeName());
        cv.put("description", layer.getLabel());
        cv.put("url", layer.getUrl());
        cv.put("colour", layer.getStrokeColor());
        cv.put("fillColour", layer.getFillColor());
        cv.put("lineWidth", layer.getStrokeWidth());
        cv.put("markerShape", layer.getShape());
        cv.put("markerSize", layer.getIconSize());
        cv.put("layerTitle", layer.getLayerId());
        cv.put("service_version", layer.getVersion());
        String security_key = "";
        if ((layer.getUsername() != null) && (layer.getUsername().length() > 0) && (layer.getPassword() != null) && (layer.getPassword().length() > 0)) {
            String username = layer.getUsername();
            MapUtils.Companion utils = MapUtils.Companion;
            security_key = AesCrypto.encryptString(username, utils.getEncryptionKey()) + "$$$" + AesCrypto.encryptString(layer.getPassword(), utils.getEncryptionKey());
        }
        cv.put("security_key", security_key);
        cv.put("maxFeatures", layer.getMaxFeatures());
        cv.put("minZoomLevel", layer.getMinZoomLevel());
        cv.put("zindex", layer.getZIndex());
        cv.put("visible", layer.getVisible());
        cv.put("boundingBox", layer.getBoundingBox());
        cv.put("geometryType", layer.getGeometryType());
        return dao.insert(cv);
    }

    /**
     * Creates the mapit_offline_maps table. Transparency defaults to 255 and zindex to 0, and
     * visibility defaults to false. It does not check whether the table already exists.
     */
    public static void ensureOfflineMapsTable(GeoPackage gp) {
        ArrayList<AttributesColumn> columns = new ArrayList<>();
        columns.add(AttributesColumn.createColumn(1, "name", GeoPackageDataType.TEXT, true, ""));
        columns.add(AttributesColumn.createColumn(2, "visible", GeoPackageDataType.BOOLEAN, false, false));
        columns.add(AttributesColumn.createColumn(3, "transparency", GeoPackageDataType.MEDIUMINT, false, 255));
        columns.add(AttributesColumn.createColumn(4, "zindex", GeoPackageDataType.MEDIUMINT, false, 0));
        columns.add(AttributesColumn.createColumn(5, "path", GeoPackageDataType.TEXT, false, ""));
        GeoPackageStore.createAttributesTable(gp, "mapit_offline_maps", columns);
    }

    /**
     * Returns the names of the layers that have at least one field linked to the given attribute
     * field id. It loads every layer's metadata and field list to find them. Each table name
     * appears at most once, because the inner loop stops at the first match.
     */
    public static ArrayList<String> getLayerNamesForField(Long fieldId) {
        ArrayList<String> layerNames = new ArrayList<>();
        ArrayList<LayerInfo> layerInfos = loadLayerInfos(MapitApp.accessors.getGeoPackage());
        ArrayList<FieldInfo> infos;
        for (LayerInfo info : layerInfos) {
            infos = getFieldInfos(MapitApp.accessors.getGeoPackage(), info.getTableName());
            for (FieldInfo field: infos) {
                if (field.getLinkedAttributeFieldId() == fieldId.longValue()) {
                    layerNames.add(info.getTableName());
                    break;
                }
            }
        }
        return layerNames;
    }

    /**
     * Creates the mapit_online_services table and then runs MapLayers.addDefaultLayers, which runs
     * only after the table exists. getOnlineServices calls this when it finds the table missing.
     */
    public static void ensureOnlineServicesTable(GeoPackage gp) {
        ArrayList<AttributesColumn> columns = new ArrayList<>();
        columns.add(AttributesColumn.createColumn(1, "name", GeoPackageDataType.TEXT, true, ""));
        columns.add(AttributesColumn.createColumn(2, "service_type", GeoPackageDataType.MEDIUMINT, true, -1));
        columns.add(AttributesColumn.createColumn(3, "base_url", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(4, "url_parameters", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(5, "srs_id", GeoPackageDataType.MEDIUMINT, false, 3857));
        columns.add(AttributesColumn.createColumn(6, "zindex", GeoPackageDataType.MEDIUMINT, false, 0));
        columns.add(AttributesColumn.createColumn(7, "service_version", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(8, "imagery_type", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(9, "security_key", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(10, "visible", GeoPackageDataType.BOOLEAN, false, false));
        columns.add(AttributesColumn.createColumn(11, "transparency", GeoPackageDataType.MEDIUMINT, false, 255));
        GeoPackageStore.createAttributesTable(gp, "mapit_online_services", columns);
        MapLayers.addDefaultLayers();
    }

    /**
     * Creates the mapit_point_details point table. Its table_name and featureId columns tie each
     * row to a feature in another table, and pointInfoJSON holds text for that feature.
     * deleteFeature, deleteFeatureTable and deleteLayer clear these rows by table name.
     */
    public static void ensurePointDetailsTable() {
        ArrayList<FeatureColumn> columns = new ArrayList<>();
        columns.add(FeatureColumn.createColumn(2, "table_name", GeoPackageDataType.TEXT, false, ""));
        columns.add(FeatureColumn.createColumn(3, "featureId", GeoPackageDataType.INTEGER, false, -1));
        columns.add(FeatureColumn.createColumn(4, "pointInfoJSON", GeoPackageDataType.TEXT, false, ""));
        LayerInfo layerInfo = new LayerInfo();
        layerInfo.setActive(false);
        layerInfo.setVisible(false);
        layerInfo.setGeometryType(0);
        layerInfo.setTableName("mapit_point_details");
        layerInfo.setZ(1);
        layerInfo.setMarkerSize(5);
        layerInfo.setSelectable(false);
        createFeatureLayer(layerInfo, false, columns);
    }

    /**
     * Creates the mapit_wfs_layers table with default styling, feature limit and zoom values, and
     * then runs MapLayers.addWfsLayer once the table exists.
     */
    public static void ensureWfsLayersTable(GeoPackage gp) {
        ArrayList<AttributesColumn> columns = new ArrayList<>();
        columns.add(AttributesColumn.createColumn(1, "name", GeoPackageDataType.TEXT, true, ""));
        columns.add(AttributesColumn.createColumn(2, "description", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(3, "url", GeoPackageDataType.TEXT, true, ""));
        columns.add(AttributesColumn.createColumn(4, "colour", GeoPackageDataType.MEDIUMINT, false, -65536));
        columns.add(AttributesColumn.createColumn(5, "fillColour", GeoPackageDataType.MEDIUMINT, false, -16776961));
        columns.add(AttributesColumn.createColumn(6, "lineWidth", GeoPackageDataType.MEDIUMINT, false, 3));
        columns.add(AttributesColumn.createColumn(7, "markerShape", GeoPackageDataType.MEDIUMINT, false, 1));
        columns.add(AttributesColumn.createColumn(8, "markerSize", GeoPackageDataType.MEDIUMINT, false, 10));
        columns.add(AttributesColumn.createColumn(9, "layerTitle", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(10, "service_version", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(11, "security_key", GeoPackageDataType.TEXT, false, ""));
        columns.add(AttributesColumn.createColumn(12, "maxFeatures", GeoPackageDataType.MEDIUMINT, false, 250));
        columns.add(AttributesColumn.createColumn(13, "minZoomLevel", GeoPackageDataType.MEDIUMINT, false, 16));
        columns.add(AttributesColumn.createColumn(14, "zindex", GeoPackageDataType.MEDIUMINT, false, 0));
        columns.add(AttributesColumn.createColumn(15, "visible", GeoPackageDataType.MEDIUMINT, false, 0));
        columns.add(AttributesColumn.createColumn(16, "geometryType", GeoPackageDataType.MEDIUMINT, false, 0));
        columns.add(AttributesColumn.createColumn(17, "boundingBox", GeoPackageDataType.TEXT, false, ""));
        GeoPackageStore.createAttributesTable(gp, "mapit_wfs_layers", columns);
        MapLayers.addWfsLayer();
    }

    /**
     * Deletes every row of mapit_offline_maps. It does nothing when there is no package or table.
     */
    public static void deleteAllOfflineMaps() {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserCoreDao dao;
        dao = gp.getAttributesDao("mapit_offline_maps");
        if (dao == null) {
            return;
        }
        dao.deleteAll();
    }

    /**
     * Rebuilds a feature table's contents bounding box from all of its current geometries. This is
     * the counterpart to extendBoundingBox and also shrinks the box after deletions. The cursor is
     * closed on both the normal path and the error path.
     */
    public static void recalculateBoundingBox(GeoPackage gp, FeatureDao featureDao) {
        ContentsDao dao;
        Contents hostLayer;
        BoundingBox box = null;
        FeatureCursor fc = null;
        try {
            fc = featureDao.queryForAll();
            dao = gp.getContentsDao();
            GeometryEnvelope envelope;

            // The first row sets the starting box, because unionBoundingBox returns a null box
            // unchanged and cannot start one itself.
            if (fc.moveToNext()) {
                envelope = GeometryEnvelopeBuilder.buildEnvelope((fc.getGeometry().getGeometry()));
                box = new BoundingBox(envelope);
            }
            // Each further row widens the box. Example: points at (1,1), (4,2) and (3,5) give the
            // box (1,1)-(4,5).
            while (fc.moveToNext()) {
                box = unionBoundingBox((fc.getRow().getGeometry().getGeometry()), box);
            }
            hostLayer = featureDao.getGeometryColumns().getContents();
            // An empty table leaves box null, and that null is written to the contents row.
            hostLayer.setBoundingBox(box);
            dao.update(hostLayer);
            if (fc != null) {
                fc.close();
            }
        } catch (Exception e) {
            if (fc != null) {
                fc.close();
            }
            e.printStackTrace();
        }
    }

    /**
     * Deletes an attribute set. It first removes the set row if present, then every field whose
     * att_id matches, then every value with that att_id. The fields and values are deleted even if
     * the set row was already gone.
     */
    public static void deleteAttributeSet(long setId) {
        AttributesRow row;
        AttributesDao dao;
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        dao = gp.getAttributesDao("mapit_attribute_sets");
        if (dao == null) {
            return;
        }
        row = dao.queryForIdRow(setId);
        if (row != null) {
            dao.delete(row);
        }
        // Fields go before values, but values are matched by set id, not field id, so the result
        // is the same in either order.
        deleteFieldsOfSet(setId);
        deleteValuesOfSet(setId);
    }

    /**
     * Removes a column from a feature table by rebuilding the table. It keeps the remaining data,
     * renumbers the columns, and drops the field from the cached field list. The rebuild runs only
     * when the key is the first column and the geometry the second. Otherwise the user is shown a
     * message and nothing changes.
     */
    public static void dropField(FieldInfo info) {
        UserCoreDao featureDao;
        FeatureTable table;
        List<FeatureColumn> columns;
        List<FeatureColumn> newColumns;
        GeoPackage gp = MapitApp.accessors.getGeoPackage();

        if (gp == null) {
            return;
        }
        String tableName = info.getTableName();
        String fieldName = info.getFieldName();

        featureDao = gp.getFeatureDao(tableName);
        if (featureDao == null) {
            return;
        }
        table = (FeatureTable) featureDao.getTable();
        if (table == null) {
            return;
        }
        columns = table.getColumns();
        newColumns = new ArrayList<>();
        // These start at the values they must have for the rebuild. A table whose key or geometry
        // column sits elsewhere changes them and leads to the message branch.
        int pkColIndex = 0;
        int geomColIndex = 1;
        int newColumnIndex = 0;
        for (FeatureColumn column: columns) {
            if (!column.getName().equals(fieldName)) {
                // The key and geometry columns are reused as they are, so they keep their original
                // indexes, which the check below relies on.
                if ((column.isPrimaryKey() || column.isGeometry())) {
                    if (column.isPrimaryKey()) {
                        pkColIndex = column.getIndex();
                    }
                    if (column.isGeometry()) {
                        geomColIndex = column.getIndex();
                    }
                    newColumns.add(column);
                } else {
                    // Every other kept column is recreated with the next index. Example: fid 0,
                    // geometry 1, a 2, b 3, c 4 with b dropped gives a 2 and c 3.
                    FeatureColumn modCol = FeatureColumn.createColumn(newColumnIndex, column.getName(),
                            column.getDataType(), column.isNotNull(), column.getDefaultValue());
                    newColumns.add(modCol);
                }
                newColumnIndex++;
            }
        }

        // The new schema is built only when the key and geometry columns are at indexes 0 and 1,
        // so the renumbered columns follow on without gaps.
        if ((pkColIndex == 0) && (geomColIndex == 1)) {
            try {
                FeatureTable newSchema = new FeatureTable(tableName, newColumns);
                // The cached field list is updated before the table is rebuilt. If a later SQL
                // step fails, the cache no longer lists the field while the table may still hold
                // it.
                removeFieldInfo(info);
                GeoPackage geoPackage = MapitApp.accessors.getGeoPackage();
                FeatureDao fd = geoPackage.getFeatureDao(tableName);
                SQLiteDatabase db = fd.getDatabaseConnection().getAndroidSQLiteDatabase().getDb();
                String[] removeItems = {fieldName};
                // The kept column names come from the live table, in order, with the dropped name
                // removed. They are quoted with backticks so any name can be used.
                List<String> list = getColumnNames(tableName);
                list.removeAll(Arrays.asList(removeItems));

                List<String> escapedList = new ArrayList<>();
                for (String listItem : list) {
                    escapedList.add("`" + listItem + "`");
                }
                String updatedFieldNames = TextUtils.join(",", escapedList);
                // The kept columns and their data are copied into a temporary table named after
                // the original, before the original is dropped.
                String createTemporaryTableCommand = "CREATE TABLE `" + tableName + "_newFields_temporary_table` AS SELECT " + updatedFieldNames + " FROM `" + tableName + "`;";
                db.execSQL(createTemporaryTableCommand);
                // The original is dropped and recreated from the new schema through the library,
                // so its key, geometry and metadata entries are rebuilt.
                gp.dropTable(tableName);
                gp.createFeatureTable(newSchema);
                // Rows are copied back by column name, so the renumbered indexes do not affect
                // which value goes into which column.
                String insertToTableCommand = "INSERT INTO `" + tableName + "`(" + updatedFieldNames + ") " + "SELECT " + updatedFieldNames + " FROM `" + tableName + "_newFields_temporary_table`;";
                db.execSQL(insertToTableCommand);
                // The temporary table is dropped only after the copy back succeeds. If an earlier
                // step throws, the temporary table is left in the package.
                gp.dropTable(tableName + "_newFields_temporary_table");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Shown when the key or geometry column is not at index 0 or 1. The table and the
            // cached field list are left as they were.
            MapUtils.Companion utils = MapUtils.Companion;
            MapitApp.Accessors appState;
            appState = MapitApp.accessors;
            utils.showMessageDialog(appState.getMapActivity(), appState.getMapActivity().getString(R.string.deleteFieldProblem));
        }
    }

    /**
     * Deletes a field row if present, and then every value stored for that field id, even if the
     * row was already gone.
     */
    public static void deleteField(long id) {
        GeoPackage gp;
        AttributesDao dao;
        AttributesRow row;
        gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        dao = gp.getAttributesDao("mapit_fields");
        if (dao == null) {
            return;
        }
        row = dao.queryForIdRow(id);
        if (row != null) {
            dao.delete(row);
        }
        deleteValuesOfField(id);
    }

    /**
     * Removes every entry with the given field name from the table's cached field list and saves
     * the list again. It does not touch the table's columns; dropField handles those.
     */
    public static void removeFieldInfo(FieldInfo info) {
        ArrayList<FieldInfo> infos;
        try {
            GeoPackage gpk = MapitApp.accessors.getGeoPackage();
            if (gpk == null) {
                return;
            }
            infos = getFieldInfos(MapitApp.accessors.getGeoPackage(), info.getTableName());
            if (infos != null) {
                ArrayList<FieldInfo> removeItems = new ArrayList<>();
                for (int i = 0; i < infos.size(); i++) {
                    FieldInfo field = infos.get(i);
                    if (field.getFieldName().equals(info.getFieldName())) {
                        removeItems.add(field);
                    }
                }
                infos.removeAll(removeItems);
                GeoPackageStore.saveFieldInfos(MapitApp.accessors.getGeoPackage(), infos, info.getTableName());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes one mapit_field_values row by id if it exists. Other values of the same field are
     * not affected.
     */
    public static void deleteFieldValue(long valId) {
        GeoPackage gp;
        AttributesDao dao;
        AttributesRow row;
        gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        dao = gp.getAttributesDao("mapit_field_values");
        if (dao == null) {
            return;
        }
        row = dao.queryForIdRow(valId);
        if (row != null) {
            dao.delete(row);
        }
    }

    /**
     * Marks every listed layer inactive and saves each one back to mapit_layer_info. The list
     * comes from loadLayerInfos, so tables it leaves out, such as those of unsupported geometry
     * type, are not touched.
     */
    public static void deactivateLayers(GeoPackage gp) {
        for (LayerInfo info: loadLayerInfos(gp)) {
            info.setActive(false);
            saveLayerInfo(gp, info);
        }
    }

    /**
     * Deletes all Field Values associated with the Attribute Set
     */
    public static void deleteValuesOfSet(long setId) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserCoreDao dao;
        dao = gp.getAttributesDao("mapit_field_values");
        if (dao == null) {
            return;
        }
        // Matches by att_id, so the values of every field in the set are removed in one statement.
        dao.delete("att_id=" + setId, null);
    }

    /**
     * Sets a table's AUTOINCREMENT counter in sqlite_sequence back to 0, so the next row gets id
     * 1. A table with no sequence row is left unchanged.
     */
    public static void resetSequence(String tableName) {
        String sqlSeedCommand;
        GeoPackageCore geoPackageCore;

        try {
            geoPackageCore = MapitApp.accessors.getGeoPackage();
            if (geoPackageCore == null) {
                return;
            }
            sqlSeedCommand = "UPDATE sqlite_sequence SET seq=0 where name='" + tableName + "';";
            geoPackageCore.getDatabase().execSQL(sqlSeedCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all FieldValues associated with the Field
     */
    public static void deleteValuesOfField(long fieldId) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserCoreDao dao;
        dao = gp.getAttributesDao("mapit_field_values");
        if (dao == null) {
            return;
        }
        // Matches by field_id, so the values of this field are removed in every attribute set.
        dao.delete("field_id=" + fieldId, null);
    }

    /**
     * Detaches every value of one field from its style by setting styleId to -1. It assumes a
     * package is open, because it does not check the accessor's result for null.
     */
    public static void resetStyleOfField(long fieldId) {
        String updateSQL = "UPDATE mapit_field_values SET styleId=-1 WHERE field_id=" + fieldId;
        MapitApp.accessors.getGeoPackage().getDatabase().execSQL(updateSQL);
    }

    /**
     * Deletes a table's row from sqlite_sequence, so a table of the same name created later starts
     * its ids again. deleteLayer calls it after dropping the table.
     */
    public static void deleteSequence(String tableName) {
        String sqlSeedCommand;
        GeoPackageCore geoPackageCore;

        try {
            geoPackageCore = MapitApp.accessors.getGeoPackage();
            if (geoPackageCore == null) {
                return;
            }
            sqlSeedCommand = "DELETE FROM sqlite_sequence where name='" + tableName + "';";
            geoPackageCore.getDatabase().execSQL(sqlSeedCommand);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the attribute-set link, the linked field id and the styling flag from info onto the
     * cached entry with the same field name, and saves the list. Entries are matched by name, not
     * by id.
     */
    public static void updateFieldLinks(FieldInfo info) {
        ArrayList<FieldInfo> infos;
        infos = getFieldInfos(MapitApp.accessors.getGeoPackage(), info.getTableName());
        for (FieldInfo field: infos) {
            if (field.getFieldName().equals(info.getFieldName())) {
                field.setLinkedAttributeSetId(info.getLinkedAttributeSetId());
                field.setLinkedAttributeFieldId(info.getLinkedAttributeFieldId());
                field.setStyling(info.isStyling());
            } else {
                // When info is the styling field, every other field of the table loses its styling
                // flag. This call therefore leaves at most one field marked for styling.
                if (info.isStyling()) field.setStyling(false);
            }
        }
        saveFieldInfos(MapitApp.accessors.getGeoPackage(), infos, info.getTableName());
    }

    /**
     * Deletes one feature and what hangs off it. Order: the feature row, then a new last-change
     * time on the table's contents, then its geometry index entry, then its mapit_point_details
     * rows and their index entries. Failures in the last two steps are printed and do not undo the
     * earlier deletion.
     */
    public static void deleteFeature(String tableName, long fid) {
        GeoPackage gp;
        FeatureDao dao;
        gp = MapitApp.accessors.getGeoPackage();
        dao = gp.getFeatureDao(tableName);
        FeatureRow row;
        row = (FeatureRow) dao.queryForIdRow(fid);
        dao.delete(row);
        // The last-change time is set right after the row is deleted and before the side tables
        // are cleaned up.
        GeoPackageStore.touchContentsLastChange(gp, dao);
        //delete geometry index
        try {
            // The index entry is keyed by table name and feature id. If the index extension is
            // missing, the error is only printed.
            GeometryIndexDao indexDao = GeometryIndexDao.create(gp);
            GeometryIndexKey geometryIndexKey = new GeometryIndexKey(tableName, fid);
            indexDao.deleteById(geometryIndexKey);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //delete point details as well
        try {
            String point_details_table = "mapit_point_details";
            FeatureDao pd = gp.getFeatureDao(point_details_table);
            // Point details are matched by both table name and featureId, so only this feature's
            // rows are removed. Their index entries are deleted first, while the cursor can still
            // give their ids.
            String point_details_query = "table_name='" + tableName + "' AND featureId=" + fid;
            GeometryIndexDao indexDao = GeometryIndexDao.create(gp);
            FeatureCursor pdCursor = pd.query(point_details_query, null);
            try {
                while (pdCursor.moveToNext()) {
                    GeometryIndexKey geometryIndexKey = new GeometryIndexKey(point_details_table, pdCursor.getRow().getId());
                    indexDao.deleteById(geometryIndexKey);
                }
            } finally {
                pdCursor.close();
            }
            pd.delete(point_details_query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the whole field list into the fields_info column of the table's mapit_layer_info
     * row, replacing what was there. It only updates, so a table without a metadata row stores
     * nothing.
     */
    public static void saveFieldInfos(GeoPackage gp, ArrayList<FieldInfo> infos, String tableName) {
        ContentValues cv;
        UserDao dao;
        String query;
        dao = gp.getAttributesDao("mapit_layer_info");
        try {
            cv = new ContentValues();
            cv.put("fields_info", ObjectStringCodec.serialize(infos));
            query = "table_name='" + tableName + "'";
            dao.update(cv, query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every mapit_fields row of one attribute set. The values of those fields are not
     * touched here; deleteAttributeSet removes them by set id.
     */
    public static void deleteFieldsOfSet(long setId) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserCoreDao dao;
        dao = gp.getAttributesDao("mapit_fields");
        if (dao == null) {
            return;
        }
        dao.delete("att_id=" + setId, null);
    }

    /**
     * Serializes a LayerInfo into the layer_info column of the row for its table name. It only
     * updates, so syncLayerInfo must have created that row. Failures are printed.
     */
    public static void saveLayerInfo(GeoPackage gp, LayerInfo layerInfo) {
        ContentValues cv;
        UserDao dao;
        String query;
        dao = gp.getAttributesDao("mapit_layer_info");

        try {
            cv = new ContentValues();
            cv.put("layer_info", ObjectStringCodec.serialize(layerInfo));
            query = "table_name='" + layerInfo.getTableName() + "'";
            dao.update(cv, query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a layer completely. It drops the table, deletes its mapit_layer_info rows, deletes
     * its mapit_point_details rows and their index entries, and removes its sqlite_sequence row.
     * deleteFeatureTable, by contrast, only empties the table.
     */
    public static void deleteLayer(String tableName) {
        String point_details_query;
        UserCursor cursorQuery;
        String query;
        GeoPackage gp;
        UserCoreDao dao;
        UserCursor cursor;
        AttributesRow row;
        FeatureRow featureRow;
        GeometryIndexDao indexDao;
        GeometryIndexKey geometryIndexKey;

        gp = MapitApp.accessors.getGeoPackage();
        // The table is dropped first and errors are not raised. The metadata rows below are
        // removed even if the table was already gone.
        gp.deleteTableQuietly(tableName);
        dao = gp.getAttributesDao("mapit_layer_info");
        if (dao == null) {
            return;
        }
        query = "table_name='" + tableName + "'";
        cursor = (AttributesCursor) dao.query(query, null);
        // Every metadata row for the name is deleted, so any duplicates left by syncLayerInfo are
        // removed too.
        while (cursor.moveToNext()) {
            row = (AttributesRow) cursor.getRow();
            dao.delete(row);
        }
        cursor.close();
        try {
            dao = gp.getFeatureDao("mapit_point_details");
            point_details_query = "table_name='" + tableName + "'";
            indexDao = GeometryIndexDao.create(gp);
            cursorQuery = (FeatureCursor) dao.query(point_details_query, null);
            while (cursorQuery.moveToNext()) {
                featureRow = (FeatureRow) cursorQuery.getRow();
                geometryIndexKey = new GeometryIndexKey("mapit_point_details", featureRow.getId());
                indexDao.deleteById(geometryIndexKey);
            }
            cursorQuery.close();
            dao.delete(point_details_query, null);
            // Runs only if the point-details cleanup did not throw. A missing mapit_point_details
            // table therefore also leaves the sequence row in place.
            deleteSequence(tableName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Saves a style. A negative id means a new style, which is inserted; any other id updates that
     * row. Nothing happens when no package is open.
     */
    public static void saveStyle(Style style) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp != null) {
            if (style.getId() < 0) {
                ContentValues cv;
                cv = new ContentValues();
                cv.put("name", style.getName());
                cv.put("colour", style.getColour());
                cv.put("fillColour", style.getFillColour());
                GeoPackageStore.insertAttributesRow(gp, "mapit_styles", cv);
            } else {
                ContentValues cv;
                cv = new ContentValues();
                cv.put("name", style.getName());
                cv.put("colour", style.getColour());
                cv.put("fillColour", style.getFillColour());
                updateAttributesRow(gp, "mapit_styles", cv, style.getId());
            }
        }
    }

    /**
     * Deletes one offline map row by id. It does nothing when there is no package or table.
     */
    public static void deleteOfflineMap(long id) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserCoreDao dao;
        dao = gp.getAttributesDao("mapit_offline_maps");
        if (dao == null) {
            return;
        }
        dao.deleteById(id);
    }

    /**
     * Makes the given value the default of its field within its attribute set. The flag is first
     * cleared on every value with the same att_id and field_id, and then the value's own flag is
     * set from the object.
     */
    public static void setDefaultValue(AttributeSetValue value) {
        ContentValues cv;
        AttributesRow row;
        UserDao dao;
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        dao = gp.getAttributesDao("mapit_field_values");
        if (dao == null) {
            return;
        }
        cv = new ContentValues();
        cv.put("isDefault", false);
        // Clearing first leaves at most one default per set and field when value.isDefault() is
        // true. If it is false, the pair is left with no default at all.
        dao.update(cv, "att_id=" + value.getAttributeSetId() + " AND field_id=" + value.getFieldId(), null);
        row = (AttributesRow) dao.queryForIdRow(value.getId());
        row.setValue("isDefault", value.isDefault());
        dao.update(row);
    }

    /**
     * Deletes one online service row by id. It does nothing when there is no package or table.
     */
    public static void deleteOnlineService(long id) {
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        UserCoreDao dao;
        dao = gp.getAttributesDao("mapit_online_services");
        if (dao == null) {
            return;
        }
        dao.deleteById(id);
    }

    /**
     * Writes the name and description of an attribute set back to its row, found by id. The loaded
     * row is reused, so its id is kept when it is written back.
     */
    public static void updateAttributeSet(AttributeSet set) {
        AttributesRow row;
        UserDao dao;
        GeoPackage gp = MapitApp.accessors.getGeoPackage();
        if (gp == null) {
            return;
        }
        dao = gp.getAttributesDao("mapit_attribute_sets");
        if (dao == null) {
            return;
        }
        row = (AttributesRow) dao.queryForIdRow(set.getId());
        row.setValue("name", set.getName());
        row.setValue("description", set.getDescription());
        dao.update(row);
    }
}
