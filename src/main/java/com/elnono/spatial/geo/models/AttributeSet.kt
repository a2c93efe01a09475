/*
 * Holds an attribute set's id, name and description together with its list of fields.
 */
package com.elnono.spatial.geo.models

import java.util.ArrayList

class AttributeSet(
    var id: Long = -1,
    var name: String = "",
    var description: String = "",
) {
    var fields: ArrayList<AttributeSetField> = ArrayList()
}
