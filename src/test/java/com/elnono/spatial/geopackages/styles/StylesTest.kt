/*
 * Drives ManageStylesActivity through one style's life. A style is added in AddStyleFragment, then
 * edited from the contextual bar, and both are saved when the screen is left. The stored colours
 * are checked. The style is then deleted while another style is used by an attribute value.
 */
package com.elnono.spatial.geopackages.styles

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSetValue
import com.elnono.spatial.geo.models.Style
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.mapoverlays.OverlayTestCase
import com.elnono.spatial.widgets.colorpicker.ColorPickerDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// styles listed, added and edited with their colours, and deleted
@RunWith(RobolectricTestRunner::class)
class StylesTest : OverlayTestCase() {

    @Test
    fun styleAddedEditedAndDeleted() {
        // Both colours are ARGB ints with the top bit set, so they are negative;
        // 0xFF0000FF.toInt() is -16776961.
        val blue = 0xFF0000FF.toInt()
        val green = 0x8000FF00.toInt()
        val activity = Robolectric.buildActivity(ManageStylesActivity::class.java, Intent(app, ManageStylesActivity::class.java))
            .setup().get()
        activity.findViewById<View>(R.id.addStyle).performClick()
        idle()
        val add = fragment<AddStyleFragment>(activity)
        add.requireView().findViewById<EditText>(R.id.editStyleName).setText("Water")
        // what the colour picker hands back for the line colour
        add.onColorSelected(blue, ColorPickerDialog.STROKE_COLOR_TYPE)
        // Back saves the style; the asserts run after the looper is idled.
        activity.onBackPressed()
        idle()

        val stored = GeoPackageStore.getStyles().single()
        assertEquals("Water", stored.name)
        // The stored colour keeps the signed value: blue.toLong() is -16776961, not 4278190335.
        assertEquals(blue.toLong(), stored.colour)
        val list = activity.findViewById<ListView>(R.id.listview)
        assertEquals(1, list.adapter.count)

        shadowOf(list).performItemClick(0)
        clickActionItem(activity, R.id.edit)
        // The fragment shown for editing is found again by type, and the fill colour is handed to
        // it the same way.
        fragment<AddStyleFragment>(activity).onColorSelected(green, ColorPickerDialog.FILL_COLOR_TYPE)
        activity.onBackPressed()
        idle()
        assertEquals(green.toLong(), GeoPackageStore.getStyles().single().fillColour)

        // deleting the unused Water leaves the style of a value of the attribute set with Water's id
        GeoPackageStore.saveStyle(Style().apply { name = "Blue dots" })
        val dots = GeoPackageStore.getStyles().single { it.name == "Blue dots" }.id
        // The value's attributeSetId is Water's id and its styleId is the Blue dots style. Water's
        // delete must leave this value's styleId unchanged.
        val birch = GeoPackageStore.createValue(AttributeSetValue(attributeSetId = stored.id, value = "Birch", isDefault = false, styleId = dots))
        // Row 0 is Water; the asserts show Water is removed and Blue dots stays.
        shadowOf(activity.findViewById<ListView>(R.id.listview)).performItemClick(0)
        clickActionItem(activity, R.id.delete)
        assertEquals(listOf("Blue dots"), GeoPackageStore.getStyles().map { it.name })
        assertEquals(dots, GeoPackageStore.getAttributeSetValue(birch.id).styleId)
    }
}
