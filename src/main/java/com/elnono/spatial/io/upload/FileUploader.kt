/*
 * Uploads a list of files over SFTP through the FtpManager singleton and reports the result to an
 * UploadListener. startUpload registers this object for connection callbacks and starts
 * connecting; onConnected sends every file on the shared session, reports the result and
 * disconnects. setListener must be called before any callback arrives, because notifyListener
 * asserts the listener is non-null.
 */
package com.elnono.spatial.io.upload

import android.util.Log
import java.io.File

class FileUploader(private val files: ArrayList<File>) : ConnectionListener {
    private var listener: UploadListener? = null
    private fun notifyListener(success: Boolean?) {
        listener!!.onUploadComplete(success)
    }

    fun startUpload() {
        val controller = FtpManager.getInstance(true)
        // The listener is registered before connect so the onConnected callback reaches this
        // object.
        controller.setConnectionListener(this)

        val sessionController = FtpManager.getInstance()
        sessionController.connect()
    }

    fun setListener(filesUploadedListener: UploadListener) {
        this.listener = filesUploadedListener
    }


    override fun onDisconnected(success: Boolean) {
        // A successful disconnect sends nothing, since onConnected has already reported the result
        // before disconnecting.
        if (!success) notifyListener(false)
    }

    override fun onConnected() {
        Log.e("SFTP Upload", "Connection Successful - sending files...")
        try {
            val sender = SftpFileSender()
            val sessionController = FtpManager.getInstance()
            val session = sessionController.getSession()
            sender.sendFiles(session, files.toTypedArray<File>(), null)
            // If sendFiles throws, the listener is notified of the failure and the session disconnected.
            notifyListener(true)
            FtpManager.getInstance().disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            notifyListener(false)
            FtpManager.getInstance().disconnect()
        }
    }

    interface UploadListener {
        fun onUploadComplete(success: Boolean?)
    }
}
