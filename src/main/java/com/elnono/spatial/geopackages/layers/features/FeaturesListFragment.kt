/*
 * Lists the feature rows of one GeoPackage table and runs an action mode for the row the user
 * taps. newInstance puts the LayerInfo into the arguments, onCreateView reads it and finds the
 * ListView, and onResume then calls loadFeatures, which depends on both. Tapping a row stores it
 * in selectedRow and opens the action mode, whose items navigate to, zoom to, edit or delete that
 * row. Navigate and zoom hand the feature to the map through MapitApp.accessors or MapActivity and
 * then close the activity.
 */
package com.elnono.spatial.geopackages.layers.features

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.ListFragment
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.geopackages.layers.FeaturesRowAdapter
import com.elnono.spatial.maps.shapes.ShapeConverter
import com.elnono.spatial.sessions.EditFeatureActivity
import com.elnono.spatial.utilities.IconProvider
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.proj.ProjectionFactory

class FeaturesListFragment : ListFragment() {
    private var listView: ListView? = null
    private var layerInfo: LayerInfo? = null
    private var adapter: FeaturesRowAdapter? = null
    private var selectedFeature: MapFeature? = null
    private var selectedRow: FeatureRow? = null

    /**
     * This is the id of the navigate item, which is added in code rather than from the menu
     * resource. onActionItemClicked matches it by this value.
     */
    private val navigateItemId = 10002

    /**
     * Rebuilds the adapter from a fresh query on each call. It runs on resume and after a delete,
     * so the list reflects the table's current rows.
     */
    private fun loadFeatures() {
        if (adapter != null) adapter!!.clear()

        val features = GeoPackageStore.getFeatureRows(layerInfo!!.tableName)
        val activity = requireActivity()

        adapter = FeaturesRowAdapter(activity, R.layout.feature_item, features)
        listView!!.adapter = adapter
        listView!!.choiceMode = ListView.CHOICE_MODE_SINGLE
        // Every action-mode item works on selectedRow, so it is set before the action mode starts.
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                view.isSelected = true
                selectedRow = adapter!!.getItem(position) as FeatureRow
                val activity = activity as AppCompatActivity
                activity.startSupportActionMode(actionModeCallback)
                view.isSelected = true

            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.list_fragment, container, false)

        val empty: TextView = v.findViewById(android.R.id.empty)
        listView = v.findViewById(android.R.id.list)

        // The arguments come from newInstance; a fragment created any other way has none, and
        // requireArguments throws.
        val layerInfo = requireArguments().getSerializable("LAYER_INFO") as LayerInfo
        this.layerInfo = layerInfo
        return v
    }


    override fun onResume() {
        super.onResume()
        // Because the list is reloaded here, changes saved from EditFeatureActivity show once this
        // screen is back in front.
        loadFeatures()
    }

    companion object FragmentFactory {
        fun newInstance(layerInfo: LayerInfo): FeaturesListFragment {
            val f = FeaturesListFragment()

            val b = Bundle()
            b.putSerializable("LAYER_INFO", layerInfo)
            f.arguments = b

            return f
        }
    }

    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {

            val id = item.itemId
            if (id == navigateItemId) {
                // The row geometry is in its own SRS, so its srsId selects the projection that
                // ShapeConverter uses to build the map shape.
                val poly = selectedRow!!.geometry.geometry
                val proj = ProjectionFactory.getProjection(selectedRow!!.geometry.srsId.toLong())
                val converter = ShapeConverter(proj)
                val shape = converter.toShape(poly)
                selectedFeature = MapFeature()
                selectedFeature?.googleMapShape = shape
                selectedFeature?.label = "FEATURE " + selectedRow!!.id.toString()
                // The LayerInfo is fetched again from the open GeoPackage by table name, rather
                // than reusing the one from the arguments.
                selectedFeature?.layerInfo =
                    GeoPackageStore.getLayerInfo(MapitApp.accessors.geoPackage, layerInfo!!.tableName)
                selectedFeature?.objectId = selectedRow!!.id
                // The feature is set on the shared accessors before startNavigation is called, and
                // the hosting activity is then finished.
                val mapActivity = MapitApp.accessors
                mapActivity.selectedFeature = selectedFeature
                mapActivity.mapActivity?.startNavigation()
                if (activity != null) activity!!.finish()
            } else if (id == R.id.properties) {

            } else if (id == R.id.delete) {
                // The row is deleted only after the user confirms. The list is then reloaded from
                // the table and the action mode is closed.
                AlertDialog.Builder(activity!!)
                    .setTitle(R.string.generic_confirm_title)
                    .setMessage(R.string.deleteFeature)
                    .setIcon(IconProvider.getDialogIcon(activity as AppCompatActivity))
                    .setPositiveButton(R.string.yes) { _, _ ->
                        GeoPackageStore.deleteFeature(
                            layerInfo!!.tableName,
                            selectedRow!!.id
                        )
                        loadFeatures()
                        mode.finish()
                    }
                    .setNegativeButton(R.string.txt_no, null)
                    .show()

            } else if (id == R.id.edit) {
                try {
                    // The action mode is closed before the edit screen opens. The screen receives
                    // the row id and table name under FEATUREID and FEATURETABLE inside a "bundle"
                    // extra.
                    mode.finish()
                    val intent = Intent(activity, EditFeatureActivity::class.java)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    val b = Bundle()
                    b.putLong("FEATUREID", selectedRow!!.id)
                    b.putString("FEATURETABLE", layerInfo!!.tableName)
                    intent.putExtra("bundle", b)
                    startActivity(intent)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }else if (id == R.id.zoomTo) {
                // The row is read again by id through the feature DAO, so the zoom uses the stored
                // feature rather than the list's copy.
                val fd = MapitApp.accessors.geoPackage!!.getFeatureDao(layerInfo!!.tableName)
                val feature = fd.queryForIdRow(selectedRow!!.id) as FeatureRow
                MapActivity.zoomToFeature(feature)
                 requireActivity().finish()

            }
            // false is returned for every item, including the ones handled above.
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.point_features_menu, menu)
            menu.findItem(R.id.properties).isVisible = false

            val zoomItem = menu.findItem(R.id.zoomTo)
            zoomItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            // The zoom item is shown only when the layer is visible or active.
            zoomItem.isVisible = layerInfo!!.isVisible || layerInfo!!.isActive

            val editItem = menu.findItem(R.id.edit)
            editItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)


            val deleteItem = menu.findItem(R.id.delete)
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            // The navigate item gets navigateItemId and an icon from IconProvider. The properties
            // item is hidden above, so its empty branch is never reached from this menu.
            val nav = menu.add(Menu.NONE, navigateItemId, Menu.NONE, resources.getString(R.string.navigateto))
            nav.icon = IconProvider.navigationIcon(activity!!.applicationContext)
            nav.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true


        }

        // Returning false tells the framework that the menu was not changed here.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        } // Return false if nothing is done

        override fun onDestroyActionMode(mode: ActionMode?) {}
    }
}
