package com.elnono.spatial.utilities

import android.app.ProgressDialog
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.widget.Toast
import com.elnono.spatial.R

class DownloadReceiver(handler: Handler, private val mProgressDialog: ProgressDialog) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        super.onReceiveResult(resultCode, resultData)
        if (resultCode == DownloadService.DOWNLOAD_STATUS) {
            val progress = resultData.getInt("progress") // get the progress
            mProgressDialog.progress = progress
            // Negative progress comes from an unknown content length, so no percentage is shown.
            if (progress >=0) mProgressDialog.setMessage(mProgressDialog.context.getString(R.string.downloadingResources)+" $progress"+"%")
            else mProgressDialog.setMessage(mProgressDialog.context.getString(R.string.downloadingResources))
            // DownloadService also sends 100 after a failed download, so this closes the dialog in
            // that case too, and the failure is shown.
            if (progress == 100){
                // Finished, dismiss dialog
                mProgressDialog.dismiss()
                if (resultData.getBoolean("failed")) Toast.makeText(mProgressDialog.context, R.string.connect_error, Toast.LENGTH_LONG).show()
            }
        }
    }
}
