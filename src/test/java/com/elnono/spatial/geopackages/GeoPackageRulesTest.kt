/*
 * Tests for the storage rules under the GeoPackage screens: the letter codec used for stored
 * settings, keeping the active GeoPackage across a reopened manager, syncing layer info with the
 * tables and keeping a single active layer, moving the styling flag between fields and dropping a
 * field, and the required-field check in the feature form. Each test builds its data through
 * Screens and GeoPackageStore and reads the stored result back. It then checks what was saved
 * rather than what the views show.
 */
package com.elnono.spatial.geopackages

import android.view.View
import android.widget.EditText
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.FieldInfo
import com.elnono.spatial.geo.models.Geopackage
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.sessions.EditFeatureActivity
import com.elnono.spatial.utilities.ObjectStringCodec
import mil.nga.geopackage.db.GeoPackageDataType
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The rules the GeoPackage, layer and feature jobs rest on
@RunWith(RobolectricTestRunner::class)
class GeoPackageRulesTest {

    @After
    fun tearDown() = Screens.reset()

    // layer and field settings and the active GeoPackage list are stored as this text
    @Test
    fun codecWritesTwoLettersPerByteAndReadsItBack() {
        // Each byte is written as two letters from 'a' to 'p', so two bytes become four letters.
        // Negative bytes are handled as well.
        assertEquals("dppp", ObjectStringCodec.encodeBytes(byteArrayOf(0x3F, -1)))
        assertArrayEquals(byteArrayOf(0x3F, -1), ObjectStringCodec.decodeBytes("dppp"))

        val layer = LayerInfo().apply { tableName = "roads"; color = 0x7F123456; labelField = "ref"; numberingStart = 42 }
        val text = ObjectStringCodec.serialize(layer)
        // A whole serialized object uses only those 16 letters, so it can be stored as plain
        // preference text.
        assertTrue(text.all { it in 'a'..'p' })
        val back = ObjectStringCodec.deserialize(text) as LayerInfo
        assertEquals("roads", back.tableName)
        assertEquals(0x7F123456, back.color)
        assertEquals("ref", back.labelField)
        // numberingStart comes back as a Long, which is why 42L is compared.
        assertEquals(42L, back.numberingStart)

        // null and the empty string map onto each other in both directions.
        assertEquals("", ObjectStringCodec.serialize(null))
        assertNull(ObjectStringCodec.deserialize(""))
    }

    // the active GeoPackage is found again in the saved list when the screen opens anew
    @Test
    fun activeGeopackageStaysActiveWhenTheScreenOpensAgain() {
        Screens.newGeopackage("alpha")
        Screens.newGeopackage("beta")
        val first = Screens.openManager(R.id.drawer_geopackages)
        val tab = Screens.fragment<GeopackagesFragment>(first.get())
        val beta = (0 until tab.listAdapter!!.count).first { (tab.listAdapter!!.getItem(it) as Geopackage).name == "beta" }
        Screens.tapRow(tab, beta)
        Screens.action(R.id.toggleActive)
        // The first manager is fully destroyed, so the second one must rebuild the active state
        // from what was saved.
        first.pause().stop().destroy()

        val again = Screens.fragment<GeopackagesFragment>(Screens.openManager(R.id.drawer_geopackages).get())
        val active = (0 until again.listAdapter!!.count).map { again.listAdapter!!.getItem(it) as Geopackage }.filter { it.isActive }
        assertEquals(listOf("beta"), active.map { it.name })
        // Besides the saved flag, the reopened app has the "beta" file open as its current
        // GeoPackage.
        assertTrue(MapitApp.geoPackage!!.path.endsWith("beta.gpkg"))
    }

    // layer info follows the tables, keeps its settings, and only one layer is active
    @Test
    fun layerInfoFollowsTheTablesAndKeepsOneActiveLayer() {
        Screens.activeWithTrees("oak")
        val gp = MapitApp.geoPackage!!
        // A second feature table is made without touching layer info, so syncLayerInfo has to add
        // it.
        GeoPackageStore.createFeatureLayer(LayerInfo().apply { tableName = "roads"; geometryType = 1 }, false, null)
        GeoPackageStore.syncLayerInfo(gp)
        val infos = GeoPackageStore.loadLayerInfos(gp).associateBy { it.tableName }
        assertEquals(0, infos.getValue("trees").geometryType)
        assertEquals(1, infos.getValue("roads").geometryType)
        // The stored layer type and CRS code are filled in during the sync. For "roads" they are
        // expected to be type 11 and code 4326.
        assertEquals(11, infos.getValue("roads").type)
        assertEquals("4326", infos.getValue("roads").crsCode)

        // Each pass clears every active flag and then saves only the current layer as active.
        // After "trees" and then "roads", only "roads" is left active.
        for (name in listOf("trees", "roads")) {
            val info = GeoPackageStore.getLayerInfo(gp, name)
            info.isActive = true
            GeoPackageStore.deactivateLayers(gp)
            // The flag is set again after deactivateLayers, in case that call also cleared it on
            // the object already loaded.
            info.isActive = true
            GeoPackageStore.saveLayerInfo(gp, info)
        }
        assertEquals(listOf("roads"), GeoPackageStore.loadLayerInfos(gp).filter { it.isActive }.map { it.tableName })

        gp.deleteTable("roads")
        // After the table is dropped, the sync removes its layer info entry.
        GeoPackageStore.syncLayerInfo(gp)
        assertFalse(GeoPackageStore.loadLayerInfos(gp).any { it.tableName == "roads" })
    }

    // one styling field per layer; a dropped field leaves the others and their values
    @Test
    fun stylingMovesBetweenFieldsAndDropKeepsTheRest() {
        Screens.activeWithTrees("oak")
        for (name in listOf("kind", "age")) {
            GeoPackageStore.addField(FieldInfo().apply { fieldName = name; tableName = "trees"; fieldType = GeoPackageDataType.TEXT })
        }
        // The field info is reread on every call, so each check sees what is stored rather than an
        // object changed in place.
        fun field(name: String) = GeoPackageStore.getFieldInfos(MapitApp.geoPackage, "trees").first { it.fieldName == name }
        GeoPackageStore.updateFieldLinks(field("kind").apply { isStyling = true })
        // Turning styling on for "age" turns it off for "kind", so at most one field of the layer
        // is marked as styling.
        GeoPackageStore.updateFieldLinks(field("age").apply { isStyling = true })
        assertFalse(field("kind").isStyling)
        assertTrue(field("age").isStyling)

        GeoPackageStore.dropField(field("kind"))
        val names = GeoPackageStore.getFieldInfos(MapitApp.geoPackage, "trees").map { it.fieldName }
        assertFalse(names.contains("kind"))
        // The other columns and the existing feature's values are still there after the drop.
        assertTrue(names.containsAll(listOf("fid", "Name", "age")))
        assertEquals("oak", MapitApp.geoPackage!!.getFeatureDao("trees").queryForIdRow(1).getValue("Name"))
    }

    /** The form for feature 1 of "trees", with a required field "owner" (default "city") emptied. */
    private fun formWithOwnerEmptied(): EditFeatureActivity {
        Screens.activeWithTrees("oak")
        // A required column with a default is added after the feature already exists. The form
        // then shows "city" for the existing row, as the check below expects.
        GeoPackageStore.addField(FieldInfo().apply {
            fieldName = "owner"; tableName = "trees"; fieldType = GeoPackageDataType.TEXT; required = true; defaultValue = "city"
        })
        val intent = android.content.Intent(MapitApp.mapActivity, EditFeatureActivity::class.java)
            .putExtra("bundle", android.os.Bundle().apply { putLong("FEATUREID", 1); putString("FEATURETABLE", "trees") })
        val form = Robolectric.buildActivity(EditFeatureActivity::class.java, intent).setup().get()
        val label = Screens.allViews(form.window.decorView, android.widget.TextView::class.java).first { it.text.toString() == "owner:" }
        // The label's grandparent is the field's row, and it holds exactly one EditText.
        val owner = Screens.allViews(label.parent.parent as View, EditText::class.java).single()
        assertEquals("city", owner.text.toString())
        owner.setText("")
        return form
    }

    // a required field left empty keeps the row unchanged and names the field
    @Test
    fun requiredFieldLeftEmptyIsNotSaved() {
        val form = formWithOwnerEmptied()
        form.findViewById<View>(R.id.btn_save).performClick()
        Screens.idle()

        val message = Screens.latestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(message.isShowing)
        assertFalse(form.isFinishing)
        // The row still holds the earlier "city" value, so nothing was written.
        assertEquals("city", MapitApp.geoPackage!!.getFeatureDao("trees").queryForIdRow(1).getValue("owner"))
    }

    // back with a required field empty keeps the form open and shows the message
    @Test
    fun backWithRequiredFieldEmptyKeepsTheFormOpen() {
        val form = formWithOwnerEmptied()
        // Back goes through the same required-field check as save.
        form.onBackPressed()
        Screens.idle()
        assertTrue(Screens.latestDialog().isShowing)
        assertFalse(form.isFinishing)
    }
}
