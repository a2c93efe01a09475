/*
 * Drives the Survey settings page: choosing a geoid model makes the page start DownloadService
 * with url and localPath extras, and the test then runs that service by hand against a local HTTPS
 * server. Setup checks the host mapping, puts one grid file on the server, prepares mounted
 * storage and the app folders with MapActivity set on MapitApp, and opens SettingsActivity on the
 * Survey fragment. stop undoes the server, the default TLS socket factory and the global activity.
 * The tests cover a good download, a file the server lacks, a model that cannot be chosen and a
 * body cut off mid-transfer.
 */
package com.elnono.spatial.utilities

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.preference.ListPreference
import android.preference.PreferenceActivity
import com.elnono.nativebridge.rtklib.constants.GeoidModel
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.settings.SettingsActivity
import com.elnono.spatial.settings.SurveySettingsFragment
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsServer
import loopback.GeoidGridServer
import loopback.LoopbackHttps
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.IOException
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

// choosing a geoid model on the Survey page downloads its grid from the geoid server (the stand-in
// on this machine, reached by the host name the page builds the address from) into the resources folder
@RunWith(RobolectricTestRunner::class)
class GeoidDownloadTest {
    @get:Rule
    val temp = TemporaryFolder()

    /**
     * 5000 bytes that vary along their length, so a truncated or shifted copy does not compare
     * equal; the broken-download test sends only the first 2000.
     */
    private val grid = ByteArray(5000) { (it * 7).toByte() }
    private lateinit var server: HttpsServer
    private lateinit var defaultTls: SSLSocketFactory
    private lateinit var page: SurveySettingsFragment

    @Before
    fun startServerAndOpenSurveyPage() {
        // Fails fast with this message before any file or server is made, since the page builds
        // its address from this host name.
        check(InetAddress.getByName("geodata.example").isLoopbackAddress) {
            "host names are not mapped: run the tests with -Djdk.net.hosts.file=src/test/resources/loopback/hosts"
        }
        // The name must match the last part of the URL the page builds, as checked in
        // chosenModelsGridIsDownloadedIntoTheResourcesFolder.
        File(temp.root, "RAF09_M15x20.geoid").writeBytes(grid)
        server = startServer(temp.root)

        // the map screen is open under the settings and has made the app's folders on the mounted storage
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // The activity is only built, not set up, so none of its lifecycle runs; it must be set
        // before createAppDirectories.
        MapitApp.mapActivity = Robolectric.buildActivity(MapActivity::class.java).get()
        MapUtils.createAppDirectories()
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)
            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SurveySettingsFragment::class.java.name)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // Idling lets the fragment transaction commit; first() throws if the Survey fragment is
        // still missing.
        shadowOf(Looper.getMainLooper()).idle()
        page = activity.fragmentManager.fragments.filterIsInstance<SurveySettingsFragment>().first()
    }

    @After
    fun stop() {
        server.stop(0)
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        MapitApp.mapActivity = null
    }

    private fun startServer(folder: File): HttpsServer {
        // LoopbackHttps.start replaces the JVM-wide default HTTPS socket factory, so the earlier
        // one is saved here and restored in stop.
        defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        return LoopbackHttps.start("/download/geoid/" to GeoidGridServer(folder))
    }

    private fun choose(model: GeoidModel): Intent? {
        // Clearing the recorded starts means nextStartedService returns only the start this choice
        // causes, or null when it starts none.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
        (page.findPreference(page.getString(R.string.geoid_model)) as ListPreference).value = model.name
        return shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    }

    private fun runDownload(intent: Intent) {
        // Only create() runs; onHandleIntent is not public, so it is called by reflection and the
        // download runs on the test thread, not on a worker thread.
        val service = Robolectric.buildService(DownloadService::class.java, intent).create().get()
        DownloadService::class.java.getDeclaredMethod("onHandleIntent", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
        // Delivers work posted to the main thread, such as closing the progress dialog and showing
        // the toast.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun chosenModelsGridIsDownloadedIntoTheResourcesFolder() {
        val intent = choose(GeoidModel.RAF09_M15x20)!!
        assertEquals("https://geodata.example/download/geoid/RAF09_M15x20.geoid", intent.getStringExtra("url"))
        runDownload(intent)

        val local = File(intent.getStringExtra("localPath")!!)
        // Only the end of the path is checked, so the test does not depend on where the storage
        // root lies.
        assertTrue(local.path.endsWith(MapitApp.accessors.resourcesDir + "/RAF09_M15x20.geoid"))
        assertArrayEquals(grid, local.readBytes())
        // The progress dialog must be closed after a successful download too.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun gridsThatCannotBeHadLeaveNoFile() {
        // not on the server: nothing is written and the progress dialog still closes
        val intent = choose(GeoidModel.HT2)!!
        runDownload(intent)
        // HT2 has no file in the server folder, so the request fails and no local file may remain.
        assertFalse(File(intent.getStringExtra("localPath")!!).exists())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // never downloaded: without its file the choice falls back to the embedded model
        assertNull(choose(GeoidModel.EGM2008_M25))
        // Both the stored preference and the accessor must now read EMBEDDED.
        assertEquals(GeoidModel.EMBEDDED.name, PreferenceStore.getStringPref(R.string.geoid_model, ""))
        assertEquals(GeoidModel.EMBEDDED, MapitApp.accessors.geoidModel)
    }

    // a download cut off part-way leaves no file behind and tells the user it failed
    @Test
    fun brokenDownloadLeavesNoFileAndShowsAnError() {
        // The replacement binds the same port 443, so the first server is stopped before it
        // starts.
        server.stop(0)
        // start again replaces the default socket factory, but defaultTls still holds the one
        // saved before the first server, so stop restores the original.
        server = LoopbackHttps.start("/download/geoid/" to HttpHandler { exchange ->
            // a chunked body: the JDK client only notices a cut-off when the closing chunk is missing
            exchange.sendResponseHeaders(200, 0)
            // flush sends the first 2000 bytes, so the client is already reading when the exchange
            // breaks.
            exchange.responseBody.apply { write(grid, 0, 2000); flush() }
            // The exception leaves the handler before the body is closed, so the closing chunk is
            // never sent.
            throw IOException("connection cut")
        })
        val intent = choose(GeoidModel.RAF09_M15x20)!!
        runDownload(intent)
        assertFalse(File(intent.getStringExtra("localPath")!!).exists())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Compared as a literal, unlike the connection error in TileProviderRulesTest, which is
        // read from the string resource.
        assertEquals("Connect error", ShadowToast.getTextOfLatestToast())
    }
}
