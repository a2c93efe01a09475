/*
 * Lists AttributeSetValues as rows. A value linked to a style is labelled "value @styleName", with
 * the name found by searching the styles list passed to the constructor. The default value gets a
 * check-circle icon in the app primary color at the right end. Every other row gets a blank
 * drawable in that spot, which also clears the icon on recycled rows. Rows are recycled through a
 * ViewHolder kept in the row tag.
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
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSetValue
import com.elnono.spatial.geo.models.Style

/**
 * The styles list is searched from start to end for every row that has a style.
 */
class AttributeSetValueAdapter(context: Activity, private val layoutResourceId: Int, private var items: ArrayList<AttributeSetValue>, private var styles: ArrayList<Style>) : ArrayAdapter<AttributeSetValue>(context, layoutResourceId, items) {
    private val inflater: LayoutInflater = context.layoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row: View? = convertView
        val holder: ViewHolder
        val value = items[position]
        val image: Drawable?

        if (row == null) {
            row= inflater.inflate(layoutResourceId, null)
            holder = ViewHolder()
            holder.valueView = row!!.findViewById<View>(android.R.id.text1) as TextView

            row.tag = holder
            row.setTag(R.id.txtName, holder.valueView)
        } else {
            holder = row.tag as ViewHolder
        }



        // A styleId of zero or below means the value has no style, so only the raw value is shown.
        if (value.styleId > 0) {
            // If no entry in the list has a matching id, the label uses the name of this newly
            // built Style.
            var valueStyle: Style = Style()
            // The loop does not stop at the first match, so if two styles share an id, the last
            // one wins. For example, value "Road" with styleId 3, where style 3 is named "Red",
            // shows "Road @Red".
            for (style in styles) {
                if (value.styleId == style.id)
                    valueStyle = style
            }
            holder.valueView!!.text = value.value + " @" + valueStyle.name
        } else
            holder.valueView!!.text = items[position].value



        if (value.isDefault) {
            image = IconDrawable(context, FontAwesomeIcons.fa_check_circle).colorRes(R.color.app_primary).actionBarSize()
            holder.valueView?.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null)
        } else {
            image = ContextCompat.getDrawable(context, R.drawable.blank_32)
            holder.valueView?.setCompoundDrawablesWithIntrinsicBounds(null, null, image, null)
        }

        return row!!
    }

    class ViewHolder {
        var valueView: TextView? = null
    }
}
