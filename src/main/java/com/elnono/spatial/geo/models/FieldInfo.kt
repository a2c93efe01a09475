/*
 * Serializable description of one table column and of its link to an attribute-set field. The
 * fixed serialVersionUID and the custom readObject let older serialized files still load after
 * fields are added.
 */
package com.elnono.spatial.geo.models

import java.io.IOException
import java.io.ObjectInputStream
import java.io.Serializable

import mil.nga.geopackage.db.GeoPackageDataType

@Suppress("unused")
class FieldInfo : Serializable {
    var id:Long = -1
    var fieldName:String = ""
    var tableName:String = ""
    var isPrimaryKey:Boolean = false
    var fieldType : GeoPackageDataType = GeoPackageDataType.TEXT
    var linkedAttributeSetId = -1
    var linkedAttributeFieldId: Int = -1
    var required:Boolean = false
    var defaultValue:Any? = null
    var isStyling = false
    @Throws(IOException::class, ClassNotFoundException::class)
    private fun readObject(`in`: ObjectInputStream) {
        // Some defaults here if object files were created and then app upgraded
        isStyling = false
        `in`.defaultReadObject()
    }
    companion object{
        private const val serialVersionUID:Long = 1
    }
}
