/*
 * Lets the user link a Dropbox account, list the JSON files returned by a folder listing, pick
 * one, download it to a temporary file and import it. On view creation a stored access token
 * either starts the listing or reveals a connect button that launches OAuth; onResume then
 * collects the new token when awaitingAuth is set. Listing results arrive through onListed and
 * become a fresh adapter whose item clicks record selectedFile and reveal the import button. The
 * import button asks folderLoader to download the selection, and onDownloaded hands the file to
 * ImportFileTask. A download is only possible after startFolderLoad has created folderLoader.
 */
package com.elnono.spatial.exportimport.imports.attributes

import android.content.Intent
import android.os.Bundle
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
import com.dropbox.core.android.Auth
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.ListFolderResult
import com.elnono.spatial.R
import com.elnono.spatial.dropbox.DownloadFileTask
import com.elnono.spatial.dropbox.DropboxHelper
import com.elnono.spatial.dropbox.ListFolderTask
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore
import com.getbase.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.ArrayList

/**
 * Implements both task callbacks so DropboxHelper reports listings, downloads and errors back to
 * this fragment.
 */
class DropboxImportFragment : Fragment(), ListFolderTask.ListFolderCallback, DownloadFileTask.DownloadCallback {

    /**
     * Created only in startFolderLoad and null until then, so the import button has no effect
     * before a listing has started.
     */
    private var folderLoader: DropboxHelper? = null
    /**
     * Set when OAuth is launched; onResume reads it to decide whether to fetch the token from
     * Auth, then clears it.
     */
    private var awaitingAuth: Boolean = false

    private var accessToken: String? = null

    private var listView: ListView? = null
    private var adapter: DropboxFileAdapter? = null
    private var selectedFile: FileMetadata? = null
    private var selectedView: View? = null
    private var rootView: View? = null
    private var emptyText: TextView? = null
    private var connectButton: Button? = null
    private var importButton: FloatingActionButton? = null

    private var progressBar: ProgressBar? = null

    /**
     * Returns true when a non-empty token was stored and a listing was started, and false after
     * the connect button has been shown instead.
     */
    private fun updateConnectionState(): Boolean {
        accessToken = PreferenceStore.getStringPref(R.string.dropboxAccessToken, "")
        return if (accessToken!!.isNotEmpty()) {
            try {
                // Exceptions from starting the load are printed and swallowed, so the method still
                // returns true.
                startFolderLoad()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (adapter != null && listView != null) {
                adapter!!.clear()
                listView!!.invalidateViews()
            }
            // Runs after startFolderLoad, which blanked the same empty view, so this message is
            // what shows while the list has no entries.
            emptyText!!.text = resources.getString(R.string.importDropBoxNone)
            true
        } else {
            if (adapter != null && listView != null) {
                adapter!!.clear()
                listView!!.invalidateViews()
            }
            connectButton!!.visibility = View.VISIBLE
            connectButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    awaitingAuth = true
                    var appKey:String = getString(R.string.dropbox_id)
                    appKey = appKey.substring(3)
                    // Once the user returns, onResume sees awaitingAuth set and reads the
                    // resulting token.
                    Auth.startOAuth2Authentication(requireActivity(), appKey)
                }
            })
            emptyText!!.text = ""
            false
        }
    }

    /**
     * Start loading the remote folder listing.
     */
    private fun startFolderLoad() {
        connectButton!!.visibility = View.GONE
        progressBar?.visibility = View.VISIBLE
        if (adapter != null && listView != null) {
            adapter!!.clear()
            listView!!.invalidateViews()
        }

        // Hide the empty text until the list loads.
        val emptyText = rootView!!.findViewById<TextView>(android.R.id.empty)
        listView!!.emptyView = emptyText
        emptyText.text = ""
        // Each load builds a new helper with the current token, and later downloads go through
        // this instance.
        folderLoader = DropboxHelper(activity, accessToken)
        folderLoader!!.listFolder("", this, false)
    }

    /**
     * Start a task to import the downloaded file.
     * @param file The file to import.
     */
    private fun startFileImport(file: File) {
        // Needs the fragment to be attached when the download finishes, because activity!! throws
        // otherwise.
        val task = ImportFileTask(activity!!, file, true)
        task.execute()
    }

    private fun showFolderEntries(result: ListFolderResult?) {
        progressBar?.visibility = View.GONE

        // Clear the existing data.
        adapter?.clear()

        // Add the folder entries to a list, filtering for allowed files.
        // Only attribute (json) files are shown.
        val entries = ArrayList<FileMetadata>()
        // A null result or null entries give an empty list, so the adapter is still replaced and
        // the empty view shows.
        if (result != null && result.entries != null) {
            if (result.entries.isNotEmpty()) {
                for (metadata in result.entries) {
                    // Only FileMetadata entries are considered, so other metadata kinds such as
                    // folders are skipped. The extension check ignores case, so JSON also passes.
                    if (metadata is FileMetadata) {
                        if (AppUtils.getFileExtension(metadata.name).equals("json", ignoreCase = true)) {
                            entries.add(metadata)
                        }
                    }
                }
            }
        }
        // A new adapter is made for every listing, and the field is reassigned so the click
        // listener reads the current one.
        adapter = DropboxFileAdapter(activity!!, R.layout.simple_list_item_date, entries)
        listView!!.adapter = adapter
        listView!!.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
                selectedFile = adapter!!.getItem(position)
                view.isSelected = true
                selectedView = view
                if (selectedView != null) {
                    importButton!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onListed(results: ListFolderResult) {
        showFolderEntries(results)
    }

    /**
     * Error callback from the Dropbox tasks.
     */
    override fun onError(e: Exception) {
        // Stop the progress indicator and show the error to the user.
        progressBar?.visibility = View.GONE
        context?.let { Toast.makeText(it, e.localizedMessage ?: e.toString(), Toast.LENGTH_LONG).show() }
    }

    override fun onDownloaded(file: File) {
        startFileImport(file)
    }

    override fun onActivityResult( requestCode : Int, resultCode: Int, data: Intent? ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only request code 0 triggers the refresh broadcast, and other results are ignored after
        // the super call.
        if (requestCode != 0) return
        val manager = LocalBroadcastManager.getInstance(activity!!)
        // Delivered in-process to receivers registered with LocalBroadcastManager for the
        // TAG_REFRESH action.
        val iLocalBroadcast = Intent("TAG_REFRESH")
        manager.sendBroadcast(iLocalBroadcast)

    }

    override fun onCreateView( inflater : LayoutInflater,  container : ViewGroup?, savedInstanceState : Bundle?) : View? {


        rootView = inflater.inflate(R.layout.activity_import_values, container, false)
        progressBar = rootView?.findViewById(R.id.progressBar)

        // Grab the list view, the connect button and the empty list TextView.
        listView = rootView!!.findViewById(R.id.listView)

        connectButton = rootView!!.findViewById(R.id.ButtonConnect)

        // Handle clicks on the import button to download the selected remote file.
        importButton = rootView?.findViewById(R.id.importList)
        // A click without a selection, or before folderLoader exists, does nothing. A started
        // download reports back through onDownloaded.
        importButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (selectedFile != null) {
                    try {
                        // File is remote so we need to download it first.
                        val fileName = selectedFile!!.name
                        // The temporary file takes the remote file's name.
                        val file = MapUtils.getTempFile(fileName)
                        if (folderLoader != null) {
                            folderLoader!!.downloadFile(this@DropboxImportFragment, file, selectedFile)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
        // onCreateView runs before onViewCreated, so this field and the other view fields are set
        // before updateConnectionState uses them.
        emptyText = rootView!!.findViewById(android.R.id.empty)
        listView!!.emptyView = emptyText


        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Without a pending OAuth flow, only the cached token is refreshed from preferences, and
        // no listing is started here.
        if (!awaitingAuth) {
            accessToken = PreferenceStore.getStringPref(R.string.dropboxAccessToken, "")
        } else {
            // Only asks Auth for a token if none is cached. A null result saves nothing and starts
            // no listing.
            if (accessToken == null || accessToken!!.isEmpty()) {
                accessToken = Auth.getOAuth2Token()
                if (accessToken != null) {
                    // Save the token so you don't need to ask for auth again and again.
                    PreferenceStore.putStringPref(R.string.dropboxAccessToken, accessToken!!)

                    // Load the remote folder.
                    startFolderLoad()
                    // The account id is stored only after a token was obtained, and only when Auth
                    // returns one.
                    var dropboxUserId = Auth.getUid()
                    if (dropboxUserId != null) {
                        PreferenceStore.putStringPref(R.string.dropboxUserId, dropboxUserId)
                    }
                }
            }
            // Cleared whatever the outcome, so a later resume goes back to reading preferences.
            awaitingAuth = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Chooses between loading the listing and showing the connect button as soon as the view
        // exists.
        updateConnectionState()
    }


}
