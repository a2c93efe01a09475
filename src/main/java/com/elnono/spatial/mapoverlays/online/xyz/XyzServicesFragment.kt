/*
 * Lists the stored XYZ-type online services and lets the user edit them through a contextual
 * action mode: toggle visibility, delete after confirmation, or set transparency with a seek-bar
 * dialog. Tapping a row fills selectedService and selectedView, which the action-mode callbacks
 * then use. Dragging reorders the services list, and releasing saves each item's index as its
 * position. Every change is written through GeoPackageStore, and loadServices then rebuilds the
 * adapter from the store. Reloads on resume and on ResetHub resets happen only after onCreateView
 * has set rootView.
 */
package com.elnono.spatial.mapoverlays.online.xyz

import android.annotation.SuppressLint
import android.content.Context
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
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.mapoverlays.online.AddServiceDialog
import com.elnono.spatial.mapoverlays.online.ManageOnlineServicesActivity
import com.elnono.spatial.mapoverlays.online.OnlineServicesListAdapter
import com.elnono.spatial.session.ResetHub
import com.elnono.spatial.utilities.IconProvider
import com.getbase.floatingactionbutton.AddFloatingActionButton

class XyzServicesFragment : Fragment(), ResetHub.ResetListener {

    private var listView: ListView? = null
    private var adapter: OnlineServicesListAdapter? = null
    private var addButton: AddFloatingActionButton? = null
    /**
     * Working alpha value in 0..255, written by the seek bar and copied to selectedService only
     * when OK is pressed; 255 shows as 0% on the bar.
     */
    private var transparency: Int = 0
    private var selectedView: View? = null
    private var rootView: View? = null
    private var actionMode: ActionMode? = null
    /**
     * Set by the item click handler; the action-mode callbacks dereference it with !!, so they
     * rely on a row having been tapped first.
     */
    private var selectedService: ServiceDefinition? = null
    /**
     * Reordered during a drag, after which the adapter is notified.
     */
    private var services: ArrayList<ServiceDefinition> = arrayListOf()

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.xyz_services_menu, menu)
            // The toggle item's icon comes from IconProvider and needs an attached context
            // (context!!).
            val visible = menu.findItem(R.id.toggleVisible)
            visible.setIcon(
                context!!.let {
                    IconProvider.getVisibilityIcon(it)
                }
            )
            // Kept so that a drag can finish this mode once the order changes.
            actionMode = mode
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            ManageOnlineServicesActivity.setActionMode(mode)
            // Returning false tells the framework that the menu was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id = item.itemId
            ManageOnlineServicesActivity.setActionMode(mode)
            when (id) {
                R.id.toggleVisible -> {
                    // Flips and saves visibility, then reloads so the row reflects the stored
                    // state.
                    selectedService!!.isVisible = !selectedService!!.isVisible
                    GeoPackageStore.updateOnlineService(selectedService!!)
                    loadServices()
                }

                R.id.delete -> {
                    val b = AlertDialog.Builder(context!!)
                    b.setIcon(
                        context.let {
                            IconProvider.getWarningIcon(
                                it!!
                            )
                        }
                    )
                    b.setTitle(getString(R.string.warning))
                    b.setMessage(getString(R.string.deleteAreYouSure))
                    // Only Yes deletes: it removes the service by id, reloads, and ends the action
                    // mode because the selected row no longer exists.
                    b.setPositiveButton(getString(R.string.yes)) { di, _ ->
                        GeoPackageStore.deleteOnlineService(selectedService!!.id)
                        loadServices()
                        mode.finish()
                    }.setNegativeButton(getString(R.string.txt_no), DismissDialogListener)
                    b.show()
                }

                R.id.serviceTransparency -> {
                    val inflater =
                        activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                    val seekView = inflater.inflate(R.layout.seek_bar, null)

                    val dialog = AlertDialog.Builder(requireActivity())
                        .setView(seekView)
                        .create()
                    dialog.setTitle(R.string.overlay_transparency)
                    dialog.setButton(
                        DialogInterface.BUTTON_NEGATIVE,
                        resources.getString(R.string.txt_cancel)
                    ) { _, _ -> dialog.dismiss() }
                    // OK copies the working value onto the service and saves it; Cancel saves
                    // nothing.
                    dialog.setButton(
                        DialogInterface.BUTTON_POSITIVE,
                        resources.getString(R.string.txt_ok)
                    ) { di, i ->
                        selectedService!!.transparency = transparency
                        GeoPackageStore.updateOnlineService(selectedService!!)
                        dialog.dismiss()
                    }
                    dialog.show()

                    val seekBar = seekView.findViewById<View>(R.id.seekBar1) as SeekBar
                    // Read from the service each time the dialog opens, so an earlier cancelled
                    // edit does not carry over.
                    transparency = selectedService!!.transparency

                    // Values outside the alpha range are treated as 0.
                    if (transparency < 0 || transparency > 255) transparency = 0
                    // Alpha becomes an inverted percentage: 255 gives round(100.0)=100, then 0%; 0
                    // gives 100%; 128 gives round(50.196)=50, then 50%.
                    var seekBarProg = Math.round(transparency * 100 / 255.0).toInt()
                    seekBarProg = 100 - seekBarProg
                    seekBar.progress = seekBarProg


                    val c: String = resources.getString(R.string.overlay_transparency) + ": "
                    val seekValue: TextView = seekView.findViewById(R.id.transparency_value)
                    seekValue.setText("$c$seekBarProg%")

                    seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                            // Reverse conversion: progress 50 gives round(127.5)=128, then 255-128
                            // = 127 as the stored alpha.
                            transparency = Math.round(progress * 255 / 100.0).toInt()
                            transparency = 255 - transparency
                            seekValue.text = "$c$progress%"
                        }

                        override fun onStartTrackingTouch(seekBar: SeekBar) {

                        }

                        override fun onStopTrackingTouch(seekBar: SeekBar) {

                        }

                    })
                }
            }

            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears the row highlight set on tap, however the mode ends.
            selectedView?.isSelected = false
        }

    }


    @SuppressLint("ClickableViewAccessibility")
    private fun loadServices() {
        // Empties the old adapter before it is replaced; it is null on the first load.
        adapter?.clear()

        // 103 is the XYZ service type
        services = GeoPackageStore.getOnlineServices(103, false)
        // A new adapter is built on every reload, so any selection held by the old one is dropped.
        adapter = OnlineServicesListAdapter(
            requireActivity(), R.layout.dslv_items, services
        )
        listView!!.adapter = adapter
        // Both listeners read adapter and services through the fields, so after a reload they use
        // the new ones.
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(view: AdapterView<*>, view1: View, position: Int, l: Long) {
                view1.isSelected = true
                selectedView = view1
                selectedService = adapter!!.getItem(position)
                (activity as AppCompatActivity).startSupportActionMode(actionModeCallback)
                view1.isSelected = true
            }
        }

        // Drag to reorder: move the selected item while dragging, save the new order on release
        listView!!.setOnTouchListener { view: View?, motionEvent: MotionEvent ->
            val isSelected = adapter!!.isSelected
            // Touches go to normal list handling unless the adapter reports a selected item to
            // drag.
            if (!isSelected) return@setOnTouchListener false

            when (motionEvent.action) {
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP, MotionEvent.ACTION_OUTSIDE -> {

                    // On release, each service's index in the reordered list becomes its stored
                    // position and is saved. Exceptions are only printed, so the selection reset
                    // and the reload still run.
                    try {
                        services[adapter!!.selectedPosition].position = (adapter!!.selectedPosition)
                        for (j in services.indices) {
                            services[j].position = (j)
                            GeoPackageStore.updateOnlineService(services[j])
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    // Clears the selection to end the drag; the reload then reads the saved order
                    // back from the store.
                    adapter!!.clearSelection()
                    loadServices()
                    return@setOnTouchListener true
                }

                MotionEvent.ACTION_MOVE -> {
                    // pointToPosition returns a negative value (INVALID_POSITION) when no row is
                    // under the finger, and the move is then not consumed.
                    val pos = listView!!.pointToPosition(
                        motionEvent.x.toInt(), motionEvent.y.toInt()
                    )
                    if (pos < 0) return@setOnTouchListener false

                    // Acts only when the finger enters another row. The selected item is removed
                    // and reinserted at that index; if it is B, dragging to index 3 turns
                    // [A,B,C,D] into [A,C,D,B].
                    if (pos != adapter!!.selectedPosition) {
                        adapter!!.selectedPosition = (pos)
                        services!!.remove(adapter!!.selectedItem)
                        services!!.add(
                            adapter!!.selectedPosition,
                            adapter!!.selectedItem!!
                        )
                        adapter!!.notifyDataSetChanged()

                        // A reorder ends any open action mode, since its selected row may have
                        // moved.
                        if (actionMode != null) actionMode!!.finish()
                    }
                    // Consuming moves during a drag keeps the ListView from scrolling.
                    return@setOnTouchListener true
                }

                else -> return@setOnTouchListener false
            }
        }


    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Registers for ResetHub callbacks; onReset loads the list only once the view exists.
        ResetHub.accessor.instance.setResetListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val v: View = inflater.inflate(R.layout.dslv_layout, container, false)
        listView = v.findViewById(R.id.item_list)
        addButton = v.findViewById(R.id.add)
        addButton!!.setOnClickListener {
            // Registers this fragment again as the reset listener, then opens the add dialog for
            // service type 103 under the tag ADD_XYZ.
            ResetHub.accessor.instance.setResetListener(this@XyzServicesFragment)
            AddServiceDialog.newInstance(
                R.string.addOSMTypeService,
                R.string.addOSMTypeServiceInfo,
                103
            ).show(
                this@XyzServicesFragment.fragmentManager!!,
                "ADD_XYZ"
            )
        }

        // A non-null rootView is what lets onResume and onReset call loadServices.
        rootView = v
        return v
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
        }
        // No option items are handled here, so every item is reported as unhandled.
        return false
    }

    override fun onResume() {
        super.onResume()
        // Reloads from the store on every resume, so changes saved while paused are shown.
        if (this.rootView != null)
            loadServices()
    }

    override fun onReset() {
        if (this.rootView != null)
            loadServices()
    }
}
