/*
 * Collects a name, a geometry type and optional CRS and Z settings for a new feature layer, then
 * creates that layer in the GeoPackage. onCreateDialog inflates the form and keeps references to
 * its widgets. onResume fills the defaults once and replaces the positive button's click handler.
 * That handler runs validateInput, which builds layerInfo from the widgets. It then creates the
 * table, adds a sequence row and tells MapEventHub to switch to the new layer.
 */
package com.elnono.spatial.geopackages.layers

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.session.MapEventHub
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore
import mil.nga.proj.ProjectionFactory

class AddLayerDialog : DialogFragment() {

    /**
     * Its empty body is only there so the builder creates an OK button; onResume attaches the
     * handler that does the work.
     */
    object PositiveClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {

        }
    }

    object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Returns a fragment with an empty arguments Bundle; nothing in this class reads those
     * arguments.
     */
    companion object Factory {
        fun create(): AddLayerDialog {
            val f = AddLayerDialog()
            val args = Bundle()
            f.arguments = args
            return f
        }
    }

    /**
     * Null until validateInput succeeds, after which it holds the layer that the OK handler
     * creates.
     */
    private var layerInfo: LayerInfo? = null
    private var geometrySpinner: Spinner? = null
    private var nameEdit: EditText? = null
    private var customSrCheck: CheckBox? = null
    private var enableZCheck: CheckBox? = null
    /**
     * Default CRS code for new layers; initFormDefaults may replace it with the map's SRID, and it
     * is only copied into layerInfo when the custom CRS box is checked.
     */
    private var crsCode: String = "4326"


    /**
     * Returns false and shows a toast when the name is empty or a feature table with that name
     * already exists, and otherwise fills a fresh layerInfo and returns true.
     */
    private fun validateInput(): Boolean {
        if (nameEdit?.text.toString().isNotEmpty())
        {
            // The sanitized name is both checked for duplicates and used as the table name, so two
            // inputs that sanitize to the same string count as the same table.
            val name = MapUtils.sanitizeFileName(nameEdit?.text.toString())
            if (GeoPackageStore.hasFeatureTable(name))
            {
                val msg = getString(R.string.tableExists).replace("{0}",name)
                Toast.makeText(requireContext(),msg,Toast.LENGTH_LONG).show()
                return false
            }
            else
            {
                layerInfo = LayerInfo()
                layerInfo!!.tableName = name

                // Besides the English options, the labels "BOD" and "LÍNIA" also match; a label
                // matching none of these checks leaves geometryType unset here.
                val type = geometrySpinner?.selectedItem
                if (type == "POINT" || type== "BOD") layerInfo!!.geometryType = 0
                if (type == "LINESTRING" || type== "LÍNIA") layerInfo!!.geometryType = 1
                if (type == "POLYGON") layerInfo!!.geometryType = 2

                if (customSrCheck!!.isChecked) layerInfo!!.crsCode = crsCode
                if (enableZCheck!!.isChecked) layerInfo!!.Z = 1
            }
        }
        else
        {
            Toast.makeText(requireContext(), R.string.pm_Name_Error, Toast.LENGTH_LONG).show()
            return false
        }
        return true
    }

    /**
     * Fills the geometry spinner and decides whether the "use the map's CRS" checkbox is shown,
     * checked and labelled.
     */
    private fun initFormDefaults(){
        // geometry type options
        val spinnerArray = arrayListOf("POINT","LINESTRING","POLYGON")

        val spinnerArrayAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, spinnerArray)
        spinnerArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)

        geometrySpinner?.adapter = spinnerArrayAdapter

        val srid2 = MapitApp.accessors.srid

        // For the SRIDs in this list the checkbox is hidden and cleared, so the layer keeps the
        // default crsCode "4326".
        if (srid2 == 4326L || srid2==43261L || srid2==43262L || srid2==43263L || srid2==43264L ||
            srid2 == 5513L || srid2 == 5514L || srid2 == 2065L || srid2 == 8353L) {
            customSrCheck?.isChecked = false
            customSrCheck?.visibility = View.GONE
        } else {
            crsCode = srid2.toString()
            // The checkbox starts checked only when the saved preference for new-layer CRS is
            // true; otherwise it starts unchecked.
            if (PreferenceStore.getBooleanPref(R.string.newLayerSR, false)) {
                customSrCheck?.isChecked = true
            }
            val srs = ProjectionFactory.getProjection(srid2)
            // When the projection's code is "0", the CRS falls back to "4326" and the checkbox is
            // hidden; otherwise the label shows, for example, "EPSG:25831".
            if (srs.code != "0") {
                val msg = getString(R.string.createLayerSR).replace("{0}", "EPSG:$srid2")
                customSrCheck?.text = msg
            } else {
                crsCode = "4326"
                customSrCheck?.isChecked = false
                customSrCheck?.visibility = View.GONE
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog
    {
        val dialog: Dialog
        val view: View = View.inflate(getContext(), R.layout.add_layer_dialog, null)

        geometrySpinner = view.findViewById<Spinner>(R.id.geometryTypeSpinner)
        nameEdit = view.findViewById<EditText>(R.id.editName)
        customSrCheck = view.findViewById<CheckBox>(R.id.useCustomSR)
        enableZCheck = view.findViewById<CheckBox>(R.id.enableZ)

        var builder : AlertDialog.Builder = AlertDialog.Builder(activity)
            .setView(view)
            .setTitle(R.string.addLayer)
            .setPositiveButton(resources.getString(R.string.txt_ok), PositiveClickListener)
            .setNegativeButton(resources.getString(R.string.txt_cancel), CancelClickListener)

        dialog = builder.create()

        return dialog
    }

    /**
     * Setting the button's View listener directly replaces the DialogInterface path, so the dialog
     * stays open when validation fails.
     */
    override fun onResume() {
        // Override onResume method to prevent dialog from disappearing on button press
        super.onResume()

        // The adapter is set only on the first resume, so resuming the fragment again does not
        // reset the user's geometry type or checkbox choices.
        if (geometrySpinner?.adapter == null) initFormDefaults()

        val d = this.dialog as AlertDialog?
        d!!.getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.txt_ok)
        d!!.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
            View.OnClickListener {
                if (validateInput())
                {
                    // The layer is created before the sequence row is inserted and before the map
                    // switches to the table, so both later calls refer to a table that already
                    // exists.
                    GeoPackageStore.createFeatureLayer(layerInfo,true,null)
                    d.dismiss();
                    GeoPackageStore.insertSequenceRow(layerInfo?.tableName)
                    MapEventHub.accessor.instance.changeLayer(layerInfo?.tableName!!)
                }
            })
    }
}
