/*
 * Shows each AttributeSetField as a row with its field name. Styling fields get a brush icon at
 * the right end, and all other fields get a blank icon. Rows are recycled through a ViewHolder
 * kept in the row tag. Because the right-hand drawable is set again on every bind, a recycled row
 * never keeps the icon of the field it showed before.
 */
package com.elnono.spatial.geopackages.attributes

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSetField

class AttributeSetFieldAdapter(context: Activity, private val layoutResourceId: Int, private var items: ArrayList<AttributeSetField>) : ArrayAdapter<AttributeSetField>(context, layoutResourceId, items) {
    /**
     * The inflater is taken from the Activity once, so it is not looked up on every row.
     */
    private val inflater: LayoutInflater = context.layoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row: View? = convertView
        val holder: ViewHolder
        val field = items[position]
        val stylingField = field.isStylingField
        var image: Drawable?

        if (row == null) {
            // No parent is passed, so the layout parameters on the row's XML root are not applied
            // here.
            row= inflater.inflate(layoutResourceId, null)
            holder = ViewHolder()
            holder.nameView = row!!.findViewById<View>(android.R.id.text1) as TextView

            row.tag = holder
            row.setTag(R.id.txtName, holder.nameView)
        } else {
            holder = row.tag as ViewHolder
        }
        holder.nameView?.text = items[position].fieldName

        // The brush drawable is only loaded for styling fields. For other fields, image stays null
        // and the blank drawable is used instead.
        image = if (stylingField)
            ContextCompat.getDrawable(context, R.drawable.brush_32g)
        else
            null

        if (field.isStylingField)
            holder.nameView!!.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null)
        else {
            // Setting the blank drawable here clears a brush left over from a recycled row that
            // showed a styling field.
            val image1 = ContextCompat.getDrawable(context, R.drawable.blank_32)
            holder.nameView!!.setCompoundDrawablesWithIntrinsicBounds(null, null, image1, null) }
        return row!!
    }

    class ViewHolder {
        var nameView: TextView? = null
    }
}
