/*
 * Builds one list row per FieldInfo, showing the field name, a readable type label, an icon for
 * styling fields and an icon for fields linked to an attribute set. Rows are recycled: a new row
 * stores a ViewHolder in its tag and a reused row reads it back. Because of that reuse, every
 * visibility is set in both directions on each call.
 */
package com.elnono.spatial.geopackages.layers.fields

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.FieldInfo
import mil.nga.geopackage.db.GeoPackageDataType

class FieldListAdapter(
    activity: AppCompatActivity,
    private var list: ArrayList<FieldInfo>,
    private val layoutResId: Int
) :
    ArrayAdapter<FieldInfo>(activity, layoutResId, list) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = list[position]
        val viewHolder: ViewHolder
        val view: View
        // A null convertView means a row has to be inflated and its views looked up once; a
        // recycled row skips both steps.
        if (convertView == null) {
            view = View.inflate(context, layoutResId, null)
            viewHolder = ViewHolder()
            viewHolder.fieldNameView = view.findViewById<View>(R.id.fieldName) as TextView
            viewHolder.fieldTypeView = view.findViewById<View>(R.id.fieldType) as TextView
            viewHolder.styledIconView = view.findViewById<View>(R.id.styledIcon) as ImageView
            viewHolder.linkedIconView = view.findViewById<View>(R.id.linkedIcon) as ImageView
            view.tag = viewHolder
            view.setTag(R.id.fieldName, viewHolder.fieldNameView)
            view.setTag(R.id.fieldType, viewHolder.fieldTypeView)
            view.setTag(R.id.styledIcon, viewHolder.styledIconView)
            view.setTag(R.id.styledIcon, viewHolder.linkedIconView)
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }
        val fieldType = item.fieldType
        // Several enum values share one label; for example FLOAT and REAL both show "DOUBLE",
        // while INT and INTEGER both show "INTEGER (LONG)", the label AddFieldDialog offers. Types
        // not listed here show an empty label.
        val fieldTypeText = when (fieldType) {
            GeoPackageDataType.BLOB -> "BLOB"
            GeoPackageDataType.BOOLEAN -> "BOOLEAN"
            GeoPackageDataType.SMALLINT -> "SMALL INTEGER"
            GeoPackageDataType.MEDIUMINT -> "MEDIUM INTEGER"
            GeoPackageDataType.TINYINT -> "TINY INTEGER"
            GeoPackageDataType.INT, GeoPackageDataType.INTEGER -> "INTEGER (LONG)"
            GeoPackageDataType.DOUBLE, GeoPackageDataType.FLOAT, GeoPackageDataType.REAL -> "DOUBLE"
            GeoPackageDataType.TEXT -> "TEXT"
            GeoPackageDataType.DATE -> "DATE"
            GeoPackageDataType.DATETIME -> "DATETIME"
            else -> ""
        }

        // Visibility is set in both branches because a recycled row may still have the state of
        // another field.
        if (item.isStyling) {
            viewHolder.styledIconView!!.visibility = View.VISIBLE
        } else viewHolder.styledIconView!!.visibility = View.GONE
        viewHolder.fieldTypeView?.text = fieldTypeText
        if (item.required) {
            // A required field named "depth" appears as "depth *".
            val fieldName = item.fieldName + " *"
            viewHolder.fieldNameView?.text = fieldName
        } else viewHolder.fieldNameView?.text = item.fieldName
        // A linkedAttributeSetId above zero shows the link icon; zero or a negative value hides
        // it.
        if (item.linkedAttributeSetId > 0) {
            if (item.linkedAttributeSetId > 0) {
                val icon = IconDrawable(context, FontAwesomeIcons.fa_link)
                    .colorRes(android.R.color.darker_gray)
                    .actionBarSize()
                viewHolder.linkedIconView!!.setImageDrawable(icon)
                viewHolder.linkedIconView!!.visibility = View.VISIBLE
            }
        } else viewHolder.linkedIconView!!.visibility = View.GONE
        return view
    }

    /**
     * Caches the row's child views so that recycled rows avoid repeating findViewById.
     */
    class ViewHolder {
        var fieldNameView: TextView? = null
        var fieldTypeView: TextView? = null
        var styledIconView: ImageView? = null
        var linkedIconView: ImageView? = null
    }

}
