/*
 * Shows each AttributeSetField by its fieldName in both the closed spinner and its drop-down rows,
 * overwriting the text the superclass fills in. Both overrides cast the row to TextView, so the
 * resource layout's root view has to be a TextView.
 */
package com.elnono.spatial.geopackages.layers.fields

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnono.spatial.geo.models.AttributeSetField

class AttributeSetFieldAdapter(context: Context, resource: Int, private val values: ArrayList<AttributeSetField>) :
    ArrayAdapter<AttributeSetField>(context, resource, values) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        val textView = view as TextView
        textView.text = values[position].fieldName

        return textView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val textView = view as TextView
        textView.text = values[position].fieldName

        return textView
    }
}
