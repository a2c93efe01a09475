/*
 * Checks both directions of attribute set exchange on a fresh GeoPackage opened by
 * ExchangeFixture. The export test builds a set with a text field holding two values and a barcode
 * field, exports it to a local file and reads the JSON back from the path the toast names. It then
 * exports again to the share destination and inspects the chooser's inner intent. The import test
 * writes a JSON file into the app's attribute set folder, picks it in ImportActivity's device tab
 * and reads back the stored set, its fields and its values.
 */
package com.elnono.spatial.exportimport

import android.content.Intent
import android.view.View
import android.widget.ListView
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.exportimport.ExchangeFixture.idle
import com.elnono.spatial.exportimport.exports.ExportObject
import com.elnono.spatial.exportimport.exports.attributesets.AttributeSetExportTask
import com.elnono.spatial.exportimport.imports.attributes.ImportActivity
import com.elnono.spatial.exportimport.imports.attributes.LocalFileImportFragment
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geo.models.AttributeSetValue
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.utilities.AppUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

// an attribute set goes out as JSON (ManageAttributesFragment's export) and a JSON file
// comes in as a new set (attribute ImportActivity's device tab -> ImportFileTask)
@RunWith(RobolectricTestRunner::class)
class AttributeSetExchangeTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var activity: MapActivity

    @Before fun setUp() {
        activity = ExchangeFixture.open(tmp.newFolder("gpkg"))
    }

    private fun export(setId: Long, destination: Int) {
        // as ManageAttributesFragment.runExport fills it
        val eo = ExportObject().apply { packagePrefix = activity.packageName; format = 13; this.destination = destination }
        AttributeSetExportTask(eo, activity, setId).execute()
        // The task posts its completion to the main looper; idle runs it so the toast or the
        // started intent exists before the checks.
        idle()
    }

    @Test fun exportWritesTheSetAsJson() {
        // The slash in the name is what the file-name check below expects to see replaced by an
        // underscore.
        val set = GeoPackageStore.createAttributeSet(AttributeSet(name = "Trees/2024", description = "survey"))
        val species = AttributeSetField(attributeSetId = set.id, fieldName = "species", dataType = AttributeSetField.FIELD_TYPE_TEXT)
        // The default is set before createField so it is stored with the field and comes out as
        // defaultValue.
        species.defaultValue = "oak"
        GeoPackageStore.createField(species)
        // Values are added oak first, then beech, with only oak flagged default; the exported
        // values array keeps that order.
        for (v in listOf("oak", "beech")) GeoPackageStore.createValue(AttributeSetValue(attributeSetId = set.id, fieldId = species.id, value = v, isDefault = v == "oak"))
        GeoPackageStore.createField(AttributeSetField(attributeSetId = set.id, fieldName = "tag", dataType = AttributeSetField.FIELD_TYPE_BARCODE))

        export(set.id, ExportObject.DEST_LOCAL_FILE)
        // The toast's first line is a message; the text after the first line break is the written
        // file's path.
        val file = File(ShadowToast.getTextOfLatestToast().toString().substringAfter("\n"))
        // the set's name made safe for a file name
        assertTrue(file.name, file.name.startsWith("Trees_2024") && file.name.endsWith(".json"))
        val json = JSONObject(file.readText())
        assertEquals("Trees/2024", json.getString("name"))
        assertEquals("survey", json.getString("description"))
        val fields = json.getJSONArray("fields")
        assertEquals(2, fields.length())
        val first = fields.getJSONObject(0)
        // The data type is written as its name, "TEXT", and the field's default goes out alongside
        // it.
        assertEquals(listOf("species", "TEXT", "oak"), listOf(first.getString("name"), first.getString("dataType"), first.getString("defaultValue")))
        assertEquals("[\"oak\",\"beech\"]", first.getJSONArray("values").toString())
        // a barcode field carries no default and no values
        assertFalse(fields.getJSONObject(1).has("values") || fields.getJSONObject(1).has("defaultValue"))

        // the share destination hands the file on to ExportTask
        export(set.id, ExportObject.DEST_SHARE)
        // The chooser wraps the real send intent in EXTRA_INTENT, and that inner intent carries
        // the JSON type.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/json", send.type)
    }

    @Test fun importMakesANewSet() {
        // The file goes into the external attribute set folder, where the device tab finds it;
        // mkdirs covers a folder that does not exist yet.
        val file = File(AppUtils.getExternalDir(MapitApp.attributeSetsDir).apply { mkdirs() }, "colours.json").apply {
            writeText("""{"name":"Colours","description":"paint","fields":[
                {"name":"colour","dataType":"TEXT","defaultValue":"red","values":["red","green"]},
                {"name":"code","dataType":"BARCODE"}]}""")
        }
        // the device tab lists the file; its Import button shows only once the row is tapped
        val screen = Robolectric.buildActivity(ImportActivity::class.java).setup().get()
        // The device tab is found by its type among the activity's fragments.
        val tab = screen.supportFragmentManager.fragments.first { it is LocalFileImportFragment }.requireView()
        val import = tab.findViewById<View>(R.id.importList)
        // Until a row is picked, the import button stays GONE.
        assertEquals(View.GONE, import.visibility)
        val list = tab.findViewById<ListView>(R.id.listView)
        // Clicking row 0 with a real row view selects the only file listed.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        import.performClick()
        idle()
        // The success toast names the imported set on its second line.
        assertEquals("Attribute set imported\nColours", ShadowToast.getTextOfLatestToast())
        val set = GeoPackageStore.getAttributeSets().single { it.name == "Colours" }
        assertEquals("paint", set.description)
        val fields = GeoPackageStore.getAttributeSetFields(set.id)
        // Fields come back in file order with their data type names kept.
        assertEquals(listOf("colour" to "TEXT", "code" to "BARCODE"), fields.map { it.fieldName to it.dataType })
        assertEquals("red", fields[0].defaultValue)
        val values = GeoPackageStore.getAttributeSetValues(fields[0].id)
        // The file's defaultValue "red" marks red as the default value and green as not.
        assertEquals(listOf("red" to true, "green" to false), values.map { it.value to it.isDefault })
        // The barcode field had no values in the file, so none are stored for it.
        assertEquals(0, GeoPackageStore.getAttributeSetValues(fields[1].id).size)
        // a device file stays where it is
        assertEquals(true, file.exists())
    }
}
