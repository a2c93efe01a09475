/*
 * Runs a remote import step off the main thread and reports the outcome to the
 * FtpConnectionManager singleton. doInBackground chooses the work by type and returns true or
 * false; onPostExecute receives that result, dismisses the dialog that onPreExecute may have
 * shown, and sends the manager either the listed files or the target file, or null on failure. The
 * files field carries the list from the background step to onPostExecute.
 */
package com.elnono.spatial.io.imports

import android.app.Activity
import android.os.AsyncTask
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.R
import com.elnono.spatial.model.NamedDescription
import com.elnono.spatial.utilities.MapUtils
import java.io.File

// type 1 loads the list of available files, type 2 imports into targetFile
class ImportTask(
    private val activity: Activity,
    private val type: Int,
    private val path: String?,
    private val targetFile: File?
) : AsyncTask<String?, String?, Boolean?>() {
    /**
     * Filled in doInBackground for type 1 and read in onPostExecute.
     */
    private var files: ArrayList<NamedDescription>? = null
    /**
     * Created only for type 2 in onPreExecute; it stays null for type 1.
     */
    private var progressDialog: AlertDialog? = null

    override fun doInBackground(vararg params: String?): Boolean? {
        if (type == 1) {
            files = ImportHelper.loadFileList(activity)
            // An empty list counts as failure, so listeners get null rather than an empty list.
            if (files != null && files!!.size > 0)
                return true
        }
        if (type == 2) {
            ImportHelper.importFile(activity, targetFile, path)
            // Success here depends only on targetFile being non-null; nothing returned by
            // importFile is checked.
            if (targetFile != null)
                return true
        }
        // Any type other than 1 or 2 ends here with false.
        return false
    }

    override fun onPostExecute(aBoolean: Boolean?) {
        super.onPostExecute(aBoolean)

        if (progressDialog != null)
            progressDialog!!.dismiss()

        // doInBackground always returns true or false, so the non-null assertion holds.
        if (aBoolean!!) {
            if (type == 1)
                FtpConnectionManager.getInstance().notifyFilesListed(files)
            if (type == 2)
                FtpConnectionManager.getInstance().notifyFileImported(targetFile)
        } else {
            // On failure the manager still gets a callback with null, so a waiting caller is
            // always answered.
            if (type == 1)
                FtpConnectionManager.getInstance().notifyFilesListed(null)
            if (type == 2)
                FtpConnectionManager.getInstance().notifyFileImported(null)
        }
    }

    override fun onPreExecute() {
        if (type == 2) {
            progressDialog = MapUtils.createProgressDialog(
                activity,
                R.string.remote_operation,
                activity.getString(R.string.importDropBoxLoading), true
            )
            progressDialog!!.show()
        }
    }
}
