package com.elnono.spatial.gps

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.elnono.spatial.R
import com.elnono.spatial.gps.GpsTestSupport.activeLayer
import com.elnono.spatial.gps.GpsTestSupport.gpsLocation
import com.elnono.spatial.gps.GpsTestSupport.idleMain
import com.elnono.spatial.gps.GpsTestSupport.locationManager
import com.elnono.spatial.gps.GpsTestSupport.startMap
import com.elnono.spatial.utilities.PreferenceStore
import mil.nga.sf.GeometryType
import mil.nga.sf.Point
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// with averaging on in the Survey settings, Add point stores the position averaged over the fixes
// that arrive while the measuring dialog runs
@RunWith(RobolectricTestRunner::class)
class PositionAveragingTest {

    @Test
    fun addPointStoresTheAveragedPosition() {
        startMap().use { controller ->
            val activity = controller.get()
            val dao = activeLayer("wells", GeometryType.POINT, 0)
            PreferenceStore.putBooleanPref(R.string.isAveraging, true)
            PreferenceStore.putIntPref(R.string.averagingPointsNo, 10)
            PreferenceStore.putBooleanPref(R.string.use_min_accuracy, true)
            PreferenceStore.putIntPref(R.string.minAccuracyAllowed, 3)
            activity.findViewById<View>(R.id.gps_follow_on_off).performClick()
            idleMain()
            val lm = shadowOf(locationManager)
            lm.simulateLocation(gpsLocation(48.0, 17.0, 2f, time = 1000))
            idleMain()

            activity.findViewById<Toolbar>(R.id.maptoolbar).menu.performIdentifierAction(R.id.add_point, 0)
            lm.simulateLocation(gpsLocation(48.0002, 17.0004, 2f, time = 2000))
            // less accurate than the 3 m minimum: left out
            lm.simulateLocation(gpsLocation(49.0, 18.0, 8f, time = 2500))
            lm.simulateLocation(gpsLocation(48.0004, 17.0008, 2f, time = 3000))
            idleMain()
            // Cancel ends the measuring and hands over what was averaged so far
            activity.gpsManager!!.measureDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
            idleMain()

            dao.queryForAll().use { cursor ->
                assertEquals(1, cursor.count)
                cursor.moveToNext()
                val p = cursor.row.geometry.geometry as Point
                // each new fix weighs one half: (48 + 48.0002) / 2 = 48.0001, then (48.0001 + 48.0004) / 2
                assertEquals(48.00025, p.y, 1e-9)
                assertEquals(17.0005, p.x, 1e-9)
            }
        }
    }
}
