/*
 * Projects a new point from an origin by a horizontal distance and a bearing, then hands the
 * result to the host activity. The origin comes from one of three sources: the coordinates passed
 * in the arguments bundle, the last added point stored as JSON in preferences, or a stored base
 * point picked from a spinner. onCreateDialog loads the base rows and the last point and builds
 * the views, and the Save button runs readPoint. The result goes either to FeatureSaveListener as
 * a new base feature or to PointSelectListener. An optional RangeFinderHandler fills the distance
 * and bearing fields and supplies a tilt, which readPoint uses for the slope distance and the
 * altitude.
 */
package com.elnono.spatial.projectpoint

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment

import com.google.android.gms.maps.model.LatLng
import com.elnono.spatial.R
import com.elnono.spatial.externalrangefinder.RangeFinderHandler
import com.elnono.spatial.geo.Point
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.simplegeotools.utils.Distance
import com.elnono.spatial.simplegeotools.utils.GeoUtils
import com.elnono.spatial.simplegeotools.utils.LengthUnit
import com.elnono.spatial.utilities.DoubleRangeFilter
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.PreferenceStore

import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.sf.geojson.Feature
import mil.nga.sf.geojson.Position

import org.json.JSONObject

import kotlin.math.cos
import kotlin.math.tan

class ProjectPointDialog: DialogFragment() {
    private var context: Context? = null
    /**
     * Origin coordinates; readPoint overwrites them from the checked source, and altitude then
     * becomes the altitude of the projected point.
     */
    private var latitude: Double  = 0.0
    private var longitude: Double = 0.0
    private var altitude: Double = -1.0

    private lateinit var distanceField: EditText
    private lateinit var bearingField: EditText
    private lateinit var pointListener: PointSelectListener
    private lateinit var featureListener: FeatureSaveListener
    private lateinit var useLastPointButton: RadioButton
    private lateinit var currentPointButton: RadioButton
    private lateinit var sourceGroup: RadioGroup
    /**
     * Stays null unless base rows exist, so readPoint checks it for null before reading its state.
     */
    private var useBaseButton: RadioButton? = null
    private lateinit var useAsBaseBox: CheckBox
    private var baseRows = ArrayList<FeatureRow>()
    /**
     * Follows the spinner selection; lastBaseId is read from preferences, and only values above
     * zero are treated as a stored id.
     */
    private var basePoint: FeatureRow? = null
    private var lastBaseId: Long = -1

    /**
     * When this is 1, every save is reported through featureListener, whatever the checkbox says.
     */
    private var layerType = 0

    private var lastPoint: Point? = null

    private lateinit var basePointsHolder: LinearLayout
    private lateinit var baseSpinner: Spinner

    private var sourceName: String? = null

    private var rangeHandler: RangeFinderHandler? = null

    interface PointSelectListener {
        fun onPointChosen(point: Point?)
    }

    interface FeatureSaveListener {
        fun onFeatureSaved(feature: Feature?, point: Point?)
    }

    companion object Factory {
        @SuppressLint("InflateParams")
        private fun buildSpinner(activity: Activity, featureRows: ArrayList<FeatureRow>, layoutRes: Int): Spinner {
            // The view is inflated without a parent, so layout params are set explicitly before it
            // is added to the holder.
            val sp = activity.layoutInflater.inflate(R.layout.spinner, null) as Spinner
            sp.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            sp.adapter = FeatureRowAdapter(
                activity,
                layoutRes,
                featureRows
            )
            return sp
        }

        /**
         * Stores the origin and options in the arguments bundle under the keys that onCreateDialog
         * and readPoint read back.
         */
        fun createWithCoordinates(
            lat: Double, lng: Double, elevation: Double, fromName: String, layerIsBasePoints: Int
        ): ProjectPointDialog {
            val dialog = ProjectPointDialog()
            val arguments = Bundle()
            arguments.putDouble("lat1", lat)
            arguments.putDouble("lon1", lng)
            arguments.putDouble("alt1", elevation)
            arguments.putString("fromName", fromName)
            arguments.putInt("layerIsBasePoints", layerIsBasePoints)
            dialog.arguments = arguments
            return dialog
        }

        /**
         * Same bundle as createWithCoordinates, but the range handler is kept in a plain field
         * instead of the bundle.
         */
        fun createWithHandler(
            lat: Double, lng: Double, elevation: Double, fromName: String, layerIsBasePoints: Int,
            bthandler: RangeFinderHandler
        ): ProjectPointDialog {
            val dialog = ProjectPointDialog()
            dialog.setRangeHandler(bthandler)
            val arguments = Bundle()
            arguments.putDouble("lat1", lat)
            arguments.putDouble("lon1", lng)
            arguments.putDouble("alt1", elevation)
            arguments.putString("fromName", fromName)
            arguments.putInt("layerIsBasePoints", layerIsBasePoints)
            dialog.arguments = arguments
            return dialog
        }
    }

    /**
     * Builds a GeoJSON point in longitude, latitude, altitude order, named "BASE " plus the next
     * sequence id of the base points table, which is fetched on every call.
     */
    private fun toFeature(point: Point): Feature {
        val feature = Feature()
        val featureProperties: Map<String, Any> = hashMapOf(
            "Name" to "BASE ${GeoPackageStore.nextSequenceId("mapit_base_points")}"
        )
        val geometry = mil.nga.sf.geojson.Point()
        geometry.coordinates = Position(point.longitude, point.latitude, point.altitude)
        feature.geometry = geometry
        feature.properties = featureProperties
        return feature
    }

    /**
     * Scans linearly and returns the first row whose Name equals myString; rows without a Name
     * column or with an empty name are skipped, and no match yields 0, so the first entry is
     * selected.
     */
    private fun indexOfName(spinner: Spinner, myString: String): Int
    {
        var index = 0
        for (i in 0 until spinner.count)
        {
            val feat = spinner.getItemAtPosition(i) as FeatureRow
            if (feat.columnNames.contains("Name")) {
                val name = feat.getValue("Name") as String?
                if (name != null && name.isNotEmpty()) {
                    if (name == myString) {
                        index = i
                        break
                    }
                }
            }
        }
        return index
    }

    private fun readPoint(saveBase: Boolean): Point? {
        var p: Point? = null
        // An empty field counts as 0, and unparsable distance text becomes NaN; NaN fails the >= 0
        // check below, which leads to the toast.
        val hd: Double = if (distanceField.text.toString().isNotEmpty())
            distanceField.text.toString().toDoubleOrNull() ?: Double.NaN else 0.0
        val b: Double = if (bearingField.text.toString().isNotEmpty())
            bearingField.text.toString().toDouble() else 0.0

        if (hd >= 0 && b >= 0) {
            // A zero distance is replaced by 0.001 m, so an input of 0 places the point one
            // millimetre from the origin.
            val filteredDist = if (hd == 0.0) .001 else hd
            var tilt = 0.0
            var distance = 0.0
            var baseElevation = 0.0
            // Tilt comes from the range finder's third measure, and the slope distance is
            // horizontal / cos(tilt); for example, 100 m at a 60° tilt gives 100 / 0.5 = 200 m.
            rangeHandler?.let { rf ->
                rf.result?.let { rangeData ->
                    try {
                        rangeData.thirdMeasure?.let { vector ->
                            tilt = vector.value!!.toDouble()
                            distance = filteredDist / cos(Math.toRadians(tilt))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // Each source block only runs if its button is checked, so the origin comes from
            // whichever button is selected in the group.
            if (useLastPointButton.isChecked) {
                lastPoint?.let {
                    latitude = it.latitude
                    longitude = it.longitude
                    altitude = it.altitude
                    baseElevation = try {
                            it.altitude
                        } catch (e: Exception) {
                            e.printStackTrace()
                            0.0
                        }
                }
            }
            // For coordinates from the arguments, baseElevation is 0, so any tilt-derived altitude
            // is measured from zero.
            if (currentPointButton.isChecked) {
                latitude = arguments?.getDouble("lat1") as Double
                longitude = arguments?.getDouble("lon1") as Double
                altitude = arguments?.getDouble("alt1") as Double
                baseElevation = 0.0
            }
            if (useBaseButton != null) {
                if (useBaseButton!!.isChecked) {
                    // use selected base
                    val baseGeometry = MapUtils.getGeometryWgs84(basePoint!!.geometry)
                    if (baseGeometry is mil.nga.sf.Point) {
                        latitude = baseGeometry.y
                        longitude = baseGeometry.x
                        // The chosen id is stored so that the next dialog preselects this base.
                        PreferenceStore.putLongPref(R.string.lastUsedBaseId, basePoint!!.id)
                        // Without a Z value, baseElevation keeps its earlier value of 0.
                        if (baseGeometry.hasZ()) {
                            baseElevation = baseGeometry.z
                        }
                        altitude = baseElevation
                    }
                }
            }
            val origin = LatLng(latitude, longitude)
            val distance0 = Distance()
            distance0.meters = filteredDist
            distance0.unit = LengthUnit.M
            // GeoUtils.destination expects the bearing in radians and the distance in metres.
            val pp = GeoUtils.destination(origin, Math.toRadians(b), distance0)
            // A point saved as a base keeps the origin altitude; otherwise a nonzero tilt gives
            // tan(tilt) × distance + baseElevation, for example tan 45° × 100 + 20 = 120.
            p = if (saveBase) {
                Point(pp.latitude, pp.longitude, altitude)
            } else {
                if (tilt != 0.0) {
                    altitude = tan(Math.toRadians(tilt)) * filteredDist + baseElevation
                }
                Point(pp.latitude, pp.longitude, altitude)
            }
            // Survey metadata is attached only to non-base results; tgtSlopeDistance stays 0.0
            // when the range finder gave no tilt.
            if (!saveBase) {
                p.baseLat = latitude
                p.baseLon = longitude
                p.baseElev = baseElevation
                p.tgtBearing = b
                p.tgtHorizontalDistance = filteredDist
                p.tgtSlopeDistance = distance
                p.tgtVertAngle = tilt
            }
        } else {
            // Invalid input returns null, so the click handler leaves the dialog open for
            // correction.
            val toast: Toast = Toast.makeText(
                context,
                resources.getText(R.string.wrongValues), Toast.LENGTH_SHORT
            )
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
        return p
    }

    fun setRangeHandler(mHandler: RangeFinderHandler) {
        rangeHandler = mHandler
    }

    /**
     * Both listener casts must succeed; the rethrown message names only PointSelectListener, even
     * if the FeatureSaveListener cast is the one that failed.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        try {
            pointListener = activity as PointSelectListener
            featureListener = activity as FeatureSaveListener
        } catch (e: ClassCastException) {
            throw ClassCastException(
                activity.toString() + " must implement " + PointSelectListener::class.java.simpleName
            )
        }

    }
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Kept for the toast and the button colours.
        this.context = activity
        lastBaseId = PreferenceStore.getLongPref(R.string.lastUsedBaseId, -1)
        baseRows = GeoPackageStore.getFeatureRows("mapit_base_points")
        // Preselects the stored base id if there is one, otherwise the first base row, otherwise
        // nothing.
        basePoint = if (lastBaseId > 0)
            GeoPackageStore.getFeatureRow(
                "mapit_base_points", lastBaseId
            ) else if (baseRows.size > 0) baseRows[0] else null

        val a: Activity = activity!!
        val inflater = a.layoutInflater
        @SuppressLint("InflateParams") val projectPointView = inflater.inflate(R.layout.projectpointdialog, null)
        val builder = AlertDialog.Builder(a)

        sourceName = arguments!!.getString("fromName")
        layerType = arguments?.getInt("layerIsBasePoints") as Int
        basePointsHolder = projectPointView.findViewById(R.id.basePointsHolder)
        // The spinner exists only when base rows exist; if restoring the selection by name throws,
        // for example because basePoint is null, the first entry is selected instead.
        if (baseRows.size > 0) {
            baseSpinner = buildSpinner(a, baseRows, R.layout.simple_spinner_item)
            basePointsHolder.addView(baseSpinner)
            try {
                val index = indexOfName(baseSpinner, basePoint!!.getValue("Name").toString())
                baseSpinner.setSelection(index)
            } catch (e: Exception) {
                baseSpinner.setSelection(0)
            }

            // Keeps basePoint in step with the spinner, so readPoint projects from the row
            // currently shown.
            baseSpinner.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View, i: Int, p3: Long) {
                    val adapt: FeatureRowAdapter = baseSpinner.adapter as FeatureRowAdapter
                    basePoint  = adapt.getItem(i)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                    // leave as is
                }
            }
        }

        sourceGroup = projectPointView.findViewById(R.id.sources)
        useAsBaseBox = projectPointView.findViewById(R.id.useAsBase)
        // The use-base button is added to the same radio group only alongside the spinner, so it
        // stays mutually exclusive with the other sources.
        if (baseRows.size > 0) {
            useBaseButton = RadioButton(context)
            useBaseButton!!.setText(R.string.txt_useBaseLocation)
            sourceGroup.addView(useBaseButton)
        }
        currentPointButton = projectPointView.findViewById(R.id.radioCurrentOrCursorLocation)
        // an empty name keeps the layout's label
        if (!sourceName.isNullOrEmpty()) currentPointButton.text = sourceName

        distanceField = projectPointView.findViewById(R.id.wptDistance)
        bearingField = projectPointView.findViewById(R.id.wptBearing)
        // Gives the range handler the distance and bearing fields to fill.
        rangeHandler?.let { rf ->
            rf.setFirstValueField(distanceField)
            rf.setSecondValueField(bearingField)
        }
        // Limits the bearing text to values from 0 to 360.
        bearingField.filters = arrayOf<InputFilter>(DoubleRangeFilter(0.0, 360.0))
        useLastPointButton = projectPointView.findViewById(R.id.useLastPoint)
        // The last-point option is hidden when the preference is empty or its JSON cannot be
        // parsed into a Point.
        try {
            val lastJson = PreferenceStore.getStringPref(R.string.lastAddedPointJson, "")
            if (lastJson.isEmpty()) {
                useLastPointButton.visibility = View.GONE
            } else {
                val jObj = JSONObject(lastJson)
                lastPoint = Point(jObj)
            }
        } catch (ex: Exception) {
            useLastPointButton.visibility = View.GONE
            ex.printStackTrace()
        }
        builder.setIcon(R.drawable.marker48black)
        builder.setCancelable(false)
        builder.setTitle(R.string.project_point)
        // A null listener keeps AlertDialog from dismissing on its own; the real listener is
        // attached once the dialog is shown and its buttons exist.
        builder.setPositiveButton(R.string.txt_save, null)
        builder.setNegativeButton(
            R.string.cancel
        ) { dialog, _ ->
            onCancel(dialog)
            dialog.dismiss()
        }
        builder.setView(projectPointView)
        val dialog = builder.create()
        // The buttons only exist after show, so colours and click handling are set here.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(
                    context!!, R.color.app_accent))
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            positiveButton.setTextColor(
                ContextCompat.getColor(context!!, R.color.app_accent))
            positiveButton.setOnClickListener {
                // The checkbox decides whether the result is saved as a base, which keeps the
                // origin altitude, or reported as a projected target.
                val p = readPoint(useAsBaseBox.isChecked)
                if (p != null) {
                    // On a layer of type 1 every point is saved as a feature; otherwise the
                    // checkbox chooses between saving a feature and returning a chosen point.
                    if (layerType == 1) {
                        featureListener.onFeatureSaved(toFeature(p), p)
                    } else {
                        if (useAsBaseBox.isChecked) {
                            featureListener.onFeatureSaved(toFeature(p), p)
                        } else {
                            pointListener.onPointChosen(p)
                        }
                    }
                    // Dismisses only after a valid point; on null the dialog stays open showing
                    // the toast.
                    dialog.dismiss()
                }
            }
        }
        return dialog
    }
}
