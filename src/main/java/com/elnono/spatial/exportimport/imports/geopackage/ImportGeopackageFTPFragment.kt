/*
 * Lists GeoPackage files on the FTP or SFTP server set in preferences, lets the user pick one, and
 * downloads it into the local GeoPackage folder. onResume reads the host and, if one is set,
 * loadRemoteFiles registers this fragment on the SFTP or FTP connection manager and starts a
 * listing. Results arrive in onFilesListed or onRemoteFilesListed; both keep only .gpkg names and
 * rebuild the list. The import button checks for a local copy, shows the shared progress dialog
 * and starts the download, and onDownloadFinished closes the dialog and the activity.
 */
package com.elnono.spatial.exportimport.imports.geopackage

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceActivity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import com.elnono.spatial.R
import com.elnono.spatial.exportimport.imports.attributes.TimestampedEntryAdapter
import com.elnono.spatial.io.imports.FtpConnectionManager
import com.elnono.spatial.io.imports.FtpConnectionManager.FtpConnectListener
import com.elnono.spatial.io.imports.FtpConnectionManager.FtpListener
import com.elnono.spatial.io.imports.ImportTask
import com.elnono.spatial.io.upload.ConnectionListener
import com.elnono.spatial.io.upload.FtpManager
import com.elnono.spatial.io.upload.SftpConnectionManager
import com.elnono.spatial.io.upload.SftpConnectionManager.ConnectListener
import com.elnono.spatial.io.upload.SftpConnectionManager.SftpListener
import com.elnono.spatial.io.upload.SftpListCallback
import com.elnono.spatial.model.NamedDescription
import com.elnono.spatial.settings.RemoteExport
import com.elnono.spatial.settings.SettingsActivity
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore
import com.getbase.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.Locale
import java.util.Vector

class ImportGeopackageFTPFragment : Fragment(), FtpListener, FtpConnectListener, ConnectionListener,
    ConnectListener, SftpListener {
    private var listView: ListView? = null
    /**
     * Set by the list's item click listener and read by the import button.
     */
    private var selectedFile: NamedDescription? = null
    private var selectedView: View? = null
    private var progressBar: ProgressBar? = null
    private var connectButton: Button? = null
    private var progressDialog: AlertDialog? = null
    private var importButton: FloatingActionButton? = null
    private var filesAdapter: TimestampedEntryAdapter? = null
    /**
     * Re-read from preferences on every resume; the listing callbacks use it to decide whether the
     * connect button is shown.
     */
    private var host: String? = ""
    /**
     * Set true just before loadRemoteFiles and cleared when a listing result or listing failure
     * arrives.
     */
    private var loading = false
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loading = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = View.inflate(activity, R.layout.activity_import_values, null)
        progressBar = view?.findViewById(R.id.progressBar)
        // One dialog per view, shared by the import button, downloadFile and onDownloadFinished,
        // which is why callers check isShowing before showing it.
        progressDialog = MapUtils.createTitledProgressDialog(activity!!, getString(R.string.remote_operation), getString(R.string.downloadingResources), false)
        connectButton = view.findViewById(R.id.ButtonConnect)
        importButton = view.findViewById(R.id.importList)
        importButton!!.setOnClickListener {
            // The button only becomes visible after a list click has set selectedFile, in the item
            // listeners below.
            if (selectedFile!!.name.isNotEmpty()) {
                try {
                    // temp is the local target for the chosen name; its parent directory is the
                    // folder scanned for duplicates.
                    val temp: File? = MapUtils.getGeopackageFile(selectedFile!!.name)
                    val localFiles = File(temp?.parent).listFiles()
                    for (file in localFiles){
                        // A local file with exactly the same name (case-sensitive) stops the
                        // import with a warning dialog before any download starts.
                        if(file.name.equals(selectedFile?.name)){
                            MapUtils.createMessageDialog(activity!!, getString(R.string.importGeopackageExists), getString(R.string.warning))?.show()
                            return@setOnClickListener
                        }
                    }
                    progressDialog?.apply {
                        if(!isShowing) {
                            show()
                        }
                    }
                    // SFTP downloads need an existing FtpManager connection; without one the
                    // dialog is closed and the error text gets "SFTP" in place of {0}.
                    if (PreferenceStore.getBooleanPref(R.string.isSFTP, false)) {
                        if (FtpManager.isConnected()) {
                            downloadFile(selectedFile?.name, temp!!)
                        } else {
                            progressDialog?.dismiss()
                            Toast.makeText(activity, getString(R.string.testConnectionError).replace("{0}", "SFTP"), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // ImportTask is run with 2 and the target file here, and with 1 and nulls
                        // from loadRemoteFiles, where the FTP listing starts.
                        ImportTask(activity!!, 2, selectedFile!!.name, temp).execute()
                    }
                } catch (e: Exception){
                    e.printStackTrace()
                }
            }
        }

        listView = view.findViewById(R.id.listView)
        return view
    }

    /*
        Downloads the selected remote file to temp.
     */
    private fun downloadFile(selectedFileName: String?, temp: File) {
        // Shows the dialog again in case it is not already open when this method is reached.
        progressDialog?.apply {
            if(!isShowing)
                show()
        }
        try {
            FtpManager.getInstance(true).download(
                selectedFileName,
                temp.path, null
            )
        } catch (e: JSchException) {
            // The dialog is dismissed here only on failure. On success it stays open until
            // onDownloadFinished.
            progressDialog?.dismiss()
            Toast.makeText(activity, getString(R.string.testConnectionError).replace("{0}", "SFTP"), Toast.LENGTH_LONG).show()
            e.printStackTrace()
        } catch (e: SftpException) {
            progressDialog?.dismiss()
            Toast.makeText(activity, getString(R.string.testConnectionError).replace("{0}", "SFTP"), Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    private fun showFiles(fNames: ArrayList<NamedDescription>) {
        // Empties the old adapter and redraws the list before the new adapter replaces it.
        if (filesAdapter != null && listView != null) {
            filesAdapter!!.clear()
            listView!!.invalidateViews()
        }
        // Builds a new adapter over a copy of the filtered names on every listing.
        filesAdapter = TimestampedEntryAdapter(activity!!, R.layout.simple_list_item_date, ArrayList<NamedDescription?>(fNames))
        listView?.adapter = filesAdapter
    }

    /**
     * Only logs the received file's name; nothing else happens here.
     */
    override fun onFileReady(file: File?) {
        if (file != null) {
            Log.e("FTP FILE RECEIVED", file.name)
        }
    }

    /**
     * The file name is ignored; finishing the host activity ends the import screen after any
     * successful download.
     */
    override fun onDownloadFinished(fname: String?) {
        progressDialog?.dismiss()
        activity?.finish()
    }

    override fun onFilesListed(ftpFiles: ArrayList<NamedDescription>?) {
        loading = false
        progressBar?.visibility = View.GONE
        // The connect button is shown only while no host is configured, because its click handler
        // opens the server settings.
        if (host!!.isEmpty()) {
            connectButton?.visibility = View.VISIBLE
        } else {
            connectButton?.visibility = View.GONE
        }
        // A null or empty result leaves the previous list and its click listener unchanged.
        if (ftpFiles != null && ftpFiles.size > 0) {
            val filtered = ArrayList<NamedDescription>()
            for (file in ftpFiles) {
                // Case-insensitive suffix check, so "Parcels.GPKG" is kept while
                // "parcels.gpkg.bak" is dropped.
                if (file.name.lowercase(Locale.getDefault()).endsWith(".gpkg")) {
                    filtered.add(file)
                }
            }
            showFiles(filtered)
            // Installed after showFiles so that getItem(position) reads the adapter that is now
            // showing.
            listView!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    selectedFile = filesAdapter!!.getItem(position)
                    view.isSelected = true
                    selectedView = view
                    if (selectedView != null) {
                        importButton!!.visibility = View.VISIBLE
                    }
                }
        }
    }

    /**
     * Reached from the connection listener or directly from connectSftp when a session already
     * exists; lists the configured server path, "/" by default.
     */
    override fun onConnected() {
        val path = PreferenceStore.getStringPref(R.string.serverPath, "/")
        try {
            FtpManager.getInstance().listFiles(RemoteListCallback(), path)
        } catch (e: JSchException) {
            Log.e("SFTP", "ShowRemoteFiles exception " + e.message)
            // The reset of the progress bar and the flag is posted with runOnUiThread rather than
            // applied in place.
            activity?.runOnUiThread { progressBar?.visibility = View.GONE; loading = false }
        } catch (e: SftpException) {
            Log.e("SFTP", "ShowRemoteFiles exception " + e.message)
            activity?.runOnUiThread { progressBar?.visibility = View.GONE; loading = false }
        }
    }

    override fun onRemoteFilesListed(entries: Vector<ChannelSftp.LsEntry>) {
        progressBar?.visibility = View.GONE
        loading = false
        val filtered: ArrayList<NamedDescription> = ArrayList<NamedDescription>()
        for (entry in entries) {
            if (entry.filename.lowercase(Locale.getDefault()).endsWith(".gpkg")) {
                // Each entry's description is its access-time string from the SFTP attributes,
                // which the timestamped adapter displays.
                filtered.add(NamedDescription(entry.filename, entry.attrs.atimeString))
            }
        }
        if (host!!.isEmpty()) {
            connectButton?.visibility = View.VISIBLE
        } else {
            connectButton?.visibility = View.GONE
        }
        // If no .gpkg entry was found, the list shown before is kept.
        if (filtered.size > 0) {
            showFiles(filtered)
            listView!!.onItemClickListener =
                AdapterView.OnItemClickListener { parent, view, position, id ->
                    selectedFile = filesAdapter!!.getItem(position)
                    view.isSelected = true
                    selectedView = view
                    if (selectedView != null) {
                        importButton!!.visibility = View.VISIBLE
                    }
                }
        }
    }

    /**
     * Receives the SFTP listing started in onConnected and hands the entries to
     * SftpConnectionManager, on which loadRemoteFiles registered this fragment.
     */
    internal inner class RemoteListCallback : SftpListCallback {
        override fun onListComplete() {}
        /**
         * On failure only the spinner and the loading flag are reset; the list is left as it was.
         */
        override fun onListFailed() {
            Log.e("SFTP", "Fail listing remote files")
            activity?.runOnUiThread { progressBar?.visibility = View.GONE; loading = false }
        }

        override fun onListed(entries: Vector<ChannelSftp.LsEntry>) {
            SftpConnectionManager.getInstance().notifyFilesListed(entries)
        }
    }

    /**
     * Detaches this fragment from FtpManager on every disconnect; the error toast appears only
     * when connected is false.
     */
    override fun onDisconnected(connected: Boolean) {
        Log.e("SFTP", "Successfully disconnected from SFTP")
        FtpManager.getInstance().setConnectionListener(null)
        if (!connected) {
            activity!!.runOnUiThread(Runnable {
                Toast.makeText(
                    activity,
                    getString(R.string.testConnectionError).replace("{0}", "SFTP"),
                    Toast.LENGTH_LONG
                ).show()
            })
        }
    }

    override fun onResume() {
        super.onResume()
        loading = false
        // Reading the host on each resume means a host entered in settings is picked up when the
        // user comes back.
        host = PreferenceStore.getStringPref(R.string.ftpHost, "")
        if (host!!.isEmpty()) {
            connectButton?.setVisibility(View.VISIBLE)
            connectButton?.setText(getString(R.string.ftpSettings))
            // Opens SettingsActivity straight on the RemoteExport screen without headers, with
            // request code 2.
            connectButton?.setOnClickListener(View.OnClickListener {
                val i = Intent(context, SettingsActivity::class.java)
                i.putExtra(
                    PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                    RemoteExport::class.java.getName()
                )
                i.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
                startActivityForResult(i, 2)
            })
        }
        // A listing starts only when a host is set, and loading is raised first so callbacks can
        // lower it.
        if (!loading) {
            if (host!!.isNotEmpty()) {
                loading = true
                loadRemoteFiles()
            }
        }
    }

    /**
     * Registers this fragment as listener and callback on the chosen manager before starting the
     * connection or task, so no result is missed.
     */
    private fun loadRemoteFiles() {
        val isSFTP = PreferenceStore.getBooleanPref(
            R.string.isSFTP,
            false
        )
        // The spinner stays visible until a listing callback or error handler hides it.
        progressBar?.visibility = View.VISIBLE
        if (isSFTP) {
            SftpConnectionManager.getInstance().setListener(this)
            SftpConnectionManager.getInstance().setCallback(this)
            connectSftp()
        } else {
            FtpConnectionManager.getInstance().setListener(this)
            FtpConnectionManager.getInstance().setCallback(this)
            ImportTask(activity!!, 1, null, null).execute()
        }
    }

    private fun connectSftp() {
        // The listener is set before connect() so that the connection result reaches onConnected
        // or onDisconnected.
        FtpManager.getInstance(true).setConnectionListener(this)
        // With a live session there is no new connect, so onConnected is called directly to start
        // the listing.
        if (!FtpManager.isConnected()) {
            FtpManager.getInstance().connect()
        } else {
            onConnected()
        }
    }

    /**
     * Closes the FtpManager connection when the fragment is destroyed; any error from disconnect
     * is only printed.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            FtpManager.getInstance().disconnect()
        } catch (e: Exception){
            e.printStackTrace()
        }
    }
}
