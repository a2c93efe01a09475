/*
 * Shows the stored online services of type 108 in a list and lets the user pick one through a
 * contextual action mode, then delete it, toggle its visibility or set its transparency, or drag a
 * selected row to a new position. reloadServices reads the services from the GeoPackageStore,
 * builds a fresh adapter and reattaches the click and touch listeners. It runs again after every
 * change that is written back. A tap stores the row in selectedService and starts the action mode
 * whose callback acts on it. The floating add button opens an AddServiceDialog for the same type,
 * and the fragment stays registered with ServiceObserverRegistry from onCreate to onDestroy.
 */
package com.elnono.spatial.mapoverlays.online.wmts

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import com.elnono.spatial.R
import com.elnono.spatial.tiles.ServiceDefinition
import com.elnono.spatial.geo.observers.ServiceObserverRegistry
import com.elnono.spatial.geopackages.GeoPackageStore as DbFunctions
import com.elnono.spatial.mapoverlays.online.AddServiceDialog
import com.elnono.spatial.mapoverlays.online.ManageOnlineServicesActivity
import com.elnono.spatial.mapoverlays.online.OnlineServicesListAdapter
import com.elnono.spatial.utilities.IconProvider
import com.getbase.floatingactionbutton.AddFloatingActionButton

class WmtsListFragment : Fragment(), ServiceObserverRegistry.ServiceObserver {

    /**
     * Backing list shared with the adapter; drag reordering changes it in place, and its indices
     * become the saved order values.
     */
    private var services: java.util.ArrayList<ServiceDefinition?> = java.util.ArrayList()
    private var overlayAdapter: OnlineServicesListAdapter? = null
    private var addButton: AddFloatingActionButton? = null
    private var rootView: View? = null
    /**
     * Pending transparency on the 0..255 scale, written by the seek bar listener and read when the
     * dialog's OK button saves it.
     */
    private var transparency: Int = 0

    private var listView: ListView? = null
    /**
     * Row highlighted by the last tap, cleared when the action mode ends.
     */
    private var selectedView: View? = null

    /**
     * Set in onCreateActionMode so that a drag can finish the open action mode.
     */
    private var actionMode: ActionMode? = null
    /**
     * Service the action mode items act on; it is replaced on each tap.
     */
    private var selectedService: ServiceDefinition? = null


    /**
     * Rebuilds the list from storage; called on resume, after a delete, after a visibility toggle
     * and at the end of a drag.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun reloadServices() {
        // Empties the old adapter before it is replaced by a new one built over the freshly loaded
        // list.
        if (overlayAdapter != null) {
            overlayAdapter!!.clear()
        }
        // 108 is the WMTS service type
        services = DbFunctions.getOnlineServices(108, false)

        // The cast drops nullability so the adapter is built over the same list object that the
        // touch listener reorders.
        overlayAdapter = OnlineServicesListAdapter(
            getActivity()!!,
            R.layout.dslv_items, services as java.util.ArrayList<ServiceDefinition>
        )
        listView!!.adapter = overlayAdapter

        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>,
                view: View,
                position: Int,
                id: Long
            ) {
                view.isSelected = true
                selectedView = view

                // The item is taken from the adapter by position, so it matches the current order
                // after any drag.
                selectedService = overlayAdapter!!.getItem(position) as ServiceDefinition?
                val activity = getActivity() as AppCompatActivity?
                activity!!.startSupportActionMode(actionModeCallback)
                view.isSelected = true
            }

        }

        // Drag to reorder: while the adapter has a selection, MOVE events move the selected item
        // to the row under the finger, and UP, CANCEL or OUTSIDE saves the order.
        listView!!.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Without a selection the event is left to the ListView's normal click and scroll
                // handling.
                if (!overlayAdapter!!.isSelected) {
                    return false
                }

                when (event.action) {
                    // These actions leave the when with no return and go on to the save steps
                    // below; every other action returns early.
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val position = listView!!.pointToPosition(
                            event.x.toInt(),
                            event.y.toInt()
                        )
                        // pointToPosition gives a negative value when the finger is not over a
                        // row, so nothing moves.
                        if (position < 0) {
                            return false
                        }
                        if (position != overlayAdapter!!.selectedPosition)
                        {
                            overlayAdapter!!.selectedPosition = position
                            // Removing and then inserting at the new index moves the item; for
                            // example, with A,B,C and A selected, moving to position 2 gives
                            // B,C,A.
                            services.remove(overlayAdapter!!.selectedItem)
                            services.add(overlayAdapter!!.selectedPosition, overlayAdapter!!.selectedItem)
                            overlayAdapter!!.notifyDataSetChanged()
                            // The action mode is closed because the list was rearranged under it.
                            if (actionMode != null)
                            {
                                actionMode!!.finish()
                            }
                        }
                        // MOVE is consumed so that the list does not scroll while dragging.
                        return true
                    }
                    else -> return false
                }
                try {
                    val layer = services[overlayAdapter!!.selectedPosition]!!
                    layer.setOrder((overlayAdapter!!.selectedPosition))
                    // Every service gets its list index as its order and is written back, so the
                    // stored order matches what is shown.
                    for (i in services.indices) {
                        services[i]!!.setOrder((i))
                        // save new order!
                        DbFunctions.updateOnlineService(services[i])
                    }
                } catch (e: Exception) {
                    // A failed save is only printed; the selection is still cleared and the list
                    // is reloaded from storage below.
                    e.printStackTrace()
                }
                overlayAdapter!!.clearSelection()

                // Reloading replaces the adapter and reads the saved order back from storage.
                reloadServices()
                return true
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Registration lasts until onDestroy removes it.
        ServiceObserverRegistry.getInstance().addObserver(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Only inflates the views and wires the add button; the list is filled in onResume, which
     * needs rootView to be set.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.dslv_layout, container, false)
        listView = rootView!!.findViewById(R.id.item_list) as ListView
        addButton = rootView!!.findViewById(R.id.add)

        addButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val dialog = AddServiceDialog.newInstance(
                    R.string.wmts_add, R.string.wmts_add_info,
                    108)
                // Uses the same type code as reloadServices, so a service added here belongs to
                // this list's type.
                dialog.show(fragmentManager!!, "ADD_WMTS")
            }
        })

        return rootView
    }

    /**
     * No items are handled here, so false is always returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
        }
        return false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        ServiceObserverRegistry.getInstance().removeObserver(this)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // rootView is null before onCreateView, when listView is not yet available to
        // reloadServices.
        if (rootView != null) {
            reloadServices()
        }
    }

    /**
     * Callback for the contextual bar that a row tap starts; every action reads selectedService.
     */
    private val actionModeCallback = object : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.wmts_menu, menu)
            val toggleVis = menu.findItem(R.id.toggleVisible)
            toggleVis.icon = IconProvider.getVisibilityIcon(context!!)
            // Kept so that a drag can finish this mode.
            actionMode = mode
            return true
        }

        // Clears the row highlight when the bar closes, whether through an action or by the user.
        override fun onDestroyActionMode(mode: ActionMode) {
            if (selectedView != null) {
                selectedView!!.isSelected = false
            }
        }


        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Here you can perform updates to the CAB due to
            // an invalidate() request
            ManageOnlineServicesActivity.setActionMode(mode)
            // Returning false reports that the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId

            ManageOnlineServicesActivity.setActionMode(mode)

            when (id) {
                // Delete asks for confirmation: only Yes removes the stored service, reloads the
                // list and closes the bar, while No just dismisses the dialog.
                R.id.delete -> {
                    val builder = AlertDialog.Builder(context!!)
                    builder.setIcon(IconProvider.getWarningIcon(context!!))
                    builder.setTitle(getString(R.string.warning))
                    builder.setMessage(getString(R.string.deleteAreYouSure))
                    builder.setPositiveButton(getString(R.string.yes),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                DbFunctions.deleteOnlineService(selectedService!!.getId())
                                reloadServices()
                                mode.finish()
                            }
                        }).setNegativeButton(getString(R.string.txt_no), DialogDismissListener)
                    builder.show()
                }
                R.id.toggleVisible -> {
                    // Flips the stored visibility and saves it; the bar stays open.
                    selectedService!!.setVisible(!selectedService!!.isVisible())
                    DbFunctions.updateOnlineService(selectedService)
                    reloadServices()
                }
                // Transparency opens a seek bar dialog; moving the bar only updates the
                // transparency field, which is saved when OK is pressed.
                R.id.serviceTransparency -> {
                    val inflater = this@WmtsListFragment.activity!!
                        .getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                    val dialogView = inflater.inflate(R.layout.seek_bar, null)
                    val alertDialog = AlertDialog.Builder(this@WmtsListFragment.activity!!).setView(dialogView).create()
                    alertDialog.setTitle(R.string.overlay_transparency)
                    // Cancel closes the dialog without saving; the transparency field keeps the
                    // slider value until the next dialog resets it.
                    alertDialog.setButton(
                        AlertDialog.BUTTON_NEGATIVE, resources.getString(R.string.txt_cancel),
                        TransparencyDismissListener(alertDialog)
                    )
                    alertDialog.setButton(
                        AlertDialog.BUTTON_POSITIVE, resources.getString(R.string.txt_ok),
                        object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                // Saves the value the seek bar last set, or the loaded value if
                                // the bar was not moved.
                                selectedService!!.setTransparency((transparency))
                                DbFunctions.updateOnlineService(selectedService)
                                alertDialog.dismiss()
                            }
                        })
                    alertDialog.show()
                    val seekBar = dialogView.findViewById(R.id.seekBar1) as SeekBar
                    // Stored values outside 0..255 are treated as 0, which shows as 100%.
                    transparency = selectedService!!.getTransparency()
                    if (transparency < 0 || transparency > 255) {
                        transparency = 0
                    }

                    // Converts 0..255 to an inverted percent: 0 gives 100, 255 gives 0, and 128
                    // gives 100 - round(50.2) = 50.
                    val matchingProgress = 100 - Math.round((transparency * 100) / 255.toDouble()).toInt()
                    seekBar.progress = matchingProgress

                    val label = resources.getString(R.string.overlay_transparency) + ": "

                    val tv = dialogView.findViewById(R.id.transparency_value) as TextView
                    tv.text = label + matchingProgress + "%"

                    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onStopTrackingTouch(seekBar: SeekBar) {
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {
                        }

                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            // Inverse mapping: progress 50 gives 255 - round(127.5) = 255 - 128 =
                            // 127, progress 100 gives 0, and progress 0 gives 255.
                            var matchingTransparency = Math.round((progress * 255) / 100.toDouble()).toInt()
                            matchingTransparency = 255 - matchingTransparency
                            transparency = matchingTransparency
                            tv.text = label + progress + "%"
                        }
                    })
                }
            }
            // Within this callback, only the delete confirmation calls mode.finish().
            return false
        }
    }
}
