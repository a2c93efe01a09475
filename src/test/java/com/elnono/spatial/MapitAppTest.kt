package com.elnono.spatial

import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// the application named in the manifest starts and sets up its directories, settings and icon font
@RunWith(RobolectricTestRunner::class)
class MapitAppTest {

    @Test
    fun startSetsUpDirectoriesSettingsAndIconFont() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MapitApp)

        assertEquals("/Mapit-Spatial", MapitApp.appDirectory)
        assertEquals("/Mapit-Spatial/Temp", MapitApp.tempDir)
        assertEquals("/Mapit-Spatial/Geopackages", MapitApp.geopackagesDir)
        assertEquals("ElnoNo", MapitApp.googleDriveFolder)
        assertNotNull(MapitApp.mapSettings)
        assertEquals(app.resources, MapitApp.appResources)
        // throws when no icon font module was installed for the glyph
        assertNotNull(IconDrawable(app, FontAwesomeIcons.fa_map_marker))
    }
}
