/*
 * Lists the layers of the open geopackage and lets the user act on one of them through a
 * contextual action mode: show its features, edit it, toggle visibility or activity, zoom to it,
 * delete or clear it, index it, import into it or export it. loadLayers rebuilds the list from
 * GeoPackageStore on resume and after every status or layer callback, with type 11 layers ahead of
 * type 10 layers. A row tap sets selectedLayer, which every action reads. An export fills
 * exportObject in stages: layer fields first, then destination, then format, before ExportLauncher
 * receives it.
 */
package com.elnono.spatial.geopackages.layers

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.ListFragment

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.elnono.spatial.BuildConfig
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.sync.model.SyncRecord
import com.elnono.spatial.config.Config
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.csv.ExportLauncher
import com.elnono.spatial.exportimport.imports.layers.ImportActivity
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.geopackages.GeopackageListeners
import com.elnono.spatial.geopackages.ManageGeopackagesActivity
import com.elnono.spatial.geopackages.indexing.IndexListener
import com.elnono.spatial.geopackages.layers.features.FeaturesListActivity
import com.elnono.spatial.media.MediaManager
import com.elnono.spatial.session.MapEventHub
import com.elnono.spatial.utilities.IconProvider
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore
import com.getbase.floatingactionbutton.AddFloatingActionButton

import mil.nga.geopackage.GeoPackageCore
import mil.nga.geopackage.features.columns.GeometryColumns

/**
 * Registered in onViewCreated as the GeopackageListeners status listener and the MapEventHub layer
 * listener. It is also passed as the IndexListener for index creation, whose callbacks do nothing
 * here.
 */
class LayerListFragment : ListFragment(), GeopackageListeners.OnStatusListener,
    MapEventHub.LayerListener, IndexListener {
    private var rootView: View? = null
    private var emptyView: TextView? = null
    private var adapter: LayersListAdapter? = null
    private var selectedView: View? = null
    /**
     * Row id of the last clicked row, -1 until onListItemClick sets it.
     */
    private var selectedPosition = -1

    /**
     * otherLayers and featureLayers are scratch lists for loadLayers, which clears and refills
     * them on every call.
     */
    private val otherLayers: ArrayList<LayerInfo> = ArrayList()
    private val featureLayers: ArrayList<LayerInfo> = ArrayList()
    /**
     * Backing list of the adapter, feature layers first; onListItemClick uses a row id as an index
     * into it, so its order must match the rows shown.
     */
    private val displayedLayers: ArrayList<LayerInfo> = ArrayList()
    /**
     * Last result of GeoPackageStore.loadLayerInfos; loadLayers checks it for null and size before
     * use.
     */
    private var layers: ArrayList<LayerInfo>? = ArrayList()
    /**
     * Layer that the action mode and export dialogs work on; set by a row tap in onListItemClick,
     * and by onLayer when it activates a layer.
     */
    private var selectedLayer: LayerInfo? = null

    /**
     * Built anew for each export action, then filled by the destination and format dialogs before
     * ExportLauncher.startExport receives it.
     */
    private var exportObject: ExportObject? = null
    /**
     * Refreshed from preferences by hasDropboxToken and copied into exportObject for Dropbox
     * exports.
     */
    private var dropboxToken: String? = ""
    /**
     * The format dialog; the format click handler passes it to ExportLauncher with a non-null
     * assertion, so it must exist before a format can be picked.
     */
    private var exportDialog: AlertDialog? = null
    /**
     * Id of the options-menu import item; onOptionsItemSelected matches on it.
     */
    private val importMenuId = 10000
    private var importMenuItem: MenuItem? = null
    /**
     * Found in onViewCreated and null before that, so visibility changes attempted earlier are
     * skipped.
     */
    private var addButton: AddFloatingActionButton? = null
    
    /**
     * Contextual menu for the tapped layer, started in onListItemClick; every action reads
     * selectedLayer, and the running mode is kept in ManageGeopackagesActivity.currentActionMode
     * so the delete dialog and editLayer can finish it.
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id: Int = item.getItemId()
            ManageGeopackagesActivity.currentActionMode = mode
            when (id) {
                R.id.export -> {
                    // Export, per-layer import and adding layers need Config.enabled; otherwise
                    // the subscription dialog is shown instead.
                    if (Config.enabled) {
                        // A new object per export, so destination, format and token set for an
                        // earlier export are not reused.
                        exportObject = ExportObject()
                        if (exportObject != null) {
                            val z: Int? = selectedLayer?.Z
                            exportObject?.zFlag = z!!
                        }
                        val nextAppAccessors = MapitApp
                        val ncgpkg: GeoPackageCore? = nextAppAccessors.geoPackage
                        // When the package has a geometry columns row, its z replaces the
                        // zFlag taken from the layer info just above.
                        val geometryColumns: GeometryColumns? =
                            ncgpkg!!.getGeometryColumnsDao()
                                .queryForTableName(selectedLayer!!.tableName)
                        if (exportObject != null && geometryColumns != null) {
                            exportObject!!.zFlag = geometryColumns.z.toInt()
                        }
                        if (exportObject != null) {
                            exportObject!!.geometryType = selectedLayer?.geometryType!!
                        }
                        if (exportObject != null) {
                            exportObject!!.sourceName = selectedLayer?.tableName
                        }
                        if (exportObject != null) {
                            // Exports go under the app directory, e.g. an appDirectory of "X"
                            // gives "X/Export".
                            exportObject!!.outputFolder =
                                nextAppAccessors.appDirectory + "/Export"
                        }
                        if (exportObject != null) {
                            // File-safe form of the table name; showPostgresDialog later replaces
                            // it with the sanitizeFileNameWithSpaces form.
                            exportObject!!.layerName =
                                MapUtils.sanitizeFileName(
                                    selectedLayer?.tableName!!
                                )
                        }
                        // The chosen destination sets destination, then the format dialog sets format
                        // and launches the export.
                        showExportTypeDialog()
                    } else {
                        MapUtils.showSubscriptionDialog(activity?.supportFragmentManager!!)
                    }
                }

                // Opens FeaturesListActivity with the layer serialized as LAYER_INFO inside a
                // "bundle" extra, the same wrapping the per-layer import uses.
                R.id.details -> {
                    val intent = Intent(getActivity(), FeaturesListActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val bundle = Bundle()
                    bundle.putSerializable("LAYER_INFO", selectedLayer)
                    intent.putExtra("bundle", bundle)
                    startActivity(intent)
                }

                R.id.edit -> {
                    editLayer()
                }

                // Flips visibility and ends the action mode, then saves the layer info and reloads
                // so the row shows the new state.
                R.id.toggleVisible -> {
                    if (selectedLayer!!.isVisible) {
                        selectedLayer!!.isVisible = false
                        mode.finish()
                    } else {
                        selectedLayer!!.isVisible = true
                        mode.finish()
                    }

                    GeoPackageStore.saveLayerInfo(MapitApp.geoPackage, selectedLayer)
                    loadLayers()
                }

                R.id.zoomToExtent -> {
                    // With no bounds nothing happens and the action mode stays open; otherwise the
                    // bounds go out through MapEventHub and the hosting activity finishes.
                    val bounds = GeoPackageStore.getLayerBounds(selectedLayer)
                    if (bounds != null) {
                        MapEventHub.accessor.instance.notifyBounds(bounds)
                        val a = getActivity()
                        if (a != null) {
                            a.finish()
                        }
                    }
                }

                // Deactivating touches only this layer; activating first runs
                // clearGeopackageState, which calls deactivateLayers on the package, and then
                // marks this layer active before it is saved.
                R.id.toggleActive -> {
                    if (selectedLayer!!.isActive) {
                        if (selectedLayer != null) selectedLayer!!.isActive = false
                        mode.finish()
                    } else {
                        clearGeopackageState()
                        if (selectedLayer != null) selectedLayer!!.isActive = true
                        mode.finish()
                    }
                    GeoPackageStore.saveLayerInfo(MapitApp.geoPackage, selectedLayer)
                    loadLayers()
                }

                // The feature count fills the "{0}" placeholder with case-sensitive matching, e.g.
                // 42 features turn "{0}" into "42".
                R.id.delete -> {
                    val message =
                        getString(R.string.deleteLayerInfo).replace(
                            "{0}",
                            GeoPackageStore.countFeatures(selectedLayer?.tableName).toString(),
                            false
                        )

                    // Nothing is deleted until Yes: it drops the layer, removes its media, reloads
                    // the list and ends the action mode; No only closes the dialog.
                    AlertDialog.Builder(activity as AppCompatActivity)
                        .setTitle(R.string.generic_confirm_title)
                        .setMessage(message)
                        .setIcon(
                            IconProvider.getIconDrawable(
                                activity as AppCompatActivity
                            )
                        )
                        .setPositiveButton(R.string.yes) { dialog, whichButton ->
                            GeoPackageStore.deleteLayer(selectedLayer?.tableName)
                            // delete media folder
                            MediaManager.deleteTableMedia(selectedLayer?.tableName)
                            loadLayers()
                            // close contextual menu
                            if (ManageGeopackagesActivity.currentActionMode != null) {
                                ManageGeopackagesActivity.currentActionMode!!.finish()
                            }
                        }
                        .setNegativeButton(R.string.txt_no, null)
                        .show()
                }

                // Same confirmation as delete, but Yes calls deleteFeatureTable and the action
                // mode stays open after the reload.
                R.id.clear -> {
                    val message =
                        getString(R.string.clearLayerInfo).replace(
                            "{0}",
                            GeoPackageStore.countFeatures(selectedLayer?.tableName).toString(),
                            false
                        )
                    AlertDialog.Builder(activity as AppCompatActivity)
                        .setTitle(R.string.generic_confirm_title)
                        .setMessage(message)
                        .setIcon(
                            IconProvider.getIconDrawable(
                                activity as AppCompatActivity
                            )
                        )
                        .setPositiveButton(R.string.yes) { dialog, whichButton ->
                            GeoPackageStore.deleteFeatureTable(selectedLayer?.tableName)
                            MediaManager.deleteTableMedia(selectedLayer?.tableName)
                            loadLayers()
                        }
                        .setNegativeButton(R.string.txt_no, null)
                        .show()
                }

                // Import into this layer passes the layer and IMPORT_WITH_ATTRIBUTES false,
                // whereas the options-menu import passes true and no layer.
                R.id.import_features -> {
                    if (Config.enabled) {
                        val bundle = Bundle()
                        bundle.putSerializable("LAYER_INFO", selectedLayer)
                        bundle.putSerializable("IMPORT_WITH_ATTRIBUTES", false)
                        val intent = Intent(getActivity(), ImportActivity::class.java)
                        intent.putExtra("bundle", bundle)
                        startActivity(intent)

                    } else {
                        MapUtils.showSubscriptionDialog(activity?.supportFragmentManager!!)
                    }
                }

                // Index creation reports to this fragment, whose onIndexFinished and
                // onIndexCancelled are empty, so the list is not reloaded when it ends.
                R.id.index -> GeoPackageStore.confirmCreateIndex(
                    getActivity(),
                    selectedLayer,
                    this@LayerListFragment
                )

                else -> {}
            }
            // Always returns false; each branch has already done its work or handed off to a
            // dialog or activity.
            return false
        }

        // Inflates layers_menu and adjusts its items for selectedLayer; returning true lets the
        // mode start.
        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            val inflater: MenuInflater = mode.getMenuInflater()
            inflater.inflate(R.menu.layers_menu, menu)

            val activate: MenuItem = menu.findItem(R.id.toggleActive)
            // Activation and editing are offered only for type 11 layers, the type loadLayers
            // files under featureLayers.
            activate.isVisible = selectedLayer != null && selectedLayer!!.type == 11

            val editMenu: MenuItem = menu.findItem(R.id.edit)
            editMenu.isVisible = selectedLayer != null && selectedLayer!!.type == 11
            // Icons are FontAwesome drawables from Iconify, tinted white at action bar size.
            editMenu.setIcon(
                IconDrawable(
                    getContext(),
                    FontAwesomeIcons.fa_pencil
                )
                    .colorRes(R.color.white)
                    .actionBarSize()
            )

            val toggleItem: MenuItem = menu.findItem(R.id.toggleVisible)
            toggleItem.setIcon(
                IconDrawable(
                    getContext()?.applicationContext,
                    FontAwesomeIcons.fa_eye
                )
                    .colorRes(R.color.white)
                    .actionBarSize()
            )

            val actToggle: MenuItem = menu.findItem(R.id.toggleActive)
            actToggle.setIcon(
                IconDrawable(
                    getContext()?.applicationContext,
                    FontAwesomeIcons.fa_check_square
                )
                    .colorRes(R.color.white)
                    .actionBarSize()
            )

            val zoomToExtent: MenuItem = menu.findItem(R.id.zoomToExtent)
            zoomToExtent.setIcon(
                IconDrawable(
                    getContext()?.applicationContext,
                    FontAwesomeIcons.fa_search_plus
                )
                    .colorRes(R.color.white)
                    .actionBarSize()
            )

            // Zoom is offered only when the layer is visible or active; a hidden, inactive layer
            // gets no zoom item.
            zoomToExtent.isVisible =
                selectedLayer?.isVisible!! || selectedLayer?.isActive!!
            return true
        }

        // Removes the row highlight set in onListItemClick, using the view kept in selectedView.
        override fun onDestroyActionMode(mode: ActionMode?) {
            if (selectedView != null) {
                selectedView!!.isSelected = false
            }
        }

        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            // Records the mode again; false tells the framework the menu was not changed.
            ManageGeopackagesActivity.currentActionMode = mode
            return false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu runs and the import item is added.
        setHasOptionsMenu(true)
    }

    /**
     * Adds the import item, shown only when a geopackage is open and
     * ManageGeopackagesActivity.currentPage is 1; the add button follows the same open-geopackage
     * check.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        importMenuItem = menu.add(
            Menu.NONE,
            importMenuId,
            Menu.NONE,
            getString(R.string.importLayer)
        )
        if (importMenuItem != null) importMenuItem!!.setIcon(R.drawable.import32)
        if (importMenuItem != null) importMenuItem!!.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        importMenuItem?.setVisible(MapitApp.geoPackage != null && ManageGeopackagesActivity.currentPage == 1)
        if (MapitApp.geoPackage == null) {
            if (addButton != null) {
                addButton!!.visibility = View.GONE
            }
        } else {
            if (addButton != null) {
                addButton!!.visibility = View.VISIBLE
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // android.R.id.empty is the id ListFragment uses for its empty view, which loadLayers
        // fills with the reason the list is empty.
        rootView = inflater.inflate(R.layout.list_view_fab, container, false)
        // configure the emptyView for the list
        emptyView = rootView?.findViewById<View>(android.R.id.empty) as TextView
        return rootView
    }

    /**
     * The row id is cast to Int and used as the index into displayedLayers, so the adapter's ids
     * must equal row positions.
     */
    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        val intId = id.toInt()

        selectedPosition = intId
        selectedLayer = displayedLayers.get(intId)

        (activity as AppCompatActivity).startSupportActionMode(
            actionModeCallback
        )
        // The row is highlighted after the mode starts; onDestroyActionMode clears it through
        // selectedView.
        v.isSelected = true
        selectedView = v
    }

    /**
     * The import item opens ImportActivity with IMPORT_WITH_ATTRIBUTES true, or the subscription
     * dialog when Config.enabled is false; either way the click is consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == importMenuId) {
            if (Config.enabled) {
                // load import activity
                val intent = Intent(activity, ImportActivity::class.java)
                val bundle = Bundle()
                bundle.putBoolean("IMPORT_WITH_ATTRIBUTES", true)
                intent.putExtra("bundle", bundle)
                startActivity(intent)
            } else {
                MapUtils.showSubscriptionDialog(activity?.supportFragmentManager!!)
            }

            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads on every resume, so the list reflects the store after returning from any activity
     * started here.
     */
    override fun onResume() {
        super.onResume()
        // view resumed, we should reload the layers
        loadLayers()
        // The subtitle is set only while page 1 is current.
        if (ManageGeopackagesActivity.currentPage == 1) {
            val actionBar: ActionBar? =
                (activity as AppCompatActivity).supportActionBar
            actionBar?.subtitle = getString(R.string.layers)
        }

        // Only hides the button; showing it again is left to onCreateOptionsMenu.
        if (MapitApp.geoPackage == null) {
            if (addButton != null) {
                addButton!!.visibility = View.GONE
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered once the view exists, because both callbacks reload the list, which needs the
        // view.
        GeopackageListeners.getInstance().setStatusListener(this)
        MapEventHub.accessor.instance.setLayerListener(this)

        addButton = view.findViewById(R.id.addItem)
        if (addButton != null) {
            addButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (Config.enabled) {
                        // Adding a layer opens AddLayerDialog when Config.enabled is true,
                        // otherwise the subscription dialog.
                        val mDialogFragment = AddLayerDialog.create()
                        // Shown only when a fragment manager is attached, since
                        // requireFragmentManager throws otherwise.
                        if (getFragmentManager() != null) mDialogFragment.show(
                            requireFragmentManager(),
                            "Add Layer"
                        )
                    } else {
                        MapUtils.showSubscriptionDialog(
                            activity?.supportFragmentManager!!
                        )
                    }
                }
            })
        }
    }

    /**
     * MapEventHub layer callback carrying a layer name; loadLayers needs the view, hence the early
     * return.
     */
    override fun onLayer(layerName: String) {
        if (view == null) return
        // Reloads first so the adapter count includes the layer just reported.
        loadLayers()

        // make sure that if its the only layer, its enabled
        val adapter: ArrayAdapter<LayerInfo>? = this.adapter
        // With a single listed layer, that layer is activated regardless of preference; otherwise
        // the named layer is activated only when the newLayerActiveKey preference, default true,
        // is on. Example: a package whose only listed layer is roads gets roads activated.
        if (adapter != null && adapter.count == 1) {
            selectedLayer = adapter.getItem(0)
            clearGeopackageState()
            if (selectedLayer != null) selectedLayer!!.isActive = true
            GeoPackageStore.saveLayerInfo(
                MapitApp.geoPackage,
                selectedLayer
            )
        } else if (PreferenceStore.getBooleanPref(R.string.newLayerActiveKey, true)) {
            selectedLayer = GeoPackageStore.getLayerInfo(
                MapitApp.geoPackage,
                layerName
            )
            clearGeopackageState()
            if (selectedLayer != null) selectedLayer!!.isActive = true
            GeoPackageStore.saveLayerInfo(
                MapitApp.geoPackage,
                selectedLayer
            )
        }

        // Second reload shows the activation that was just saved.
        loadLayers()
    }

    override fun onStatusChanged() {
        // Reloads on GeopackageListeners status changes, skipping them while there is no view.
        if (view == null) return
        loadLayers()
    }

    override fun onIndexFinished(result: String?) {
    }

    override fun onIndexCancelled(result: String?) {
    }

    /**
     * Creates the Drive folder named googleDriveFolder when the search found none. On success the
     * new record's title becomes activeLayerName, the format dialog opens and the destination
     * dialog d is dismissed; with no driveServiceHelper it returns and d stays open. Task failures
     * go to DriveFailureLogger, and exceptions thrown by the call are printed.
     */
    private fun uploadToDrive(d: DialogInterface) {
        try {
            val ncg = MapitApp
            if (ncg.driveServiceHelper == null) return
            ncg.driveServiceHelper!!.createFolder(ncg.googleDriveFolder, null)
                .addOnSuccessListener(object : OnSuccessListener<SyncRecord> {
                    override fun onSuccess(syncRecord: SyncRecord) {
                        Log.e("GDRIVE", "onSuccess: " + Gson().toJson(syncRecord))
                        MapitApp.activeLayerName = syncRecord.title
                        showExportFormatDialog()
                        d.dismiss()
                    }
                })
                .addOnFailureListener(DriveFailureLogger)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Rebuilds the list from the open geopackage: syncLayerInfo, then loadLayerInfos, then type 10
     * layers go to otherLayers and type 11 to featureLayers; layers of any other type are not
     * shown. A new adapter is set on each call over the same displayedLayers list.
     */
    private fun loadLayers() {
        displayedLayers.clear()
        featureLayers.clear()
        otherLayers.clear()

        val geoPackage = MapitApp.geoPackage
        // No open geopackage: the list stays empty, the empty view asks for one and the import
        // item is hidden.
        if (geoPackage == null) {
            if (emptyView != null) emptyView!!.setText(getText(R.string.setActiveGeopackage))
            if (importMenuItem != null) importMenuItem!!.setVisible(false)

        } else {
            GeoPackageStore.syncLayerInfo(geoPackage)
            layers = GeoPackageStore.loadLayerInfos(geoPackage)
            val noLayersView =
                getText(R.string.geopackageNoLayers) as String + "\n" + getText(R.string.setActiveLayerNoLayers)
            // the basemap does not influence the view at all
            if (layers != null && layers!!.size > 0) {
                // A package whose only layer is mapit_base_points counts as having no layers.
                if (layers != null && layers!!.size == 1 && layers!![0].tableName == "mapit_base_points") {
                    if (emptyView != null) {
                        emptyView!!.text = noLayersView
                    }
                } else {
                    for (layerInfo in layers!!) {
                        when (layerInfo.type) {
                            10 -> otherLayers.add(layerInfo)
                            // mapit_base_points is listed only when satellite is enabled in map
                            // settings. Example: roads (11), mapit_base_points (11), ortho (10)
                            // with satellite off gives roads then ortho.
                            11 -> if (layerInfo.tableName == "mapit_base_points") {
                                if (MapitApp.mapSettings?.satelliteEnabled!!) {
                                    featureLayers.add(layerInfo)
                                }
                            } else {
                                featureLayers.add(layerInfo)
                            }
                        }
                    }
                }
            } else {
                // we have no layers
                if (emptyView != null) {
                    emptyView!!.text = noLayersView
                }
            }
        }

        // Feature layers come first, so row 0 is a type 11 layer whenever one is listed.
        displayedLayers.addAll(featureLayers)
        displayedLayers.addAll(otherLayers)

        adapter = LayersListAdapter(
            requireContext(), displayedLayers, R.layout.list_item_image_checkbox
        )
        // listView needs the fragment's view, which is why onLayer and onStatusChanged return
        // early without one.
        listView.adapter = adapter
        listView.invalidate()
    }

    /**
     * Called before a layer is activated, both by toggleActive and by onLayer.
     */
    private fun clearGeopackageState() {
        GeoPackageStore.deactivateLayers(MapitApp.geoPackage)
    }

    /**
     * Choosing a format starts the export at once. The option index decides format, so the
     * names array and the when blocks must keep the same order.
     */
    private fun showExportFormatDialog() {
        // Six base formats; whether a seventh option is added depends on the flavor and the layer.
        var formatNames: Array<String> =
            arrayOf("GeoJSON", "SHP File", "CSV", "KML", "GPX", "DXF - Geometry Only")
        // The spatialStandaloneSK flavor always appends TXT at index 6.
        if (BuildConfig.FLAVOR == "spatialStandaloneSK") {
            formatNames = formatNames + arrayOf("TXT")
        } else {
            // point and 3D layers can also be exported as XYZ
            if (selectedLayer == null || selectedLayer!!.geometryType != 0) {
                if (selectedLayer != null && selectedLayer!!.geometryType == 3) {
                    formatNames = formatNames + arrayOf("XYZ")
                }
            } else {
                formatNames = formatNames + arrayOf("XYZ")
            }
        }
        val adb = AlertDialog.Builder(requireActivity())
        adb.setTitle(resources.getString(R.string.txt_export_format))
        // Picking an option sets its format code and starts the export at once. Indices 0 to 5 map
        // the same way in both flavors, e.g. CSV at index 2 sets format 1; index 6 sets 10 for TXT
        // in the standalone flavor and 14 for XYZ elsewhere.
        adb.setSingleChoiceItems(formatNames, -1, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                if (BuildConfig.FLAVOR == "spatialStandaloneSK") {
                    when (which) {
                        0 -> if (exportObject != null) {
                            exportObject!!.format = 3
                        }

                        1 -> if (exportObject != null) {
                            exportObject!!.format = 9
                        }

                        2 -> if (exportObject != null) {
                            exportObject!!.format = 1
                        }

                        3 -> if (exportObject != null) {
                            exportObject!!.format = 2
                        }

                        4 -> if (exportObject != null) {
                            exportObject!!.format = 5
                        }

                        5 -> if (exportObject != null) {
                            exportObject!!.format = 4
                        }

                        6 -> if (exportObject != null) {
                            exportObject!!.format = 10
                        }

                        else -> {}
                    }
                } else {
                    when (which) {
                        0 -> if (exportObject != null) {
                            exportObject!!.format = 3
                        }

                        1 -> if (exportObject != null) {
                            exportObject!!.format = 9
                        }

                        2 -> if (exportObject != null) {
                            exportObject!!.format = 1
                        }

                        3 -> if (exportObject != null) {
                            exportObject!!.format = 2
                        }

                        4 -> if (exportObject != null) {
                            exportObject!!.format = 5
                        }

                        5 -> if (exportObject != null) {
                            exportObject!!.format = 4
                        }

                        6 -> if (exportObject != null) {
                            exportObject!!.format = 14
                        }

                        else -> {}
                    }
                }

                // Dropbox exports carry the token, fetched by hasDropboxToken, in dropboxToken.
                if (exportObject != null && exportObject!!.destination == ExportObject.DEST_DROPBOX) {
                    if (exportObject != null) {
                        exportObject!!.dropboxToken = dropboxToken
                    }
                }

                // packagePrefix is the app's package name, set on every export.
                if (exportObject != null) {
                    exportObject!!.packagePrefix = requireActivity().packageName
                }
                // Hands over the format dialog itself along with the export object and the layer.
                ExportLauncher.startExport(
                    requireActivity(),
                    exportObject!!,
                    exportDialog!!,
                    selectedLayer!!
                )
            }
        })
        // Assigned before show, so exportDialog is non-null by the time a format click reaches
        // startExport.
        exportDialog = adb.create()
        if (exportDialog != null) exportDialog!!.show()
    }

    /**
     * Second export step: the option index picks the destination, and most choices then open the
     * format dialog and dismiss this one.
     */
    private fun showExportTypeDialog() {
        val localExport = resources.getString(R.string.localExport)
        val shareExport = resources.getString(R.string.shareExport)
        val exportToFTP = getString(R.string.exportToFTP)
        // The FTP label's "{0}" becomes SFTP when the isSFTP preference is on and FTP otherwise;
        // the preference defaults to false.
        val exportToFTPValue =
            if (PreferenceStore.getBooleanPref(R.string.isSFTP, false)) exportToFTP.replace(
                "{0}",
                "SFTP",
                false
            ) else exportToFTP.replace("{0}", "FTP", false)
        val exportToPostgres = resources.getString(R.string.txtExportToPostgres)
        // The when branches below rely on this order: 0 local, 1 share, 2 Dropbox, 3 FTP, 4
        // Postgres, 5 Google Drive.
        val names =
            arrayOf(localExport, shareExport, "Dropbox", exportToFTPValue, exportToPostgres, "Google Drive")
        val adb = AlertDialog.Builder(requireActivity())
        adb.setTitle(resources.getString(R.string.export_type))
        adb.setSingleChoiceItems(names, -1, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (which) {
                    0 -> {
                        if (exportObject != null) {
                            exportObject!!.destination = ExportObject.DEST_LOCAL_FILE
                        }
                        showExportFormatDialog()
                        dialog.dismiss()
                    }

                    1 -> {
                        if (exportObject != null) {
                            exportObject!!.destination = ExportObject.DEST_SHARE
                        }
                        showExportFormatDialog()
                        dialog.dismiss()
                    }

                    // Dropbox needs a non-empty stored token; without one the dialog closes with a
                    // toast and no format dialog follows.
                    2 -> {
                        if (exportObject != null) {
                            exportObject!!.destination = ExportObject.DEST_DROPBOX
                        }
                        if (hasDropboxToken()) {
                            if (exportObject != null) {
                                exportObject!!.dropboxToken = dropboxToken
                            }
                            if (exportObject != null) {
                                // Dropbox exports include attributes.
                                exportObject!!.includeAttributes = true
                            }
                            showExportFormatDialog()
                            dialog.dismiss()
                        } else {
                            dialog.dismiss()
                            Toast.makeText(this@LayerListFragment.context, R.string.dropboxTokenProblem, Toast.LENGTH_LONG)
                                .show()
                        }
                    }

                    3 -> {
                        if (exportObject != null) {
                            exportObject!!.destination = ExportObject.DEST_FTP
                        }
                        showExportFormatDialog()
                        dialog.dismiss()
                    }

                    4 -> {
                        if (exportObject != null) {
                            exportObject!!.destination = ExportObject.DEST_POSTGIS_APPEND
                            // Postgres skips the format dialog: format is fixed at 0 and
                            // showPostgresDialog launches the export.
                            exportObject!!.format = 0
                        }
                        dialog.dismiss()
                        showPostgresDialog()
                    }

                    // Google Drive needs a signed-in account. When signed in, the folder search
                    // runs asynchronously and this dialog stays open until it succeeds; then
                    // either uploadToDrive creates the folder, or the first record's title becomes
                    // activeLayerName and the format dialog opens. When not signed in, the dialog
                    // closes, sign-in is requested and the export goes no further from here.
                    5 -> {
                        if (exportObject != null) {
                            exportObject!!.destination = ExportObject.DEST_GOOGLE_DRIVE
                        }
                        try {
                            val account =
                                GoogleSignIn.getLastSignedInAccount(
                                    activity
                                )
                            if (account != null) {
                                // SIGNED IN
                                val sri = DriveAuthHelper()
                                // driveServiceHelper is read right after this with a non-null
                                // assertion, so it must be set by then; an exception there lands
                                // in the catch below.
                                sri.initDriveService(
                                    requireActivity()
                                )

                                val nextApp = MapitApp
                                nextApp.driveServiceHelper!!.searchFolder(nextApp.googleDriveFolder)
                                    .addOnSuccessListener(object : OnSuccessListener<List<SyncRecord>> {
                                        override fun onSuccess(syncRecords: List<SyncRecord>) {
                                            Log.e(
                                                "GDRIVE",
                                                "onSuccess: " + Gson().toJson(syncRecords)
                                            )
                                            if (syncRecords.isEmpty()) {
                                                uploadToDrive(dialog)
                                            } else {
                                                MapitApp.activeLayerName =
                                                    syncRecords[0].title
                                                showExportFormatDialog()
                                                dialog.dismiss()
                                            }
                                        }
                                    })
                                    .addOnFailureListener(ExportDriveFailureLogger)
                            } else {
                                // NOT SIGNED IN
                                dialog?.dismiss()
                                val signIn = DriveAuthHelper()
                                signIn.requestSignIn(activity)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    else -> {}
                }
            }
        })
        // Shown straight from the builder; unlike the format dialog, no reference to it is kept.
        adb.show()
    }

    /**
     * Final Postgres step: asks for append or overwrite, then starts the export with no dialog to
     * pass.
     */
    private fun showPostgresDialog() {
        val postgresDialog = AlertDialog.Builder(requireActivity())
        postgresDialog.setTitle(resources.getString(R.string.txtExportToPostgres))
        // Before the text is built, layerName is re-sanitized with the variant that keeps spaces,
        // and that form is both shown and exported.
        val infoMessage = getString(R.string.createPostgresInfoGeneral)

        // update layer name
        exportObject?.layerName =
            MapUtils.sanitizeFileNameWithSpaces(exportObject?.layerName!!)

        // The name is quoted and bolded, e.g. roads gives "<b>roads</b>" inside quotes, then
        // rendered as HTML by fromHtmlText.
        val infoText = infoMessage.replace(
            "{0}",
            "\"<b>" + exportObject?.layerName + "</b>\"",
            false
        )

        // Inflated with no parent, since the dialog supplies its own container.
        @SuppressLint("InflateParams") val view: View =
            View.inflate(requireActivity(), R.layout.single_choice_with_message, null)
        postgresDialog.setView(view)

        val postgresInfo = view.findViewById<TextView>(R.id.infoMessage)
        postgresInfo.text = MapUtils.fromHtmlText(infoText)

        val radioAppend = view.findViewById<RadioButton>(R.id.radioAppend)
        radioAppend.setText(R.string.txtpgAppend)
        val radioOverwrite = view.findViewById<RadioButton>(R.id.radioOverwrite)
        radioOverwrite.setText(R.string.txtpgOverwrite)

        postgresDialog.setPositiveButton(
            R.string.mapit_ext_exportData,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface, i: Int) {
                    // Both choices set includeHeader and call startExport with a null dialog; with
                    // neither checked a toast asks for an option and nothing is exported.
                    if (radioAppend.isChecked || radioOverwrite.isChecked) {
                        if (radioAppend.isChecked) {
                            if (exportObject != null) {
                                // Append uses DEST_POSTGIS_APPEND, overwrite below DEST_POSTGIS_NEW_TABLE.
                                exportObject!!.destination = ExportObject.DEST_POSTGIS_APPEND
                            }
                            dialogInterface.dismiss()
                            if (exportObject != null) {
                                exportObject!!.includeHeader = true
                            }
                            ExportLauncher.startExport(
                                requireActivity(),
                                exportObject!!, null, selectedLayer!!
                            )
                        }

                        if (radioOverwrite.isChecked) {
                            if (exportObject != null) {
                                exportObject!!.destination = ExportObject.DEST_POSTGIS_NEW_TABLE
                            }
                            dialogInterface.dismiss()
                            if (exportObject != null) {
                                exportObject!!.includeHeader = true
                            }
                            ExportLauncher.startExport(
                                requireActivity(),
                                exportObject!!, null, selectedLayer!!
                            )
                        }

                    } else {
                        Toast.makeText(
                            this@LayerListFragment.context,
                            R.string.txtSelectOption,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        )

        // Cancel only dismisses; exportObject keeps the values set so far.
        postgresDialog.setNegativeButton(R.string.txt_cancel, CancelClickListener)
        postgresDialog.show()
    }

    /**
     * Reads the token with an empty-string default, stores it in dropboxToken as a side effect and
     * reports whether it is non-empty; the format dialog later copies dropboxToken into Dropbox
     * exports.
     */
    fun hasDropboxToken(): Boolean {
        val token = PreferenceStore.getStringPref(
            R.string.dropboxAccessToken, ""
        )
        dropboxToken = token
        return token!!.isNotEmpty()
    }

    /**
     * Ends any running action mode before opening EditLayerActivity; the layer travels under the
     * key selectedLayer, not LAYER_INFO as in the other launches.
     */
    fun editLayer() {
        if (ManageGeopackagesActivity.currentActionMode != null) ManageGeopackagesActivity.currentActionMode!!.finish()
        val bundle = Bundle()
        bundle.putSerializable("selectedLayer", selectedLayer)
        val intent = Intent(getActivity(), EditLayerActivity::class.java)
        intent.putExtra("bundle", bundle)
        startActivity(intent)
    }
}
