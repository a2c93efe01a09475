/*
 * Shows each AttributeSet by its name in both the closed spinner and its drop-down rows,
 * overwriting the text the superclass sets. The cast at each override means the row layout passed
 * as resource must have a TextView as its root.
 */
package com.elnono.spatial.geopackages.layers.fields

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnono.spatial.geo.models.AttributeSet

class AttributeSetAdapter(context: Context, resource: Int, private val values: ArrayList<AttributeSet>) :
    ArrayAdapter<AttributeSet>(context, resource, values) {
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent)
        // The superclass reuses or inflates the row; only its text is replaced here.
        val textView = view as TextView
        textView.text = values[position].name

        return textView
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val textView = view as TextView
        textView.text = values[position].name

        return textView
    }
}
