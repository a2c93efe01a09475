package com.elnono.spatial.config

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.preference.PreferenceActivity
import com.android.billingclient.api.SkuDetails
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapScreen
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.barcode.BarcodeCaptureActivity
import com.elnono.spatial.settings.ExternalGPSFragment
import com.elnono.spatial.settings.SettingsActivity
import com.elnono.spatial.utilities.AesCrypto
import com.elnono.spatial.utilities.Licensing.LicenceManager
import com.elnono.spatial.utilities.PreferenceStore
import me.dm7.barcodescanner.zbar.BarcodeFormat
import me.dm7.barcodescanner.zbar.Result
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

// billing started with the map; buying, restoring and licence activation leave the licence checks closed
@RunWith(RobolectricTestRunner::class)
class LicenceAndBillingTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun unlicensed() {
        MapitApp.mapActivity = Robolectric.buildActivity(MapActivity::class.java).get()
        Config.enabled = false
        // the billing helper an earlier test's screens made is gone, as in a new process
        MapitApp.layerCache = null
    }

    @After
    fun clear() {
        MapitApp.mapActivity = null
        MapitApp.layerCache = null
    }

    @Test
    fun buyingTheSubscriptionAnswersUnpaid() {
        // the map's start starts billing and restores purchases: there are none, the stored token goes
        MapScreen.putPref(R.string.l_info, "a stored token")
        MapScreen.start()
        assertEquals("", PreferenceStore.getStringPref(R.string.l_info, ""))
        // the store has offered the subscription; the offer of the External GNSS page, accepted
        MapitApp.layerCache!!.selectedSkuDetails = SkuDetails("{\"productId\":\"mapit_spatial_pro_subscription\",\"type\":\"subs\"}")
        val intent = Intent(app, SettingsActivity::class.java)
            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ExternalGPSFragment::class.java.name)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        settings.onChoice(15051981, 1)
        shadowOf(Looper.getMainLooper()).idle()

        // the store stand-in refused the purchase flow
        assertTrue(ShadowLog.getLogsForTag("BillingHelper").any { it.msg.startsWith("No billing store") })
        assertFalse(Config.enabled)
        assertEquals("", PreferenceStore.getStringPref(R.string.l_info, ""))
    }

    @Test
    fun licenceScannedFromAQrCodeIsRefused() {
        val token = AesCrypto.encryptString("licence_ok", "a guessed key")
        val scanner = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, Intent().putExtra("BARCODE_ACTION", 2)).setup()
        scanner.get().handleResult(Result(token, BarcodeFormat.QRCODE))
        assertTrue(scanner.get().isFinishing)
        scanner.pause().stop() // restarts the app
        assertEquals(token, PreferenceStore.getStringPref(R.string.l_info, ""))

        // the restarted app checks the stored licence (offline, so only the stored token counts)
        val network = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(network).clearAllNetworks()
        BillingHelper.factory.getOrCreate(app).startBilling()
        assertEquals(token, PreferenceStore.getStringPref(R.string.l_info, ""))
        assertFalse(Config.enabled)
    }

    @Test
    fun licenceRequestMailNamesTheChosenTypeAndDevice() {
        LicenceManager.setLicenceType(1)
        val mail = LicenceManager.createLicenceEmail(app)
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith(app.getString(R.string.L_licenceType_2a)))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Device ID: "))
        assertEquals(app.getString(R.string.contact_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }
}
