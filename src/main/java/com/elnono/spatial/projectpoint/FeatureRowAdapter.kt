/*
 * Shows GeoPackage feature rows in a list or spinner by their Name column, reading straight from
 * the list it is given.
 */
package com.elnono.spatial.projectpoint

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.elnono.spatial.utilities.AppUtils
import mil.nga.geopackage.features.user.FeatureRow

/**
 * A list adapter for reading a list of [FeatureRow]
 */
class FeatureRowAdapter(context: Context,
                        private val layoutResId: Int,
                        private val features: List<FeatureRow>
) : ArrayAdapter<FeatureRow>(context, layoutResId, features) {

    override fun getItem(position: Int): FeatureRow? {
        return features[position]
    }

    /**
     * Returns the size of the list passed in, so a position indexes that list directly in getItem
     * and in both view methods.
     */
    override fun getCount(): Int = features.size

    /**
     * Inflates a new view for every dropdown entry without reusing convertView, and pads it by 5
     * dp on each side after converting that to pixels.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = LayoutInflater.from(context).inflate(layoutResId, parent, false).findViewById<View>(android.R.id.text1) as TextView
        val padding = AppUtils.dpToPx(5f,context).toInt()
        view.setPadding(padding,padding,padding,padding)
        // If the Name value is null, Kotlin's toString gives the text null.
        view.text  = features[position].getValue("Name").toString()
        return view
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val holder: ViewHolder
        val view: View

        // A new view stores its TextView in the tag and a recycled view reads it back, so
        // findViewById runs once per view.
        if (null == convertView) {
            holder = ViewHolder()
            view = LayoutInflater.from(context).inflate(layoutResId, parent, false)
            holder.nameText = view.findViewById<View>(android.R.id.text1) as TextView
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
            view = convertView
        }

        holder.nameText!!.text = features[position].getValue("Name").toString()

        return view
    }

    class ViewHolder {
        var nameText: TextView? = null
    }
}
