package com.elnono.spatial.geopackages.layers.fields

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geo.models.FieldInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.session.MapEventHub
import mil.nga.geopackage.db.GeoPackageDataType

/**
 * This dialog links a layer field to an attribute set field, or removes an existing link.
 */
class LinkFieldDialog : DialogFragment() {

    private var attributeSetsIds: ArrayList<Int>? = null
    private lateinit var fieldInfo: FieldInfo
    private lateinit var linkInfoText: TextView
    private lateinit var labelFields: TextView
    private lateinit var labelAttSet: TextView
    private lateinit var attSetsSpinner: Spinner
    private lateinit var attSetsFieldsSpinner: Spinner
    private lateinit var fieldAdapter: AttributeSetFieldAdapter
    private lateinit var attSetAdapter: AttributeSetAdapter
    private var selectedField: AttributeSetField? = null
    private var linked: Boolean = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Get the arguments from the arguments bundle
        attributeSetsIds = requireArguments().getIntegerArrayList(ATTRIBUTESETSIDS)
        fieldInfo = requireArguments().getSerializable(FIELDINFO) as FieldInfo

        // The field counts as linked only when both ids are non-negative. A single negative id is
        // treated as unlinked.
        if (fieldInfo.linkedAttributeFieldId >= 0 && fieldInfo.linkedAttributeSetId >= 0) {
            linked = true
        }
        // Setup the UI from the link_field_dialog xml file
        val dialogInflater = View.inflate(context, R.layout.link_field_dialog, null)
        linkInfoText = dialogInflater.findViewById(R.id.linkInfoText)
        attSetsSpinner = dialogInflater.findViewById(R.id.attSetsSpinner)
        attSetsFieldsSpinner = dialogInflater.findViewById(R.id.attSetsFieldsSpinner)
        labelAttSet = dialogInflater.findViewById(R.id.labelattSet)
        labelFields = dialogInflater.findViewById(R.id.labelFields)

        val builder = AlertDialog.Builder(activity)
        builder.setView(dialogInflater)

        if (linked) {
            builder.setTitle(R.string.linkedFieldTitle)
        } else {
            builder.setTitle(R.string.linkFieldTitle)
        }

        val resources = resources
        builder.setIcon(resources.getDrawable(R.drawable.layers_att_48, requireContext().theme))
        // The no-op listener only makes the button exist. onResume replaces its click handler
        // through getButton, so pressing OK no longer dismisses the dialog on its own, and an
        // impossible link leaves it open.
        builder.setPositiveButton(resources.getString(R.string.txt_ok), NoOpClickListener)
        builder.setNegativeButton(resources.getString(R.string.txt_cancel), DismissClickListener)
        return builder.create()
    }

    override fun onResume() {
        super.onResume()
        // Overriding the onresume method allows the displayed alert dialog
        // to be modififed without closing when certain options are selected (or data entered)
        // Get the dialog
        val d = (dialog as AlertDialog)

        // The buttons only exist once the dialog is shown, so they are configured here rather than
        // in onCreateDialog. This runs again on every resume; the attribute sets are filled once.
        if (linked) {
            // Disable these spinners as its not possible to change the linked set and field via this dialog
            // the link must be removed the re-added
            attSetsSpinner.isEnabled = false
            attSetsFieldsSpinner.isEnabled = false
            labelAttSet.setText(R.string.selectedAttSet)
            labelFields.setText(R.string.selectedAttField)

            linkInfoText.visibility = View.GONE

            // Populate the spinners with the linked information
            showLinkedValues()

            //show the positive button as remove
            d.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.linkFieldRemove)

            // Remove the link when the positive button is pressed
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // -1 for both ids is the unlinked state that onCreateDialog tests with >= 0.
                    saveLink(-1, -1)
                    MapEventHub.accessor.instance.refresh()
                    d.dismiss()
                }
            })

        } else {

            attSetsSpinner.visibility = View.VISIBLE
            attSetsFieldsSpinner.visibility = View.VISIBLE
            // If not linked then run the methods that will populate as normal
            // Populate the attribute set spinner
            if (attSetsSpinner.adapter == null) populateAttributeSets()

            // Set the positive button text
            d.getButton(AlertDialog.BUTTON_POSITIVE).setText(R.string.txt_ok)

            // Check the link parameters and if the link is possible then
            // allow the user to add, otherwise link is not possible
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (isLinkPossible()) {
                        saveLink(selectedField!!.attributeSetId, selectedField!!.id)
                        MapEventHub.accessor.instance.refresh()
                        d.dismiss()
                    }
                }
            })
        }
    }

    // Compares the layer field type with the selected attribute field type
    private fun isLinkPossible(): Boolean {

        // A field must already have been selected in the field spinner, otherwise no link is possible.
        var filteredAttFieldType = selectedField?.dataType ?: return false
        var filteredLayerFieldType = fieldInfo.fieldType.name

        // Both are compared as text, so they can only link to a layer field whose type name is
        // TEXT.
        if (filteredAttFieldType == "MULTISELECT" || filteredAttFieldType == "BARCODE" ) {
            filteredAttFieldType = "TEXT"
        }

        // REAL, FLOAT and DOUBLE layer fields all compare as "DOUBLE". Other layer types compare
        // by their enum name.
        if (fieldInfo.fieldType === GeoPackageDataType.REAL || fieldInfo.fieldType === GeoPackageDataType.FLOAT) {
            filteredLayerFieldType = "DOUBLE"
        } else if (fieldInfo.fieldType === GeoPackageDataType.DOUBLE) {
            filteredLayerFieldType = "DOUBLE"
        }

        if (fieldInfo.fieldType === GeoPackageDataType.INTEGER) {
            filteredLayerFieldType = "INTEGER (LONG)"
        }

        if (fieldInfo.fieldType === GeoPackageDataType.MEDIUMINT) {
            filteredLayerFieldType = "MEDIUM INTEGER"
        }

        // Besides returning the result, this method rewrites the field label and the info text. It
        // runs on every field selection as well as on OK.
        labelFields.text = getString(R.string.selectAttField) + "\n" + getString(R.string.fieldDataType) + " " + filteredAttFieldType

        // The attribute type shown in the label above is taken before this renaming. From here on,
        // attribute "LONG" matches a layer INTEGER, and attribute "INTEGER" matches a layer
        // MEDIUMINT. For example, attribute INTEGER against a layer INTEGER compares "MEDIUM
        // INTEGER" with "INTEGER (LONG)" and fails.
        if (filteredAttFieldType == "LONG") {
            filteredAttFieldType = "INTEGER (LONG)"
        }

        if (filteredAttFieldType == "INTEGER") {
            filteredAttFieldType = "MEDIUM INTEGER"
        }

        if (filteredLayerFieldType == filteredAttFieldType) {
            linkInfoText.text = ""
            linkInfoText.visibility = View.GONE
            return true
        } else {
            linkInfoText.setText(R.string.selectAttFieldLinkNotPossible)
            linkInfoText.visibility = View.VISIBLE
            return false
        }

    }

    private fun populateAttributeSetFields(attrSetId: Long) {

        // Create the spinner adapter for the attribute set field
        attSetsFieldsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Get the selected field
                selectedField = fieldAdapter.getItem(position) as AttributeSetField?
                isLinkPossible()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing when nothing is selected
            }
        }

        selectedField = null
        val attributeSetFields = GeoPackageStore.getAttributeSetFields(attrSetId)
        fieldAdapter = AttributeSetFieldAdapter(requireContext(), R.layout.simple_spinner_item, attributeSetFields)
        fieldAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        attSetsFieldsSpinner.setAdapter(fieldAdapter)

    }

    private fun populateAttributeSets() {

        // Create the spinner adapter for the attribute sets
        attSetsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Populate the attribute set field spinner based on the selected attribute set
                populateAttributeSetFields(attSetAdapter.getItem(position)!!.id)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                // do nothing when nothing is selected
            }
        }


        val attributeSets = ArrayList<AttributeSet>()
        // The arguments must contain the id list. The spinner lists sets in the order of these
        // ids.
        for (i in attributeSetsIds!!) {
            attributeSets.add(GeoPackageStore.getAttributeSet(i.toLong()))
        }

        attSetAdapter = AttributeSetAdapter(requireContext(), R.layout.simple_spinner_item, attributeSets)
        attSetAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        attSetsSpinner.setAdapter(attSetAdapter)

    }

    private fun showLinkedValues() {

        val attributeSetList = ArrayList<AttributeSet>()
        // In linked mode each spinner holds only the linked entry, and the spinners are disabled.
        attributeSetList.add(GeoPackageStore.getAttributeSet(fieldInfo.linkedAttributeSetId.toLong()))

        attSetAdapter = AttributeSetAdapter(requireContext(), R.layout.simple_spinner_item, attributeSetList)
        attSetAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        attSetsSpinner.setAdapter(attSetAdapter)

        val attrFieldList = ArrayList<AttributeSetField>()
        attrFieldList.add(GeoPackageStore.getAttributeSetField(fieldInfo.linkedAttributeFieldId.toLong()))

        fieldAdapter = AttributeSetFieldAdapter(requireContext(), R.layout.simple_spinner_item, attrFieldList)
        fieldAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        attSetsFieldsSpinner.setAdapter(fieldAdapter)

    }

    private fun saveLink(attSetId: Long, attrFieldId: Long) {
        // The ids are stored as Int, so toInt keeps only the low 32 bits of each Long.
        fieldInfo.linkedAttributeSetId = attSetId.toInt()
        fieldInfo.linkedAttributeFieldId = attrFieldId.toInt()
        // Styling is switched off whenever a link is saved or removed.
        fieldInfo.isStyling = false
        GeoPackageStore.updateFieldLinks(fieldInfo)
    }

    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) { // Do nothing
        }
    }

    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    companion object {
        private const val ATTRIBUTESETSIDS = "attributeSetsIds"
        private const val FIELDINFO = "fieldInfo"

        /**
         * The ids and the field are passed through the arguments bundle, which the fragment keeps
         * when it is recreated. The FieldInfo read back in onCreateDialog is the one that gets
         * updated and saved.
         */
        fun newInstance(attSets: ArrayList<Int>, fieldInfo: FieldInfo): LinkFieldDialog {

            val fragment = LinkFieldDialog()
            val args = Bundle()
            args.putIntegerArrayList(ATTRIBUTESETSIDS, attSets)
            args.putSerializable(FIELDINFO, fieldInfo)
            fragment.arguments = args

            return fragment
        }
    }
}
