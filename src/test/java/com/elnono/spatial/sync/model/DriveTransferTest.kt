/*
 * Tests listing, download and upload through the Drive helper against an HTTPS server on the
 * loopback address that serves a temporary folder as the Drive file tree. startServer runs before
 * each test: it seeds the app folder with points.csv, signs in an account that holds the same
 * token given to DriveApiServer, and builds the helper through DriveAuthHelper. stopServer clears
 * the signed-in account and the shared helper, so no state carries into the next test.
 */
package com.elnono.spatial.sync.model

import androidx.appcompat.app.AppCompatActivity
import com.elnono.spatial.MapitApp
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.sun.net.httpserver.HttpsServer
import loopback.DriveApiServer
import loopback.LoopbackHttps
import loopback.awaitTask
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

// Google Drive list, download and upload through DriveAuthHelper/DriveServiceHelper and the
// Drive v3 client, against the folder-backed Drive stand-in (stubs/loopback) reached as www.googleapis.com on 127.0.0.1
@RunWith(RobolectricTestRunner::class)
class DriveTransferTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var server: HttpsServer
    private lateinit var drive: File
    private lateinit var helper: DriveServiceHelper

    @Before
    fun startServer() {
        drive = tmp.newFolder("drive")
        File(drive, MapitApp.googleDriveFolder).mkdir()
        // downloadsAFile asserts this exact text, so the two strings must change together.
        File(drive, MapitApp.googleDriveFolder + "/points.csv").writeText("id,x,y\n1,10.5,47.2\n")
        val api = DriveApiServer(drive, TOKEN)
        // One handler instance serves both the metadata path and the upload path, so uploads and
        // listings work on the same drive folder.
        server = LoopbackHttps.start("/drive/v3/files" to api, "/upload/drive/v3/files" to api)

        GoogleSignIn.setSignedInAccount(GoogleSignInAccount("surveyor@example.org", TOKEN))
        DriveAuthHelper().initDriveService(Robolectric.buildActivity(AppCompatActivity::class.java).setup().get())
        // initDriveService is expected to fill the static MapitApp.driveServiceHelper; the !!
        // fails setup at once if it did not.
        helper = MapitApp.driveServiceHelper!!
    }

    @After
    fun stopServer() {
        GoogleSignIn.setSignedInAccount(null)
        // The helper is static, so it is reset here and each test gets one built from its own
        // server.
        MapitApp.driveServiceHelper = null
        server.stop(0)
    }

    /**
     * single() fails the test on zero or several matches; the title of the one match is what
     * queryFiles, findRecord and downloadFile take as their folder or file argument.
     */
    private fun folderId() = awaitTask(helper.searchFolder(MapitApp.googleDriveFolder)).single().title!!

    @Test
    fun listsTheAppFolder() {
        val files = awaitTask(helper.queryFiles(folderId()))
        assertEquals(listOf("points.csv"), files.map { it.url })
    }

    @Test
    fun downloadsAFile() {
        val record = awaitTask(helper.findRecord("points.csv", folderId()))
        val target = File(tmp.root, "downloaded.csv")
        awaitTask(helper.downloadFile(target, record.title))
        assertEquals("id,x,y\n1,10.5,47.2\n", target.readText())
    }

    @Test
    fun uploadsAFile() {
        val folder = awaitTask(helper.createFolder("exports", null))
        val file = tmp.newFile("track.gpx").apply { writeText("<gpx/>") }
        val record = awaitTask(helper.createRecord(file, "application/gpx+xml", folder.title))
        assertEquals("track.gpx", record.url)
        // Reads the file straight from disk, so createFolder("exports", null) must put the folder
        // at the top of the drive folder.
        assertEquals("<gpx/>", File(drive, "exports/track.gpx").readText())
    }

    private companion object {
        const val TOKEN = "loopback-drive-token"
    }
}
