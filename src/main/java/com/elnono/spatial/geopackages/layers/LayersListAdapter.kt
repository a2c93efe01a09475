/*
 * Binds each LayerInfo in the list to a row showing the table name, a type icon, and a status icon
 * with an optional feature count. getView inflates a row only when none is recycled and keeps its
 * child views in a ViewHolder stored as the row's tag, so reused rows skip the lookups. The icon
 * comes from the layer's type and geometryType, and the count comes from GeoPackageStore for type
 * 11 layers. The right-hand drawable of the count view follows the isVisible and isActive flags.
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
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore

/**
 * The same layers list is handed to ArrayAdapter, so getView reads items straight from it by
 * position.
 */
class LayersListAdapter(
    context: Context,
    private var layers : ArrayList<LayerInfo>,
    private val layoutResId: Int
) :
    ArrayAdapter<LayerInfo>(context, layoutResId, layers) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = layers[position]
        var convertView = convertView
        val holder: ViewHolder
        if (convertView == null) {
            val rowView = View.inflate(context, layoutResId, null)
            holder = ViewHolder()
            holder.nameView = rowView.findViewById<View>(R.id.name) as TextView
            holder.iconView = rowView.findViewById<View>(R.id.item_icon) as ImageView
            holder.countView = rowView.findViewById<View>(R.id.count) as TextView
            convertView = rowView
            convertView!!.tag = holder
            convertView!!.setTag(R.id.title, holder.nameView) //always set this tag
        } else {
            holder = convertView.tag as ViewHolder
        }
        var countDrawable :Drawable? = null
        // -1 means there is no count. It stays -1 for any layer that is not type 11; a type 11 row
        // shows its count only when countFeatures returns 0 or more.
        var counter = -1
        // feature table layer
        if (item.type == 11) {
            // geometryType values map in pairs onto three drawables (0 or 3, 1 or 4, 2 or 5). Any
            // other value leaves countDrawable null, so the icon is cleared further down.
            val gt = item.geometryType
            if (gt == 0 || gt == 3) countDrawable =
                ContextCompat.getDrawable(context, R.drawable.point_objects_gray32)

            if (gt == 1 || gt == 4) countDrawable =
                ContextCompat.getDrawable(context, R.drawable.polyline_32)

            if (gt == 2 || gt == 5) countDrawable =
                ContextCompat.getDrawable(context, R.drawable.polygon_32)

            // The count is queried each time the row is bound, so a row scrolled back into view
            // shows the current number.
            counter = GeoPackageStore.countFeatures(item.tableName)

        }
        // service layer
        if (item.type == 10) {
            countDrawable = ContextCompat.getDrawable(context, R.drawable.services32)
        }
        val visibleDrawable = IconDrawable(context, FontAwesomeIcons.fa_eye)
            .colorRes(R.color.material_grey_600).actionBarSize()
        val activeDrawable = IconDrawable(context, FontAwesomeIcons.fa_check_square)
            .colorRes(R.color.material_grey_600).actionBarSize()

        // Each call to setCompoundDrawablesWithIntrinsicBounds replaces all four drawables, so
        // when both flags are true the active icon overwrites the visible one. The blank drawable
        // fills the end slot when neither flag is set.
        if (!item.isActive && !item.isVisible) {
            val blankDrawable = ContextCompat.getDrawable(context, R.drawable.blank_32)
            holder.countView!!.setCompoundDrawablesWithIntrinsicBounds(null, null, blankDrawable, null)
        } else {
            if (item.isVisible)
                holder.countView!!.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    visibleDrawable,
                    null
                )
            if (item.isActive)
                holder.countView!!.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    activeDrawable,
                    null
                )
        }

        if (holder.nameView != null) {
            holder.nameView!!.text = layers[position].tableName
        }

        // Both branches set the image; otherwise a recycled row would keep the previous layer's
        // icon.
        if (countDrawable != null) {

            holder.iconView!!.setImageDrawable(countDrawable)
        } else {
            holder.iconView!!.setImageDrawable(null)
        }

        // Non-feature layers show an empty count. A type 11 layer with counter 5 shows "(5)", and
        // one still at -1 hides the view with GONE, which a recycled row needs to have undone by
        // the VISIBLE branches.
        if (item.type != 11) {
            if (holder.countView != null) {
                holder.countView!!.visibility = View.VISIBLE
                holder.countView!!.text = ""
            }
        } else {
            if (counter > -1) {
                if (holder.countView != null) {
                    holder.countView!!.visibility = View.VISIBLE
                    holder.countView!!.text = "($counter)"
                }
            } else {
                if (holder.countView != null) {
                    holder.countView!!.visibility = View.GONE
                }
            }

        }


        return convertView
    }


    /**
     * Caches the row's child views. nameView is also stored under the R.id.title tag when the row
     * is created.
     */
    class ViewHolder {
        var nameView: TextView? = null
        var iconView: ImageView? = null
        var countView: TextView? = null
    }
}
