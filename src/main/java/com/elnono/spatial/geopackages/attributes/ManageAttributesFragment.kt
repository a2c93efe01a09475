/*
 * Shows the stored attribute sets in a list and lets the user add, import, edit, export or delete
 * them. onCreateView binds the views and registers the fragment with AttributeHub. onResume and
 * hub callbacks rebuild the list through refreshList. Tapping a row stores it in
 * selectedAttributeSet and opens a contextual action bar, and every action reads that field.
 * Export goes through a chooser dialog that sets exportType before runExport builds the
 * ExportObject. The Google Drive choice first needs a signed-in account and a Drive folder, which
 * is created when the search finds none.
 */
package com.elnono.spatial.geopackages.attributes

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.OnFailureListener
import com.google.gson.Gson
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.session.AttributeHub
import com.elnono.spatial.session.AttributeHub.AttributeSetListener
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.attributesets.AttributeSetExportTask
import com.elnono.spatial.exportimport.imports.attributes.ImportActivity
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.utilities.IconProvider
import com.elnono.spatial.utilities.PreferenceStore
import com.getbase.floatingactionbutton.AddFloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionButton

/**
 * selectedAttributeSet is written only by the list click handler and read with !! by the action
 * menu, runExport and deleteAttributeSet. listView and emptyView are bound in onCreateView and
 * must exist before refreshList runs.
 */
class ManageAttributesFragment : Fragment(), AttributeSetListener {
    private var selectedAttributeSet: AttributeSet? = null
    private var listView: ListView? = null
    private var emptyView: TextView? = null
    private var adapter: AttributeSetAdapter? = null
    /**
     * Holds the destination from the last export dialog choice. It starts as a local file and is
     * overwritten before each runExport call.
     */
    private var exportType = ExportObject.DEST_LOCAL_FILE
    /**
     * Refreshed only by hasDropboxToken. Non-Dropbox exports therefore pass whatever token was
     * last read, which is "" before any Dropbox attempt.
     */
    private var dropboxToken: String? = ""

    // Handles the contextual action bar for the selected attribute set
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        // Called when the action mode is created; startActionMode() was called
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Inflate a menu resource providing context menu items
            mode.title = selectedAttributeSet!!.name
            val inflater = mode.menuInflater
            inflater.inflate(R.menu.manage_attributes_menu, menu)
            menu.findItem(R.id.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            menu.findItem(R.id.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

            // return true to make the action mode creation visible.
            return true
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode,
        // but may be called multiple times if the mode is invalidated.
        // Return true if the menu or action mode was updated, false otherwise.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false // Return false if nothing is done.
        }

        // Called when the user selects a contextual menu item
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Every branch closes the action bar and returns false. selectedAttributeSet keeps its
            // value after finish, so the export dialog opened here can still use it when a choice
            // is made later.
            return when (item.itemId) {
                R.id.export -> {
                    showExportTypeDialog()
                    mode.finish() // Action picked, so close the CAB.
                    false
                }
                R.id.edit -> {
                    // The fields screen receives the set id under "attributesetid" and MODE 1, and
                    // is started in a new task because of the flag.
                    val intent = Intent(context, ManageFieldsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    val args = Bundle()
                    args.putLong("attributesetid", selectedAttributeSet!!.id)
                    args.putInt("MODE", 1)
                    intent.putExtras(args)
                    startActivity(intent)
                    mode.finish() // Action picked, so close the CAB.
                    false
                }
                R.id.delete -> {
                    deleteAttributeSet(selectedAttributeSet!!.id)
                    mode.finish()
                    false
                }
                else -> false
            }
        }

        // Called when the user exits the action mode
        override fun onDestroyActionMode(mode: ActionMode) {}
    }

    /**
     * Re-reads the token from preferences on every call, so a Dropbox export uses the current
     * value. A missing preference yields the default "", which makes this return false.
     */
    private fun hasDropboxToken(): Boolean {
        dropboxToken = PreferenceStore.getStringPref(R.string.dropboxAccessToken, "")
        return dropboxToken!!.isNotEmpty()
    }

    private fun isAttributeSetEmpty(attributeSetId: Long): Boolean {
        return GeoPackageStore.countFields(attributeSetId) == 0
    }

    /**
     * Clears the old adapter before reloading from GeoPackageStore. With no sets, the list keeps
     * the cleared adapter and the empty message is shown instead. Otherwise a new adapter and
     * click listener replace the old ones.
     */
    private fun refreshList() {
        if (adapter != null) {
            adapter!!.clear()
            listView!!.invalidate()
        }
        val adc = GeoPackageStore.getAttributeSets()
        if (adc.size > 0) {
            emptyView!!.visibility = View.GONE
            adapter = AttributeSetAdapter(requireContext(), R.layout.simple_list_item, adc)
            listView!!.adapter = adapter
            listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // The selection must be stored before the action mode starts, because
                    // onCreateActionMode reads its name for the title.
                    selectedAttributeSet = adapter!!.getItem(position)
                    val parent = activity as AppCompatActivity?
                    parent?.startSupportActionMode(actionModeCallback)
                    view!!.isSelected = true
                }
            }
        } else {
            emptyView!!.text = (resources.getString(R.string.geopackageAttributeSetsEmpty))
            emptyView!!.visibility = View.VISIBLE
        }
    }

    /**
     * Packs the package name, a fixed format code, the current Dropbox token and the chosen
     * destination, then runs the export task for the selected set's id.
     */
    private fun runExport() {
        val exportObject = ExportObject()
        exportObject.packagePrefix = requireActivity().packageName
        exportObject.format = 13
        exportObject.dropboxToken = dropboxToken
        exportObject.destination = exportType
        val exportTask = AttributeSetExportTask(exportObject, requireActivity(), selectedAttributeSet!!.id)
        exportTask.execute()
    }

    private fun startImport() {
        // ImportActivity is told through the IMPORT_ATTRIBUTE_SET extra that an attribute set is
        // being imported.
        val intent = Intent(activity, ImportActivity::class.java)
        val args = Bundle()
        args.putBoolean("IMPORT_ATTRIBUTE_SET", true)
        intent.putExtras(args)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    private fun showExportTypeDialog() {
        var remoteExport = resources.getString(R.string.exportToFTP)
        val localExport = resources.getString(R.string.localExport)
        val shareExport = resources.getString(R.string.shareExport)
        // The {0} placeholder becomes "SFTP" when the isSFTP preference is true and "FTP"
        // otherwise, so with the preference off the label reads as an FTP export.
        remoteExport = remoteExport.replace("{0}", if (PreferenceStore.getBooleanPref(R.string.isSFTP, false)) "SFTP" else "FTP")
        // The order of this array fixes the indices 0 to 4 that the click handler below maps to
        // destinations.
        val items = arrayOf(
            localExport,
            shareExport,
            remoteExport,
            "Dropbox",
            "Google Drive"
        )

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.export_type))
        // With -1 no row starts checked, so tapping any row fires the handler at once.
        builder.setSingleChoiceItems(items, -1) { dialog, which ->
            when (which) {
                0 -> {
                    exportType = ExportObject.DEST_LOCAL_FILE
                    runExport()
                    dialog.dismiss()
                }

                1 -> {
                    exportType = ExportObject.DEST_SHARE
                    runExport()
                    dialog.dismiss()
                }

                2 -> {
                    exportType = ExportObject.DEST_FTP
                    runExport()
                    dialog.dismiss()
                }

                // The dialog closes either way. Without a token, a toast explains the problem and
                // no export runs.
                3 -> {
                    exportType = ExportObject.DEST_DROPBOX

                    // if the dropbox token is not available, show a warning message on screen
                    if (hasDropboxToken()) {
                        runExport()
                        dialog.dismiss()
                    } else {
                        dialog.dismiss()

                        // show the message on screen
                        Toast.makeText(context, R.string.dropboxTokenProblem, Toast.LENGTH_LONG).show()
                    }
                }

                4 -> {
                    exportType = ExportObject.DEST_GOOGLE_DRIVE
                    try {
                        // With no signed-in Google account, the dialog closes and sign-in is
                        // requested, but no export runs. The user has to pick Drive again after
                        // signing in.
                        val accounts = GoogleSignIn.getLastSignedInAccount(activity)
                        if (accounts != null) {
                            val driveAuthHelper = DriveAuthHelper()
                            driveAuthHelper.initDriveService(requireActivity())
                            // Searches for the folder named by googleDriveFolder. An empty result
                            // leads to creating it. Otherwise the first record's title goes into
                            // activeLayerName before exporting.
                            MapitApp.accessors.driveServiceHelper!!.searchFolder(
                                MapitApp.accessors.googleDriveFolder
                            )
                                .addOnSuccessListener { records ->
                                    Log.e("GDRIVE", "onSuccess: " + Gson().toJson(records))
                                    if (records.isEmpty()) {
                                        connectDriveAndExport(dialog)
                                    } else {
                                        MapitApp.accessors.activeLayerName = records[0].title
                                        runExport()
                                        dialog.dismiss()
                                    }
                                }.addOnFailureListener(DriveFailureErrorLogger)
                        } else {
                            dialog?.dismiss()
                            val authHelper = DriveAuthHelper()
                            authHelper.requestSignIn(activity)
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        }
        builder.show()
    }

    @Suppress("KDocUnresolvedReference", "KDocUnresolvedReference")
    private fun connectDriveAndExport(d: DialogInterface) {
        try {
            val accessors = MapitApp.accessors
            if (accessors.driveServiceHelper == null) {
                return
            }
            accessors.driveServiceHelper!!.createFolder(accessors.googleDriveFolder, null)
                .addOnSuccessListener { newRecord ->
                    Log.e("GDRIVE", "onSuccess: " + Gson().toJson(newRecord))
                    accessors.activeLayerName = newRecord.title
                    runExport()
                    d.dismiss()
                }
                .addOnFailureListener(DriveFailureLogger)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Rebuilds the whole list for any set the hub reports, whatever set was passed.
     */
    override fun onAttributeSet(attributeSet: AttributeSet) {
        refreshList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.manage_attributes_activity, container, false)
        listView = view.findViewById(R.id.listview)
        listView!!.isClickable = true
        emptyView = view.findViewById(R.id.empty)
        val addGlobalAttribute = view.findViewById<AddFloatingActionButton>(R.id.addAttributeSet)
        addGlobalAttribute.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Shows the add-set dialog only while the fragment is attached to a fragment
                // manager.
                val frag = AddAttributeSetFragment.newInstance(R.string.addAttributeSet, 100)
                if (fragmentManager != null) frag.show(requireFragmentManager(), "Add Attribute Set")
            }
        })

        //importAttributeSet
        val importAttributeSet = view.findViewById<FloatingActionButton>(R.id.importAttributeSet)
        importAttributeSet.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startImport()
            }
        })
        // Registers this fragment as the hub's listener so that newly reported sets refresh the
        // list. onDestroyView replaces it again.
        AttributeHub.accessor.instance.setAttributeListener(this)
        return view
    }

    override fun onDestroyView() {
        // Swaps in a listener that does nothing, so hub callbacks after the view is gone don't
        // call refreshList on views that no longer exist.
        AttributeHub.accessor.instance.setAttributeListener(object : AttributeSetListener {
            override fun onAttributeSet(attribute: AttributeSet) {
            }
        })
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, which picks up changes made in the fields or import screens.
        refreshList()
    }

    /**
     * Deletes only when countFields reports zero fields for the selected set. Otherwise it shows a
     * warning whose OK button just cancels the dialog. The only caller passes the selected set's
     * id, so both ids match.
     */
    private fun deleteAttributeSet(_id: Long) {
        if (isAttributeSetEmpty(selectedAttributeSet!!.id)) {
            GeoPackageStore.deleteAttributeSet(_id)
            refreshList()
        } else {
            val msg = getString(R.string.removeAttributeSetError)
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.warning))
                .setMessage("\n$msg\n")
                .setIcon(IconProvider.getIcon(requireActivity().applicationContext))
                .setPositiveButton(
                    getString(R.string.txt_ok),
                    CancelDialogListener
                )
                .show()
        }
    }

    /** a Dialog listener which closes the dialog
     */
    private object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.cancel()
        }
    }

    companion object {
        /**
         * Attaches an empty arguments bundle; the fragment reads nothing from it.
         */
        fun newInstance(): ManageAttributesFragment {
            val args = Bundle()
            val fragment = ManageAttributesFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Logs folder-creation failures at debug level.
     */
    private object DriveFailureLogger : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.d("GDRIVE", "onFailure: " + e.message)
        }
    }

    /**
     * Logs folder-search failures at error level.
     */
    private object DriveFailureErrorLogger : OnFailureListener {
        override fun onFailure(e: Exception) {
            Log.e("GDRIVE", "onFailure: " + e.message)
        }
    }
}
