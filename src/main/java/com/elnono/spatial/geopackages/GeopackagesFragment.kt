/*
 * Lists the geopackage files found on the device and lets the user mark one as active, share or
 * export it, copy it under a new name, or delete it. onResume scans the files and matches each
 * against the saved list from preferences so that saved state such as isActive carries over.
 * onPause writes the active entries back to preferences and opens the first one through
 * MapitApp.accessors. Tapping a row stores selectedPosition and selectedGeopackage and starts an
 * action mode; its handlers change the shared geopackages list, save preferences, notify
 * GeopackageListeners and rebuild the adapter. Export goes through showExportTypeDialog, which
 * sets exportType and may load a Dropbox token or find a Google Drive folder before startExport
 * runs.
 */
package com.elnono.spatial.geopackages

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.ListFragment

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.gson.Gson
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.Config
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.ExportTask
import com.elnono.spatial.exportimport.imports.geopackage.ImportGeopackageActivity
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.utilities.FileChooserDialog
import com.elnono.spatial.utilities.FileUtils
import com.elnono.spatial.utilities.IconProvider
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.ObjectStringCodec
import com.elnono.spatial.utilities.PreferenceStore
import com.getbase.floatingactionbutton.AddFloatingActionButton

import java.io.File
import java.io.IOException

/**
 * Implements OnCompleteListener so that GeopackageListeners can trigger a rescan; the fragment
 * registers itself in onViewCreated.
 */
class GeopackagesFragment : ListFragment(),
    GeopackageListeners.OnCompleteListener {
    private var adapter: GeopackagesListAdapter? = null
    private var selectedView: View? = null

    /**
     * Holds the files from the last scan in onResume; if a scan throws IOException, the previous
     * value is kept.
     */
    private var files: ArrayList<File>? = null
    private var fragmentView: View? = null
    /**
     * The one package that the toggle and delete actions write to preferences; null means none is
     * active. onResume only ever sets it and never clears it.
     */
    private var activeGeopackage: Geopackage? = null
    /**
     * Set together with selectedPosition by onListItemClick and read by every action mode handler,
     * so it must be set before an action runs.
     */
    private var selectedGeopackage: Geopackage? = null
    private var dialog: AlertDialog? = null
    private var progressBar: ProgressBar? = null
    private var importMenuItem: MenuItem? = null
    /**
     * Stays -1 until a row is tapped, and the toggle handler uses it as an index into geopackages.
     */
    private var selectedPosition = -1

    /**
     * Backs the list adapter; onResume replaces it when it finds files, and its order matches the
     * rows on screen.
     */
    private var geopackages = ArrayList<Geopackage>()
    /**
     * Holds the result of MapUtils.loadGeopackages and is reloaded on each resume;
     * resolveSavedGeopackage looks up scanned files in it.
     */
    private var savedList: ArrayList<Geopackage>? = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true) // Include an options menu
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds the import action with importItemId, which onOptionsItemSelected checks for.
        importMenuItem = menu.add(
            0,
            importItemId,
            0,
            getString(R.string.importGeopackage)
        )
        // Set either the icon or text for the menu item
        if (importMenuItem != null) {
            importMenuItem!!.setIcon(R.drawable.import32)
        }

        // Always show this as a button on the AppBar
        if (importMenuItem != null) {
            importMenuItem!!.setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        if (importMenuItem != null) {
            // Shows the import button only while ManageGeopackagesActivity.currentPage is 0.
            importMenuItem!!.setVisible(ManageGeopackagesActivity.currentPage == 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must contain android.R.id.empty as a TextView, R.id.progressBar and
        // R.id.addItem as an AddFloatingActionButton, because onResume and onViewCreated cast
        // these lookups.
        fragmentView = inflater.inflate(R.layout.list_view_fab, container, false)
        return fragmentView
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        super.onListItemClick(l, v, position, id)
        // The row id, not the position, is used as the index into geopackages, so the adapter's
        // ids must match positions in that list.
        selectedPosition = id.toInt()
        selectedGeopackage = geopackages[selectedPosition]
        (activity as AppCompatActivity?)!!.startSupportActionMode(actionModeCallback)
        v.isSelected = true
        selectedView = v
    }

    /**
     * Contextual menu for the selected row with toggle, share, save-as and delete; each handler
     * works on selectedGeopackage and selectedPosition.
     */
    private val actionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.geopackages_menu, menu)
            val item = menu.findItem(R.id.toggleActive)
            item.icon = IconDrawable(context, FontAwesomeIcons.fa_check_square)
                .colorRes(R.color.white).actionBarSize()
            val shareItem = menu.findItem(R.id.share)
            shareItem.icon = IconDrawable(context, FontAwesomeIcons.fa_share)
                .colorRes(R.color.white).actionBarSize()
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            val deleteItem = menu.findItem(R.id.delete)
            deleteItem.icon = IconDrawable(context, FontAwesomeIcons.fa_remove)
                .colorRes(R.color.white).actionBarSize()
            deleteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            val saveAs = menu.findItem(R.id.saveAs)
            saveAs.icon = IconDrawable(context, FontAwesomeIcons.fa_save)
                .colorRes(R.color.white).actionBarSize()
            saveAs.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            return true
        }

        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean { // Return false if nothing is done
            // Hands the mode to ManageGeopackagesActivity; returning false tells the framework the
            // menu was not changed.
            ManageGeopackagesActivity.setActionMode(mode)
            return false
        }

        override fun onActionItemClicked(
            mode: ActionMode,
            item: MenuItem
        ): Boolean { // Handle item selection
            val id = item.itemId
            ManageGeopackagesActivity.setActionMode(mode)
            when (id) {
                // If the selected package is active, it is switched off and none stays active.
                // Otherwise every package is cleared first, so at most one ends up active. toAsset
                // then holds only the newly active package, or nothing, and that list replaces the
                // saved preference.
                R.id.toggleActive -> {
                    val toAsset = ArrayList<Geopackage>()
                    val isActive: Boolean =
                        selectedGeopackage!!.isActive
                    if (isActive) {
                        geopackages[selectedPosition].isActive =
                            false
                        activeGeopackage = null
                        mode.finish()
                    } else { // de-select the previous active one
                        // find and de-select this one
                        setAllInactive()
                        geopackages[selectedPosition]
                            .isActive = true
                        activeGeopackage = geopackages[selectedPosition]
                        toAsset.add(activeGeopackage!!)
                        mode.finish()
                    }
                    // Passes null when the package was just switched off, so the open geopackage
                    // follows the toggle.
                    MapitApp.accessors.openGeoPackage(activeGeopackage)
                    val json = ObjectStringCodec.serialize(toAsset)
                    PreferenceStore.putStringPref(R.string.geopackagesList, json)
                    GeopackageListeners.getInstance().notifyStatusChanged()
                    mode.finish()
                    // Rebuilds the adapter so the rows show the new active state.
                    createAdapter()
                }
                R.id.share -> {
                    showExportTypeDialog()
                    mode.finish()
                }
                R.id.saveAs -> {

                    // Uses a one-element array so the chooser's listener can write the chosen
                    // path.
                    val chosenDir = arrayOf<String?>(null)
                    val saveDialog = FileChooserDialog(activity,
                        "FileSave", object : FileChooserDialog.OnPathChosenListener {
                        override fun onPathChosen(chosenPath: String) {
                            chosenDir[0] = chosenPath
                            // A path ending in "/" means a folder was picked without a file name,
                            // so only a toast is shown and nothing is copied.
                            if (chosenPath.endsWith("/")) {
                                Toast.makeText(
                                    activity,
                                    getString(R.string.add_no_name) + chosenDir[0],
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                var file = chosenPath.substringAfterLast("/")
                                // Makes sure the name ends in gpkg, ignoring case: "roads" becomes
                                // "roads.gpkg", "roads." becomes "roads.gpkg", and "roads.GPKG"
                                // stays as it is.
                                file = if (!file.endsWith("gpkg", ignoreCase = true)) {
                                    if (file.endsWith(".")) {
                                        "${file}gpkg"
                                    } else {
                                        "${file}.gpkg"
                                    }
                                } else {
                                    file
                                }

                                // Drops the five-character extension, so "roads.gpkg" gives
                                // "roads", which is compared with the selected package's name; a
                                // match shows a warning and nothing is copied.
                                val proposedFileName = file.dropLast(5)
                                val geopackageName = selectedGeopackage!!.name
                                if (geopackageName == proposedFileName) {
                                    val warningDialog = MapUtils.createMessageDialog(
                                        activity!!,
                                        getString(R.string.importGeopackageExists),
                                        getString(R.string.warning)
                                    )
                                    warningDialog?.show()
                                } else {

                                    try {
                                        val input = File(selectedGeopackage!!.path)
                                        // Joins the chosen folder and the adjusted file name, e.g.
                                        // "/a/b/roads" becomes "/a/b/roads.gpkg".
                                        val filePath = chosenPath.substringBeforeLast("/") + "/" + file
                                        val output = File(filePath)
                                        FileUtils.copyFile(input, output)
                                        // Rescans through onResume so the new copy shows up in the
                                        // list.
                                        onResume()
                                    } catch (exception: Exception) {
                                        exception.printStackTrace()
                                        Toast.makeText(
                                            activity,
                                            exception.localizedMessage ?: exception.toString(),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }

                                }
                            }
                        }
                    })
                    // The default name gets "_copy" added, so accepting it never matches the
                    // same-name check above.
                    saveDialog.defaultFileName = selectedGeopackage!!.name + "_copy"
                    // The chooser opens in the folder returned for the geopackages directory; a
                    // null result passes a null start path.
                    val dir = MapUtils.createExternalDirectory(
                        MapitApp.accessors.geopackagesDir
                    )
                    saveDialog.show(dir?.path)
                    // Ends the action mode right away; the chooser and its callback run on their
                    // own afterwards, still using selectedGeopackage.
                    mode.finish()
                }
                R.id.delete -> {
                    AlertDialog.Builder(activity as AppCompatActivity)
                        .setTitle(R.string.generic_confirm_title)
                        .setMessage(R.string.removeGeopackage)
                        .setIcon(IconProvider.getIcon(activity as AppCompatActivity))
                        .setPositiveButton(
                            R.string.yes
                        ) { di: DialogInterface?, i: Int ->

                            val list = ArrayList<Geopackage>()
                            // Both File objects are built before the list changes; the "-journal"
                            // file is SQLite's rollback journal kept next to the database.
                            val geopackageFile = File(selectedGeopackage?.path)
                            val journal = File(selectedGeopackage?.path + "-journal")

                            geopackages.remove(selectedGeopackage!!)
                            // Deleting the active package closes its database connection before
                            // the file is removed and leaves no package active.
                            if(selectedGeopackage!!.isActive){
                                // Close Database
                                MapitApp.accessors.geoPackage?.connection?.db?.close()
                                activeGeopackage = null
                                mode.finish()
                            }
                            // The saved list keeps the current active package, if it is another
                            // one, so deleting an inactive package does not change which one is
                            // active.
                            activeGeopackage?.let { list.add(it) }
                            MapitApp.accessors.openGeoPackage(activeGeopackage)
                            val json =
                                ObjectStringCodec.serialize(list)
                            PreferenceStore.putStringPref(R.string.geopackagesList, json)
                            GeopackageListeners.getInstance().notifyStatusChanged()
                            // Files are removed only after preferences and listeners are updated;
                            // the results of delete are ignored.
                            geopackageFile.delete()
                            journal.delete()
                            mode.finish()
                            createAdapter()
                        }
                        .setNegativeButton(R.string.txt_no, null)
                        .show()
                }
                else -> {
                }
            }
            // Returns false for every item; the branches finish the mode themselves, and delete
            // does so only when confirmed.
            return false
        }

        // Clears the highlight set in onListItemClick when the mode closes.
        override fun onDestroyActionMode(mode: ActionMode?) {
            if (selectedView != null) {
                selectedView!!.isSelected = false
            }
        }
    }

    private var dropboxToken: String? = ""

    /**
     * Reads the stored Dropbox token into dropboxToken and reports whether it has at least one
     * character.
     */
    private fun loadDropboxToken(): Boolean {
        dropboxToken = PreferenceStore.getStringPref(R.string.dropboxAccessToken, "")
        return 0 < dropboxToken!!.length
    }

    /**
     * Set by the export dialog before startExport reads it, so it always holds the most recent
     * choice.
     */
    private var exportType = ExportObject.DEST_SHARE
    /**
     * Runs when no Drive folder was found. It returns early if there is no driveServiceHelper;
     * otherwise it creates the folder, stores its title as activeLayerName, exports and dismisses
     * the dialog. Exceptions thrown while setting this up are only printed.
     */
    private fun fetchDriveAccount() {
        try {
            val accessors = MapitApp.accessors
            val listener = accessors.driveServiceHelper ?: return
            val googleFolder = accessors.googleDriveFolder
            val tasks = listener.createFolder(googleFolder, null)
            tasks.addOnSuccessListener { syncRecord ->
                Log.e("GDRIVE",
                    "onSuccess: " + Gson().toJson(syncRecord)
                )
                MapitApp.accessors.activeLayerName = syncRecord.title
                startExport()
                dialog?.dismiss()
            }.addOnFailureListener(DriveServiceFailureListener)
        } catch (rxJavaEx: Exception) {
            rxJavaEx.printStackTrace()
        }
    }

    private fun startExport() {
        val export = ExportObject()
        export.format = 12
        // The export uses the selected geopackage's own file.
        export.outputFile = File(selectedGeopackage?.path)
        export.packagePrefix = requireActivity().packageName
        // dropboxToken receives the stored Dropbox token, which stays empty until loadDropboxToken has
        // run.
        export.dropboxToken = dropboxToken
        export.destination = exportType
        // ExportTask runs the export and shows progress on the fragment's progressBar.
        val exportTask = ExportTask(activity, export)
        exportTask.setProgressBar(progressBar)
        exportTask.execute()
    }

    /**
     * Returns the first saved entry whose path appears inside the scanned path, so its saved state
     * is kept; otherwise it returns the freshly built object.
     */
    private fun resolveSavedGeopackage(geopackage: Geopackage): Geopackage {
        for (i in savedList!!.indices) {
            if (geopackage.path.contains(savedList!![i].path)) {
                return savedList!![i]
            }
        }
        return geopackage
    }

    /**
     * Saves every active package, after cutting a trailing "gpkg" and the character before it from
     * its name (e.g. "roads.gpkg" becomes "roads"), and opens the first one, or null if none is
     * active. Any exception is printed and not rethrown.
     */
    override fun onPause() {
        super.onPause()
        // Persist the active geopackages
        try {
            val selectedGeopackages = ArrayList<Geopackage>()
            for (geopackage in geopackages) {
                if (geopackage.isActive) {
                    if (geopackage.name.endsWith("gpkg")) {
                        geopackage.name = geopackage.name.substring(0, geopackage.name.length - 5)
                    }
                    selectedGeopackages.add(geopackage)
                }
            }
            if (selectedGeopackages.size > 0) {
                MapitApp.accessors.openGeoPackage(selectedGeopackages[0])
            } else {
                MapitApp.accessors.openGeoPackage(null)
            }
            val json = ObjectStringCodec.serialize(selectedGeopackages)
            PreferenceStore.putStringPref(R.string.geopackagesList, json)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()

        // Update toolbar title
        val toolbar = (activity as AppCompatActivity).supportActionBar
        if (toolbar != null) {
            toolbar.subtitle = getString(R.string.geopackages)
        }
        // Reloads the saved list on each resume so changes written by onPause and the action
        // handlers are picked up.
        savedList = MapUtils.loadGeopackages()
        try {
            files = MapUtils.collectGeopackageFiles(null,
                107)
        } catch (exception: IOException) {
            exception.printStackTrace()
        }
        // With no files found, geopackages and the adapter are left as they were and only the
        // empty view's text is set.
        if (files != null && files!!.size > 0) {
            geopackages = ArrayList()
            for (i in files!!.indices) {
                val geopackage = Geopackage()
                var fullName = files!![i].name
                if (fullName.endsWith("gpkg")) {
                    // Cuts the extension from the display name: "parks.gpkg" becomes "parks".
                    fullName = fullName.substring(0, fullName.length - 5)
                }
                geopackage.name = fullName
                geopackage.path = files!![i].path

                // Matching the geopackage with one in the saved list
                val mapitGeopackage = resolveSavedGeopackage(geopackage)

                // If several saved entries are active, the last one in scan order becomes
                // activeGeopackage.
                if (mapitGeopackage.isActive) {
                    activeGeopackage = mapitGeopackage
                }
                geopackages.add(mapitGeopackage)
            }
            createAdapter()
        } else {
            val emptyListView = fragmentView?.findViewById<View>(android.R.id.empty) as TextView
            emptyListView.setText(R.string.geopackegesFiles)
            // LinkMovementMethod lets the user tap links in the empty-list text.
            emptyListView.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Makes a new adapter over the current geopackages each time, so every change to the list must
     * be followed by this call to show on screen.
     */
    private fun createAdapter() {
        adapter = GeopackagesListAdapter(
            requireContext(),
            geopackages,
            R.layout.list_item_checkbox
        )
        setListAdapter(adapter)
    }

    private fun setAllInactive() {
        for (geopackage in geopackages) {
            geopackage.isActive = false
        }
    }

    /**
     * Offers four destinations in fixed order: share, FTP or SFTP, Dropbox and Google Drive. The
     * FTP label's "{0}" is filled from the isSFTP preference. Picking an item sets exportType and
     * starts the export at once, except for the Dropbox and Drive checks below.
     */
    private fun showExportTypeDialog() {
        val ftpLabel = resources.getString(R.string.exportToFTP)
        val exportLabels: String
        exportLabels = if (PreferenceStore.getBooleanPref(R.string.isSFTP, false)) {
            ftpLabel.replace("{0}", "SFTP")
        } else {
            ftpLabel.replace("{0}", "FTP")
        }
        val shareLabel = resources.getString(R.string.shareExport)
        val options = arrayOf(shareLabel, exportLabels, "Dropbox", "Google Drive")
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.export_type))
        // Passing -1 leaves nothing preselected, so the first tap both chooses and acts.
        builder.setSingleChoiceItems(options, -1) { dialogInterface, i ->
            when (i) {
                0 -> {
                    exportType = ExportObject.DEST_SHARE
                    startExport()
                    dialogInterface.dismiss()
                }
                1 -> {
                    exportType = ExportObject.DEST_FTP
                    startExport()
                    dialogInterface.dismiss()
                }
                2 -> {
                    exportType = ExportObject.DEST_DROPBOX
                    // Without a stored token, the dialog closes and a toast is shown; nothing is
                    // exported.
                    if (loadDropboxToken()) {
                        startExport()
                        dialogInterface.dismiss()
                    } else {
                        dialogInterface.dismiss()
                        Toast.makeText(context,
                            R.string.dropboxTokenProblem,
                            Toast.LENGTH_LONG).show()
                    }
                }
                3 -> {
                    exportType = ExportObject.DEST_GOOGLE_DRIVE
                    try {
                        // A signed-in user gets the Drive service set up and the folder searched:
                        // an empty result leads to fetchDriveAccount, and otherwise the first
                        // match's title becomes activeLayerName. A user who is not signed in is
                        // asked to sign in, and no export happens on this tap.
                        if (GoogleSignIn.getLastSignedInAccount(activity) != null) {
                            val authHelper = DriveAuthHelper()
                            authHelper.initDriveService(requireActivity())
                            val accessors = MapitApp.accessors
                            val listener = accessors.driveServiceHelper
                            // This assumes initDriveService has set driveServiceHelper. If it is null,
                            // the exception is caught and logged below.
                            listener!!.searchFolder(accessors.googleDriveFolder)
                                .addOnSuccessListener { list ->
                                    Log.e("GDRIVE",
                                        "onSuccess: " + Gson().toJson(list)
                                    )
                                    if (list.isEmpty()) {
                                        fetchDriveAccount()
                                    } else {
                                        MapitApp.accessors.activeLayerName = list[0].title
                                        startExport()
                                        dialogInterface.dismiss()
                                    }
                                }
                                .addOnFailureListener(DriveListFailureListener)
                        } else {
                            dialogInterface?.dismiss()
                            val driveHelper =
                                DriveAuthHelper()
                            driveHelper.requestSignIn(activity)
                        }
                    } catch (rxJavaEx: Exception) {
                        rxJavaEx.printStackTrace()
                    }
                }
            }
        }
        // Kept in a field so fetchDriveAccount can dismiss it once the asynchronous folder
        // creation finishes.
        dialog = builder.create()
        dialog?.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == importItemId) {
            // Import and create both depend on Config.enabled; otherwise the subscription dialog
            // is shown.
            if (Config.enabled) {
                val r = Intent(activity, ImportGeopackageActivity::class.java)
                val extras = Bundle()
                // The import flag goes in a nested bundle stored under the "bundle" key.
                extras.putBoolean("IMPORT_GEOPACKAGE", true)
                r.putExtra("bundle", extras)
                startActivity(r)
            } else {
                MapUtils.showSubscriptionDialog(activity?.supportFragmentManager!!)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A completion from GeopackageListeners runs onResume again, so the list is rescanned.
     */
    override fun onComplete() {
        onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registers this fragment so that onComplete is called back.
        GeopackageListeners.getInstance().setCompleteListener(this)
        progressBar = view.findViewById(R.id.progressBar)
        val addItemButton = view.findViewById<View>(R.id.addItem) as AddFloatingActionButton
        addItemButton.setOnClickListener {
            if (Config.enabled) {
                val dialog =
                    CreateGeopackageDialog.create()
                if (fragmentManager != null) {
                    dialog.show(requireFragmentManager(), "Add Layer")
                }
            } else {
                MapUtils.showSubscriptionDialog(activity?.supportFragmentManager!!)
            }
        }
    }

    /**
     * Set during construction, before any menu callback reads it, even though it is declared last.
     */
    private val importItemId = 10001
}
