/*
 * Opens SettingsActivity on one preference fragment per test and changes preferences as the UI
 * would. It then checks that the value reached MapitApp fields, the preference store, dependent
 * preferences or the map's coordinate readout. Before each test a MapActivity is set as
 * MapitApp.mapActivity and Config.enabled is switched off; clear drops the activity afterwards.
 * Tests that change the global srid restore it themselves. Several tests expect the lite,
 * unlicensed behaviour: NTRIP hidden, geoid correction refused and a ConfirmDialog shown.
 */
package com.elnono.spatial.settings

import android.app.Fragment
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.preference.EditTextPreference
import android.preference.ListPreference
import android.preference.PreferenceActivity
import android.preference.PreferenceFragment
import android.preference.SwitchPreference
import android.widget.TextView
import com.dropbox.core.android.AuthActivity
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.Config
import com.elnono.spatial.config.ConfirmDialog
import com.elnono.spatial.gps.GpsTestSupport
import com.elnono.spatial.utilities.PreferenceStore
import com.elnono.spatial.widgets.SeekBarPreference
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// SettingsActivity opens each page; a value changed on the page reaches the code that reads it
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {

    @Before
    fun mapScreen() {
        // settings are opened from the map screen, whose context the preference store reads through
        MapitApp.mapActivity = Robolectric.buildActivity(MapActivity::class.java).get()
        Config.enabled = false
    }

    @After
    fun clear() {
        MapitApp.mapActivity = null
    }

    /**
     * Names the page in EXTRA_SHOW_FRAGMENT and sets EXTRA_NO_HEADERS so no header list is shown.
     * It idles the main looper so the fragment is attached, then returns the first fragment of the
     * requested class; first throws if there is none.
     */
    private fun <T : Fragment> open(page: Class<T>): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)
            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.name)
            .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return page.cast(activity.fragmentManager.fragments.first { page.isInstance(it) })
    }

    /**
     * Keys are string resources, so the id is resolved to its string before lookup; the result is
     * null when the page lacks that preference.
     */
    private fun PreferenceFragment.pref(key: Int) = findPreference(getString(key))

    @Test
    fun generalPageShowsTheChosenMapStyle() {
        // the map styles are the style files in the app's styles folder
        File(Environment.getExternalStorageDirectory(), MapitApp.stylesFolder).apply { mkdirs() }
            .resolve("gstyle-night.json").writeText("[]")
        val page = open(GeneralSettingsFragment::class.java)
        val styles = page.pref(R.string.gstyle) as ListPreference
        assertEquals("gstyle-night.json", styles.entryValues.single())
        styles.value = "gstyle-night.json"
        // The summary is derived from the chosen file and is expected to end in "Night".
        assertTrue(styles.summary.toString().endsWith("Night"))
    }

    @Test
    fun unitsPageSetsTheCoordinateSystemTheAppUses() {
        val page = open(UnitsSettingsFragment::class.java)
        (page.pref(R.string.pref_spatial_reference) as ListPreference).value = "3857"
        // The global code changes as soon as the value is set, without leaving the page.
        assertEquals(3857L, MapitApp.crsCode)

        // the custom entry: the code typed below it is the one in use
        (page.pref(R.string.pref_spatial_reference) as ListPreference).value = (Int.MAX_VALUE - 1).toString()
        val custom = page.pref(R.string.customEPSGCode) as EditTextPreference
        // The custom code field is enabled once the custom entry is chosen.
        assertTrue(custom.isEnabled)
        custom.text = "32633"
        assertEquals(32633L, MapitApp.crsCode)
    }

    @Test
    fun unitsListOffersTheDisplayFormatsTheMapShows() {
        val list = open(UnitsSettingsFragment::class.java).pref(R.string.pref_spatial_reference) as ListPreference
        GpsTestSupport.startMap().use { map ->
            for ((entry, shown) in listOf("DMS" to "48° 08' 54.960'' N", "MGRS" to "33UXP")) {
                // chosen in the list, then back on the map
                list.value = list.entryValues[list.entries.indexOfFirst { it.contains(entry) }].toString()
                // The map activity is paused and resumed after the change; only then is the camera
                // moved and the readout compared.
                map.pause().resume().get().googleMap!!.moveCamera(CameraUpdateFactory.newLatLng(LatLng(48.1486, 17.1077)))
                GpsTestSupport.idleMain()
                val coords = map.get().findViewById<TextView>(R.id.tv_cords).text.toString()
                // Only the prefix is checked. For DMS, 48.1486 gives 0.1486 × 60 = 8.916', and
                // 0.916 × 60 = 54.96". For MGRS only the zone and 100 km square are checked.
                assertTrue(coords, coords.startsWith(shown))
            }
        }
        // Restores the global srid that the list changed, since this class has no reset for it.
        MapitApp.srid = 4326L
    }

    @Test
    fun externalGnssPageHidesNtripAndOffersTheSubscriptionWhenUnlicensed() {
        val page = open(ExternalGPSFragment::class.java)
        // What follows depends on the lite-version flag being set.
        assertTrue(MapitApp.isLiteVersion)
        assertNull(page.pref(R.string.mapitNTRIPClient))
        // The subscription offer is a ConfirmDialog added to the activity's fragment manager.
        assertTrue(page.activity.fragmentManager.fragments.any { it is ConfirmDialog })
    }

    @Test
    fun surveyPageSettingsReachTheirReaders() {
        val page = open(SurveySettingsFragment::class.java)
        (page.pref(R.string.use_min_accuracy) as SwitchPreference).isChecked = true
        // Switching on the minimum-accuracy check sets the global flag and enables the
        // minimum-accuracy value.
        assertTrue(MapitApp.targetAccuracyEnabled)
        assertTrue(page.pref(R.string.minAccuracyAllowed).isEnabled)

        (page.pref(R.string.antennaHeight) as EditTextPreference).text = "2.05"
        assertTrue(page.pref(R.string.antennaHeight).title.contains("2.05"))
    }

    @Test
    fun geoidHeightCorrectionStaysOffWithoutLicence() {
        val page = open(SurveySettingsFragment::class.java)
        val correction = page.pref(R.string.geoidHighCorrection) as SwitchPreference
        correction.isChecked = true
        // Lets pending main-looper work run before the switch state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(correction.isChecked)
        // With a default of true, this passes only if false is actually stored.
        assertFalse(PreferenceStore.getBooleanPref(R.string.geoidHighCorrection, true))
        assertTrue(page.fragmentManager.fragments.any { it is ConfirmDialog })
    }

    @Test
    fun miscellaneousPageSetsTheTrackIntervalTheRecorderReads() {
        val page = open(MiscellaneousSettingsFragment::class.java)
        (page.pref(R.string.trackSaveInterval) as SeekBarPreference).value = 15
        // The default of 2 differs from 15, so the check fails if nothing was stored.
        assertEquals(15, PreferenceStore.getIntPref(R.string.trackSaveInterval, 2))

        (page.pref(R.string.showTrackRecording) as SwitchPreference).isChecked = false
        // The interval preference depends on track recording and is disabled once recording is
        // turned off.
        assertFalse(page.pref(R.string.trackSaveInterval).isEnabled)
    }

    @Test
    fun remoteExportPageSetsTheFtpHostTheTransfersRead() {
        val page = open(RemoteExport::class.java)
        (page.pref(R.string.ftpHost) as EditTextPreference).text = "ftp.survey.example"
        // The empty default makes sure the stored host is what gets read.
        assertEquals("ftp.survey.example", PreferenceStore.getStringPref(R.string.ftpHost, ""))
    }

    @Test
    fun cloudPageTellsWhetherABingKeyWasValidated() {
        val page = open(CloudSettingsFragment::class.java)
        assertEquals(page.getString(R.string.txt_bingnokey), page.pref(R.string.BingMapKey).summary)
        PreferenceStore.putStringPref(R.string.ValidBingMapKey, "a-bing-key")
        // The summary is checked on a newly opened page after the validated key has been stored.
        assertEquals(page.getString(R.string.txt_bingkeyok), open(CloudSettingsFragment::class.java).pref(R.string.BingMapKey).summary)
    }

    // Connect starts the Dropbox SDK's sign-in for the scheme the manifest registers
    @Test
    fun cloudPageDropboxConnectStartsTheSdkSignIn() {
        val page = open(CloudSettingsFragment::class.java)
        val dropbox = page.findPreference("dropbox")
        // Calls the click listener directly; the next started activity must be the Dropbox SDK's
        // AuthActivity.
        dropbox.onPreferenceClickListener.onPreferenceClick(dropbox)
        assertEquals(AuthActivity::class.java.name, shadowOf(page.activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aboutAndCreditsPagesOpenWithoutLicenceMaintenance() {
        val about = open(AboutFragment::class.java)
        assertNotNull(about.pref(R.string.pref_aboutMappad))
        // The licence item is looked up by its literal key and must be absent.
        assertNull(about.findPreference("licenceMaintenance"))
        assertNotNull(open(CreditsFragment::class.java).preferenceScreen)
    }
}
