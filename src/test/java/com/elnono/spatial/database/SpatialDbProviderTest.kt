/*
 * Exercises the spatial reference system table through the content resolver, with Robolectric
 * registering SpatialDbProvider under its authority before each test. One test reads rows back
 * with a projection and a selection. The other inserts a row, is refused a duplicate, renames the
 * row, deletes it by its new name and confirms that nothing is left.
 */
package com.elnono.spatial.database

import android.content.ContentValues
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// other apps and MapUtils read the spatial reference systems through the content provider
@RunWith(RobolectricTestRunner::class)
class SpatialDbProviderTest {
    /**
     * A getter, not a stored value, so each use asks the current application for its resolver.
     */
    private val resolver get() = RuntimeEnvironment.getApplication().contentResolver

    @Before
    fun provider() {
        // The authority must match the one SPATIAL_REF_URI carries, or the resolver finds no
        // provider for these calls.
        Robolectric.setupContentProvider(SpatialDbProvider::class.java, "com.elnono.spatial.database.SpatialDbProvider")
    }

    @Test
    fun queryReturnsTheSpatialReferenceSystems() {
        // The two-column projection makes index 0 auth_name and index 1 proj4text for the single
        // row with srid 4326.
        resolver.query(SpatialDbProvider.SPATIAL_REF_URI, arrayOf("auth_name", "proj4text"), "srid = ?", arrayOf("4326"), null)!!.use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("EPSG", it.getString(0))
            assertTrue(it.getString(1).contains("+proj=longlat"))
        }
        // With no selection the whole table comes back, which must hold at least two rows.
        resolver.query(SpatialDbProvider.SPATIAL_REF_URI, null, null, null, null)!!.use { assertTrue(it.count >= 2) }
    }

    @Test
    fun insertUpdateDeleteKeepTheTableConsistent() {
        val row = ContentValues().apply {
            put("srid", 2065); put("auth_name", "EPSG"); put("auth_srid", 2065)
            put("srtext", "PROJCS[\"S-JTSK / Krovak\"]"); put("proj4text", "+proj=krovak +ellps=bessel")
        }
        // The returned URI ends in the new row's srid, so its last segment reads "2065".
        assertEquals("2065", resolver.insert(SpatialDbProvider.SPATIAL_REF_URI, row)!!.lastPathSegment)
        // a second row under the same srid is refused, not added
        assertNull(resolver.insert(SpatialDbProvider.SPATIAL_REF_URI, row))

        val renamed = ContentValues().apply { put("auth_name", "LOCAL") }
        // Exactly one row matches srid 2065; the delete below can then find it only under the new
        // auth_name.
        assertEquals(1, resolver.update(SpatialDbProvider.SPATIAL_REF_URI, renamed, "srid = ?", arrayOf("2065")))
        assertEquals(1, resolver.delete(SpatialDbProvider.SPATIAL_REF_URI, "auth_name = ?", arrayOf("LOCAL")))
        resolver.query(SpatialDbProvider.SPATIAL_REF_URI, null, "srid = ?", arrayOf("2065"), null)!!.use { assertEquals(0, it.count) }
    }
}
