/*
 * Builds the six extra columns of the media table in a fixed order: Dublin Core date, description,
 * source and title, then tableName and featureId. Each column gets the next index after the
 * table's required columns, and none is marked not-null.
 */
package com.elnono.spatial.media;

import java.util.ArrayList;
import java.util.List;

import mil.nga.geopackage.db.GeoPackageDataType;
import mil.nga.geopackage.extension.related.dublin.DublinCoreType;
import mil.nga.geopackage.user.custom.UserCustomColumn;

public class MediaTableColumns {

    /**
     * Indexes come from post-incrementing previousColumns, so a call with 3 numbers the columns 3
     * through 8. Only featureId has a default, -1.
     */
    public static List<UserCustomColumn> createMediaColumns(int previousColumns) {
        List<UserCustomColumn> columns = new ArrayList<>();
        columns.add(UserCustomColumn.createColumn(previousColumns++, DublinCoreType.DATE.getName(), GeoPackageDataType.DATETIME, false, null));
        columns.add(UserCustomColumn.createColumn(previousColumns++, DublinCoreType.DESCRIPTION.getName(), GeoPackageDataType.TEXT, false, null));
        columns.add(UserCustomColumn.createColumn(previousColumns++, DublinCoreType.SOURCE.getName(), GeoPackageDataType.TEXT, false, null));
        columns.add(UserCustomColumn.createColumn(previousColumns++, DublinCoreType.TITLE.getName(), GeoPackageDataType.TEXT, false, null));
        columns.add(UserCustomColumn.createColumn(previousColumns++, "tableName", GeoPackageDataType.TEXT, false, null));
        columns.add(UserCustomColumn.createColumn(previousColumns++, "featureId", GeoPackageDataType.INTEGER, false, -1));
        return columns;
    }
}
