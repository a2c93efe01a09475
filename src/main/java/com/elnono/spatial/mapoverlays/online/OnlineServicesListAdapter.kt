/*
 * Binds a list of ServiceDefinition objects to rows that show each service name, a marker or blank
 * icon, and a drag handle. Rows are inflated once and then reused through a ViewHolder kept in the
 * row's tag. The adapter also holds the selection: touching a drag handle calls select, which
 * stores the item, sets the position to -1 and refreshes the list, and clearSelection resets all
 * three.
 */
package com.elnono.spatial.mapoverlays.online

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
import com.elnono.spatial.tiles.ServiceDefinition
import com.elnono.spatial.utilities.IconProvider

class OnlineServicesListAdapter(context: Activity, private val layoutResource: Int, list: ArrayList<ServiceDefinition>) : ArrayAdapter<ServiceDefinition>(context, layoutResource, list) {
    /**
     * This is the same list object passed to ArrayAdapter, so getView reads the adapter's own
     * backing list.
     */
    private val items = list
    private var hasSelection = false
    var selectedItem: ServiceDefinition? = null
        private set
    /**
     * -1 means no position is chosen, and both select and clearSelection reset it to -1.
     */
    var selectedPosition = -1

    override fun clear() {
        super.clear()
        items.clear()
    }

    val selectedPosition2: Int
        get() = selectedPosition

    fun setSelectedPosition2(selectedPosition: Int) {
        this.selectedPosition = selectedPosition
    }

    val isSelected: Boolean
        get() = hasSelection

    fun select(om: ServiceDefinition) {
        selectedPosition = -1
        hasSelection = true
        selectedItem = om
        notifyDataSetChanged()
    }

    fun clearSelection() {
        selectedPosition = -1
        hasSelection = false
        selectedItem = null
        notifyDataSetChanged()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val item = items[position]
        var row: View? = convertView
        val holder: ViewHolder
        if (row == null) {
            row = View.inflate(context, layoutResource, null)
            holder = ViewHolder()
            holder.setNameView(row.findViewById(R.id.item_name))
            holder.setDragHandle(row.findViewById(R.id.drag_handle))

            row.tag = holder

            // The name and handle views are also stored under their own ids as tag keys, so they
            // can be read from the row without the holder.
            row.setTag(R.id.item_name, holder.getNameView())
            row.setTag(R.id.drag_handle, holder.getDragHandle())
        } else {
            holder = row.tag as ViewHolder
        }

        holder.getNameView()!!.text = items[position].getName()

        // Flagged services get a marker icon, the others a blank placeholder
        val n = item.isAvailable

        // Both branches set the right-hand icon, true giving the IconProvider marker and false the
        // blank 32 drawable, so a recycled row never keeps the icon of the item it showed before.
        if (n) {
            val marker = IconProvider.getIcon(context)
            holder.getNameView()!!.setCompoundDrawablesWithIntrinsicBounds(null, null, marker, null)
        }
        if (!n) {
            val marker =
                    ContextCompat.getDrawable(context, R.drawable.blank_32)
            holder.getNameView()!!.setCompoundDrawablesWithIntrinsicBounds(null, null, marker, null)
        }

        val handle = holder.getDragHandle()
        // The listener is replaced on every bind so that it captures the current item; otherwise a
        // recycled row would select its earlier item. Only ACTION_DOWN is consumed, and other
        // events return false.
        handle?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                select(item)
                return@setOnTouchListener true
            }
            false
        }

        return row!!
    }

    class ViewHolder {
        fun getDragHandle(): ImageView? {
            return dragHandle
        }

        fun getNameView(): TextView? {
            return nameView
        }

        fun setDragHandle(handle: ImageView?) {
            dragHandle = handle
        }

        fun setNameView(view: TextView?) {
            nameView = view
        }

        private var nameView: TextView? = null
        private var dragHandle: ImageView? = null

    }
}
