/*
 * One value of an attribute-set field, with a default flag and style id.
 */
package com.elnono.spatial.geo.models

class AttributeSetValue(
    var id: Long = -1,
    var attributeSetId: Long = -1,
    var fieldId: Long = -1,
    var value: String = "",
    var isDefault: Boolean,
    var styleId: Long = -1
)
