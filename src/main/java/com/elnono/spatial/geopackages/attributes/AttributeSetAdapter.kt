/*
 * Shows each AttributeSet as one list row holding only its name. getView inflates the row layout
 * only when no recycled view is passed in. It keeps the row's text1 TextView in a ViewHolder
 * stored in the row's tag, then fills that view from the items list at the given position.
 */
package com.elnono.spatial.geopackages.attributes

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSet

class AttributeSetAdapter(context: Context, private val layoutResourceId: Int, private var items: ArrayList<AttributeSet>) : ArrayAdapter<AttributeSet>(context, layoutResourceId, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row = convertView
        val holder: ViewHolder
        if (row == null) {
            row = View.inflate(context, layoutResourceId, null)
            holder = ViewHolder()
            holder.nameView = row!!.findViewById<View>(android.R.id.text1) as TextView

            row.tag = holder
            // The same TextView is also stored under the R.id.txtName key, next to the holder in
            // the unkeyed tag.
            row.setTag(R.id.txtName, holder.nameView)
        } else {
            // A recycled row must have been built by this method, because the cast expects its tag
            // to be a ViewHolder.
            holder = row.tag as ViewHolder
        }

        val attributeSet = items[position]
        holder.nameView!!.text = attributeSet.name

        return row!!
    }

    class ViewHolder {
        var nameView: TextView? = null
    }
}
