package com.elnono.spatial.io.imports

import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.R
import com.elnono.spatial.model.NamedDescription
import loopback.awaitOnMain
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

// FTP list, download and upload with the remote settings, against Apache FtpServer on 127.0.0.1
@RunWith(RobolectricTestRunner::class)
class FtpTransferTest {
    /**
     * TemporaryFolder deletes the server home and any downloaded file after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: FtpServer
    private lateinit var exports: File
    private lateinit var activity: AppCompatActivity

    @Before
    fun startServer() {
        val home = tmp.newFolder("ftp-home")
        // The serverPath /exports is resolved against the user's home directory, so it names this
        // folder.
        exports = File(home, "exports").apply { mkdir() }
        File(exports, "points.csv").writeText("id,x,y\n1,10.5,47.2\n")

        val factory = FtpServerFactory()
        // Port 0 lets the system pick a free port; the bound one is read back from the listener
        // below.
        factory.addListener("default", ListenerFactory().apply { serverAddress = "127.0.0.1"; port = 0 }.createListener())
        factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply {
                name = "surveyor"; password = "secret"; homeDirectory = home.path
                // WritePermission lets the upload test write into exports.
                authorities = listOf(WritePermission())
            })
        }
        // Started before the preferences are written, since the real port is known only once the
        // listener is bound.
        server = factory.createServer().apply { start() }

        // the remote settings as the RemoteExport screen stores them
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // commit writes synchronously, so the settings are in place before any test body runs.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString(activity.getString(R.string.ftpHost), "127.0.0.1")
            .putString(activity.getString(R.string.ftpPort), factory.getListener("default").port.toString())
            .putString(activity.getString(R.string.ftpUsername), "surveyor")
            .putString(activity.getString(R.string.ftpPassword), "secret")
            .putString(activity.getString(R.string.serverPath), "/exports")
            .commit()
    }

    @After
    fun stopServer() {
        // The listener lives on the singleton, so it is cleared to keep one test's Received from
        // getting the next test's callbacks.
        FtpConnectionManager.getInstance().setListener(null)
        server.stop()
    }

    private class Received : FtpConnectionManager.FtpListener {
        @Volatile var files: ArrayList<NamedDescription>? = null
        @Volatile var file: File? = null
        override fun onFilesListed(files: ArrayList<NamedDescription>?) { this.files = files }
        override fun onFileReady(file: File?) { this.file = file }
    }

    @Test
    fun listsTheServerFolder() {
        val received = Received()
        FtpConnectionManager.getInstance().setListener(received)
        // Mode 1 with no file and no target lists the server folder.
        ImportTask(activity, 1, null, null).execute()
        // Waits until the listener has set files.
        val files = awaitOnMain { received.files }
        assertEquals(listOf("points.csv"), files.map { it.name })
    }

    @Test
    fun downloadsAFile() {
        val received = Received()
        FtpConnectionManager.getInstance().setListener(received)
        val target = File(tmp.root, "downloaded.csv")
        // Mode 2 with a remote name and a local target downloads that file.
        ImportTask(activity, 2, "points.csv", target).execute()
        // The listener is expected to hand back the same target File.
        assertEquals(target, awaitOnMain { received.file })
        assertEquals("id,x,y\n1,10.5,47.2\n", target.readText())
    }

    @Test
    fun uploadsFiles() {
        val file = tmp.newFile("track.gpx").apply { writeText("<gpx/>") }
        // upload() returns its result directly, so no listener or waiting is needed.
        assertTrue(FtpUploader(activity, arrayListOf(file)).upload())
        assertEquals("<gpx/>", File(exports, "track.gpx").readText())
    }
}
