/*
 * Shows each Style's name in a list row, reusing recycled rows through a ViewHolder kept in the
 * row's tag.
 */
package com.elnono.spatial.geopackages.styles

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.Style

class StylesAdapter(context: Context, private val layoutResourceId: Int, private var styles:ArrayList<Style> ) : ArrayAdapter<Style>(context,layoutResourceId,styles) {


    class ViewHolder {
        var nameView: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row=convertView
        var holder: ViewHolder
        // styles is the same list given to ArrayAdapter, so clear() on the adapter empties this
        // list too.
        val style = styles[position]
        // A new row must contain a TextView with id android.R.id.text1. A recycled row must come
        // from this adapter, because its tag is cast to ViewHolder.
        if (row == null) {
            row = View.inflate(context, layoutResourceId, null)
            holder = StylesAdapter.ViewHolder()
            holder.nameView = row
                .findViewById<View>(android.R.id.text1) as TextView
            row.tag = holder
            row.setTag(R.id.txtName, holder.nameView)
        } else {
            holder = row.tag as StylesAdapter.ViewHolder
        }

        holder.nameView!!.text = style.name

        return row!!
    }
}
