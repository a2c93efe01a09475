/*
 * Edits one attribute set, whose id arrives in the launching Intent under "attributesetid". It
 * fills the name and description fields from DbFunctions, lists the set's fields, and writes the
 * name and description back when the user goes back or navigates up. Tapping a field stores it in
 * selectedField and starts an action mode whose menu deletes that field, opens it for editing or
 * toggles its styling flag. Adding and editing happen in AddEditFieldActivity. The list reloads on
 * resume only after requestRefresh has been called with 100.
 */
package com.elnono.spatial.geopackages.attributes

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geopackages.GeoPackageStore as DbFunctions
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.IconProvider
import com.getbase.floatingactionbutton.AddFloatingActionButton

class ManageFieldsActivity : AppCompatActivity(){
    private var addButton: AddFloatingActionButton?=null
    /**
     * Used as the action mode's title whichever field is selected.
     */
    private var actionModeTitle: String="Attribute"
    /**
     * Stays -1 until onCreate reads the launching extras; every DbFunctions lookup in this class
     * uses it.
     */
    private var attributeSetId: Long=-1
    private var adapter: AttributeSetFieldAdapter?=null
    private var nameEdit: EditText? = null
    private var descEdit: EditText? = null
    private var fieldList: ListView? = null


    /**
     * Replaced on each list tap before the action mode starts. Every action mode callback reads
     * it, so it always refers to the last tapped field.
     */
    private var selectedField: AttributeSetField? = null
    private var actionMode: ActionMode? = null
    private val actionModeCallback: ActionMode.Callback = ActionModeCallback()

    /**
     * Saves only when the name is non-empty: the set is reread by id and updated with the text of
     * both edit fields. onSupportNavigateUp calls this method too, so up navigation saves in the
     * same way.
     */
    override fun onBackPressed() {
        if(nameEdit!!.text.toString().isNotEmpty()) {
            val set: AttributeSet = DbFunctions.getAttributeSet(attributeSetId)!!
            set.name = nameEdit!!.text.toString()
            set.description = descEdit!!.text.toString()
            DbFunctions.updateAttributeSet(set)
        }else{
            Toast.makeText(
                this,
                R.string.pm_Name_Error,
                Toast.LENGTH_LONG
            ).show()
        }
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.configureSoftInput(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.edit_attribute_set)
        val actionBar: ActionBar? = supportActionBar

        if (actionBar != null) {
            actionBar.setTitle(R.string.editAttributeSet)
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        val intent: Intent =intent
        // The activity needs an extras bundle to start. getLong returns 0 when "attributesetid" is
        // absent.
        val bundle: Bundle =intent.extras!!
        attributeSetId = bundle.getLong("attributesetid")

        nameEdit=findViewById(R.id.name)
        descEdit=findViewById(R.id.desc)
        val tv = findViewById<View>(R.id.empty) as TextView
        fieldList = findViewById<View>(R.id.listview) as ListView
        fieldList?.isClickable=true
        // Each tap starts a new support action mode with the shared callback. onCreateActionMode
        // then builds the menu for the field that was just stored.
        fieldList?.setOnItemClickListener(object: AdapterView.OnItemClickListener {
            override fun onItemClick(arg0: AdapterView<*>, view: View, position: Int, arg3: Long) {
                selectedField = adapter!!.getItem(position)
                startSupportActionMode(actionModeCallback)
                view.isSelected = true

            }
        }
        )

        loadFields()

        // The returned list holds the name at index 0 and the description at index 1.
        val setValues: ArrayList<String> = loadSetNameAndDescription(attributeSetId)
        if (setValues.size>0) {
            nameEdit!!.setText(setValues[0])
            descEdit!!.setText(setValues[1])
        }

        addButton = findViewById<AddFloatingActionButton>(R.id.add)
        addButton!!.setTitle(resources.getString(R.string.addField))
        addButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View) {
                val intent = Intent(
                    this@ManageFieldsActivity,
                    AddEditFieldActivity::class.java
                )
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val b: Bundle = Bundle()
                b.putLong("attributesetid",
                    this@ManageFieldsActivity.attributeSetId)
                // Add mode is marked by MODE 0 together with a field id of -1, and the current set
                // id is passed along.
                b.putLong("fieldid", -1)
                // 0 = add a new field
                b.putInt("MODE", 0)
                intent.putExtras(b)
                this@ManageFieldsActivity.startActivity(intent)
            }
        })
    }

    /**
     * Clears the previous adapter, then builds a new AttributeSetFieldAdapter over a fresh list
     * from DbFunctions and attaches it, so each call shows the fields as currently stored. It runs
     * in onCreate, after a delete, after styling changes and on resume when a refresh was
     * requested.
     */
    private fun loadFields() {

        if (adapter != null) {
            adapter!!.clear()
        }

        val fields: ArrayList<AttributeSetField> = DbFunctions.getAttributeSetFields(attributeSetId)
        adapter = AttributeSetFieldAdapter(this, R.layout.simple_list_item, fields)
        if (fieldList != null) {
            fieldList?.adapter = adapter
        }

    }

    /**
     * The set must exist: a null row throws at the !! dereference, so the result always has
     * exactly two entries.
     */
    private fun loadSetNameAndDescription(id: Long):ArrayList<String>{
        val row: AttributeSet? = DbFunctions.getAttributeSet(id)
        val results: ArrayList<String> = ArrayList<String>()
        results.add(row!!.name)
        results.add(row.description)
        return results
    }

    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {

            mode.title = actionModeTitle
            mode.menuInflater.inflate(
                R.menu.fields_menu, menu
            )

            // The styling toggle is hidden for BARCODE and MULTISELECT fields. With no selection,
            // both comparisons are false on null and the item stays visible.
            if (selectedField?.dataType.equals("BARCODE") || selectedField?.dataType.equals("MULTISELECT")) {
                val itemEditMenu: MenuItem = menu.findItem(R.id.styledField)
                itemEditMenu.setVisible(false)
            }

            return true
        }



        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Hides the add button while a field is selected; onDestroyActionMode shows it again.
            // Returning false reports that the menu was not changed.
            actionMode = mode
            addButton!!.visibility = View.GONE
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val id: Int = item.itemId
            actionMode = mode
            // The field is deleted only when DbFunctions reports no layer names for it, after
            // which the mode closes and the list reloads. Otherwise each name is appended with a
            // newline after the error text, for example two layers "a" and "b" give text + "a\n" +
            // "b\n". The result is shown in a warning with an OK button only, and the action mode
            // stays open.
            if (id == R.id.delete) {
                var TableNameList: String = getString(R.string.removeAttributeSetFieldError)

                val fieldTableList: ArrayList<String>? = DbFunctions.getLayerNamesForField(selectedField!!.id)

                if (fieldTableList!!.size == 0) {
                    DbFunctions.deleteField(selectedField!!.id)
                    if (actionMode != null) {
                        actionMode!!.finish()
                    }
                    loadFields()
                } else {
                    for (st in fieldTableList) {
                        TableNameList = TableNameList + st + "\n"
                    }
                    val alertDialogBuilderuserName: AlertDialog.Builder =
                        AlertDialog.Builder(this@ManageFieldsActivity)
                            .setTitle(resources.getString(R.string.warning))
                            .setMessage(TableNameList)
                            .setIcon(IconProvider.alertIcon(applicationContext))
                            .setPositiveButton(
                                resources.getString(R.string.txt_ok),
                                CancelClickListener
                            )
                    alertDialogBuilderuserName.show()

                }
                return false
            } else if (id == R.id.edit) {
                // Edit mode is marked by MODE 1 together with the selected field's id. The action
                // mode is finished right after startActivity.
                val intent = Intent(this@ManageFieldsActivity, AddEditFieldActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val bundle = Bundle()
                bundle.putLong("attributesetid", attributeSetId)
                bundle.putLong("fieldid", selectedField!!.id)
                // 1 = edit an existing field
                bundle.putInt("MODE", 1)
                intent.putExtras(bundle)
                startActivity(intent)
                mode.finish()
                return false
            } else if(id==R.id.styledField){
                // For a styling field, the flag is cleared only after the user confirms; the list
                // then reloads and the action mode stays open. A non-styling field is marked as
                // styling at once, the mode closes and the list reloads.
                if(selectedField!!.isStylingField){
                        val builder: AlertDialog.Builder = AlertDialog.Builder(this@ManageFieldsActivity)
                        builder.setMessage(R.string.resetStyleAreYouSure)
                            .setTitle(R.string.resetStyleAreYouSureTitle)
                            .setPositiveButton(
                                R.string.yes,
                                object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        selectedField?.isStylingField=false
                                        DbFunctions.saveField(selectedField)
                                        loadFields()
                                        dialog.dismiss()
                                    }
                                })
                            .setNegativeButton(R.string.cancel, DismissClickListener)
                        builder.create()
                        builder.show()
                }else{
                    selectedField?.isStylingField=true
                    DbFunctions.saveField(selectedField)
                    mode.finish()
                    loadFields()
                }
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            addButton!!.visibility = View.VISIBLE
        }
    }

    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.cancel()
        }
    }

    private object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    override fun onResume() {
        super.onResume()
        // Only code 100 triggers a reload. The code is then reset to -1, so later resumes skip the
        // reload until requestRefresh is called again.
        if(refreshCode==100){
            loadFields()
            refreshCode=-1
        }
    }
    companion object{
        /**
         * Kept in the companion object, so the request is shared by all instances and can be set
         * while no instance is resumed.
         */
        private var refreshCode=-1
        fun requestRefresh(code: Int){
            refreshCode=code
        }
    }
}
