/*
 * Builds one list row per GeoPackage FeatureRow, showing a geometry icon, a title and, for point
 * features, a formatted location. Rows reuse inflated views through a ViewHolder kept in the
 * view's tag. The title comes from a name-like column, falls back to the last String column value,
 * and ends with "Feature <id>" if both are empty.
 */
package com.elnono.spatial.geopackages.layers

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.model.LatLng
import com.elnono.spatial.R
import com.elnono.spatial.utilities.MapHelper
import com.elnono.spatial.utilities.MapUtils
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.sf.GeometryType
import mil.nga.sf.Point
import java.util.Locale

class FeaturesRowAdapter(
    context: Context,
    private val resource: Int,
    private val items: List<FeatureRow>
) : ArrayAdapter<FeatureRow>(context, resource, items) {

    private class ViewHolder {
        var titleView: TextView? = null
        var latLonView: TextView? = null
        var iconView: ImageView? = null
    }

    /**
     * The geometry type is read before any view work because it picks both the icon and whether a
     * location line is shown.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val feature = items[position]
        val geometryType = feature.geometry.geometry.geometryType

        val viewHolder: ViewHolder
        val view: View

        if (convertView == null) {
            view = View.inflate(context, resource, null)
            viewHolder = ViewHolder().apply {
                titleView = view.findViewById<View>(R.id.item_title) as TextView
                latLonView = view.findViewById<View>(R.id.item_latlon) as TextView
                iconView = view.findViewById<View>(R.id.item_icon) as ImageView
                // Tagea el ViewHolder al contenedor de la vista para futuras reutilizaciones
                view.tag = this

                view.setTag(R.id.item_title, titleView)
                view.setTag(R.id.item_latlon, latLonView)
                view.setTag(R.id.item_icon, iconView)
            }
        } else {
            // Recycled views already carry the ViewHolder that the inflate branch stored in their
            // tag.
            viewHolder = convertView.tag as ViewHolder
            view = convertView
        }

        var location: LatLng? = null
        var iconResource: Drawable? = null

        // Only POINT and MULTIPOINT rows get a location; line and polygon rows get an empty
        // location text.
        if (geometryType == GeometryType.POINT || geometryType == GeometryType.MULTIPOINT) {
            iconResource = ContextCompat.getDrawable(context, R.drawable.point_objects_gray32)
            location = MapHelper.toLatLng(feature)
        }
        if (geometryType == GeometryType.LINESTRING || geometryType == GeometryType.MULTILINESTRING) {
            iconResource = ContextCompat.getDrawable(context, R.drawable.polyline_32)
        }
        if (geometryType == GeometryType.POLYGON || geometryType == GeometryType.MULTIPOLYGON) {
            iconResource = ContextCompat.getDrawable(context, R.drawable.polygon_32)
        }

        iconResource?.let {
            viewHolder.iconView!!.setImageDrawable(it)

        }

        // Set title with primary attribute
        var title: Any? = "";

        // The checks run in order "name", "Name", "NAME", so when more than one column exists the
        // last one found wins.
        if (feature.hasColumn("name")) {
            title = feature.getValue("name")
        }
        if (feature.hasColumn("Name")) {
            title = feature.getValue("Name")
        }
        if (feature.hasColumn("NAME")) {
            title = feature.getValue("NAME")
        }
        var titleStr:String = if (title != null) title.toString() else ""

        if (titleStr.length == 0) {
            // Every String column overwrites titleStr, so the last String value in column order is
            // used; for example, name "" followed by desc "Well" gives "Well".
            for (col in feature.columnNames) {
                val o = feature.getValue(col)
                if (o is String) titleStr = o
            }
            if (titleStr.length == 0) titleStr = "Feature ${feature.id}"
        }

        if (location != null) {
            // location text, with the z value appended for points
            var zValue = MapUtils.formatLocation(location).oneLineDisplay

            // The Z suffix is added only for POINT, not MULTIPOINT, because only a single Point
            // can be cast here.
            if (geometryType == GeometryType.POINT)
            {
                val point = feature.geometry.geometry as Point
                // A Z of 0.0 or -1.0 is not shown; any other value, such as 123.456, is added as
                // ", 123.46", and Locale.UK keeps the decimal point as '.'.
                if (point.hasZ() && point.z != 0.0 && point.z != -1.0) {
                    val str = "%1\$.2f".format(Locale.UK, point.z)
                    zValue = "${zValue}, ${str}"
                }
            }

            viewHolder.latLonView?.text = zValue
        } else {
            viewHolder.latLonView?.text = ""
        }

        viewHolder.titleView?.text = titleStr
        return view
    }
}
