/*
 * A serializable style record with an id of -1 until assigned, a name, two colour values and the
 * name of a styled field.
 */
package com.elnono.spatial.geo.models

import java.io.Serializable

class Style : Serializable {

    var id: Long = -1
    var name: String = ""
    var colour: Long = -65536
    var fillColour: Long = 1342223086
    var styledFieldName: String = ""

    companion object {
        private const val serialVersionUID: Long = 1
    }
}
