/*
 * Lists WFS layers as rows and tracks which single layer the user has picked. getView builds or
 * reuses each row, showing the layer id with a trailing drawable chosen from its visible flag.
 * Touching a row's drag handle calls selectItem, which marks a selection and redraws the list.
 * selectItem and clearSelection both reset selectedPosition to -1.
 */
package com.elnono.spatial.mapoverlays.online.wfs

import android.annotation.SuppressLint
import android.app.Activity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elnono.spatial.R
import com.elnono.spatial.geo.WFS.WFSLayerInfo
import com.elnono.spatial.utilities.IconProvider

class WFSLayersListAdapter(context: Activity, private val rowResourceId: Int, private val items: ArrayList<WFSLayerInfo>) : ArrayAdapter<WFSLayerInfo>(context, rowResourceId, items) {
    var selectedItem: WFSLayerInfo? = null
        get() = field
        private set (item) {
            field = item
        }
    var selectedPosition = -1
    private var selected = false
    @get:JvmName("hasSelection")
    val hasSelection: Boolean
        get() = selected

    /**
     * Clears the items list as well, because getView reads rows from items directly.
     */
    override fun clear() {
        super.clear()
        items.clear()
    }

    /**
     * Selection is kept by layer object, not by index, so selectedPosition is reset to -1.
     * hasSelection stays true until clearSelection runs.
     */
    fun selectItem(layer: WFSLayerInfo) {
        selectedPosition = -1
        selected = true
        selectedItem = layer
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedPosition = -1
        selected = false
        selectedItem = null
        notifyDataSetChanged()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val table = items[position]
        var rowView: View?
        val viewHolder: ViewHolder

        // A fresh row stores its ViewHolder as its tag so reused rows skip findViewById. The cast
        // in the else branch depends on every row being built here.
        if (convertView == null) {
            rowView = View.inflate(context, rowResourceId, null)

            viewHolder = ViewHolder()
            viewHolder.nameView = rowView.findViewById<TextView>(R.id.item_name)
            viewHolder.handleView = rowView.findViewById<ImageView>(R.id.drag_handle)

            rowView.tag = viewHolder
            rowView.setTag(R.id.item_name, viewHolder.nameView)
            rowView.setTag(R.id.drag_handle, viewHolder.handleView)

        } else {
            rowView = convertView

            viewHolder = rowView.tag as ViewHolder
        }

        val start = table.visible
        // Only a visible flag of 1 or 0 sets a trailing drawable. Any other value leaves the row
        // without one.
        when (start) {
            1 -> {
                val arrowIcon = IconProvider.arrowIcon(context)
                viewHolder.nameView!!.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowIcon, null)
            }
            0 -> {
                val blankIcon = ContextCompat.getDrawable(context, R.drawable.blank_32)
                viewHolder.nameView!!.setCompoundDrawablesWithIntrinsicBounds(null, null, blankIcon, null)
            }
            else -> viewHolder.nameView!!.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        viewHolder.nameView!!.text = table.layerId
        // The listener is set again on each bind, so a reused row selects its current layer.
        // ACTION_DOWN is consumed; every other action returns false.
        viewHolder.handleView?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                selectItem(table)
                return@setOnTouchListener true
            }
            false
        }

        return rowView
    }

    /**
     * nameView is used with !!, so every row layout needs an item_name view. A missing drag_handle
     * is skipped through ?.
     */
    class ViewHolder {
        var nameView: TextView? = null
        var handleView: ImageView? = null
    }

}
