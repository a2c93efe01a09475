/*
 * Shows a list of OfflineMap items as rows, each with the map name and a trailing icon chosen by
 * its enabled flag, and tracks one selected item. Rows are recycled through a ViewHolder kept in
 * the view tag. Pressing a row's drag handle calls select for that row's item. Both select and
 * clearSelection reset selectedPosition to -1 and redraw the list.
 */
package com.elnono.spatial.mapoverlays.offline.mbtiles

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
import com.elnono.spatial.utilities.IconProvider

/**
 * The items list is handed to ArrayAdapter and also indexed directly in getView, so it must hold
 * the same rows that the adapter counts.
 */
class OfflineMapsAdapter(context: Activity, private val itemLayout: Int, private val items: ArrayList<OfflineMap>) : ArrayAdapter<OfflineMap>(context, itemLayout, items) {
    class ViewHolder {
        var nameView: TextView? = null
        var dragHandle: ImageView? = null
    }

    // selection state
    @get:JvmName("isSelectionActive")
    var selectionActive = false
        private set
    var selected: OfflineMap? = null
        private set
    /**
     * Both select and clearSelection set this to -1, because select receives an item rather than a
     * position.
     */
    var selectedPosition = -1

    /**
     * Empties the adapter's own list and then items, so getView cannot index rows that the adapter
     * no longer counts.
     */
    override fun clear() {
        super.clear()
        items.clear()
    }

    fun select(om: OfflineMap) {
        selectedPosition = -1
        selectionActive = true
        selected = om
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedPosition = -1
        selectionActive = false
        selected = null
        notifyDataSetChanged()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val view: View
        val item = items[position]

        if (convertView == null) {
            view = View.inflate(context, itemLayout, null)
            viewHolder = ViewHolder()

            // TextView and drag handle
            viewHolder.nameView = view.findViewById<View>(R.id.item_name) as TextView
            viewHolder.dragHandle = view.findViewById<View>(R.id.drag_handle) as ImageView

            // The holder goes in the default tag so it can be reused below, and each child view is
            // also stored under its own id key.
            view.tag = viewHolder
            view.setTag(R.id.item_name, viewHolder.nameView)
            view.setTag(R.id.drag_handle, viewHolder.dragHandle)
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }

        // icon shows to let user know enabled by default; set on every bind, as rows are recycled
        val enabled = item.enabled
        if (enabled) {
            val activeIcon = IconProvider.getIcon(context)
            viewHolder.nameView!!.setCompoundDrawablesWithIntrinsicBounds(null, null, activeIcon, null)
        }
        if (!enabled) {
            val inactiveIcon = ContextCompat.getDrawable(context, R.drawable.blank_32)
            viewHolder.nameView!!.setCompoundDrawablesWithIntrinsicBounds(null, null, inactiveIcon, null)
        }

        // item name
        viewHolder.nameView!!.text = items[position].name

        // if drag enabled view
        if (viewHolder.dragHandle != null) {
            // A new listener is attached on every bind and replaces the one from the row's
            // previous item, so the handle always selects the item now shown. Consuming
            // ACTION_DOWN makes the later events of the gesture come to this listener.
            viewHolder.dragHandle!!.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
                    // select the item when the drag handle is pressed
                    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                        select(item)
                        return true
                    }
                    return false
                }
            })
        }

        return view
    }
}
