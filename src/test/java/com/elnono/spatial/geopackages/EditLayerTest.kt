/*
 * Drives the layer editor the way a user would. The editor helper opens the Layers tab, taps a
 * layer, triggers edit, and builds EditLayerActivity from the intent the tab started. Each test
 * seeds data with Screens.activeWithTrees and checks results in the GeoPackage through
 * GeoPackageStore and the feature DAO, not just in views. Settings are checked after the editor
 * pauses, and field changes after a dialog is confirmed with yes(). The purchase gate is switched
 * with Config.enabled, and Screens.reset in tearDown clears shared screen state between tests.
 */
package com.elnono.spatial.geopackages

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.Spinner
import androidx.appcompat.view.menu.MenuBuilder
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.config.Config
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.layers.EditLayerActivity
import com.elnono.spatial.geopackages.layers.EditLayerFragment
import com.elnono.spatial.geopackages.layers.LayerListFragment
import com.elnono.spatial.geopackages.layers.fields.AddFieldDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// the layer editor, opened by the Layers tab's "edit" action
@RunWith(RobolectricTestRunner::class)
class EditLayerTest {

    @After
    fun tearDown() = Screens.reset()

    /** The Layers tab, a tap on the layer, "edit", and the editor the tab starts. */
    private fun editor(layer: String = "trees"): ActivityController<EditLayerActivity> {
        val manager = Screens.openManager(R.id.drawer_layers).get()
        val tab = Screens.fragment<LayerListFragment>(manager)
        val adapter = tab.listView.adapter
        // Selects the row whose LayerInfo table matches, so the edit action applies to that layer.
        Screens.tapRow(tab, (0 until adapter.count).first { (adapter.getItem(it) as LayerInfo).tableName == layer })
        Screens.action(R.id.edit)
        // The intent the tab started is checked to target EditLayerActivity and then built into a
        // live activity.
        val intent = shadowOf(manager).nextStartedActivity
        assertEquals(EditLayerActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(EditLayerActivity::class.java, intent).setup()
    }

    /**
     * Reads the stored LayerInfo, so assertions see saved values rather than the editor's view
     * state.
     */
    private fun info(): LayerInfo = GeoPackageStore.getLayerInfo(MapitApp.geoPackage, "trees")

    /**
     * Reads column names straight from the feature table, so added and dropped columns show up
     * here.
     */
    private fun columns(): List<String> = MapitApp.geoPackage!!.getFeatureDao("trees").table.columnNames.toList()

    /**
     * Searches the view tree depth-first and returns every view of the given class in child order.
     * The colour picker's SeekBars and Buttons are found this way.
     */
    private fun <T : View> all(root: View, type: Class<T>): List<T> =
        if (type.isInstance(root)) listOf(type.cast(root)!!)
        else if (root is ViewGroup) (0 until root.childCount).flatMap { all(root.getChildAt(it), type) } else emptyList()

    /**
     * Clicks the positive button of the latest dialog and lets pending work run.
     */
    private fun yes() {
        (Screens.latestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
    }

    // colour, label, selectable, numbering are saved when the editor closes
    @Test
    fun settingsAreSavedIntoTheLayerInfo() {
        Screens.activeWithTrees()
        val screen = editor()
        val activity = screen.get()
        // Opens the colour picker dialog.
        activity.findViewById<View>(R.id.colorContainer).performClick()
        val picker = Screens.latestDialog()
        val bars = all(picker.window!!.decorView, SeekBar::class.java)
        // These four values, 255, 0, 255 and 0, must produce the saved colour 0xFF00FF00 asserted
        // below.
        bars[0].progress = 255; bars[1].progress = 0; bars[2].progress = 255; bars[3].progress = 0
        // The test relies on the picker's last Button applying the colour.
        all(picker.window!!.decorView, Button::class.java).last().performClick()
        activity.findViewById<CheckBox>(R.id.showLabels).isChecked = true
        // Position 1 of the label field spinner is expected to be Name.
        activity.findViewById<Spinner>(R.id.labelFieldSpinner).setSelection(1)
        activity.findViewById<CheckBox>(R.id.isSelectable).isChecked = false
        activity.findViewById<EditText>(R.id.startFromNumber).setText("100")
        Screens.idle()
        // The values are read back only after the pause, and that is when they must have been
        // saved.
        screen.pause()

        val saved = info()
        assertEquals(0xFF00FF00.toInt(), saved.color)
        assertTrue(saved.showLabel)
        assertEquals("Name", saved.labelField)
        assertFalse(saved.isSelectable)
        assertEquals(100L, saved.numberingStart)
        // The numbering start of 100 is also the next sequence id for trees.
        assertEquals(100L, GeoPackageStore.nextSequenceId("trees"))
    }

    // audit fields
    @Test
    fun auditFieldsAreAddedAfterConfirmation() {
        Screens.activeWithTrees()
        val activity = editor().get()
        // Asks to add the audit fields, which yes() then confirms.
        activity.findViewById<View>(R.id.enableMapitFields).performClick()
        yes()
        val cols = columns()
        // The new columns carry the localised names from the string resources.
        assertTrue(cols.contains(activity.getString(R.string.fieldNameCreated)))
        assertTrue(cols.contains(activity.getString(R.string.fieldNameUpdated)))
        // The button is disabled once the fields exist.
        assertFalse(activity.findViewById<View>(R.id.enableMapitFields).isEnabled)
    }

    /**
     * Selects the field's row, starts the field action mode with the fragment's callback, and
     * fires the menu item with the given id.
     */
    private fun fieldAction(activity: EditLayerActivity, field: String, id: Int) {
        val list = activity.findViewById<ListView>(R.id.fieldsContainerList)
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as com.elnono.spatial.geo.models.FieldInfo).fieldName == field }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        val fragment = Screens.fragment<EditLayerFragment>(activity)
        // The !! makes the test fail if no action mode is returned.
        val mode = activity.startSupportActionMode(EditLayerFragment.FieldActionModeCallback(fragment))!!
        (mode.menu as MenuBuilder).performIdentifierAction(id, 0)
        Screens.idle()
    }

    // add and delete a field
    @Test
    fun fieldsAreAddedAndDeleted() {
        // The first tree is named oak, and that name must survive deleting another column.
        Screens.activeWithTrees("oak")
        val activity = editor().get()
        activity.findViewById<View>(R.id.addField).performClick()
        Screens.idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("AddField") as AddFieldDialog
        val alert = dialog.dialog as android.app.AlertDialog
        alert.findViewById<EditText>(R.id.editName).setText("height")
        alert.findViewById<Spinner>(R.id.dataTypeSpinner).setSelection(1) // DOUBLE
        alert.findViewById<EditText>(R.id.defaultValue).setText("2.5")
        // The positive button creates the column with the default value 2.5.
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertTrue(columns().contains("height"))
        val dao = MapitApp.geoPackage!!.getFeatureDao("trees")
        // The existing row 1 takes the default 2.5 for the new column.
        assertEquals(2.5, dao.queryForIdRow(1).getValue("height") as Double, 0.0)
        val list = activity.findViewById<ListView>(R.id.fieldsContainerList)
        // The field list shows the new field as well.
        assertTrue((0 until list.adapter.count).any { (list.adapter.getItem(it) as com.elnono.spatial.geo.models.FieldInfo).fieldName == "height" })

        // Deleting runs from the action mode and is confirmed by yes().
        fieldAction(activity, "height", R.id.delete)
        yes()
        assertFalse(columns().contains("height"))
        // Dropping height leaves row 1's Name untouched.
        assertEquals("oak", MapitApp.geoPackage!!.getFeatureDao("trees").queryForIdRow(1).getValue("Name"))
    }

    // linking a field to an attribute set stays behind the purchase
    @Test
    fun linkIsGated() {
        Screens.activeWithTrees()
        val activity = editor().get()
        fieldAction(activity, "Name", R.id.linkButton)
        // Without the purchase flag, the subscription dialog fragment appears instead of the link
        // dialog.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("Mapit Spatial Subscription"))

        Config.enabled = true
        fieldAction(activity, "Name", R.id.linkButton)
        // no attribute set yet: the warning instead of the picker
        val warning = Screens.latestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(warning.isShowing)
        // No LinkField fragment is opened.
        assertEquals(null, activity.supportFragmentManager.findFragmentByTag("LinkField"))
    }

    // With the purchase flag set by the test: link to an attribute set field of a matching type, then style by it
    @Test
    fun linkedFieldIsLinkedAndStyled() {
        Screens.activeWithTrees()
        // Builds an attribute set, species, with a DOUBLE field dbh and a TEXT field kind. kind
        // gets a default value of oak.
        val set = GeoPackageStore.createAttributeSet(com.elnono.spatial.geo.models.AttributeSet(name = "species"))
        GeoPackageStore.createField(com.elnono.spatial.geo.models.AttributeSetField(attributeSetId = set.id, fieldName = "dbh", dataType = "DOUBLE"))
        val kind = GeoPackageStore.createField(com.elnono.spatial.geo.models.AttributeSetField(attributeSetId = set.id, fieldName = "kind", dataType = "TEXT"))
        GeoPackageStore.createValue(com.elnono.spatial.geo.models.AttributeSetValue(attributeSetId = set.id, fieldId = kind.id, value = "oak", isDefault = true))
        Config.enabled = true
        val activity = editor().get()
        fieldAction(activity, "Name", R.id.linkButton)
        val dialog = activity.supportFragmentManager.findFragmentByTag("LinkField") as androidx.fragment.app.DialogFragment
        val alert = dialog.dialog as android.app.AlertDialog
        val fields = alert.findViewById<Spinner>(R.id.attSetsFieldsSpinner)
        alert.findViewById<Spinner>(R.id.attSetsSpinner).setSelection(0)
        // Reads the Name field from the store afresh on each call.
        fun name() = GeoPackageStore.getFieldInfos(MapitApp.geoPackage, "trees").first { it.fieldName == "Name" }

        fields.setSelection(0) // dbh, a DOUBLE: no link for a TEXT column
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // linkedAttributeFieldId stays -1 because the DOUBLE field is refused for the TEXT column.
        assertEquals(-1, name().linkedAttributeFieldId)
        fields.setSelection(1) // kind, TEXT
        alert.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        // The ids of the kind field and the species set are stored on Name as Int.
        assertEquals(kind.id.toInt(), name().linkedAttributeFieldId)
        assertEquals(set.id.toInt(), name().linkedAttributeSetId)

        fieldAction(activity, "Name", R.id.setStyledField)
        // Styling by the linked field sets isStyling on Name.
        assertTrue(name().isStyling)
    }

    // a layer whose name the edited one matches as a LIKE pattern ("oak_1" ~ "oakX1") keeps its own settings and fields
    @Test
    fun editingALayerLeavesALikeNamedLayerAlone() {
        Screens.activeWithTrees()
        // Both layers are created with geometry type 0 and registered through syncLayerInfo.
        for (name in listOf("oak_1", "oakX1")) GeoPackageStore.createFeatureLayer(LayerInfo().apply { tableName = name; geometryType = 0 }, true, null)
        GeoPackageStore.syncLayerInfo(MapitApp.geoPackage)
        // Only oak_1 is opened in the editor.
        val screen = editor("oak_1")
        fieldAction(screen.get(), "Name", R.id.setStyledField)
        screen.get().findViewById<CheckBox>(R.id.isSelectable).isChecked = false
        // Pausing saves oak_1's changes.
        screen.pause()

        // oakX1 must still be selectable and keep an unstyled Name.
        assertTrue(GeoPackageStore.getLayerInfo(MapitApp.geoPackage, "oakX1").isSelectable)
        assertFalse(GeoPackageStore.getFieldInfos(MapitApp.geoPackage, "oakX1").first { it.fieldName == "Name" }.isStyling)
    }
}
