/*
 * Drives DropboxHelper's list, download and upload calls against a loopback HTTPS server that
 * serves a temporary folder under /2/files/. Before each test the folder is seeded with one CSV,
 * the server is started and the helper is built on a set-up activity; after each test the server
 * is stopped. Every call reports through a callback that stores either its result or an exception
 * in an AtomicReference, and awaitOnMain waits for that value before the test checks it.
 */
package com.elnono.spatial.dropbox

import androidx.appcompat.app.AppCompatActivity
import com.dropbox.core.v2.files.FileMetadata
import com.dropbox.core.v2.files.ListFolderResult
import com.sun.net.httpserver.HttpsServer
import loopback.DropboxApiServer
import loopback.LoopbackHttps
import loopback.awaitOnMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.atomic.AtomicReference

// Dropbox list, download and upload through the app's Dropbox tasks and the Dropbox SDK,
// against the folder-backed API stand-in (stubs/loopback) reached as api/content.dropboxapi.com on 127.0.0.1
@RunWith(RobolectricTestRunner::class)
class DropboxTransferTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: HttpsServer
    private lateinit var dropbox: File
    private lateinit var helper: DropboxHelper

    @Before
    fun startServer() {
        dropbox = tmp.newFolder("dropbox")
        // Points.csv is the only entry, so the listing test expects just that name and the
        // download test can take entries[0].
        File(dropbox, "Points.csv").writeText("id,x,y\n1,10.5,47.2\n")
        // The server and the helper below are both given TOKEN, so the two sides share one token.
        server = LoopbackHttps.start("/2/files/" to DropboxApiServer(dropbox, TOKEN))
        helper = DropboxHelper(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get(), TOKEN)
    }

    @After
    fun stopServer() = server.stop(0)

    private fun list(): ListFolderResult {
        // Typed Any so one slot can carry either the listing or the error.
        val listed = AtomicReference<Any>()
        helper.listFolder("", object : ListFolderTask.ListFolderCallback {
            override fun onListed(result: ListFolderResult) = listed.set(result)
            // A null error still becomes an Exception, so the slot is filled on failure too.
            override fun onError(e: Exception?) = listed.set(e ?: Exception("no result"))
        }, false)
        // A listing is returned; anything else in the slot is rethrown, so the test fails with the
        // callback's own exception.
        return awaitOnMain { listed.get() }.let { it as? ListFolderResult ?: throw it as Exception }
    }

    @Test
    fun listsTheRootFolder() {
        assertEquals(listOf("Points.csv"), list().entries.map { it.name })
    }

    @Test
    fun downloadsAFile() {
        // The download takes the listed entry's FileMetadata, not a bare path.
        val listed = list().entries[0] as FileMetadata
        val target = File(tmp.root, "downloaded.csv")
        val downloaded = AtomicReference<Any>()
        helper.downloadFile(object : DownloadFileTask.DownloadCallback {
            override fun onDownloaded(result: File) = downloaded.set(result)
            override fun onError(e: Exception?) = downloaded.set(e ?: Exception("no result"))
        }, target, listed)
        // On success the callback hands back the target file itself, and its contents must match
        // the seeded CSV byte for byte.
        assertEquals(target, awaitOnMain { downloaded.get() })
        assertEquals("id,x,y\n1,10.5,47.2\n", target.readText())
    }

    @Test
    fun uploadsAFile() {
        val file = tmp.newFile("track.gpx").apply { writeText("<gpx/>") }
        val uploaded = AtomicReference<Any>()
        helper.uploadFile(file.path, "", object : UploadFileTask.UploadCallback {
            override fun onUploaded(result: FileMetadata) = uploaded.set(result)
            override fun onError(e: Exception?) = uploaded.set(e ?: Exception("no result"))
        })
        // Uploading into "" puts the file at the root, so its lower-cased path is /track.gpx and
        // its bytes appear in the served folder.
        assertEquals("/track.gpx", (awaitOnMain { uploaded.get() } as FileMetadata).pathLower)
        assertEquals("<gpx/>", File(dropbox, "track.gpx").readText())
    }

    private companion object {
        const val TOKEN = "loopback-dropbox-token"
    }
}
