/*
 * Lets a signed-in Google user pick a .json record from the app's Drive folder and import it.
 * After the view is created, checkSignIn either shows the connect button or sets up the Drive
 * service and finds or creates the folder named MapitApp.googleDriveFolder. It then passes that
 * record's title to showFolder, which clears the list and calls loadFolderFiles, and showFileList
 * filters the query result into a DriveFileAdapter. Tapping a row stores it in selectedFile and
 * shows the import button, whose click downloads the record to a temp file for ImportFileTask.
 * Every Drive call goes through the shared MapitApp.driveServiceHelper, and each step continues
 * from a Task success listener.
 */
package com.elnono.spatial.exportimport.imports.attributes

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
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.gson.Gson
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.sync.model.DriveAuthHelper
import com.elnono.spatial.sync.model.DriveServiceHelper
import com.elnono.spatial.sync.model.SyncRecord
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.MapUtils
import com.getbase.floatingactionbutton.FloatingActionButton
import java.io.File

class GoogleDriveImportFragment : Fragment() {
    /**
     * Only gates the import button's visibility in the row click handler; nothing else reads it.
     */
    private var selectedView: View? = null
    /**
     * Stays null until a row is tapped, so the import button does nothing before a selection.
     */
    private var selectedFile: SyncRecord? = null
    private var rootView: View? = null
    private var connectButton: Button? = null

    private var adapter: DriveFileAdapter? = null
    private var listView: ListView? = null
    private var emptyText: TextView? = null
    private var progressBar: ProgressBar? = null
    private var importButton: FloatingActionButton? = null
    private val TAG = "IMPORT GDRIVE"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.activity_import_values, container, false)

        progressBar = rootView?.findViewById(R.id.progressBar)
        listView = rootView?.findViewById(R.id.listView)
        connectButton = rootView?.findViewById(R.id.ButtonConnect)
        connectButton?.setText(R.string.txtGdriveConnect)
        // The list shows this view while it has no rows. Its text becomes importGDriveNone only
        // after a query returns no matching records.
        emptyText = rootView?.findViewById(android.R.id.empty)
        listView?.emptyView = emptyText
        importButton = rootView?.findViewById(R.id.importList)
        importButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (selectedFile != null) {
                    try {
                        // The temp file is named from the record's url, the value showFileList
                        // required to end in json, while the record's title is the argument passed
                        // to downloadFile.
                        val tmpFile = MapUtils.getTempFile(selectedFile?.url!!)
                        // If the Drive service was never set up, the !! throws here, and the
                        // surrounding catch only prints it.
                        MapitApp.driveServiceHelper!!.downloadFile(tmpFile, selectedFile!!.title)
                            .addOnSuccessListener(
                                object : OnSuccessListener<Void?> {
                                    // Runs only after the download task succeeds, so the import
                                    // reads the file once it has been written.
                                    override fun onSuccess(googleDriveFileHolder: Void?) {
                                        //Open the file
                                        executeImport(tmpFile!!)
                                    }
                                }).addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(e: Exception) {
                                    Log.e(TAG, e.message.toString())
                                    Toast.makeText(
                                        activity,
                                        R.string.gdriveDownloadProblem,
                                        Toast.LENGTH_SHORT
                                    ).show()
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

    /**
     * Sign-in is checked each time the view is created, so returning to the fragment runs the
     * folder lookup again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkSignIn()
    }

    private fun checkSignIn() {
        // Returns null when no Google account has signed in to the app, which leads to the connect
        // button.
        val account = GoogleSignIn.getLastSignedInAccount(activity)
        if (account != null) {
            // The next statement dereferences MapitApp.driveServiceHelper with !!, so it has to
            // be set by this point.
            DriveAuthHelper().initDriveService(requireActivity())

            // Look for the app folder; create it when it does not exist yet
            MapitApp.driveServiceHelper!!.searchFolder(MapitApp.googleDriveFolder)
                .addOnSuccessListener(
                    object : OnSuccessListener<List<SyncRecord?>?> {
                        override fun onSuccess(googleDriveFileHolder: List<SyncRecord?>?) {
                            val gson = Gson()
                            Log.e(TAG, "onSuccess: " + gson.toJson(googleDriveFileHolder))
                            // Only an empty, non-null list counts as a missing folder and leads to
                            // its creation. Any other result uses the first record's title as the
                            // folder id.
                            if (googleDriveFileHolder?.isEmpty() == true) {
                                fetchMapitFolder()
                            } else {
                                // When several folders match, the first one returned is used.
                                val mapitFolderId = googleDriveFileHolder?.get(0)?.title
                                showFolder(mapitFolderId!!)
                            }
                        }
                    })
                .addOnFailureListener(object : OnFailureListener {
                    // A failed search is only logged, so the screen keeps whatever it showed
                    // before.
                    override fun onFailure(e: Exception) {
                        Log.e(TAG, "onFailure: " + e.message)
                    }
                })


        } else {
            showConnectButton()
        }
    }


    private fun fetchMapitFolder() {
        // Returns without creating anything when no Drive service exists, leaving the screen
        // unchanged.
        if (MapitApp.driveServiceHelper == null) return
        MapitApp.driveServiceHelper!!.createFolder(MapitApp.googleDriveFolder, null)
            .addOnSuccessListener(
                object : OnSuccessListener<SyncRecord?> {
                    override fun onSuccess(googleDriveFileHolder: SyncRecord?) {
                        val gson = Gson()
                        Log.e(TAG, "onSuccess: " + gson.toJson(googleDriveFileHolder))
                        // As in checkSignIn, the created record's title serves as the folder id.
                        val mapitFolderId = googleDriveFileHolder?.title
                        showFolder(mapitFolderId!!)
                    }
                })
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(e: Exception) {
                    Log.d(TAG, "onFailure: " + e.message)
                }
            })

    }

    /**
     * Clears the rows of any earlier listing, then wires the button to start sign-in and blanks
     * the empty-list text.
     */
    private fun showConnectButton() {
        if (adapter != null && listView != null) {
            adapter!!.clear()
            listView!!.invalidateViews()
        }
        connectButton!!.visibility = View.VISIBLE
        connectButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                DriveAuthHelper().requestSignIn(activity)
            }
        })
        emptyText!!.setText("")
    }

    /**
     * Hides the connect button and blanks the empty text before the query, so no "no files"
     * message shows while loading.
     */
    private fun showFolder(mapitFolderId: String) {
        try {

            connectButton!!.visibility = View.GONE
            // Looked up again from rootView; it is the same android.R.id.empty view the emptyText
            // field holds.
            val emptyText = rootView!!.findViewById<TextView>(android.R.id.empty)
            listView!!.emptyView = emptyText
            emptyText.text = ""
            if (adapter != null && listView != null) {
                adapter!!.clear()
                listView!!.invalidateViews()
            }
            loadFolderFiles(mapitFolderId)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns without importing when the fragment is no longer attached, because ImportFileTask is
     * built with the activity.
     */
    private fun executeImport(fromStr: File) {
        val act = activity ?: return
        ImportFileTask(act, fromStr, true).execute()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 is handled. It sends a local TAG_REFRESH broadcast, which reaches
        // only receivers in this process registered for that action.
        if (requestCode == 0) {
            LocalBroadcastManager.getInstance(activity!!).sendBroadcast(Intent("TAG_REFRESH"))
        }
    }

    /**
     * The progress bar stays visible until the query settles; both the success and the failure
     * listener hide it.
     */
    private fun loadFolderFiles(mapitFolderId: String) {
        progressBar?.visibility = View.VISIBLE
        try {
            MapitApp.driveServiceHelper!!.queryFiles(mapitFolderId)
                .addOnSuccessListener(object : OnSuccessListener<List<SyncRecord?>?> {
                    override fun onSuccess(googleDriveFileHolders: List<SyncRecord?>?) {
                        Log.e(TAG, "Number of Files: " + googleDriveFileHolders!!.size)
                        showFileList(googleDriveFileHolders)
                        progressBar?.visibility = View.GONE
                    }
                }).addOnFailureListener(object : OnFailureListener {
                    override fun onFailure(e: Exception) {
                        Log.d(TAG, "onFailure: " + e.message)
                        progressBar?.visibility = View.GONE
                        // isAdded guards the toast because the callback can arrive after the
                        // fragment has been detached.
                        if (isAdded) Toast.makeText(activity, R.string.gdriveDownloadProblem, Toast.LENGTH_SHORT).show()
                    }
                })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Returns early when detached, because resources and activity are needed below. Each call
     * builds a fresh adapter over a new list instead of refilling the old one.
     */
    private fun showFileList(googleDriveFileHolders: List<SyncRecord?>?) {
        if (!isAdded) return
        val emptyText = rootView!!.findViewById<TextView>(android.R.id.empty)
        if (adapter != null) {
            adapter!!.clear()
        }
        val files = ArrayList<SyncRecord>()
        // A record is kept only when its description is not the folder MIME type and its url's
        // extension equals json, ignoring case. A folder record is dropped even if its url ends in
        // json, and an extension reported as JSON still passes.
        if (googleDriveFileHolders != null && !googleDriveFileHolders.isEmpty()) {
            for (googleDriveFileHolder in googleDriveFileHolders) {
                // A null entry or a failing extension lookup throws inside this try, so that
                // record is skipped and the loop goes on.
                try {
                    // skip folders, keep only .json files
                    if (googleDriveFileHolder!!.description != DriveServiceHelper.GoogleDriveConstants.folderMimeType)
                        if (AppUtils.getFileExtension(googleDriveFileHolder.url).equals(
                                "json",
                                true
                            )
                        ) {
                            files.add(googleDriveFileHolder)
                        }

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The empty view shows this message only when no record passed the filter.
        if (files.isEmpty()) emptyText.text = resources.getString(R.string.importGDriveNone)
        adapter = DriveFileAdapter(activity!!, R.layout.simple_list_item_date, files)
        listView!!.adapter = adapter
        //click event
        listView!!.onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The position indexes the filtered list inside the adapter, not the raw query
                    // result.
                    val item: SyncRecord? = adapter!!.getItem(position)
                    selectedFile = item
                    view!!.isSelected = true
                    selectedView = view
                    // selectedView was just set from the tapped view, so every tap shows the
                    // import button.
                    if (selectedView != null) importButton!!.visibility = View.VISIBLE
                }
            }
    }
}
