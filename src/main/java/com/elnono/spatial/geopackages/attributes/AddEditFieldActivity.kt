/*
 * Lets the user name a field of an attribute set, choose its data type and manage the list of
 * values allowed for it, reading and writing everything through the static functions of
 * GeoPackageStore. onCreate reads the set id, field id and MODE from the intent extras. In edit
 * mode (1), loadField fills in the name and type widgets and locks them. loadValues then binds the
 * list to the field's stored values, except for BARCODE fields. Tapping a value starts a
 * contextual action mode whose callback edits, defaults, styles or deletes that value and reloads
 * the list, while leaving by back or up runs saveField before the activity finishes.
 */
package com.elnono.spatial.geopackages.attributes

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode

import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geo.models.AttributeSetValue
import com.elnono.spatial.geo.models.Style
import com.elnono.spatial.geopackages.GeoPackageStore as DbFunctions
import com.elnono.spatial.geopackages.styles.StylesAdapter
import com.elnono.spatial.session.AttributeHub
import com.elnono.spatial.session.AttributeHub.AttributeSetValueListener
import com.elnono.spatial.sessions.FieldViewFactory
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.IconProvider
import com.getbase.floatingactionbutton.AddFloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionButton

class AddEditFieldActivity : AppCompatActivity(), AttributeSetValueListener {

    private var listView: ListView? = null
    private var emptyView: TextView? = null
    private var nameEditText: EditText? = null
    /**
     * Read from the MODE extra and forced to 1 by onAttributeSetValue; saveField creates or
     * deletes field rows only while this is 0.
     */
    private var mode: Int = 0 //0 Add Mode, 1 Edit Mode

    /**
     * Kept so the delete dialog's buttons, which run after onActionItemClicked has returned, can
     * still close the contextual bar.
     */
    private var actionMode: ActionMode? = null

    private var dataTypeSpinner: Spinner? = null

    private var addButton: AddFloatingActionButton? = null
    private var importButton: FloatingActionButton? = null

    private var adapter: AttributeSetValueAdapter? = null

    private var field: AttributeSetField? = null
    /**
     * The value last tapped in the list; every action-mode branch works on this object and on
     * valueId.
     */
    private var value: AttributeSetValue? = null

    /**
     * Loaded once at construction, before onCreate; the style picker indexes this same list, so
     * its positions match the StylesAdapter built from it.
     */
    private val styles: ArrayList<Style> = DbFunctions.getStyles()

    /**
     * The value -1 marks an id not yet known; showAddValueDialog creates a field row only while
     * fieldId is still -1.
     */
    private var attributeSetId: Long = -1
    private var fieldId: Long = -1
    private var valueId: Long = -1

    private var defaultTitle = "Value"
    /**
     * Must equal one of the spinner labels for findItemPosition to locate it; loadField maps the
     * stored LONG and INTEGER onto their labels.
     */
    private var dataType: String = "TEXT"

    /**
     * Invoked through AttributeHub: it adopts the value's field and set ids, switches to edit
     * mode, and reloads the name, type and list, so from then on saveField treats the field as
     * existing.
     */
    override fun onAttributeSetValue(attributesValue: AttributeSetValue) {
        mode = 1
        fieldId = attributesValue.fieldId
        attributeSetId = attributesValue.attributeSetId
        loadField()
        loadValues()
    }


    /**
     * saveField calls finish() itself before super runs.
     */
    override fun onBackPressed() {
        saveField()
        super.onBackPressed()
    }

    /**
     * Registers this activity as AttributeHub's value listener; onDestroy swaps in a no-op
     * listener so the hub stops calling back into the activity.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.configureSoftInput(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.att_set_add_field)

        val ab = supportActionBar
        ab?.setTitle(R.string.editAttributeSet)
        ab?.setDisplayHomeAsUpEnabled(true)
        ab?.setDisplayShowHomeEnabled(true)
        AttributeHub.accessor.instance.setValueListener(this)

        // The extras must be present, or these !! calls throw; getLong returns 0 for a missing
        // key.
        attributeSetId = intent.extras!!.getLong("attributesetid")
        fieldId = intent.extras!!.getLong("fieldid")

        mode = intent.extras!!.getInt("MODE")

        listView = findViewById(R.id.listview) as ListView?
        listView?.isClickable = true
        emptyView = findViewById(R.id.empty) as TextView?
        nameEditText = findViewById(R.id.name) as EditText?
        findViewById<View>(R.id.line)
        findViewById<TextView>(R.id.labelType)

        dataTypeSpinner = findViewById(R.id.fieldDataType) as Spinner?

        addButton = findViewById(R.id.add) as AddFloatingActionButton?
        addButton!!.setOnClickListener { showAddValueDialog() }
        importButton = findViewById(R.id.importList) as FloatingActionButton?
        importButton?.setOnClickListener { onImportAction() }
        importButton?.visibility = View.GONE

        // The order here must match the position switch in onItemSelected, so adding or moving a
        // type means changing both places.
        val types: MutableList<String> = ArrayList()
        types.add("TEXT")
        types.add("MEDIUM INTEGER")
        types.add("DOUBLE")
        types.add("BARCODE")
        types.add("MULTISELECT")
        types.add("INTEGER (LONG)")
        types.add("SMALLINT")
        types.add("TINYINT")

        val dataTypeAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            types
        )
        dataTypeSpinner?.adapter = dataTypeAdapter
        dataTypeSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Android also calls this once after layout with whatever position is selected then,
            // so dataType follows the spinner and the buttons and list are shown or hidden to
            // match.
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                when (position) {
                    0 -> dataType = "TEXT"
                    1 -> dataType = "MEDIUM INTEGER"
                    2 -> dataType = "DOUBLE"
                    3 -> dataType = "BARCODE"
                    4 -> dataType = "MULTISELECT"
                    5 -> dataType = "INTEGER (LONG)"
                    6 -> dataType = "SMALLINT"
                    7 -> dataType = "TINYINT"
                }
                updateVisibility()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        // loadField must run first because it sets dataType from the stored field; in add mode
        // dataType is still TEXT here, so loadValues always runs.
        if (mode == 1) {
            loadField()
        }
        if (dataType == "BARCODE") {
            addButton!!.visibility = View.GONE
            importButton!!.visibility = View.GONE
        } else {
            loadValues()
        }
    }

    /**
     * Routes the hardware back key through the same save path and returns true so the key is
     * consumed.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.d("onKeyDown :: ", event.toString())
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        AttributeHub.accessor.instance.setValueListener(object : AttributeSetValueListener {
            override fun onAttributeSetValue(attributesValue: AttributeSetValue) {
            }
        })
        super.onDestroy()
    }

    /**
     * The up arrow also saves, and onBackPressed has already finished the activity by the time
     * super is called.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    fun setDataType(type: String) {
        dataType = type
    }

    fun getStyles(): ArrayList<Style> {
        return styles
    }

    /**
     * Nothing happens except an error toast unless the name is non-empty. On the first add in add
     * mode, a field row is created and fieldId is read back from it. While the list is still
     * empty, the current name and type are written onto the stored field. The value dialog then
     * opens with request code 100 and -1 as the value id.
     */
    private fun showAddValueDialog() {
        val styler = nameEditText?.text.toString()
        if (styler.isNotEmpty()) {
            if (fieldId == -1L) {
                val field = AttributeSetField(-1, attributeSetId, styler, dataType)
                DbFunctions.createField(field)
                fieldId = field.id
            }

            // adapter is assigned by loadValues, which onCreate runs for every type other than
            // BARCODE.
            if (adapter?.isEmpty!!) {
                if (fieldId > 0) {
                    val attField = DbFunctions.getAttributeSetField(fieldId)
                    attField.fieldName = nameEditText?.text.toString()
                    attField.dataType = dataType
                    DbFunctions.updateField(attField)
                }
            }

            AttributeValueDialog.newInstance(
                R.string.pm_add_v,
                100,
                attributeSetId,
                fieldId,
                -1
            ).show(supportFragmentManager, "PM Add Value")
        } else {
            Toast.makeText(this, R.string.pm_Name_Error, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Builds a new adapter from the stored values on every call instead of updating the old one,
     * then reinstalls the click listener. Each tap records the value and its id, then starts the
     * contextual action mode.
     */
    private fun loadValues() {
        adapter?.clear()
        val values = DbFunctions.getAttributeSetValues(fieldId)!!
        adapter = AttributeSetValueAdapter(
            this, R.layout.simple_list_item,
            values, styles
        )
        listView?.adapter = adapter
        listView?.onItemClickListener =
            AdapterView.OnItemClickListener { _, itemView, index, _ ->
                value = adapter!!.getItem(index)
                valueId = value?.id!!
                startSupportActionMode(callback)
                itemView.isSelected = true
            }
    }

    /**
     * Maps the stored names onto spinner labels, for example LONG to "INTEGER (LONG)", which is
     * position 5. It then selects that label and disables both widgets, so an existing field's
     * name and type cannot change here.
     */
    private fun loadField() {
        field = DbFunctions.getAttributeSetField(fieldId)
        nameEditText?.setText(field!!.fieldName)
        nameEditText?.isEnabled = false
        dataType = field!!.dataType
        if (dataType == "LONG") {
            dataType = "INTEGER (LONG)"
        }
        if (dataType == "INTEGER") {
            dataType = "MEDIUM INTEGER"
        }

        dataTypeSpinner?.let { it.setSelection(FieldViewFactory.findItemPosition(it, dataType)) }
        dataTypeSpinner?.isEnabled = false
    }

    /**
     * Always asks ManageFieldsActivity to refresh with code 100 and counts the field's stored
     * values first. For example, in add mode with the name "Color", type TEXT and two values, an
     * AttributeSetField is built from the name and type and passed to createField. With the same
     * name and zero values, the block below deletes the field and its values instead. An empty
     * name in add mode deletes whatever is stored under fieldId. BARCODE fields are kept even with
     * no values.
     */
    private fun saveField() {
        ManageFieldsActivity.requestRefresh(100)
        val valueCount = DbFunctions.getAttributeSetValues(fieldId)!!.size
        val name = nameEditText?.text.toString()

        if (name.isNotEmpty()) {
            if (mode == 0) {
                if (valueCount > 0 || dataType == "BARCODE") {
                    val field = AttributeSetField()
                    field.fieldName = nameEditText?.text.toString()
                    field.attributeSetId = attributeSetId
                    field.dataType = dataType
                    field.defaultValue = ""
                    DbFunctions.createField(field)
                }
            }
            if (mode == 1) {
                val field = AttributeSetField()
                field.fieldName = nameEditText?.text.toString()
                field.attributeSetId = attributeSetId
                field.dataType = dataType
                field.defaultValue = ""
            }
        } else {
            if (mode == 0) {
                DbFunctions.deleteField(fieldId)
                DbFunctions.deleteValuesOfField(fieldId)
            }
        }

        // This check runs whatever the name was, so an add-mode field of any type other than
        // BARCODE that has no values is removed even when it is named.
        if (dataType != "BARCODE") {
            if (valueCount <= 0) {
                if (mode == 0) {
                    DbFunctions.deleteField(fieldId)
                    DbFunctions.deleteValuesOfField(fieldId)
                }
            }
        }

        finish()
    }

    private val callback = object : ActionMode.Callback {
        // Every branch reports false, and the delete branch falls through to the final return.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            actionMode = mode
            when (item.itemId) {

                // Opens the value dialog with request code 101 for the selected valueId and closes
                // the action mode straight away.
                R.id.edit -> {
                    AttributeValueDialog.newInstance(
                        R.string.pm_edit_value,
                        101,
                        attributeSetId, fieldId, valueId
                    ).show(supportFragmentManager, "PM Edit Value")
                    mode.finish()
                    return false
                }

                // Flips the selected value's default flag, stores it and rebuilds the list; the
                // action mode stays open.
                R.id.setAsDefault -> {
                    value?.isDefault = !value?.isDefault!!
                    DbFunctions.setDefaultValue(value)
                    loadValues()
                    return false
                }

                // Works as a toggle: a value that already has a style (id above 0) is reset to -1.
                // Otherwise a dialog lists the styles, and tapping row i assigns the id of
                // getStyles()[i]. With no styles, nothing is shown.
                R.id.setStyle -> {
                    if (value!!.styleId > 0) {
                        value?.styleId = -1
                        DbFunctions.updateValue(value)
                        loadValues()
                    } else {
                        val adapter = StylesAdapter(
                            this@AddEditFieldActivity,
                            R.layout.simple_list_item, getStyles()
                        )
                        if (getStyles().size > 0) {
                            val builder = AlertDialog.Builder(this@AddEditFieldActivity)
                            builder.setTitle(R.string.addStyle)

                            builder.setAdapter(
                                adapter,
                                DialogInterface.OnClickListener { dialog, item ->
                                    value?.let { value ->
                                        value.styleId =
                                            getStyles()[item].id
                                    }
                                    DbFunctions.updateValue(value)
                                    dialog.dismiss()
                                    loadValues()
                                })
                            val dialog: Dialog = builder.create()
                            dialog.show()
                        }
                    }
                    return false
                }

                // Asks for confirmation first: yes deletes by valueId, closes the action mode and
                // reloads the list, while no only closes the action mode.
                R.id.delete -> {
                    AlertDialog.Builder(this@AddEditFieldActivity)
                        .setTitle(resources.getString(R.string.warning))
                        .setMessage(R.string.deleteAreYouSureValue)
                        .setIcon(IconProvider.getWarningIcon(this@AddEditFieldActivity))
                        .setPositiveButton(
                            resources.getString(R.string.yes),
                            DialogInterface.OnClickListener { dialog, _ ->
                                DbFunctions.deleteFieldValue(valueId)
                                actionMode?.finish()
                                dialog.cancel()
                                loadValues()
                            })
                        .setNegativeButton(
                            resources.getString(R.string.txt_no),
                            DialogInterface.OnClickListener { dialog, _ ->
                                actionMode?.finish()
                                dialog.cancel()
                            })
                        .show()
                }

                else -> return false

            }
            return false
        }

        // The set-style action is hidden unless the loaded field is a styling field.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.title = defaultTitle
            mode.menuInflater.inflate(R.menu.values_menu, menu)

            val item = menu.findItem(R.id.setAsDefault)
            item.icon = IconProvider.getDefaultIcon(this@AddEditFieldActivity)

            val item2 = menu.findItem(R.id.setStyle)
            if (!field!!.isStylingField) {
                item2.isVisible = false
            }

            return true
        }

        // Brings back only the add button; the import button stays hidden.
        override fun onDestroyActionMode(mode: ActionMode) {
            addButton!!.visibility = View.VISIBLE
        }

        // Hides both buttons while the contextual bar is shown; returning false tells the
        // framework the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            actionMode = mode

            addButton!!.visibility = View.GONE
            importButton!!.visibility = View.GONE
            return false
        }
    }

    /**
     * Only the BARCODE type hides the value list. The else branch never makes the import button
     * visible, so it stays hidden.
     */
    private fun updateVisibility() {
        if (dataType == "BARCODE") {
            addButton!!.visibility = View.GONE
            importButton!!.visibility = View.GONE
            emptyView?.visibility = View.GONE
            listView?.visibility = View.GONE
        } else {
            addButton!!.visibility = View.VISIBLE
            emptyView?.visibility = View.VISIBLE
            listView?.visibility = View.VISIBLE
        }
    }

    private fun onImportAction() {
    }

}
