package com.elnono.spatial.io.upload

import android.preference.PreferenceManager
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.jcraft.jsch.ChannelSftp
import loopback.awaitOnMain
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider
import org.apache.sshd.sftp.server.SftpSubsystemFactory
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
import java.util.Vector
import java.util.concurrent.atomic.AtomicReference

// SFTP list, download and upload with the remote settings, against Apache MINA SSHD on 127.0.0.1
@RunWith(RobolectricTestRunner::class)
class SftpTransferTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Replaced by the key-change test, so stopServer stops whichever server is current.
     */
    private lateinit var sshd: SshServer
    private lateinit var exports: File

    @Before
    fun startServer() {
        val home = tmp.newFolder("sftp-home")
        exports = File(home, "exports").apply { mkdir() }
        File(exports, "points.csv").writeText("id,x,y\n1,10.5,47.2\n")
        sshd = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            // Port 0 lets the system pick a free port, read back as sshd.port after start.
            port = 0
            // The host key is kept in hostkey.ser; the key-change test points its new server at
            // another file to get a different key.
            keyPairProvider = SimpleGeneratorHostKeyProvider(tmp.root.toPath().resolve("hostkey.ser"))
            // Only this user and password are accepted.
            setPasswordAuthenticator { user, password, _ -> user == "surveyor" && password == "secret" }
            subsystemFactories = listOf(SftpSubsystemFactory())
            // Roots the SFTP view at home, so /exports maps to the folder created above.
            fileSystemFactory = VirtualFileSystemFactory(home.toPath())
            start()
        }

        // the remote settings as the RemoteExport screen stores them; the app reads them through its map screen
        val activity = Robolectric.buildActivity(MapActivity::class.java).get()
        MapitApp.mapActivity = activity
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putString(activity.getString(R.string.ftpHost), "127.0.0.1")
            .putString(activity.getString(R.string.ftpPort), sshd.port.toString())
            .putString(activity.getString(R.string.ftpUsername), "surveyor")
            .putString(activity.getString(R.string.ftpPassword), "secret")
            .putString(activity.getString(R.string.serverPath), "/exports")
            .commit()
    }

    @After
    fun stopServer() {
        // The listener is cleared before disconnecting, so the disconnect callback does not reach
        // a finished test's listener.
        FtpManager.getInstance().setConnectionListener(null)
        FtpManager.getInstance().disconnect()
        SftpConnectionManager.getInstance().setListener(null)
        MapitApp.mapActivity = null
        // stop(true) stops the server immediately.
        sshd.stop(true)
    }

    /**
     * Connects with the stored settings and asserts whether the connection succeeded; false is
     * expected only when the host key no longer matches.
     */
    private fun connect(expected: Boolean = true) {
        // Stays null until a callback fires, and awaitOnMain waits for that.
        val connected = AtomicReference<Boolean>()
        FtpManager.getInstance(true).setConnectionListener(object : ConnectionListener {
            override fun onConnected() = connected.set(true)
            override fun onDisconnected(success: Boolean) = connected.set(false)
        })
        FtpManager.getInstance().connect()
        assertEquals(expected, awaitOnMain { connected.get() })
    }

    // the server's key is kept on the first connection and matches on the next; a server on that address with another key is refused
    @Test
    fun refusesAServerWhoseKeyChanged() {
        // Two rounds: the first keeps the key, the second shows that it matches, before the key
        // changes.
        connect()
        FtpManager.getInstance().disconnect()
        connect()
        FtpManager.getInstance().disconnect()
        // The port is saved so the new server listens where the stored settings point.
        val port = sshd.port
        sshd.stop(true)
        sshd = SshServer.setUpDefaultServer().apply {
            host = "127.0.0.1"
            this.port = port
            keyPairProvider = SimpleGeneratorHostKeyProvider(tmp.root.toPath().resolve("other-hostkey.ser"))
            // Any login is accepted, so a refusal can only come from the key check.
            setPasswordAuthenticator { _, _, _ -> true }
            start()
        }
        connect(expected = false)
    }

    @Test
    fun listsTheServerFolder() {
        connect()
        val names = ArrayList<String>()
        var complete = false
        // complete is checked with no waiting, so listFiles is expected to run its callbacks
        // before it returns.
        FtpManager.getInstance().listFiles(object : SftpListCallback {
            override fun onListed(entries: Vector<ChannelSftp.LsEntry>) { entries.forEach { names.add(it.filename) } }
            override fun onListFailed() {}
            override fun onListComplete() { complete = true }
        }, "/exports")
        assertTrue(complete)
        assertEquals(listOf("points.csv"), names)
    }

    @Test
    fun downloadsAFile() {
        connect()
        var downloaded: String? = null
        // The download reports through SftpConnectionManager's listener, not FtpManager's.
        SftpConnectionManager.getInstance().setListener(object : SftpConnectionManager.SftpListener {
            override fun onRemoteFilesListed(entries: Vector<ChannelSftp.LsEntry>?) {}
            // A null path is stored as "failed", so awaitOnMain stops waiting and the assertion
            // shows the failure.
            override fun onDownloadFinished(path: String?) { downloaded = path ?: "failed" }
        })
        val target = File(tmp.root, "downloaded.csv")
        FtpManager.getInstance(true).download("points.csv", target.path, null)
        assertEquals(target.path, awaitOnMain { downloaded })
        assertEquals("id,x,y\n1,10.5,47.2\n", target.readText())
    }

    @Test
    fun uploadsFiles() {
        val file = tmp.newFile("track.gpx").apply { writeText("<gpx/>") }
        val uploaded = AtomicReference<Boolean>()
        // No connect() here: the uploader is expected to open its own connection from the stored
        // settings.
        FileUploader(arrayListOf(file)).apply {
            setListener(object : FileUploader.UploadListener {
                override fun onUploadComplete(success: Boolean?) = uploaded.set(success)
            })
            startUpload()
        }
        // success is a nullable Boolean; awaitOnMain waits for it to be set, and assertTrue needs
        // it to be true.
        assertTrue(awaitOnMain { uploaded.get() })
        // The file lands in the exports folder named by serverPath.
        assertEquals("<gpx/>", File(exports, "track.gpx").readText())
    }
}
