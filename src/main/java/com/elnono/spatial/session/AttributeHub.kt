/*
 * Lazily created singleton that passes attribute-set events to one listener of each kind. Each
 * setter replaces the previous listener. Both notify methods assert that their listener is
 * non-null, so the matching setter must run before any notification. Callers reach the hub through
 * accessor.instance.
 */
package com.elnono.spatial.session

import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geo.models.AttributeSetValue

class AttributeHub private constructor() {
    private var attributeListener: AttributeSetListener? = null
    private var valueListener: AttributeSetValueListener? = null

    fun notifyAttributeSet(attributeSet: AttributeSet) {
        attributeListener!!.onAttributeSet(attributeSet)
    }

    fun setAttributeListener(listener: AttributeSetListener) {
        attributeListener = listener
    }

    fun setValueListener(listener: AttributeSetValueListener) {
        valueListener = listener
    }

    fun notifyAttributeSetValue(attributeSetValue: AttributeSetValue) {
        valueListener!!.onAttributeSetValue(attributeSetValue)
    }

    interface AttributeSetListener {
        fun onAttributeSet(attribute: AttributeSet)
    }

    interface AttributeSetValueListener {
        fun onAttributeSetValue(value: AttributeSetValue)
    }

    class AttributeHubAccessor {
        val instance: AttributeHub
            get() {
                // Builds the hub on first access; later calls return the same instance, so
                // listeners set once stay in place.
                if (sInstance == null) {
                    sInstance = AttributeHub()
                }
                return sInstance!!
            }
    }

    companion object {
        private var sInstance: AttributeHub? = null

        @JvmField
        val accessor = AttributeHubAccessor()
    }
}
