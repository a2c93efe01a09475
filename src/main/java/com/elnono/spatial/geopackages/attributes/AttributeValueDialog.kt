/*
 * A dialog fragment for entering a new value for an attribute set field, or editing an existing
 * one. newInstance packs the title, confirm id and ids into the fragment arguments. onCreateDialog
 * reads them, loads the field from GeoPackageStore, sets the keyboard and a description for the
 * field's data type, and fills in the current text when editing. On OK, the text must be non-empty
 * and pass isValueValid. It is then created or updated in GeoPackageStore and announced through
 * AttributeHub; otherwise a toast explains why it was refused.
 */
package com.elnono.spatial.geopackages.attributes

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geo.models.AttributeSetValue
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.session.AttributeHub

class AttributeValueDialog : DialogFragment() {

    private var valueEditText: EditText? = null
    /**
     * This and the two ids below start at -1 and are replaced by the fragment arguments in
     * onCreateDialog.
     */
    private var attributeSetId: Long? = -1
    private var fieldId: Long? = -1
    private var valueId: Long? = -1
    /**
     * A value of 101, together with a positive valueId, makes onCreateDialog fill in the stored
     * value.
     */
    private var confirmId: Int? = 0
    /**
     * Loaded in onCreateDialog. isValueValid dereferences it with !!, so it can only run after the
     * dialog has been created.
     */
    private var field: AttributeSetField? = null

    // Checks that the entered value lies within the range of the field's integer type.
    // Values that cannot be parsed are rejected.
    private fun isValueValid(s: String): Boolean {
        val dataType = field?.dataType!!

        // Only one branch can match a given dataType, and a parse failure rejects the value. For
        // example, "300" is rejected for TINYINT and "12" is accepted.
        if (dataType == "TINYINT") {
            val min = -127
            val max = 127
            try {
                val value = s.toInt()
                if (value >= min && value <= max)
                    return true
                return false
            } catch (e: Exception) {
                return false
            }
        }

        if (dataType == "SMALLINT") {
            val min = -32767
            val max = 32767
            try {
                val value = s.toInt()
                if (value >= min && value <= max)
                    return true
                return false
            } catch (e: Exception) {
                return false
            }
        }


        // The range here is checked on an Int. Text outside the Int range, such as "3000000000",
        // fails toInt and is rejected by the catch.
        if (dataType == "MEDIUM INTEGER") {
            val min: Int = -2147483647
            val max: Int = Integer.MAX_VALUE
            try {
                val value = s.toInt()
                if (value >= min && value <= max)
                    return true
                return false
            } catch (e: Exception) {
                return false
            }
        }

        // Parsed as a Long, so anything that does not fit in 64 bits fails toLong and is rejected.
        if (dataType == "INTEGER (LONG)") {
            val min: Long = -9223372036854775807L
            val max: Long = java.lang.Long.MAX_VALUE

            try {
                val value = s.toLong()
                if (value >= min && value <= max)
                    return true
                return false
            } catch (e: Exception) {
                return false
            }
        }


        // Any other data type, including DOUBLE, is accepted without a range check.
        return true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // These keys must match the ones written in newInstance. A Bundle returns 0 for a missing
        // int key and 0L for a missing long key.
        val title = arguments?.getInt("title")
        confirmId = arguments?.getInt("confirmid")!!
        attributeSetId = arguments?.getLong("attributesetid")
        fieldId = arguments?.getLong("fieldid")
        valueId = arguments?.getLong("valueid")

        // The field is looked up before the view is built, because its dataType decides the input
        // type and description below.
        field = GeoPackageStore.getAttributeSetField(this.fieldId!!);

        val builder = AlertDialog.Builder(activity!!)
        val inflater = activity!!.layoutInflater
        // A temporary LinearLayout is passed with attachToRoot false, so the root's layout
        // parameters are resolved but the view is not attached; setView adds it later.
        val dialogView = inflater.inflate(R.layout.att_field_add_value, LinearLayout(activity), false)
        valueEditText = dialogView.findViewById(R.id.value)
        val fieldType = dialogView.findViewById<TextView>(R.id.fieldType)
        val fieldTypeDesc = dialogView.findViewById<TextView>(R.id.fieldTypeDesc)
        fieldType.text = field?.dataType
        // Cleared first, so only the integer types below show a description.
        fieldTypeDesc.text = ""

        // DOUBLE allows a decimal point and a sign, but gets no description text.
        if (field?.dataType.equals("DOUBLE")) {
            valueEditText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        }

        if (field?.dataType.equals("TINYINT")) {
            valueEditText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            fieldTypeDesc.text = getString(R.string.type_tinyInt)
        }

        if (field?.dataType.equals("SMALLINT")) {
            valueEditText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            fieldTypeDesc.text = getString(R.string.type_smallInt)
        }

        if (field?.dataType.equals("MEDIUM INTEGER")) {
            valueEditText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            fieldTypeDesc.text = getString(R.string.type_integer)
        }

        if (field?.dataType.equals("INTEGER (LONG)")) {
            valueEditText?.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            fieldTypeDesc.text = getString(R.string.type_long)


        }

        // Existing text is filled in only for confirm id 101 with a positive value id. The !!
        // requires that value to exist in GeoPackageStore.
        if (confirmId == 101 && valueId!! > 0) {
            val value = GeoPackageStore.getAttributeSetValue(valueId!!)!!
            this.valueEditText!!.setText(value.value)
        }

        builder.setView(dialogView)
        builder.setTitle(title!!)
        // Both listeners are property initializers, so they already exist when onCreateDialog
        // runs.
        builder.setPositiveButton(resources.getString(R.string.txt_ok), positiveListener)
        builder.setNegativeButton(resources.getString(R.string.txt_cancel), negativeListener)
        return builder.create()
    }

    private val positiveListener = DialogInterface.OnClickListener { dialog, id ->
        if (fieldId!! < 0)
            return@OnClickListener

        if (valueEditText?.text.toString().isNotEmpty()) {
            val isValid = isValueValid(this.valueEditText!!.text.toString())
            if (isValid) {
                var value: AttributeSetValue
                // A negative value id means a new row and is saved with id -1. Zero or above
                // updates the existing value with that id.
                if (valueId!! < 0) {
                    // Both the create and update paths save the value with the default flag set to
                    // false.
                    value = AttributeSetValue(-1, attributeSetId!!, fieldId!!, this.valueEditText!!.text.toString(), false)
                    GeoPackageStore.createValue(value)
                } else {
                    value = AttributeSetValue(valueId!!, attributeSetId!!, fieldId!!, this.valueEditText!!.text.toString(), false)
                    GeoPackageStore.updateValue(value)
                }
                // Listeners are notified only after the store has been written, using the same
                // object that was saved.
                AttributeHub.accessor.instance.notifyAttributeSetValue(value)
                dialog.dismiss()
            } else
                Toast.makeText(activity, R.string.valueOutOfRange, Toast.LENGTH_LONG).show()
        } else
            Toast.makeText(activity, R.string.field_value_blank, Toast.LENGTH_LONG).show()
    }
    private val negativeListener = DialogInterface.OnClickListener { dialog, _ ->
        dialog.dismiss()
    }

    /**
     * Callers should build the dialog here, so that the argument keys read in onCreateDialog are
     * always present.
     */
    companion object Factory {
        fun newInstance(title: Int, confirmId: Int, atSId: Long, fid: Long, vid: Long) : AttributeValueDialog {
            val avDialog = AttributeValueDialog()
            val args = Bundle()
            args.putInt("title", title)
            args.putInt("confirmid", confirmId)
            args.putLong("fieldid", fid)
            args.putLong("attributesetid", atSId)
            args.putLong("valueid", vid)
            avDialog.arguments = args

            return avDialog
        }
    }
}
