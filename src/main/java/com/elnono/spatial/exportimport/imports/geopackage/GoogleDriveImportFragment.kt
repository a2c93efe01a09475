/*
 * Lists the GeoPackage files in a Google Drive folder and downloads the one the user picks into
 * local storage. After the view is created, loadDriveFolder checks for a signed-in account. If
 * there is none, the connect button starts sign-in. If there is one, the folder named by
 * MapitApp.googleDriveFolder is looked up, or created when missing. The folder's contents then go
 * through showFolderContents, loadFolderFiles and populateFileList, which fill the list. Tapping a
 * row records selectedFile and reveals the import button, which downloads that record and finishes
 * the host activity on success.
 */
package com.elnono.spatial.exportimport.imports.geopackage

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.exportimport.imports.attributes.DriveFileAdapter
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.sync.model.DriveServiceHelper
import com.elnono.spatial.sync.model.SyncRecord
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.MapUtils
import com.getbase.floatingactionbutton.FloatingActionButton

import java.io.File
import java.util.ArrayList

class GoogleDriveImportFragment : Fragment() {
    private var listAdapter: DriveFileAdapter? = null
    /**
     * Set by the list's item click and read by the import button. It stays null until a row is
     * tapped, so the import click does nothing before then.
     */
    private var selectedFile: SyncRecord? = null
    private var listView: ListView? = null
    private var selectedView: View? = null
    private var connectButton: Button? = null
    private var emptyText: TextView? = null
    private var rootView: View? = null
    private var importButton: FloatingActionButton? = null
    private var progressDialog: AlertDialog? = null
    private var progressBar: ProgressBar? = null
    private val logTag = "IMPORT GDRIVE"

    private fun loadDriveFolder() {
        // Returns null when no Google account is signed in, which sends the user to the connect
        // button instead of querying Drive.
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (account != null) {
            val driveHelper = DriveAuthHelper()

            // Sets up the Drive service before driveServiceHelper is read, because that field is
            // dereferenced with !! on the next lines.
            driveHelper.initDriveService(requireActivity())

            val mapit = MapitApp
            val client: DriveServiceHelper = mapit.driveServiceHelper!!
            // The search is by folder name. Only the first match is used, and its title field is
            // passed on as the folder id for the file query.
            val folder = client.searchFolder(mapit.googleDriveFolder)

            folder.addOnSuccessListener(OnSuccessListener<List<SyncRecord>> { filesList: List<SyncRecord> ->
                val gson = Gson()
                Log.e(logTag, "onSuccess: " + gson.toJson(filesList))
                // No matching folder means a new one is created; its contents are then listed the
                // same way, through showFolderContents.
                if (filesList.isEmpty()) {
                    createMapitFolder()
                } else {
                    val mapitFolderId = filesList[0].title
                    showFolderContents(mapitFolderId!!)
                }
            })
            // A failed search is only logged, so the list and empty text stay as they were.
            folder.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    Log.e(logTag, "onFailure: " + exception.message)
                }
            })
        } else {
            showConnectButton()
        }
    }

    private fun loadFolderFiles(mapitFolderId: String) {
        progressBar?.visibility = View.VISIBLE
        // Catches exceptions thrown synchronously, such as the !! on a null driveServiceHelper;
        // asynchronous failures go to the failure listener instead.
        try {
            val mapit = MapitApp
            val client: DriveServiceHelper = mapit.driveServiceHelper!!

            val folderFiles = client.queryFiles(mapitFolderId)

            folderFiles.addOnSuccessListener(object : OnSuccessListener<List<SyncRecord>> {
                override fun onSuccess(googleDriveFileHolders: List<SyncRecord>) {
                    Log.e(logTag, "Number of Files: " + googleDriveFileHolders.size)
                    // The query can finish after the fragment is detached, and populateFileList
                    // needs requireActivity and resources, which would throw then.
                    if (!isAdded) return
                    populateFileList(googleDriveFileHolders)
                    // Hidden only after the list is filled, so the bar covers the whole
                    // query-and-populate step.
                    progressBar?.setVisibility(View.GONE)
                }
            })
            folderFiles.addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    Log.d(logTag, "onFailure: " + exception.message)
                    progressBar?.visibility = View.GONE
                    // The toast needs a context, so it is skipped once the fragment is detached;
                    // the progress bar is hidden either way.
                    if (isAdded) Toast.makeText(activity, R.string.gdriveDownloadProblem, Toast.LENGTH_SHORT).show()
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun createMapitFolder() {
        val mapit = MapitApp
        // With no helper this returns silently, and the list is left without files or an empty
        // message.
        if (mapit.driveServiceHelper == null) {
            return
        }
        val client: DriveServiceHelper = mapit.driveServiceHelper!!
        val folder = client.createFolder(mapit.googleDriveFolder, null)

        folder.addOnSuccessListener(object : OnSuccessListener<SyncRecord> {
            override fun onSuccess(googleDriveFileHolder: SyncRecord) {
                val gson = Gson()
                Log.e(logTag, "onSuccess: " + gson.toJson(googleDriveFileHolder))
                val mapitFolderId = googleDriveFileHolder.title
                // The created folder's title is used as its id, matching how loadDriveFolder
                // treats search results.
                showFolderContents(mapitFolderId!!)
            }
        })
        folder.addOnFailureListener(object : OnFailureListener {
            override fun onFailure(exception: Exception) {
                Log.d(logTag, "onFailure: " + exception.message)
            }
        })
    }

    private fun showConnectButton() {
        // Clears any list from an earlier load, so files stay hidden while the user is signed out.
        if (listAdapter != null && listView != null) {
            listAdapter!!.clear()
            listView!!.invalidateViews()
        }
        connectButton!!.visibility = View.VISIBLE
        connectButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val driveHelper = DriveAuthHelper()

                // The sign-in result returns through the activity; onActivityResult here only
                // reacts to request code 0.
                driveHelper.requestSignIn(activity)
            }
        })
        // Blanked so that only the connect button shows in the empty area.
        emptyText!!.text = ""
    }

    private fun showFolderContents(mapitFolderId: String) {
        try {
            connectButton!!.visibility = View.GONE
            val empty = rootView!!.findViewById<TextView>(android.R.id.empty)
            listView!!.emptyView = empty
            empty.text = ""
            if (listAdapter != null && listView != null) {
                listAdapter!!.clear()
                listView!!.invalidateViews()
            }
            loadFolderFiles(mapitFolderId)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Keeps records whose description is not the folder MIME type and whose url ends in gpkg,
     * ignoring case. For example, roads.gpkg and roads.GPKG are kept, while notes.csv or a folder
     * record are dropped. Each record has its own try, so one that throws is skipped and the rest
     * are still checked.
     */
    private fun populateFileList(gDriveFileHolders: List<SyncRecord>?) {
        val empty = rootView!!.findViewById<TextView>(android.R.id.empty)
        if (listAdapter != null) {
            listAdapter!!.clear()
        }
        val files = ArrayList<SyncRecord>()
        if (gDriveFileHolders != null && gDriveFileHolders.isNotEmpty()) {
            for (googleDriveFileHolder in gDriveFileHolders) {
                try {
                    if (googleDriveFileHolder.description != DriveServiceHelper.GoogleDriveConstants.folderMimeType && AppUtils.getFileExtension(
                            googleDriveFileHolder.url
                        ).equals("gpkg", ignoreCase = true)
                    ) {
                        files.add(googleDriveFileHolder)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // The message is set only when nothing passed the filter; otherwise the list view hides
        // the empty view itself.
        if (files.isEmpty()) {
            empty.text = resources.getString(R.string.importGDriveNone)
        }

        // A new adapter replaces the cleared one on every load, built from the filtered list, so
        // click positions index into the filtered files.
        listAdapter = DriveFileAdapter(requireActivity(), R.layout.simple_list_item_date, files)
        listView!!.adapter = listAdapter
        listView!!.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    adapterView: AdapterView<*>?,
                    view: View?,
                    i: Int,
                    l: Long,
                ) {
                    selectedFile = listAdapter!!.getItem(i)
                    view?.isSelected = true
                    selectedView = view
                    // The import button stays hidden until a row view is actually selected.
                    if (selectedView != null) {
                        importButton!!.visibility = View.VISIBLE
                    }
                }
            }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request code 0 sends a TAG_REFRESH broadcast through LocalBroadcastManager, so it
        // reaches only receivers registered in this app process.
        when (requestCode) {
            0 -> {
                val lbm = LocalBroadcastManager.getInstance(requireActivity());
                val intent = Intent("TAG_REFRESH")
                lbm.sendBroadcast(intent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // All view fields are assigned here, before onViewCreated calls loadDriveFolder, because
        // the later helpers dereference them with !!.
        rootView = inflater.inflate(R.layout.activity_import_values, container, false)

        progressBar = rootView?.findViewById(R.id.progressBar)

        listView = rootView?.findViewById(R.id.listView)
        connectButton = rootView?.findViewById(R.id.ButtonConnect)
        connectButton?.setText(R.string.txtGdriveConnect)

        // shown while the list has no items
        emptyText = rootView?.findViewById(android.R.id.empty)
        listView?.emptyView = emptyText

        importButton = rootView?.findViewById(R.id.importList)
        importButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(arg0: View?) {
                if (selectedFile != null) {
                    try {
                        val mapHelpers = MapUtils
                        // The local target path is derived from the record's url, and its parent
                        // directory is scanned for a file with the same name.
                        val file: File? = mapHelpers.getGeopackageFile(selectedFile!!.url!!)
                        val contents = File(file?.parent).listFiles()
                        for (i in contents.indices) {
                            // The comparison is case-sensitive, so Roads.gpkg and roads.gpkg count
                            // as different files and the download would proceed.
                            if (selectedFile!!.url.equals(contents[i].getName(), ignoreCase = false)) {
                                // An existing local copy shows a warning and returns before any
                                // dialog or download starts.
                                val dialog: Dialog? = mapHelpers.createMessageDialog(requireActivity(), getString(R.string.importGeopackageExists), getString(R.string.warning))
                                dialog?.show()
                                return
                            }
                        }
                        // Not cancelable; only the download's success or failure listener
                        // dismisses it.
                        progressDialog = MapUtils.createProgressDialog(requireActivity(), R.string.downloadingResources, getString(R.string.downloadingResources), false)
                        progressDialog?.show()

                        val mapit = MapitApp
                        val client: DriveServiceHelper = mapit.driveServiceHelper!!
                        // Downloads into the local file, using the record's title as the Drive
                        // identifier, as the folder calls do.
                        val file2Save = client.downloadFile(file, selectedFile!!.title)

                        file2Save.addOnSuccessListener(OnSuccessListener<Void?> { v: Void? ->
                            progressDialog?.dismiss()
                            // Finishing the host activity ends the import screen once the file is
                            // saved.
                            activity?.finish()
                        })
                        file2Save.addOnFailureListener(object : OnFailureListener {
                            override fun onFailure(e: Exception) {
                                progressDialog?.dismiss()
                                Log.e(logTag, e.message.toString())
                                if (isAdded) Toast.makeText(activity, R.string.gdriveDownloadProblem, Toast.LENGTH_SHORT).show()
                            }
                        })
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
        })

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called after the view exists, because every path from loadDriveFolder touches the list,
        // buttons or empty text.
        loadDriveFolder()
    }
}
