/*
 * Collects the name, type, default value and required flag of a new GeoPackage layer field and
 * passes the completed FieldInfo to GeoPackageStore.addField. newInstance stores the FieldInfo in
 * the arguments, and onCreateDialog reads it back and binds the inflated views to the nullable
 * fields. onResume fills the type spinner and replaces the OK click handler, so validateAndSave
 * runs before anything is stored. The spinner shows two readable labels in place of enum names,
 * and both the selection listener and validateAndSave map those labels back to GeoPackageDataType
 * names.
 */
package com.elnono.spatial.geopackages.layers.fields

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.FieldInfo
import com.elnono.spatial.geopackages.GeoPackageStore
import mil.nga.geopackage.db.GeoPackageDataType

class AddFieldDialog : DialogFragment() {
    /**
     * Read from the arguments in onCreateDialog and then filled in by validateAndSave; this is the
     * object handed to GeoPackageStore.addField.
     */
    private var fieldInfo: FieldInfo? = null
    private var dataTypeSpinner: Spinner? = null
    private var nameEditText: EditText? = null
    private var defaultValueEditText: EditText? = null
    private var defaultValueLabel: TextView? = null
    private var requiredCheckBox: CheckBox? = null
    /**
     * Returns false and shows a toast on an empty name, before anything is written. A required
     * field with an empty default also returns false, but only after name, default, required flag
     * and type have already been copied into fieldInfo.
     */
    private fun validateAndSave(): Boolean {
        if (nameEditText?.text.toString().isEmpty()) {
            Toast.makeText(context!!, R.string.pm_Name_Error, Toast.LENGTH_LONG).show()
            return false
        }
        fieldInfo?.fieldName = nameEditText?.text.toString()
        fieldInfo?.defaultValue = defaultValueEditText?.text.toString()
        fieldInfo?.required = requiredCheckBox?.isChecked!!
        // The selected label is converted back to an enum name; for example "INTEGER (LONG)"
        // becomes "INTEGER", and fromName then resolves it to GeoPackageDataType.INTEGER.
        var fieldType = dataTypeSpinner!!.selectedItem.toString()
        if (fieldType.toString() == "MEDIUM INTEGER") fieldType = GeoPackageDataType.MEDIUMINT.name
        if (fieldType.toString() == "INTEGER (LONG)") fieldType = GeoPackageDataType.INTEGER.name
        fieldInfo?.fieldType = GeoPackageDataType.fromName(fieldType)

        // DATE, DATETIME and BOOLEAN clear and hide the checkbox in the spinner listener, so only
        // numeric and text types can reach this check.
        if (fieldInfo?.required!!) {
            if (defaultValueEditText?.text.toString().isEmpty()) {
                Toast.makeText(context!!, R.string.dbFieldRequired, Toast.LENGTH_LONG).show()
                return false
            }
        }
        return true
    }

    /**
     * "SMALLINT" and "TINYINT" are added as literals equal to their enum names, so they need no
     * mapping in either place that converts labels.
     */
    private fun setupDataTypeSpinner() {
        val spinnerElements = ArrayList<String>()
        spinnerElements.add(GeoPackageDataType.TEXT.name)
        spinnerElements.add(GeoPackageDataType.DOUBLE.name)
        // These two display labels must match the strings tested in onItemSelected and
        // validateAndSave, or the type lookup will not find them.
        spinnerElements.add("MEDIUM INTEGER")
        spinnerElements.add("INTEGER (LONG)")
        spinnerElements.add("SMALLINT")
        spinnerElements.add("TINYINT")
        spinnerElements.add(GeoPackageDataType.BOOLEAN.name)
        spinnerElements.add(GeoPackageDataType.DATE.name)
        spinnerElements.add(GeoPackageDataType.DATETIME.name)
        val dataAdapter =
            ArrayAdapter(context!!, android.R.layout.simple_spinner_item, spinnerElements)
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
        dataTypeSpinner?.adapter = dataAdapter
        // Each selection sets the keyboard type and shows or hides the default-value row and the
        // required checkbox to suit the chosen type.
        dataTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                var selectedType = dataAdapter.getItem(position)!!
                if (selectedType == "MEDIUM INTEGER") selectedType = GeoPackageDataType.MEDIUMINT.name
                if (selectedType == "INTEGER (LONG)") selectedType = GeoPackageDataType.INTEGER.name
                // Integer types get signed whole-number input, so "-5" can be typed but "2.5"
                // cannot.
                if (selectedType == GeoPackageDataType.TINYINT
                        .name || selectedType == GeoPackageDataType.SMALLINT
                        .name || selectedType == GeoPackageDataType.MEDIUMINT
                        .name || selectedType == GeoPackageDataType.INTEGER.name
                ) {
                    defaultValueEditText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                    defaultValueEditText?.visibility = View.VISIBLE
                    defaultValueLabel?.visibility = View.VISIBLE
                    requiredCheckBox?.visibility = View.VISIBLE
                } else if (selectedType == GeoPackageDataType.DOUBLE
                        .name
                ) {
                    // DOUBLE also allows a decimal point, so a default such as "-2.5" can be
                    // typed.
                    defaultValueEditText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED or InputType.TYPE_NUMBER_VARIATION_NORMAL
                    defaultValueEditText?.visibility = View.VISIBLE
                    defaultValueLabel?.visibility = View.VISIBLE
                    requiredCheckBox?.visibility = View.VISIBLE
                } else if (selectedType == GeoPackageDataType.TEXT
                        .name
                ) {
                    defaultValueEditText?.inputType = InputType.TYPE_CLASS_TEXT
                    defaultValueEditText?.visibility = View.VISIBLE
                    defaultValueLabel?.visibility = View.VISIBLE
                    requiredCheckBox?.visibility = View.VISIBLE
                } else if (selectedType == GeoPackageDataType.DATETIME
                        .name || selectedType == GeoPackageDataType.DATE
                        .name || selectedType == GeoPackageDataType.BOOLEAN
                        .name
                ) {
                    // Unchecking as well as hiding the checkbox keeps validateAndSave from asking
                    // for a default value that cannot be entered.
                    defaultValueEditText?.inputType = InputType.TYPE_CLASS_TEXT
                    defaultValueEditText?.visibility = View.GONE
                    defaultValueLabel?.visibility = View.GONE
                    requiredCheckBox?.isChecked = false
                    requiredCheckBox?.visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Fails unless the dialog was built through newInstance, which puts the "fieldInfo" entry
        // in the arguments.
        fieldInfo = arguments!!.getSerializable("fieldInfo") as FieldInfo
        val rootView = View.inflate(context, R.layout.add_db_field_dialog, null)
        dataTypeSpinner = rootView.findViewById(R.id.dataTypeSpinner)
        nameEditText = rootView.findViewById(R.id.editName)
        defaultValueEditText = rootView.findViewById(R.id.defaultValue)
        defaultValueLabel = rootView.findViewById(R.id.defaultValueLabel)
        requiredCheckBox = rootView.findViewById(R.id.isFieldRequired)
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setView(rootView)
        alertDialogBuilder.setTitle(R.string.addField)
        // The empty listener only creates the OK button; onResume attaches the real handler once
        // the button exists.
        alertDialogBuilder.setPositiveButton(
            resources.getString(R.string.txt_ok)
        ) { _, _ -> }
        alertDialogBuilder.setNegativeButton(
            resources.getString(R.string.txt_cancel)
        ) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog = alertDialogBuilder.create()
        return dialog
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first resume after the views are created, so a chosen type is kept.
        if (dataTypeSpinner?.adapter == null) setupDataTypeSpinner()
        // Get the alert dialog to change button onclick listener
        val alertDialog = dialog as AlertDialog
        //Set ok Button click listener
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setText(R.string.txt_ok)
        // A handler set directly on the button replaces the builder's close-on-click behaviour, so
        // the dialog stays open when validation fails and closes only after addField.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setOnClickListener(View.OnClickListener {
                if (validateAndSave()) {
                    GeoPackageStore.addField(fieldInfo)
                    alertDialog.dismiss()
                }
            })
    }

    companion object {
        /**
         * The Bundle carries the FieldInfo into onCreateDialog.
         */
        fun newInstance(fieldInfo: FieldInfo) = AddFieldDialog().apply {
            arguments = Bundle().apply {
                putSerializable("fieldInfo", fieldInfo)
            }
        }
    }
}
