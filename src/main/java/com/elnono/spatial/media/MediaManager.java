/*
 * Stores images and their links to map features in a custom media table, "mapit_media_table",
 * inside the GeoPackage currently held by MapitApp.accessors, using the GeoPackage Related Tables
 * extension. Each row holds the image bytes with Dublin Core date, title, description and source
 * columns, plus tableName and featureId columns that tie it to a feature. getOrCreateExtension
 * creates the table when it is missing, and ensureMediaTable, deleteFeatureMedia and
 * deleteMediaBySource go through it, while deleteTableMedia and insertMedia build the extension
 * without creating the table. The two delete-by-feature/table methods also remove the matching
 * attachment folders on external storage. Errors are printed rather than thrown, so callers see
 * only early returns, empty strings or -1.
 */
package com.elnono.spatial.media;

import android.graphics.Bitmap;

import com.elnono.spatial.MapitApp;
import com.elnono.spatial.utilities.AppUtils;
import com.elnono.spatial.utilities.MapUtils;

import java.util.Date;
import java.util.List;

import mil.nga.geopackage.GeoPackage;
import mil.nga.geopackage.GeoPackageCore;
import mil.nga.geopackage.db.DateConverter;
import mil.nga.geopackage.db.GeoPackageDataType;
import mil.nga.geopackage.extension.related.RelatedTablesExtension;
import mil.nga.geopackage.extension.related.dublin.DublinCoreType;
import mil.nga.geopackage.extension.related.media.MediaDao;
import mil.nga.geopackage.extension.related.media.MediaRow;
import mil.nga.geopackage.extension.related.media.MediaTable;
import mil.nga.geopackage.extension.related.media.MediaTableMetadata;
import mil.nga.geopackage.io.BitmapConverter;
import mil.nga.geopackage.user.UserCoreDao;
import mil.nga.geopackage.user.custom.UserCustomColumn;
import mil.nga.geopackage.user.custom.UserCustomCursor;

/**
 * Only static methods and no fields, so every call reads whichever GeoPackage MapitApp.accessors
 * returns at that moment.
 */
public class MediaManager {

    /**
     * Returns without effect when no GeoPackage is open, and any exception is printed and
     * swallowed, so a caller cannot tell whether the table now exists.
     */
    public static void ensureMediaTable() {

        GeoPackageCore gpkg = MapitApp.accessors.getGeoPackage();

        if (gpkg == null) {
            return;
        }

        try {
            // Setup runs only when the table is missing, and getOrCreateExtension creates the
            // table only when it does not exist yet.
            if (!gpkg.getDatabase().tableExists("mapit_media_table")) {
                getOrCreateExtension();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Delete all media records and associated files for table feature
    public static void deleteFeatureMedia(String tableName, long featureId) {
        try {
            MapitApp.Accessors accessors = MapitApp.accessors;
            GeoPackageCore gpkg = accessors.getGeoPackage();
            if (gpkg == null) {
                return;
            }

            // The extension is null only when no GeoPackage is open, which was already checked
            // above, but the table is created here if it is missing.
            RelatedTablesExtension extension = getOrCreateExtension();

            if (extension == null) {
                return;
            }

            UserCoreDao media = extension.getMediaDao("mapit_media_table");

            String where = "tableName=? AND featureId=?";
            String[] whereArgs = new String[]{tableName, String.valueOf(featureId)};

            if (media != null) {
                // Counting first means delete runs only when at least one row of this feature
                // exists.
                if (media.count(where, whereArgs) > 0) {
                    media.delete(where, whereArgs);
                }
            }

            String geopackage = gpkg.getName();
            // Drops ".gpkg" from the GeoPackage name, as EditFeatureActivity does when it makes the folder.
            if (geopackage.toLowerCase().endsWith(".gpkg")) geopackage = geopackage.substring(0, geopackage.length() - 5);
            // Example: GeoPackage "survey.GPKG", table "trees", feature 7 gives attachmentsDir +
            // "/survey/trees/7/", because the suffix check is case-insensitive. Rows are removed
            // before files, so a failure while deleting files still leaves the rows gone.
            String attFolder = accessors.getAttachmentsDir() + "/" + geopackage + "/" + tableName + "/" + featureId + "/";


            AppUtils.deleteRecursively(AppUtils.getExternalDir(attFolder));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Delete all media records and associated files for table
    public static void deleteTableMedia(String tableName) {
        try {

            MapitApp.Accessors accessors = MapitApp.accessors;

            GeoPackage gpkg = accessors.getGeoPackage();

            if (gpkg == null) {
                return;
            }


            // Built directly rather than through getOrCreateExtension, so this method never
            // creates the media table.
            RelatedTablesExtension rte = new RelatedTablesExtension(gpkg);

            String geopackage = accessors.getGeoPackage().getName();

            // Same ".gpkg" trim as deleteFeatureMedia; here files go before rows, the reverse order.
            if (geopackage.toLowerCase().endsWith(".gpkg")) geopackage = geopackage.substring(0, geopackage.length() - 5);
            // Stops at the table folder, so every feature's attachment folder under this table is
            // removed in one call.
            String attFolder = accessors.getAttachmentsDir() + "/" + geopackage + "/" + tableName + "/";

            AppUtils.deleteRecursively(AppUtils.getExternalDir(attFolder));

            UserCoreDao media = rte.getMediaDao("mapit_media_table");

            if (media != null) {

                String where = "tableName=?";
                String[] whereArgs = new String[]{tableName};

                if (media.count(where, whereArgs) > 0) {
                    media.delete(where, whereArgs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteMediaBySource(String tableName, String source) {

        try {

            RelatedTablesExtension extension = getOrCreateExtension();

            if (extension == null) {
                return;
            }

            UserCoreDao media = extension.getMediaDao("mapit_media_table");

            if (media != null) {

                // The source is matched with LIKE, so any % or _ in it acts as a wildcard and one
                // call can delete several rows.
                String where = "tableName=? AND " +
                        DublinCoreType.SOURCE.getName() + " LIKE ?";
                String[] whereArgs = new String[]{tableName, source};

                if (media.count(where, whereArgs) > 0) {
                    media.delete(where, whereArgs);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Sources of all media of a feature, joined with "|"
    public static String getMediaSources(MediaDao mediaDao, String tableName, long fid) {

        if (mediaDao == null) {
            return "";
        }

        try {
            String photoQuery = "tableName=? AND featureId=?";
            String[] photoArgs = new String[]{tableName, String.valueOf(fid)};

            if (mediaDao.count(photoQuery, photoArgs) > 0) {
                StringBuilder sb = new StringBuilder();

                UserCustomCursor photos = mediaDao.query(photoQuery, photoArgs);


                while (photos.moveToNext()) {
                    String source = photos.getString(photos.getColumnIndex(DublinCoreType.SOURCE.getName()));

                    if (source != null) {
                        if (!source.isEmpty()) {
                            sb.append(source);
                            sb.append("|");
                        }
                    }
                }

                photos.close();

                String result = sb.toString();
                // Each kept source is followed by "|", so only one trailing separator needs
                // trimming; if every source was skipped the result is "".
                if (result.endsWith("|")) {
                    result = sb.substring(0, sb.length() - 1);
                    return result;
                }
                else {
                    return sb.toString();
                }
            }
            else {
                return "";
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The extra columns are numbered to start right after the extension's required columns, so
     * their indexes continue the table's column order. Returns null on failure, and
     * getOrCreateExtension then skips creating the table.
     */
    private static MediaTable createMediaTable() {

        try {
            List<UserCustomColumn> additionalColumns = MediaTableColumns.createMediaColumns(MediaTable.numRequiredColumns());

            MediaTableMetadata tableMetadata = new MediaTableMetadata();
            tableMetadata.setAdditionalColumns(additionalColumns);
            tableMetadata.setTableName("mapit_media_table");

            return MediaTable.create(tableMetadata);
        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a new extension object on each call, or null when no GeoPackage is open. The
     * returned extension may still lack the table if createMediaTable failed.
     */
    public static RelatedTablesExtension getOrCreateExtension() {
        GeoPackage geoPackage = MapitApp.accessors.getGeoPackage();

        if (geoPackage == null) {
            return null;
        }

        RelatedTablesExtension extension = new RelatedTablesExtension(geoPackage);

        //create the media table if needed
        if (!geoPackage.getDatabase().tableExists("mapit_media_table")) {
            MediaTable media = createMediaTable();
            if (media != null) {
                extension.createRelatedTable(media);
            }
        }

        return extension;
    }

    /**
     * Returns the new row id, or -1 when no GeoPackage is open or any step throws. The table is
     * not created here, so it must already exist, for example through ensureMediaTable.
     */
    public static long insertMedia(Bitmap bmp, String title, String source, String tableName, long fid, int type) {
        try {

            GeoPackage geoPackage = MapitApp.accessors.getGeoPackage();

            if (geoPackage == null) {
                return -1;
            }
            RelatedTablesExtension extension = new RelatedTablesExtension(geoPackage);

            String contentType = "";
            byte[] data = null;

            // Types 1, 2 and 3 all compress the bitmap as JPEG; any other type leaves data null
            // and the content type empty.
            if (type == 1) {
                data = BitmapConverter.toBytes(bmp, Bitmap.CompressFormat.JPEG);
                contentType = "image/jpeg";
            }

            if (type == 2) {
                data = BitmapConverter.toBytes(bmp, Bitmap.CompressFormat.JPEG);
                contentType = "image/jpeg";
            }

            if (type == 3) {
                data = BitmapConverter.toBytes(bmp, Bitmap.CompressFormat.JPEG);
                contentType = "image/jpeg";
            }

            MediaDao mediaDao = extension.getMediaDao("mapit_media_table");
            MediaRow newMedia = mediaDao.newRow();

            newMedia.setData(data);
            newMedia.setContentType(contentType);

            // The date is written as text in the GeoPackage DATETIME format that DateConverter
            // produces, matching the DATETIME column made in MediaTableColumns.
            DateConverter dc = DateConverter.converter(GeoPackageDataType.DATETIME);

            String currentTime = dc.stringValue(new Date());

            newMedia.setValue(DublinCoreType.DATE.getName(), currentTime);
            newMedia.setValue(DublinCoreType.TITLE.getName(), title);
            // The description is always stored as an empty string; only the title and source come
            // from the caller.
            newMedia.setValue(DublinCoreType.DESCRIPTION.getName(), "");
            newMedia.setValue(DublinCoreType.SOURCE.getName(), source);
            newMedia.setValue("tableName", tableName);
            newMedia.setValue("featureId", fid);
            return mediaDao.insert(newMedia);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }
}
