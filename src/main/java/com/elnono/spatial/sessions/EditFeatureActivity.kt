/*
 * Edits one stored feature row of a geopackage table. onCreate reads the row id, table name and
 * optional part index from the intent's "bundle" extra and loads the row. It then shows a geometry
 * summary line, builds the attribute field views, and prepares a per-feature media folder. Saving
 * (button, back or up arrow) copies the edited values onto a freshly read row and writes it only
 * when no not-null column is left null. The options menu starts photo, video or audio capture into
 * the media folder, and onActivityResult records each finished capture in the media table on a
 * background thread. The fields file, fileNme and mediaType carry state from the menu choice to
 * the capture result.
 */
package com.elnono.spatial.sessions

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.FontAwesomeIcons
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.barcode.ResultDispatcher
import com.elnono.spatial.barcode.ResultDispatcher.ResultListener
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.geopackages.layers.PictureGaleryActivity
import com.elnono.spatial.maps.shapes.ShapeConverter
import com.elnono.spatial.media.MediaManager
import com.elnono.spatial.session.MapEventHub
import com.elnono.spatial.utilities.IconProvider
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import me.dm7.barcodescanner.zbar.Result

import mil.nga.geopackage.features.user.FeatureCursor
import mil.nga.geopackage.features.user.FeatureDao
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.geopackage.map.geom.GoogleMapShapeType
import mil.nga.geopackage.map.geom.MultiLatLng
import mil.nga.geopackage.map.geom.MultiPolygonOptions
import mil.nga.geopackage.map.geom.MultiPolylineOptions
import mil.nga.sf.GeometryType
import mil.nga.sf.MultiPoint
import mil.nga.sf.Point
import mil.nga.sf.geojson.Feature
import mil.nga.proj.ProjectionFactory

import org.json.JSONObject

class EditFeatureActivity : AppCompatActivity(), ResultListener {
    private var tblName: String? = null
    /**
     * Field view ids returned by FieldViewFactory.addFieldViews in onCreate and handed back to
     * collectFieldValues when saving, so both calls must see the same container and table.
     */
    private var fldIds: LinkedHashMap<String, Int>? = null
    private var container: LinearLayout? = null
    private var featureId: Long? = null
    /**
     * Index of one part of a multi-geometry; -1 means none was passed, and multi-geometry
     * summaries are then skipped.
     */
    private var partId = -1
    private var featureDao: FeatureDao? = null
    private var feature: FeatureRow? = null
    private var mFeature: MapFeature? = null
    private var picturesInfoLine: View? = null
    private var showPictures: Button? = null

    private var file: File? = null
    private var uri: Uri? = null
    private var mediaDir: File? = null
    private var mediaPath = ""
    /**
     * Pending capture kind: 1 photo, 2 video, 3 audio, -1 none. It is set just before
     * startActivityForResult and reset once the result arrives.
     */
    private var mediaType = -1
    /**
     * Base name for the next attachment: row id, underscore, then a timestamp in the pattern used
     * in onOptionsItemSelected. It is recomputed on every menu selection.
     */
    private var fileNme = ""

    /**
     * Picture paths found in mediaDir; whether it is empty decides if the media folder is removed
     * on leaving.
     */
    private var pictures = ArrayList<String>()

    /** Builds a GeoJSON Feature from the current field selections. */
    private fun getFeature(): Feature {
        // Requires featureId and the field views from onCreate; properties hold one value per
        // collected field, nulls included, which saveChanges relies on to detect missing required
        // values.
        val feat = Feature()
        feat.id = featureId!!.toString()
        feat.properties = FieldViewFactory.collectFieldValues(container, fldIds, tblName)
        return feat
    }

    private fun discardChanges() {
        try {
            // java.io.File.delete removes only an empty directory, so a folder holding any
            // attachment survives even when the picture list is empty.
            if (pictures.size == 0) mediaDir?.delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        finish()
    }

    private fun saveChanges() {
        try {
            val feature = getFeature()
            val props = feature.properties
            val gpkg = MapitApp.accessors.geoPackage
            // The row is read again rather than reusing the one from onCreate, so the edited
            // values are applied to the current stored state.
            featureDao = gpkg!!.getFeatureDao(tblName)
            this.feature = featureDao!!.queryForIdRow(featureId!!)

            val missingFields = ArrayList<String>()
            val linfo = mFeature?.layerInfo!!

            if (linfo.enableMapitFields) {
                // When the layer enables these fields, the update timestamp is added as an
                // ordinary property and goes through the same column loop below.
                props[getString(R.string.fieldNameUpdated)] = FieldViewFactory.currentTime()
            }

            props.forEach { (key, v) ->
                val col = this.feature?.getColumn(key)
                // Every property is written onto the row even when it is reported missing; the row
                // just is not stored in that case.
                if (col?.isNotNull!! && v == null) {
                    missingFields.add(key)
                }
                this.feature!!.setValue(key, v)
            }
            if (missingFields.size == 0) {
                // Only this branch persists the row. It then notifies listeners with the GeoJSON
                // feature and leaves through super.onBackPressed, because the overridden
                // onBackPressed would call saveChanges again.
                featureDao!!.update(this.feature!!)
                MapEventHub.accessor.instance.notifyFeature(feature)
                super.onBackPressed()
            } else {
                // The dialog leaves the activity open, so the user can fill the listed fields and
                // save again.
                showMissingFields(this, missingFields)
            }
        } catch (e: Exception) {
            // Any failure here, including a missing column, closes the screen without storing the
            // row.
            discardChanges()
        }
        // The empty folder goes only when the screen closes; the missing-fields path keeps it.
        if (pictures.size == 0 && isFinishing) mediaDir?.delete()
    }

    private fun updatePictureControls() {
        // Runs from onResume, so photos taken or removed elsewhere are reflected on return; list()
        // returns null when the folder does not exist, and the !! then throws.
        val fileNames = mediaDir?.list()!!
        pictures = MapUtils.buildPicturePaths(fileNames, null, mediaPath, "")
        if (pictures.size > 0) {
            picturesInfoLine?.visibility = View.VISIBLE
            showPictures?.visibility = View.VISIBLE
        } else {
            picturesInfoLine?.visibility = View.GONE
            showPictures?.visibility = View.GONE
        }
    }

    // ── ResultListener ────────────────────────────────────────────────────────

    override fun onResult(result: Result, formFieldId: Int) {
        // formFieldId is the id of the EditText that requested the scan; this activity receives
        // results because onCreate registers it with ResultDispatcher.
        val et = findViewById<View>(formFieldId) as EditText
        et.setText(result.contents)
    }

    // ── Activity callbacks ────────────────────────────────────────────────────

    override fun onBackPressed() {
        // Back always tries to save; discarding is only reachable through the cancel button.
        saveChanges()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            ResultDispatcher.getInstance().setListener(this)

            val bundle = intent.getBundleExtra("bundle")
            bundle?.let {
                featureId = it.getLong("FEATUREID")
                tblName = it.getString("FEATURETABLE")
                // PARTID is optional; without it partId stays -1.
                if (bundle.containsKey("PARTID")) {
                    partId = bundle.getInt("PARTID")
                }
            }

            setContentView(R.layout.add_feature_activity)

            val gpkg = MapitApp.accessors.geoPackage
            if (gpkg == null) {
                Toast.makeText(this, R.string.setActiveGeopackageShort, Toast.LENGTH_LONG).show()
                this.finish()
            }
            try {
                val gpkg = MapitApp.accessors.geoPackage
                featureDao = gpkg!!.getFeatureDao(tblName)
                feature = featureDao!!.queryForIdRow(featureId!!)
            } catch (e: Exception) {
                e.printStackTrace()
                this.finish()
            }

            val bar = supportActionBar
            bar?.title = getString(R.string.editFeature)
            bar?.subtitle = tblName
            bar?.setDisplayHomeAsUpEnabled(true)
            bar?.setDisplayShowHomeEnabled(true)

            val srText = findViewById<TextView>(R.id.sr_txt)
            val coordinatesTextView = findViewById<TextView>(R.id.txt_coordinates)
            coordinatesTextView.text = ""

            val gp = feature!!.geometry
            val geom = gp.geometry
            val proj = ProjectionFactory.getProjection(feature!!.geometry.srsId.toLong())
            // For these four projection codes the raw projected coordinates are shown with two
            // decimals, and Locale.UK keeps the decimal point a dot: x = -742123.456 shows as
            // -742123.46.
            if (proj.code == "5513" || proj.code == "5514"
                    || proj.code == "2065" || proj.code == "8353") {
                if (geom is Point) {
                    val x = String.format(Locale.UK, "%1$.2f", geom.x)
                    val y = String.format(Locale.UK, "%1$.2f", geom.y)
                    coordinatesTextView.text = "$x,$y"
                }
                if (geom is MultiPoint) {
                    // Only the first point of a multi-point is shown.
                    val x = String.format(Locale.UK, "%1$.2f", geom.points[0].x)
                    val y = String.format(Locale.UK, "%1$.2f", geom.points[0].y)
                    coordinatesTextView.text = "$x,$y"
                }
            }
            val shape = ShapeConverter(proj).convert(geom)
            mFeature = MapFeature()
            mFeature!!.googleMapShape = shape
            mFeature!!.label = "FEATURE $featureId"
            mFeature!!.layerInfo = GeoPackageStore.getLayerInfo(MapitApp.accessors.geoPackage, tblName)
            mFeature!!.objectId = featureId!!

            var mediaGpkgName = MapitApp.accessors.geoPackage?.name
            // The suffix is stripped case-insensitively, so "survey.GPKG" gives the folder name
            // "survey".
            if (mediaGpkgName != null && mediaGpkgName.endsWith(".gpkg", true)) {
                mediaGpkgName = mediaGpkgName.substring(0, mediaGpkgName.length - 5)
            }
            // Layout: attachments root / geopackage name / table / row id, so each feature has its
            // own folder, shared with deletion through MediaManager.
            mediaPath = MapitApp.accessors.attachmentsDir + "/" + mediaGpkgName + "/" + tblName + "/" + featureId
            mediaDir = MapUtils.createExternalDirectory(mediaPath)

            val topLine = findViewById<RelativeLayout>(R.id.topLine)
            // The summary line stays hidden unless one of the branches below fills it.
            topLine.visibility = View.GONE

            if (shape.shapeType == GoogleMapShapeType.LAT_LNG) {
                val pnt = shape.shape as LatLng
                val location = MapUtils.formatLocation(pnt)
                srText.text = location.projectionName
                // Text already set from projected coordinates above takes precedence over the
                // formatted location.
                if (coordinatesTextView.text.isEmpty())
                    coordinatesTextView.text = location.oneLineDisplay
                topLine.visibility = View.VISIBLE
            } else {
                if (shape.shapeType == GoogleMapShapeType.MULTI_LAT_LNG && partId >= 0) {
                    val pnt = shape.shape as MultiLatLng
                    // partId must be a valid index; an out-of-range value throws, and the outer
                    // catch then discards and closes.
                    val latLng = pnt.latLngs[partId] as LatLng
                    val location = MapUtils.formatLocation(latLng)
                    srText.text = location.projectionName
                    if (coordinatesTextView.text.isEmpty())
                        coordinatesTextView.text = location.oneLineDisplay
                    topLine.visibility = View.VISIBLE
                }
                if (shape.shapeType == GoogleMapShapeType.POLYLINE_OPTIONS) {
                    val polyline = shape.shape as PolylineOptions
                    val linePnts = polyline.points
                    // Lines show their length; polygons below show area and perimeter, with holes
                    // passed along.
                    MeasurementHelper.showPathLength(srText, coordinatesTextView, linePnts)
                    topLine.visibility = View.VISIBLE
                }
                if (shape.shapeType == GoogleMapShapeType.POLYGON_OPTIONS) {
                    val polygons = shape.shape as PolygonOptions
                    val points = polygons.points
                    MeasurementHelper.showAreaAndPerimeter(srText, coordinatesTextView, points, polygons.holes)
                    topLine.visibility = View.VISIBLE
                }
                if (shape.shapeType == GoogleMapShapeType.MULTI_POLYLINE_OPTIONS && partId >= 0) {
                    val polyline = shape.shape as MultiPolylineOptions
                    val polygons = polyline.polylineOptions[partId]
                    val linePnts = polygons.points
                    MeasurementHelper.showPathLength(srText, coordinatesTextView, linePnts)
                    topLine.visibility = View.VISIBLE
                }
                if (shape.shapeType == GoogleMapShapeType.MULTI_POLYGON_OPTIONS && partId >= 0) {
                    val polygons = shape.shape as MultiPolygonOptions
                    val points = polygons.polygonOptions[partId].points
                    MeasurementHelper.showAreaAndPerimeter(srText, coordinatesTextView, points, polygons.polygonOptions[partId].holes)
                    topLine.visibility = View.VISIBLE
                }
            }

            val tv = findViewById<TextView>(R.id.picturesInfo)
            picturesInfoLine = findViewById(R.id.picturesInfoLine)

            showPictures = findViewById(R.id.showPictures)
            if (showPictures != null) {
                showPictures!!.setOnClickListener {
                    // The folder is listed again on each click so files captured since the last
                    // resume are included; the gallery opens only when at least one picture
                    // exists.
                    val fileNames = mediaDir?.list()!!
                    pictures = MapUtils.buildPicturePaths(fileNames, null, mediaPath, "")
                    if (pictures.size > 0) {
                        val picIntent = Intent(this@EditFeatureActivity, PictureGaleryActivity::class.java)
                        picIntent.putStringArrayListExtra("ITEMS", pictures)
                        picIntent.putExtra("TABLE_NAME", tblName)
                        startActivity(picIntent)
                    }
                }
            }

            container = this@EditFeatureActivity.findViewById(R.id.container)
            // Builds the editable fields from the loaded row; the returned ids are what getFeature
            // reads back.
            fldIds = FieldViewFactory.addFieldViews(container, tblName, feature, this, "", 1)

            findViewById<View>(R.id.btn_save).setOnClickListener(object : View.OnClickListener {
                override fun onClick(arg0: View) {
                    saveChanges()
                }
            })

            findViewById<View>(R.id.btn_cancel).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    discardChanges()
                }
            })

            val gc = feature?.table?.getGeometryColumn()
            val geometryType = gc?.getGeometryType()
            // Only point tables have extra position details, looked up in the details table by
            // source table name and row id.
            if (geometryType == GeometryType.POINT) {
                val tblName = "mapit_point_details"
                val dao_pnts = MapitApp.accessors.geoPackage!!.getFeatureDao(tblName)
                val query = "table_name=? AND featureId=" + featureId
                val fRS_pnt = dao_pnts.query(query, arrayOf(this@EditFeatureActivity.tblName)) as FeatureCursor?
                if (fRS_pnt != null && fRS_pnt.moveToFirst()) {
                    // The stored JSON is parsed into a point; only a positive horizontal accuracy
                    // adds the info icon and its click handler to the attributes label.
                    val jsonStr = fRS_pnt.getString(fRS_pnt.getColumnIndex("pointInfoJSON"))
                    val pnt = com.elnono.spatial.geo.Point(JSONObject(jsonStr))
                    if (pnt.accuracyHorizontal > 0) {
                        val icon = IconDrawable(this, FontAwesomeIcons.fa_info_circle)
                            .colorRes(R.color.material_grey_600).actionBarSize()
                        val label = findViewById<TextView>(R.id.featureAttributesLabel)
                        label.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null)
                        label.setOnClickListener { FieldViewFactory.showPositionInfo(this@EditFeatureActivity, pnt) }
                    }
                }
                // The cursor is closed whether or not a row was found.
                fRS_pnt?.close()
            }
            val view = this@EditFeatureActivity.currentFocus
            if (view != null) {
                // Hides any keyboard opened by a focused field during setup.
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Any setup failure closes the screen; discardChanges also removes the media folder if
            // it has no pictures.
            discardChanges()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The numeric ids here are the ones dispatched in onOptionsItemSelected: 10002 navigate,
        // 10006 to 10008 capture, 10001 delete.
        val navigate = menu.add(0, 10002, 0, resources.getString(R.string.navigateto))
        navigate.setIcon(IconProvider.navigateIcon(this))
        navigate.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val addLinked = menu.addSubMenu(0, 10005, 0, R.string.addAttachment)
        addLinked.setIcon(R.drawable.attach32)
        addLinked.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        val addPic = addLinked.add(1, 10006, 1, resources.getString(R.string.addPicture))
        addPic.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        addPic.setIcon(R.drawable.camera_black32)
        val addVideo = addLinked.add(1, 10007, 2, resources.getString(R.string.addVideo))
        addVideo.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        addVideo.setIcon(R.drawable.video_black32)
        val addAudio = addLinked.add(1, 10008, 3, resources.getString(R.string.addAudio))
        addAudio.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        addAudio.setIcon(R.drawable.voice_black32)

        // Order 100 places delete after the other items.
        val deleteMenu = menu.add(0, 10001, 100, resources.getString(R.string.txt_delete))
        deleteMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        deleteMenu.setIcon(R.drawable.delete32)

        return true
    }

    override fun onOptionsItemSelected(menu: MenuItem): Boolean {
        val time = Date()
        val dateFormate = SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US)
        // Computed before the switch, so the capture file names and the audio rename in
        // onActivityResult share this base name.
        fileNme = feature?.id.toString() + "_" + dateFormate.format(time)

        when (menu.itemId) {
            10006 -> {
                val fileName = "$fileNme.jpg"
                intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                file = File(mediaDir, fileName)
                uri = Uri.fromFile(file)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                        this,
                        applicationContext.packageName + ".provider",
                        file!!
                    )
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // mediaType is set only when some app can handle the capture; otherwise the
                // selection does nothing.
                if (intent.resolveActivity(packageManager) != null) {
                    mediaType = 1
                    startActivityForResult(intent, 1)
                }
            }
            10007 -> {
                val fileName = "$fileNme.mp4"
                intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                file = File(mediaDir, fileName)
                uri = Uri.fromFile(file)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(
                        this,
                        applicationContext.packageName + ".provider",
                        file!!
                    )
                }

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                if (intent.resolveActivity(packageManager) != null) {
                    mediaType = 2
                    startActivityForResult(intent, 2)
                }
            }
            10008 -> {
                // No output location is given for audio; the recorder chooses it, and
                // onActivityResult moves the file into the media folder.
                intent = Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)
                if (intent.resolveActivity(packageManager) != null) {
                    mediaType = 3
                    startActivityForResult(intent, 3)
                }
            }
            10002 -> {
                // The map activity navigates to the feature stored here; this screen closes
                // without saving edits.
                MapitApp.accessors.selectedFeature = mFeature
                val mapAct = MapitApp.accessors.mapActivity
                mapAct?.startNavigation()
                finish()
            }
            10001 -> {
                val dialog = AlertDialog.Builder(this)
                dialog.setTitle(R.string.generic_confirm_title)
                    .setMessage(R.string.deleteFeature)
                    .setIcon(IconProvider.deleteIcon(this))
                    .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface, i: Int) {
                            di.dismiss()
                            // Media is removed before the row, and the screen closes right after.
                            MediaManager.deleteFeatureMedia(tblName, featureId!!)
                            GeoPackageStore.deleteFeature(tblName, featureId!!)
                            finish()
                        }
                    })
                    .setNegativeButton(R.string.txt_no, DismissClickListener.instance)
                    .show()
            }
        }
        return super.onOptionsItemSelected(menu)
    }

    /**
     * One shared instance just closes the dialog.
     */
    private class DismissClickListener : DialogInterface.OnClickListener {
        companion object {
            val instance: DismissClickListener = DismissClickListener()
        }

        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Recorded audio is moved from the recorder's location into the feature's media folder
        if (requestCode == 3 && data != null) {
            // Runs whenever audio returns data, before the result code is checked. The recorder's
            // file keeps its extension but takes the shared base name, e.g. rec.m4a becomes
            // fileNme plus ".m4a".
            val uri = data.data
            val path = MapUtils.getPathFromUri(this, uri!!)

            val fn = File(path).name
            val ext = MapUtils.getFileExtension(fn)
            val fileName = "$fileNme.$ext"
            file = File(mediaDir, fileName)

            val mPath = file!!.path
            val dir = file!!.parent
            MapUtils.moveFile(path, mPath, dir!!)
        }

        if (mediaType == 1 || mediaType == 2 || mediaType == 3) {
            MediaManager.ensureMediaTable()
            // Copied into a local because mediaType is reset to -1 below before the thread runs.
            val captureType = mediaType
            val thread = Thread(object : Runnable {
                override fun run() {
                    // A 1x1 placeholder is stored unless the preference asks for the decoded file;
                    // BitmapFactory.decodeFile returns null for files it cannot decode, such as
                    // video or audio.
                    var bitmap: Bitmap? = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                    if (PreferenceStore.getBooleanPref(R.string.saveAttachentsToRelatedMediaTable, false)) {
                        bitmap = BitmapFactory.decodeFile(file?.path)
                    }
                    val mPath = file?.path
                    MediaManager.insertMedia(bitmap, "", mPath, tblName, featureId!!, captureType)
                }
            })
            // Cancelled captures are not recorded, but mediaType is still cleared so a later
            // result is not mistaken for this one.
            if (resultCode == Activity.RESULT_OK) thread.start()
            mediaType = -1
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object MissingFieldsDialog {
        /**
         * The message is the "unable to save" text followed by one "- name" line per field, e.g.
         * ["name", "type"] adds "- name\n- type\n". The dialog cannot be cancelled; OK only closes
         * it, and the activity stays open.
         */
        fun showMissingFields(caller: Activity, missingFields: ArrayList<String>) {
            var fieldsList = ""
            for (fld in missingFields) {
                fieldsList += "- $fld\n"
            }

            fieldsList = caller.getString(R.string.txtUnableToSave) + fieldsList

            val alert = AlertDialog.Builder(caller)
            alert.setTitle(caller.getString(R.string.generalRequired) + " " + caller.getString(R.string.field))
            alert.setMessage(fieldsList)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_ok, OkClickListener.instance)
            val alertDialog = alert.create()
            alertDialog.show()
        }

        private class OkClickListener : DialogInterface.OnClickListener {
            companion object {
                val instance: OkClickListener = OkClickListener()
            }

            /**
             * AlertDialog buttons dismiss the dialog themselves, so nothing more is needed here.
             */
            override fun onClick(arg0: DialogInterface, arg1: Int) {}
        }
    }

    /**
     * The up arrow goes through the same save path as back, so with missing required fields the
     * screen stays open and only the dialog appears.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed() // invoking this methods, so that finish() method will be called in onBackpressed()
        return super.onSupportNavigateUp()
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and on every return from camera, recorder or gallery, keeping the
        // picture controls in step with the folder.
        updatePictureControls()
    }
}
