/*
 * Lets the user pick a remote .json file over FTP or SFTP and import it. On resume, with a host
 * configured and no listing running, it sets loading and starts a listing. SFTP goes through
 * FtpManager's connect, then onConnected and ListFilesCallback, which hand the entries to
 * SftpConnectionManager; plain FTP runs an ImportTask with this fragment registered as callback
 * and listener. Both result handlers keep the .json names, fill the list and arm item selection,
 * which reveals the import button. Importing first downloads to a temp file (downloadFile and
 * onDownloadFinished for SFTP, ImportTask for FTP), then hands the file to ImportFileTask.
 */
package com.elnono.spatial.exportimport.imports.attributes

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView.OnItemClickListener
import android.widget.Button
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import com.elnono.spatial.R
import com.elnono.spatial.model.NamedDescription
import com.elnono.spatial.io.imports.FtpConnectionManager
import com.elnono.spatial.io.imports.ImportTask
import com.elnono.spatial.io.upload.ConnectionListener
import com.elnono.spatial.io.upload.FtpManager
import com.elnono.spatial.io.upload.SftpConnectionManager
import com.elnono.spatial.settings.RemoteExport
import com.elnono.spatial.settings.SettingsActivity
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore
import com.getbase.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.Vector

class ImportAttributeSftpFragment : Fragment(), FtpConnectionManager.FtpListener,
    FtpConnectionManager.FtpConnectListener, ConnectionListener, SftpConnectionManager.SftpListener, SftpConnectionManager.SftpConnectListener {
    /**
     * Rebuilt on every listing by populateList; item clicks read the selected entry from it.
     */
    private var adapter: TimestampedEntryAdapter? = null
    private var selectedItem: NamedDescription? = null
    private var listView: ListView? = null
    private var selectedView: View? = null
    private var connectButton: Button? = null
    /**
     * Set when onResume starts a listing and cleared only when a listing result or error arrives,
     * so resuming mid-listing does not start a second one.
     */
    private var loading: Boolean = false
    private var progressDialog: AlertDialog? = null
    private var importButton: FloatingActionButton? = null
    /**
     * Reread from preferences in each onResume; an empty value blocks listing and keeps the
     * connect button visible as a shortcut to settings.
     */
    private var ftpHost: String? = ""

    /**
     * SFTP-only path: onDownloadFinished dismisses the dialog created here and imports the file.
     * On a JSch or SFTP error the dialog is dismissed and the stack trace printed, with no message
     * to the user.
     */
    private fun downloadFile(selectedFileName: String?, temp: File) {
        progressDialog =
            MapUtils.createTitledProgressDialog(activity!!, getString(R.string.remote_operation), getString(R.string.downloadingResources), false)
        try {
            FtpManager.getInstance(true).download(selectedFileName, temp.path, null)
            progressDialog!!.show()
        } catch (ex: JSchException) {
            progressDialog?.dismiss()
            ex.printStackTrace()
        } catch (ex: SftpException) {
            progressDialog?.dismiss()
            ex.printStackTrace()
        }
    }

    private fun populateList(fNames: ArrayList<NamedDescription>) {
        // Empties the old adapter before replacing it so the list view drops the previous rows.
        if (adapter != null && listView != null) {
            adapter!!.clear()
            listView!!.invalidateViews()
        }
        // The adapter gets its own copy of the names, so later changes to the caller's list do not
        // reach it.
        adapter = TimestampedEntryAdapter(activity!!, R.layout.simple_list_item_date, ArrayList<NamedDescription?>(fNames))
        listView?.adapter = adapter
    }

    /**
     * Picks the transport from the isSFTP preference, defaulting to plain FTP; each branch
     * registers this fragment on its manager before any work starts, so results come back here.
     */
    private fun startListing() {
        if (PreferenceStore.getBooleanPref(R.string.isSFTP, false)) {
            SftpConnectionManager.getInstance().setCallback(this)
            SftpConnectionManager.getInstance().setListener(this)
            connectSession()
        } else {
            FtpConnectionManager.getInstance().setCallback(this)
            FtpConnectionManager.getInstance().setListener(this)
            // Mode 1 is passed with no file name or target file; mode 2, with the selected name
            // and a temp file, is used by the import button.
            ImportTask(activity!!, 1, null, null).execute()
        }
    }

    private fun connectSession() {
        // The listener is set before connecting so onConnected or onDisconnected can reach this
        // fragment.
        FtpManager.getInstance(true).setConnectionListener(this)
        FtpManager.getInstance().connect()
    }

    private fun importFile(file: File) {
        ImportFileTask(activity!!, file, true).execute()
    }

    /**
     * A null file is ignored.
     */
    override fun onFileReady(file: File?) {
        if (file != null) {
            importFile(file)
        }
    }

    override fun onDisconnected(wasConnected: Boolean) {
        Log.e("SFTP", "Successfully disconnected from SFTP")
        // Detaches this fragment from further connection events. The toast shows only when the
        // session never connected, runs on the UI thread, and has "{0}" in the message replaced by
        // "SFTP".
        FtpManager.getInstance().setConnectionListener(null)
        if (!wasConnected) {
            activity!!.runOnUiThread {
                val errorMsg = getString(R.string.testConnectionError)
                val fullErrorMsg = errorMsg.replace("{0}", "SFTP", false)
                Toast.makeText(activity, fullErrorMsg, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onDownloadFinished(path: String?) {
        progressDialog?.dismiss()
        // Only a non-empty path to a file that exists is imported; otherwise just the dialog is
        // closed.
        if (path != null && path.isNotEmpty()) {
            val file = File(path)
            if (file.exists()) {
                importFile(file)
            }
        }
    }

    override fun onFilesListed(fileNames: ArrayList<NamedDescription>?) {
        // Cleared before the result is checked, so a null or empty listing still lets the next
        // onResume retry.
        loading = false
        connectButton?.visibility = if (ftpHost!!.isEmpty()) View.VISIBLE else View.GONE

        if (fileNames != null && fileNames.size > 0) {
            val filesList = arrayListOf<NamedDescription>()
            for (file in fileNames) {
                val fileName = file.name.lowercase()
                // Compared in lower case, so "Survey.JSON" is kept and "survey.csv" dropped.
                if (fileName.endsWith(".json")) {
                    filesList.add(file)
                }
            }
            populateList(filesList)

            // Set only when the listing had entries; a tap stores the entry and shows the import
            // button.
            listView!!.onItemClickListener = OnItemClickListener { _, view, position, _ ->
                selectedItem = adapter!!.getItem(position)
                view.isSelected = true
                selectedView = view
                if (selectedView != null) {
                    importButton!!.visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onRemoteFilesListed(lsEntries: Vector<ChannelSftp.LsEntry>) {
        val filesList = arrayListOf<NamedDescription>()
        for (entry in lsEntries) {
            var fileName = entry.filename.lowercase()
            if (fileName.endsWith(".json")) {
                // Keeps the original casing for display and download; only the suffix test uses
                // the lowercased copy. The description is the entry's access-time string.
                fileName = entry.filename
                val entryAttrs = entry.attrs
                filesList.add(NamedDescription(fileName, entryAttrs.atimeString))
            }
        }

        loading = false
        connectButton?.visibility = if (ftpHost!!.isEmpty()) View.VISIBLE else View.GONE
        // With no .json entry the list and its click handler stay as they were.
        if (filesList.size > 0) {
            populateList(filesList)
            listView!!.onItemClickListener = OnItemClickListener { _, view, position, _ ->
                selectedItem = adapter!!.getItem(position)
                selectedView = view
                view.isSelected = true
                if (selectedView != null) {
                    importButton!!.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Listing starts from serverPath, "/" when unset. On an error a log line is written, a message
     * is shown and loading is cleared, so a later onResume starts another listing.
     */
    override fun onConnected() {
        // List the files under the configured server path
        val serverFile = PreferenceStore.getStringPref(R.string.serverPath, "/")
        try {
            FtpManager.getInstance().listFiles(ListFilesCallback(), serverFile)
        } catch (ex: JSchException) {
            Log.e("SFTP", "ShowRemoteFiles exception " + ex.message)
            onListingError()
        } catch (ex: SftpException) {
            Log.e("SFTP", "ShowRemoteFiles exception " + ex.message)
            onListingError()
        }

    }

    private fun onListingError() {
        // Does nothing if the fragment is detached; clearing loading lets the next onResume start
        // a fresh listing.
        activity?.runOnUiThread {
            loading = false
            val fullErrorMsg = getString(R.string.testConnectionError).replace("{0}", "SFTP", false)
            Toast.makeText(activity, fullErrorMsg, Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loading = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Create the view
        val rootView = View.inflate(activity, R.layout.activity_import_values, null)
        connectButton = rootView!!.findViewById(R.id.ButtonConnect)
        importButton = rootView.findViewById(R.id.importList)
        importButton!!.setOnClickListener(View.OnClickListener {
            // Needs selectedItem, set by a list tap.
            if (selectedItem!!.name.isNotEmpty()) {
                val temp = MapUtils.getTempFile(selectedItem!!.name)
                // SFTP downloads only while the shared FtpManager session is connected; FTP runs
                // ImportTask mode 2 with the selected name and temp file.
                if (PreferenceStore.getBooleanPref(R.string.isSFTP, false)) {
                    val session = FtpManager.getInstance().session
                    if (session.isConnected) {
                        downloadFile(selectedItem?.name, temp!!)
                    }
                } else {
                    ImportTask(activity!!, 2, selectedItem!!.name, temp).execute()
                }
            }
        })
        listView = rootView.findViewById(R.id.listView)

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Closes the shared FtpManager connection; any exception is printed and swallowed.
            FtpManager.getInstance().disconnect()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    /**
     * Receives the SFTP listing requested in onConnected.
     */
    inner class ListFilesCallback : com.elnono.spatial.io.upload.SftpListCallback {
        override fun onListFailed() {
            Log.e("SFTP", "Fail listing remote files")
            onListingError()
        }

        override fun onListed(lsEntries: Vector<ChannelSftp.LsEntry>) {
            // SftpConnectionManager has this fragment as its listener, registered in startListing.
            SftpConnectionManager.getInstance().notifyFilesListed(lsEntries)
        }

        override fun onListComplete() {
        }
    }

    override fun onResume() {
        super.onResume()
        // Get the FTP parameters
        ftpHost = PreferenceStore.getStringPref(R.string.ftpHost, "")
        // With no host the button opens the remote export settings page without headers; coming
        // back triggers onResume again, which rereads the host.
        if (ftpHost!!.isEmpty()) {
            connectButton?.visibility = View.VISIBLE
            connectButton?.text = getString(R.string.ftpSettings)
            connectButton?.setOnClickListener(View.OnClickListener {
                val intent = Intent(context, SettingsActivity::class.java)
                intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, RemoteExport::class.java.name)
                intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                startActivityForResult(intent, 2)
            })
        }
        // Example: a first resume with a host sets loading and lists; a second resume before the
        // listing result sees loading true and skips.
        if (!loading) {
            if (ftpHost!!.isNotEmpty()) {
                loading = true
                startListing()
            }
        }
    }
}
