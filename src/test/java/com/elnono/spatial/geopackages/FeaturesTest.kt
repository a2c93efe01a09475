/*
 * Robolectric tests for one layer's feature list, the feature form and its attachments. Each test
 * seeds the active GeoPackage through Screens.activeWithTrees and then drives real activities: the
 * layer manager's "details" action opens the feature list, and the form is built directly with the
 * same bundle the list's "edit" action sends. Attachments are handed in as files the test writes
 * itself, and the resulting media rows are read back through the GeoPackage
 * RelatedTablesExtension. The screen state the tests share, such as MapitApp.geoPackage and
 * Screens.mapScreen, is cleared by tearDown after every test.
 */
package com.elnono.spatial.geopackages

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.elnono.spatial.MapActivity
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.barcode.BarcodeCaptureActivity
import com.elnono.spatial.geo.models.AttributeSet
import com.elnono.spatial.geo.models.AttributeSetField
import com.elnono.spatial.geo.models.AttributeSetValue
import com.elnono.spatial.geo.models.FieldInfo
import com.elnono.spatial.geo.models.LayerInfo
import com.elnono.spatial.geopackages.layers.LayerListFragment
import com.elnono.spatial.geopackages.layers.PictureGaleryActivity
import com.elnono.spatial.geopackages.layers.features.FeaturesListActivity
import com.elnono.spatial.geopackages.layers.features.FeaturesListFragment
import com.elnono.spatial.sessions.EditFeatureActivity
import com.elnono.spatial.utilities.PreferenceStore
import loopback.awaitOnMain
import me.dm7.barcodescanner.zbar.BarcodeFormat
import me.dm7.barcodescanner.zbar.ZBarScannerView
import mil.nga.geopackage.db.GeoPackageDataType
import mil.nga.geopackage.extension.related.RelatedTablesExtension
import mil.nga.geopackage.extension.related.media.MediaTable
import mil.nga.geopackage.extension.related.media.MediaTableMetadata
import mil.nga.geopackage.features.user.FeatureRow
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File

// the feature list of a layer, the feature form and its attachments, the barcode scan
@RunWith(RobolectricTestRunner::class)
class FeaturesTest {

    @After
    fun tearDown() = Screens.reset()

    /** The Layers tab, a tap on "trees", "details": the feature list the tab starts. */
    private fun featureList(): ActivityController<FeaturesListActivity> {
        // The manager is opened on its Layers tab, so the fragment found next is the
        // LayerListFragment.
        val manager = Screens.openManager(R.id.drawer_layers).get()
        val tab = Screens.fragment<LayerListFragment>(manager)
        val adapter = tab.listView.adapter
        // The row is looked up by its table name rather than taken by position, because the layer
        // list can also hold other tables.
        Screens.tapRow(tab, (0 until adapter.count).first { (adapter.getItem(it) as LayerInfo).tableName == "trees" })
        Screens.action(R.id.details)
        // The feature list is not started by Robolectric on its own, so the intent the manager
        // recorded is built and set up by hand.
        return Robolectric.buildActivity(FeaturesListActivity::class.java, shadowOf(manager).nextStartedActivity).setup()
    }

    private fun rows(): List<FeatureRow> = GeoPackageStore.getFeatureRows("trees")

    // zoom, navigate
    @Test
    fun featureListZoomsAndNavigatesOnTheMap() {
        // The seeded features get ids 1 and 2 in the order the names are given, so "elm" is row 1
        // with id 2.
        Screens.activeWithTrees("oak", "elm")
        val list = featureList().get()
        val fragment = Screens.fragment<FeaturesListFragment>(list)
        assertEquals(2, fragment.listView.adapter.count)
        Screens.tapRow(fragment, 1)
        // Zooming to a feature closes the list and leaves the chosen row as the map's pending
        // action. The row's id of 2 shows that list position 1 was used.
        Screens.action(list, R.id.zoomTo)
        assertTrue(list.isFinishing)
        assertEquals(2L, (MapActivity.pendingAction() as FeatureRow).id)
        // The map screen is paused and resumed before the list is opened a second time.
        Screens.mapScreen!!.pause().resume()

        val again = featureList().get()
        Screens.tapRow(Screens.fragment<FeaturesListFragment>(again), 0)
        // Menu item 10002 is expected to set MapitApp.selectedFeature to the tapped row and to
        // finish the list.
        Screens.action(again, 10002)
        assertEquals(1L, MapitApp.selectedFeature!!.objectId)
        assertTrue(again.isFinishing)
    }

    // edit, delete
    @Test
    fun featureListEditsAndDeletes() {
        Screens.activeWithTrees("oak", "elm")
        val list = featureList().get()
        val fragment = Screens.fragment<FeaturesListFragment>(list)
        Screens.tapRow(fragment, 0)
        Screens.action(list, R.id.edit)
        // "Edit" starts EditFeatureActivity with a "bundle" extra that carries the feature id and
        // the table name. The form() helper builds that same bundle.
        val edit = shadowOf(list).nextStartedActivity
        assertEquals(EditFeatureActivity::class.java.name, edit.component!!.className)
        assertEquals(1L, edit.getBundleExtra("bundle")!!.getLong("FEATUREID"))
        assertEquals("trees", edit.getBundleExtra("bundle")!!.getString("FEATURETABLE"))

        Screens.tapRow(fragment, 0)
        Screens.action(list, R.id.delete)
        (Screens.latestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the delete that was confirmed in the dialog finish before the table and the
        // adapter are checked.
        Screens.idle()
        assertEquals(listOf(2L), rows().map { it.id })
        // The same fragment instance now shows one row, so the list refreshes itself after a
        // delete without being reopened.
        assertEquals(1, fragment.listView.adapter.count)
    }

    /** An attribute set field (with values for a list) linked to a column of "trees". */
    private fun link(column: String, type: String, vararg values: String) {
        // The set is named after the column, so each column linked in one test gets its own set.
        val set = GeoPackageStore.createAttributeSet(AttributeSet(name = "set-$column"))
        val field = GeoPackageStore.createField(AttributeSetField(attributeSetId = set.id, fieldName = column, dataType = type))
        // Values are stored in the order given, and only the first one is marked as the default.
        // With no values, as for a barcode field, only the field itself is made.
        values.forEachIndexed { i, v ->
            GeoPackageStore.createValue(AttributeSetValue(attributeSetId = set.id, fieldId = field.id, value = v, isDefault = i == 0))
        }
        val info = GeoPackageStore.getFieldInfos(MapitApp.geoPackage, "trees").first { it.fieldName == column }
        // The stored ids are Longs, while the link fields of FieldInfo take Ints.
        info.linkedAttributeSetId = set.id.toInt()
        info.linkedAttributeFieldId = field.id.toInt()
        // Nothing is linked until updateFieldLinks stores the changed FieldInfo.
        GeoPackageStore.updateFieldLinks(info)
    }

    /**
     * A new column is added to "trees" with the given GeoPackage data type.
     */
    private fun addColumn(name: String, type: GeoPackageDataType) =
        GeoPackageStore.addField(FieldInfo().apply { fieldName = name; tableName = "trees"; fieldType = type })

    /** The form for feature 1, opened as the feature list's "edit" opens it. */
    private fun form(): ActivityController<EditFeatureActivity> {
        val intent = Intent(RuntimeEnvironmentApp.get(), EditFeatureActivity::class.java)
            .putExtra("bundle", Bundle().apply { putLong("FEATUREID", 1); putString("FEATURETABLE", "trees") })
        // setup() runs the form through its create, start and resume steps, so its field views
        // already exist when this returns.
        return Robolectric.buildActivity(EditFeatureActivity::class.java, intent).setup()
    }

    private fun fieldView(activity: Activity, column: String): View {
        // A field's label reads as the column name followed by a colon. The label's grandparent is
        // the row that also holds the field's editor.
        val label = Screens.allViews(activity.window.decorView, TextView::class.java).first { it.text.toString() == "$column:" }
        val row = label.parent.parent as View
        // The editor is the first view in that row whose id is from 1505 up to, but not including,
        // 1600.
        return Screens.allViews(row, View::class.java).first { it.id >= 1505 && it.id < 1600 }
    }

    private fun tapIcon(field: TextView) {
        val time = SystemClock.uptimeMillis()
        // Only an ACTION_UP is sent, at an x of 100000. That lies past the right edge of any
        // field, where the field's icon sits.
        field.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100000f, 1f, 0))
        // Idling runs whatever the icon tap posted, such as a dialog or an activity start.
        Screens.idle()
    }

    // text, number, date and list fields are written back to the row
    @Test
    fun formSavesTextNumberDateAndLists() {
        Screens.activeWithTrees("oak")
        addColumn("height", GeoPackageDataType.DOUBLE)
        addColumn("planted", GeoPackageDataType.DATE)
        addColumn("kind", GeoPackageDataType.TEXT)
        addColumn("tags", GeoPackageDataType.TEXT)
        // "kind" becomes a single-choice list of broadleaf and conifer, and "tags" becomes a
        // multi-select list of three values.
        link("kind", "TEXT", "broadleaf", "conifer")
        link("tags", "MULTISELECT", "old", "protected", "sick")
        val activity = form().get()

        (fieldView(activity, "Name") as EditText).setText("old oak")
        (fieldView(activity, "height") as EditText).setText("12.5")
        val planted = fieldView(activity, "planted") as TextView
        tapIcon(planted)
        val picker = Screens.latestDialog() as android.app.DatePickerDialog
        // DatePickerDialog months count from zero, so a month of 3 is shown and saved as the
        // fourth month.
        picker.updateDate(2001, 3, 23)
        picker.getButton(android.app.DatePickerDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        // The date field shows the chosen date as year-month-day text.
        assertEquals("2001-04-23", planted.text.toString())
        (fieldView(activity, "kind") as Spinner).setSelection(1)
        (fieldView(activity, "tags") as com.elnono.spatial.views.MultiSelectionSpinner).setSelection(listOf("old", "sick"))
        // Selection 1 picks the second stored value, which is why "conifer" is expected in the
        // row.
        activity.findViewById<View>(R.id.btn_save).performClick()
        Screens.idle()

        // The row is read back from the GeoPackage itself, so every assertion below checks what
        // was saved rather than what the views show.
        val row = MapitApp.geoPackage!!.getFeatureDao("trees").queryForIdRow(1)
        assertEquals("old oak", row.getValue("Name"))
        assertEquals(12.5, row.getValue("height") as Double, 0.0)
        // The date column comes back as a java.util.Date. It is formatted with a fixed locale, so
        // the text compared does not depend on the machine's locale.
        assertEquals("2001-04-23", java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.UK).format(row.getValue("planted") as java.util.Date))
        assertEquals("conifer", row.getValue("kind"))
        // The tags column is checked only by what it contains, not by exact text. Both chosen
        // values must be there and the unchosen one must not.
        assertTrue(row.getValue("tags").toString().contains("old"))
        assertTrue(row.getValue("tags").toString().contains("sick"))
        assertFalse(row.getValue("tags").toString().contains("protected"))
        assertTrue(activity.isFinishing)
    }

    // voice input into a text field, the recogniser's result supplied by the test
    @Test
    fun voiceInputAppendsTheRecognisedText() {
        Screens.activeWithTrees("oak")
        // Voice input is an app preference; with it switched on, tapping a text field's icon
        // starts a SpeechRecognizer.
        PreferenceStore.putBooleanPref(R.string.voiceInput, true)
        val activity = form().get()
        val name = fieldView(activity, "Name") as EditText
        tapIcon(name)
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        shadowOf(recognizer).triggerOnResults(Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hollow trunk"))
        })
        // The recognised text is added on a new line after the text already in the field rather
        // than replacing it.
        assertEquals("oak\nhollow trunk", name.text.toString())
    }

    // a photo from the camera app is attached, listed, shown in the gallery and deleted there
    @Test
    fun photoIsAttachedShownAndDeleted() {
        Screens.activeWithTrees("oak")
        val camera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Without an activity that resolves ACTION_IMAGE_CAPTURE, the form would have no camera
        // app to start.
        shadowOf(RuntimeEnvironmentApp.get().packageManager).addResolveInfoForIntent(camera, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" }
        })
        val screen = form()
        val activity = screen.get()
        // Menu item 10006 is expected to start the camera for a result.
        shadowOf(activity).clickMenuItem(10006)
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        // The camera request uses request code 1, and the sound recorder below uses 3.
        assertEquals(1, request.requestCode)
        // Attachments go into a folder under the attachments directory that ends in the table name
        // and then the feature id.
        val folder = File(android.os.Environment.getExternalStorageDirectory(), MapitApp.attachmentsDir + "/survey/trees/1")
        // The camera would write to the EXTRA_OUTPUT uri, so the test writes the photo bytes to
        // that file name itself.
        val photo = File(folder, (request.intent.getParcelableExtra<android.net.Uri>(MediaStore.EXTRA_OUTPUT))!!.lastPathSegment!!)
        photo.writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        val media = RelatedTablesExtension(MapitApp.geoPackage).getMediaDao("mapit_media_table")
        // The block returns null until the feature has exactly one media row, so the wait ends
        // only once the photo is stored.
        awaitOnMain { if (media.count("featureId=?", arrayOf("1")) == 1) true else null }

        // Pausing and resuming the form is what makes its "show pictures" button reflect the new
        // attachment.
        screen.pause().resume()
        val show = activity.findViewById<View>(R.id.showPictures)
        assertEquals(View.VISIBLE, show.visibility)
        show.performClick()
        val gallery = shadowOf(activity).nextStartedActivity
        assertEquals(PictureGaleryActivity::class.java.name, gallery.component!!.className)
        // The gallery is handed the file paths in its "ITEMS" extra, here only the one photo.
        assertTrue(gallery.getStringArrayListExtra("ITEMS")!!.single().endsWith(photo.name))

        val galleryScreen = Robolectric.buildActivity(PictureGaleryActivity::class.java, gallery).setup().get()
        // Deleting in the gallery removes both the file on disk and the media row.
        shadowOf(galleryScreen).clickMenuItem(R.id.delete)
        assertFalse(photo.exists())
        assertEquals(0, media.count("featureId=?", arrayOf("1")))
    }

    /** A sound recorder's file handed to the form of feature 1; waits until its media row is stored. */
    private fun recordSound() {
        val recorder = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
        // The recorder activity must resolve, or the form would have nothing to start for this
        // action.
        shadowOf(RuntimeEnvironmentApp.get().packageManager).addResolveInfoForIntent(recorder, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "recorder.app"; name = "Recorder" }
        })
        val activity = form().get()
        // Menu item 10008 is expected to start a sound recorder for result code 3.
        shadowOf(activity).clickMenuItem(10008)
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(3, request.requestCode)
        // The recording starts out in the cache directory and comes back as the result's data uri,
        // as a recorder app would return it.
        val recording = File(RuntimeEnvironmentApp.get().cacheDir, "rec.m4a").apply { writeBytes(byteArrayOf(7, 7)) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(recording)))
        awaitOnMain {
            val gp = MapitApp.geoPackage!!
            // The media table is checked for existence first, because it is only created once the
            // first attachment is stored.
            if (gp.isTable("mapit_media_table") && RelatedTablesExtension(gp).getMediaDao("mapit_media_table").count("featureId=?", arrayOf("1")) == 1) true else null
        }
    }

    // a sound recorder's file is moved into the feature's media folder and listed in the media table
    @Test
    fun recordedSoundIsMovedIntoTheFeatureFolder() {
        Screens.activeWithTrees("oak")
        recordSound()
        val folder = File(android.os.Environment.getExternalStorageDirectory(), MapitApp.attachmentsDir + "/survey/trees/1")
        val moved = folder.listFiles()!!.single()
        // The moved file keeps its ".m4a" extension and gets a name that begins with the feature
        // id and an underscore. Its bytes are unchanged.
        assertTrue(moved.name.startsWith("1_") && moved.name.endsWith(".m4a"))
        assertArrayEquals(byteArrayOf(7, 7), moved.readBytes())
    }

    // the media table is made even when the GeoPackage already holds another related table
    @Test
    fun mediaIsStoredBesideAnotherRelatedTable() {
        Screens.activeWithTrees("oak")
        // A media relationship to another table is made first, so the GeoPackage already uses the
        // related tables extension when the recording arrives.
        RelatedTablesExtension(MapitApp.geoPackage).addMediaRelationship("trees", MediaTable.create(MediaTableMetadata.create("photos")), "trees_photos")
        // The waits inside recordSound are the checks for this test: they end only if the media
        // row is stored.
        recordSound()
    }

    // deleting the feature from its form removes its media rows and folder with it
    @Test
    fun formDeleteRemovesTheFeatureAndItsMedia() {
        Screens.activeWithTrees("oak", "elm")
        val activity = form().get()
        val folder = File(android.os.Environment.getExternalStorageDirectory(), MapitApp.attachmentsDir + "/survey/trees/1")
        File(folder, "1_a.jpg").writeBytes(byteArrayOf(1))
        // The media table is made before insertMedia writes a row for feature 1 that points at the
        // file just written.
        com.elnono.spatial.media.MediaManager.ensureMediaTable()
        com.elnono.spatial.media.MediaManager.insertMedia(android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888), "", File(folder, "1_a.jpg").path, "trees", 1, 1)
        // Menu item 10001 on the form asks to delete the feature, and the confirm dialog's
        // positive button carries out the delete.
        shadowOf(activity).clickMenuItem(10001)
        (Screens.latestDialog() as androidx.appcompat.app.AlertDialog)
            .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.idle()
        assertTrue(activity.isFinishing)
        assertEquals(listOf(2L), rows().map { it.id })
        // The whole folder of feature 1 is removed, not just the files listed in the media table.
        assertFalse(folder.exists())
        assertEquals(0, RelatedTablesExtension(MapitApp.geoPackage).getMediaDao("mapit_media_table").count("featureId=?", arrayOf("1")))
    }

    // a barcode field's icon opens the scanner; the scanned text lands in the field and the row
    @Test
    fun scannedBarcodeFillsTheField() {
        Screens.activeWithTrees("oak")
        addColumn("tag", GeoPackageDataType.TEXT)
        // Linking with the "BARCODE" type turns the field's icon into a barcode scan button.
        link("tag", "BARCODE")
        val activity = form().get()
        val tag = fieldView(activity, "tag") as EditText
        tapIcon(tag)
        // The scanner is started from the map screen, not from the form, so the intent is read
        // from the map screen's shadow.
        val scan = shadowOf(Screens.mapScreen!!.get()).nextStartedActivity
        assertEquals(BarcodeCaptureActivity::class.java.name, scan.component!!.className)
        val scanner = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, scan).setup().get()
        val view = shadowOf(scanner).contentView as ZBarScannerView
        // deliverScan hands the view a result as if the camera had read a barcode. The format is
        // simply the first one in the enum.
        view.deliverScan("4006381333931", BarcodeFormat.values()[0])
        assertTrue(scanner.isFinishing)
        assertEquals("4006381333931", tag.text.toString())
        activity.findViewById<View>(R.id.btn_save).performClick()
        // Save writes the scanned text into the row without an idle step, so that write happens in
        // the click itself.
        assertEquals("4006381333931", MapitApp.geoPackage!!.getFeatureDao("trees").queryForIdRow(1).getValue("tag"))
    }
}

/**
 * The application context for building intents and reaching the package manager comes from
 * Robolectric's RuntimeEnvironment. The object is file-private.
 */
private object RuntimeEnvironmentApp {
    fun get() = org.robolectric.RuntimeEnvironment.getApplication()
}
