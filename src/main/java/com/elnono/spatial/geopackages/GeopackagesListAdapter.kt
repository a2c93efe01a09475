/*
 * Shows each Geopackage as a row whose text is its name, with a check-square icon at the end when
 * the package is active. Rows reuse convertView through a ViewHolder kept in the view's tag.
 */
package com.elnono.spatial.geopackages

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.Geopackage

class GeopackagesListAdapter(context: Context, private val geopackages: List<Geopackage>, private val layoutResId: Int) : ArrayAdapter<Geopackage>(context, layoutResId, geopackages) {

    class ViewHolder {
        var textView: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        val `object` = geopackages[position]

        val viewHolder: ViewHolder

        // If convertView isn't created, then inflate it
        if (convertView == null) {

            // Inflate
            convertView = View.inflate(context, layoutResId, null)

            viewHolder = ViewHolder()
            viewHolder.textView = convertView!!.findViewById<View>(
                    R.id.name) as TextView
            convertView.tag = viewHolder
            // The text view is also stored under the R.id.title key, separate from the default tag
            // that holds the ViewHolder.
            convertView.setTag(
                    R.id.title,
                    viewHolder.textView)
        } else {
            // A recycled view already carries its ViewHolder, so findViewById is not repeated.
            viewHolder = convertView.tag as ViewHolder
        }

        viewHolder.textView!!.text = geopackages[position].name

        if (`object`.isActive) {
            val `is` = IconDrawable(context, FontAwesomeIcons.fa_check_square)
                    .colorRes(R.color.material_grey_600)
                    .actionBarSize()
            viewHolder.textView!!.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, `is`, null)
        } else {
            // The inactive branch sets a blank drawable rather than none. A recycled row that
            // showed a check loses it, and the end slot is still filled.
            val `is` = ContextCompat.getDrawable(context, R.drawable.blank_32)
            viewHolder.textView!!.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, `is`, null)
        }

        return convertView
    }
}
