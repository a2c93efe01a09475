/*
 * Describes one field of an attribute set, tied to its set by attributeSetId, with a data type
 * string, a list of possible values and a default value. The companion gives names to the type
 * strings used for dataType.
 */
package com.elnono.spatial.geo.models

import java.util.ArrayList

class AttributeSetField(
    var id: Long = -1,
    var attributeSetId: Long = -1,
    var fieldName: String = "",
    var dataType: String = "",
    var isStylingField: Boolean = false
) {

    var values: ArrayList<AttributeSetValue> = ArrayList()
    var defaultValue: String = ""

    companion object {
        const val FIELD_TYPE_TEXT = "TEXT"
        const val FIELD_TYPE_MULTISELECT = "MULTISELECT"
        const val FIELD_TYPE_BARCODE = "BARCODE"
        const val FIELD_TYPE_DOUBLE = "DOUBLE"
        const val FIELD_TYPE_TINYINT = "TINYINT"
        const val FIELD_TYPE_SMALLINT = "SMALLINT"
        const val FIELD_TYPE_INTEGER = "MEDIUM INTEGER"
        const val FIELD_TYPE_LONG = "INTEGER (LONG)"
    }

}
