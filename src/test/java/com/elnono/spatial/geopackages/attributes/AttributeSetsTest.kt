/*
 * Checks attribute sets, their fields and the fields' values as they are stored in the active
 * GeoPackage. The tests drive ManageAttributesActivity, ManageFieldsActivity and
 * AddEditFieldActivity with real clicks, dialogs and contextual bar items. Sets and fields that
 * only serve as setup are written straight through GeoPackageStore, and results are read back from
 * it. Looper idling, fragment lookup and dialog confirmation come from OverlayTestCase.
 */
package com.elnono.spatial.geopackages.attributes

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geo.models.Style
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.mapoverlays.OverlayTestCase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// attribute sets, their fields and values, as stored in the active GeoPackage
@RunWith(RobolectricTestRunner::class)
class AttributeSetsTest : OverlayTestCase() {

    /**
     * Stores the set through GeoPackageStore, skipping the dialog, and returns it with its id.
     */
    private fun newSet() = GeoPackageStore.createAttributeSet(AttributeSet(name = "Trees", description = "Street trees"))

    /**
     * Builds the field screen from three extras. The tests pass field id -1 with MODE 0 for a new
     * field, and a stored field's id with MODE 1 to edit it.
     */
    private fun fieldScreen(setId: Long, fieldId: Long, mode: Int) = Robolectric.buildActivity(AddEditFieldActivity::class.java,
        Intent(app, AddEditFieldActivity::class.java).putExtras(Bundle().apply {
            putLong("attributesetid", setId); putLong("fieldid", fieldId); putInt("MODE", mode)
        })).setup().get()

    /** Adds a value through the add button and AttributeValueDialog. */
    private fun addValue(screen: AddEditFieldActivity, text: String) {
        screen.findViewById<View>(R.id.add).performClick()
        idle()
        // The value dialog is found by fragment type; requireDialog throws if the add button
        // showed nothing.
        val dialog = fragment<AttributeValueDialog>(screen).requireDialog()
        dialog.findViewById<EditText>(R.id.value).setText(text)
        confirm(dialog)
    }

    // a set is added from the dialog and listed, opened for editing, and deleted only when it has no fields
    @Test
    fun setAddedOpenedAndDeletedOnlyWhenEmpty() {
        val activity = Robolectric.buildActivity(ManageAttributesActivity::class.java,
            Intent(app, ManageAttributesActivity::class.java)).setup().get()
        activity.findViewById<View>(R.id.addAttributeSet).performClick()
        idle()
        val dialog = fragment<AddAttributeSetFragment>(activity).requireDialog()
        dialog.findViewById<EditText>(R.id.name).setText("Trees")
        dialog.findViewById<EditText>(R.id.desc).setText("Street trees")
        confirm(dialog)

        // single() also checks that the dialog stored exactly one set.
        val set = GeoPackageStore.getAttributeSets().single()
        assertEquals("Street trees", set.description)
        val list = activity.findViewById<ListView>(R.id.listview)
        assertEquals(1, list.adapter.count)

        // Tapping the row opens the contextual bar whose items clickActionItem picks.
        shadowOf(list).performItemClick(0)
        clickActionItem(activity, R.id.edit)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(ManageFieldsActivity::class.java.name, opened.component!!.className)
        // The default -1 makes a missing extra fail the comparison.
        assertEquals(set.id, opened.getLongExtra("attributesetid", -1))

        // A field is added straight to the store, so the next delete meets a set that is not
        // empty.
        val field = GeoPackageStore.createField(AttributeSetField(-1, set.id, "species", "TEXT"))
        shadowOf(list).performItemClick(0)
        clickActionItem(activity, R.id.delete)
        // The delete is refused while the field exists, so the one set is still there.
        assertEquals(1, GeoPackageStore.getAttributeSets().size)

        // Once the field is gone, the same delete removes the set.
        GeoPackageStore.deleteField(field.id)
        shadowOf(activity.findViewById<ListView>(R.id.listview)).performItemClick(0)
        clickActionItem(activity, R.id.delete)
        assertTrue(GeoPackageStore.getAttributeSets().isEmpty())
    }

    // the set's name and description are saved on leaving; a field is made a styling field and an unused one deleted
    @Test
    fun setRenamedFieldStyledAndUnusedFieldDeleted() {
        val set = newSet()
        val field = GeoPackageStore.createField(AttributeSetField(-1, set.id, "species", "TEXT"))
        // MODE 1 with an existing set id opens the screen on that set, and the name box is filled
        // from it.
        val activity = Robolectric.buildActivity(ManageFieldsActivity::class.java,
            Intent(app, ManageFieldsActivity::class.java).putExtras(Bundle().apply { putLong("attributesetid", set.id); putInt("MODE", 1) }))
            .setup().get()
        assertEquals("Trees", activity.findViewById<EditText>(R.id.name).text.toString())
        val list = activity.findViewById<ListView>(R.id.listview)
        assertEquals(1, list.adapter.count)

        shadowOf(list).performItemClick(0)
        // The styledField item stores the flag on the field, which is read back by id.
        clickActionItem(activity, R.id.styledField)
        assertTrue(GeoPackageStore.getAttributeSetField(field.id).isStylingField)

        // The field has no values, so the delete succeeds and the set has no fields left.
        shadowOf(activity.findViewById<ListView>(R.id.listview)).performItemClick(0)
        clickActionItem(activity, R.id.delete)
        assertTrue(GeoPackageStore.getAttributeSetFields(set.id).isEmpty())

        activity.findViewById<EditText>(R.id.name).setText("Park trees")
        // Leaving the screen is what saves the edited name; it is read back by the set's id.
        activity.onBackPressed()
        assertEquals("Park trees", GeoPackageStore.getAttributeSet(set.id).name)
    }

    // a new field gets its name, type and a value that is made the default
    @Test
    fun fieldAddedWithTypeValueAndDefault() {
        val set = newSet()
        val screen = fieldScreen(set.id, -1, 0)
        screen.findViewById<EditText>(R.id.name).setText("height")
        // Position 1 of the type spinner is stored as "MEDIUM INTEGER", as the assert below shows.
        screen.findViewById<Spinner>(R.id.fieldDataType).setSelection(1)
        // Moves the main looper clock on by 100 ms so that the spinner's posted selection runs
        // before a value is added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        addValue(screen, "12")
        val values = screen.findViewById<ListView>(R.id.listview)
        assertEquals(1, values.adapter.count)

        shadowOf(values).performItemClick(0)
        clickActionItem(screen, R.id.setAsDefault)
        // Leaving the screen saves the new field, which can only be read back after this.
        screen.onBackPressed()

        val field = GeoPackageStore.getAttributeSetFields(set.id).single()
        assertEquals("height", field.fieldName)
        assertEquals("MEDIUM INTEGER", field.dataType)
        val value = GeoPackageStore.getAttributeSetValues(field.id).single()
        assertEquals("12", value.value)
        assertTrue(value.isDefault)
    }

    // A value too large to parse as a long integer is refused, not stored
    @Test
    fun unparsableLongValueRefused() {
        val set = newSet()
        val field = GeoPackageStore.createField(AttributeSetField(-1, set.id, "count", "INTEGER (LONG)"))
        // Twenty nines come to about 1e20, which is above Long.MAX_VALUE of 9223372036854775807,
        // so the value cannot be parsed and nothing is stored.
        addValue(fieldScreen(set.id, field.id, 1), "99999999999999999999")
        assertTrue(GeoPackageStore.getAttributeSetValues(field.id).isEmpty())
    }

    // Values outside a small integer type's range are refused; a styling field's value takes a style
    @Test
    fun outOfRangeValueRefusedAndValueStyled() {
        val style = Style().apply { name = "Red" }
        GeoPackageStore.saveStyle(style)
        val set = newSet()
        // The field is made with its last argument true, making it the styling field the test's
        // title speaks of.
        val field = GeoPackageStore.createField(AttributeSetField(-1, set.id, "class", "TINYINT", true))
        val screen = fieldScreen(set.id, field.id, 1)

        // 200 is outside the TINYINT range and is refused; 100 is inside it and is stored.
        addValue(screen, "200")
        assertTrue(GeoPackageStore.getAttributeSetValues(field.id).isEmpty())
        addValue(screen, "100")
        assertEquals("100", GeoPackageStore.getAttributeSetValues(field.id).single().value)

        shadowOf(screen.findViewById<ListView>(R.id.listview)).performItemClick(0)
        clickActionItem(screen, R.id.setStyle)
        // Position 0 of the style list is "Red", the only style saved.
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(0)
        idle()
        // single() also checks that picking the style created no other style.
        val styleId = GeoPackageStore.getStyles().single().id
        assertEquals(styleId, GeoPackageStore.getAttributeSetValues(field.id).single().styleId)
    }
}
