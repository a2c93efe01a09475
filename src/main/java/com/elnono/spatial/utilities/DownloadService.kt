package com.elnono.spatial.utilities

import android.app.IntentService
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.os.ResultReceiver
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

/**
 * Copies the file at the "url" extra to "localPath", sending percent progress to the "receiver"
 * extra after each buffer read.
 */
class DownloadService : IntentService("DownloadService") {

    override fun onHandleIntent(intent: Intent?) {
        val urlToDownload = intent!!.getStringExtra("url")
        val localPath = intent.getStringExtra("localPath")
        // A missing "receiver" extra, or one that is not a ResultReceiver, throws here, before the
        // try, so nothing is reported.
        val receiver = intent.getParcelableExtra<Parcelable>("receiver") as ResultReceiver
        var failed = false
        try {
            val url = URL(urlToDownload)
            val connection = url.openConnection()
            connection.connect()
            // this will be useful so that you can show a typical 0-100% progress bar
            val fileLength = connection.contentLength

            // download the file
            BufferedInputStream(connection.getInputStream()).use { input ->
            FileOutputStream(localPath).use { output ->
            val data = ByteArray(BUFFER_SIZE)
            var total: Long = 0
            var count = input.read(data)
            while (count != -1) {
                total += count
                // publishing the progress....
                val resultData = Bundle()
                // contentLength is -1 when unknown, which gives negative values, e.g. 2048*100/-1
                // = -204800. A length of 0 throws ArithmeticException, which is caught below.
                val loaded = total*100/fileLength
                resultData.putInt("progress", loaded.toInt())
                receiver.send(DOWNLOAD_STATUS, resultData)
                output.write(data, 0, count)
                count = input.read(data)
            }
            //Flush, close streams
            output.flush()
            output.close()
            input.close()
            }
            }
        } catch (e: Exception) {
            e.printStackTrace();
            // a partial file is removed, so it is not taken for the whole one
            File(localPath!!).delete()
            failed = true
        }
        // This is sent after success and failure alike, so the receiver always gets a final 100;
        // "failed" tells the two apart.
        val resultData = Bundle()
        resultData.putInt("progress", 100)
        resultData.putBoolean("failed", failed)
        receiver.send(DOWNLOAD_STATUS, resultData)
    }

    companion object {
        const val DOWNLOAD_STATUS = 8344
        const val BUFFER_SIZE = 1024
    }
}
