/*
 * Lets the user move one stored point, either a whole Point feature or one member of a MultiPoint,
 * by typing new coordinates. newInstance packs the feature id, table name and part index into the
 * fragment arguments. onCreateDialog reads them back, loads the row through the GeoPackage feature
 * DAO and picks out the point. bindViews converts that point to WGS84 and fills whichever input
 * layout MapitApp.srid selects. onStart then hooks saveListener to the Save button; it parses the
 * visible fields back into a WGS84 editedPoint, converts it to the row's stored projection, writes
 * and reindexes the row, and refreshes the map.
 */
package com.elnono.spatial.sessions

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.google.android.gms.maps.model.LatLng
import com.elnono.spatial.MapitApp
import com.elnono.spatial.R
import com.elnono.spatial.geo.models.MapFeature
import com.elnono.spatial.geopackages.GeoPackageStore
import com.elnono.spatial.simplegeotools.utils.Bounds
import com.elnono.spatial.simplegeotools.utils.Corner
import com.elnono.spatial.simplegeotools.utils.Waypoint
import com.elnono.spatial.simplegeotools.utils.GeoUtils
import com.elnono.spatial.simplegeotools.utils.Segment
import com.elnono.spatial.simplegeotools.utils.coordinates.CoordinateTransform
import com.elnono.spatial.utilities.MapUtils
import com.elnono.spatial.utilities.SignedRangeFilter
import java.util.Locale
import kotlin.math.abs
import mil.nga.geopackage.features.user.FeatureDao
import mil.nga.geopackage.features.user.FeatureRow
import mil.nga.sf.Geometry
import mil.nga.sf.MultiPoint
import mil.nga.sf.Point
import mil.nga.proj.ProjectionFactory
import mil.nga.sf.proj.GeometryTransform

class EditPointGeometryDialog : DialogFragment() {
    /**
     * Set to the hosting activity in onCreateDialog. The toasts in saveListener read it, so it
     * must be set before Save can be pressed.
     */
    private var context: Context? = null

    // Must be implemented by the activity hosting this dialog.
    interface EditGeometryListener

    /**
     * Cast from the attaching context in onAttach. Within this class it is only assigned, never
     * called.
     */
    private var listener: EditGeometryListener? = null

    private var alertDialog: AlertDialog? = null

    /**
     * Row id read from the arguments. Used to query the row and shown in the dialog subtitle.
     */
    private var featureId: Long = 0

    /**
     * Index of the edited member when the geometry is a MultiPoint. newInstance stores 0 for
     * negative part ids, so it is never negative here.
     */
    private var partId: Int = 0

    private lateinit var latitudeInput: EditText
    private lateinit var longitudeInput: EditText
    private lateinit var heightInput: EditText
    private lateinit var dmsLatDegreesInput: EditText
    private lateinit var dmsLonDegreesInput: EditText
    private lateinit var dmmLatDegreesInput: EditText
    private lateinit var dmmLonDegreesInput: EditText
    private lateinit var dmmLatMinutesInput: EditText
    private lateinit var dmmLonMinutesInput: EditText
    private lateinit var dmsLatMinutesInput: EditText
    private lateinit var dmsLonMinutesInput: EditText
    private lateinit var dmsLatSecondsInput: EditText
    private lateinit var dmsLonSecondsInput: EditText
    private lateinit var xInput: EditText
    private lateinit var yInput: EditText
    /**
     * These four views are only hidden, and only in the projected branch, which is why they are
     * nullable rather than lateinit.
     */
    private var gridZoneInput: EditText? = null
    private var squareInput: EditText? = null
    private var gridZoneLabel: TextView? = null
    private var squareLabel: TextView? = null

    private lateinit var wgs84Layout: LinearLayout
    private lateinit var wgs84DmsLayout: LinearLayout
    private lateinit var wgs84DmmLayout: LinearLayout
    private lateinit var projectedLayout: LinearLayout

    /**
     * Snapshots of the decimal-degree and height field texts, taken at the end of bindViews.
     * saveListener compares against them to decide whether anything changed.
     */
    private var savedLongitude = ""
    private var savedLatitude = ""
    private var savedHeight = ""
    /**
     * Point being edited, in the row's stored projection. It stays null when the geometry is
     * neither a Point nor a MultiPoint; bindViews then throws on it, and onCreateDialog falls back
     * to the error dialog.
     */
    private var originalPoint: Point? = null
    /**
     * Result of parsing the fields, always as x = longitude and y = latitude in WGS84. It stays
     * null until one parse succeeds.
     */
    private var editedPoint: Point? = null

    private lateinit var tableName: String
    private var selectedFeature: MapFeature? = null
    private var selectedFeatureRow: FeatureRow? = null
    private var featureDao: FeatureDao? = null
    /**
     * Display system read from MapitApp.srid in bindViews. It picks both the layout that is filled
     * and the branch saveListener parses with. 43262 and 43261 are the degree-minute-second and
     * degree-decimal-minute modes; they are not stored projections.
     */
    private var srid = 4326

    companion object {
        /**
         * The bundle keys written here must match the ones onCreateDialog reads. layerInfo is
         * dereferenced with !!, so a feature without layer info throws here instead of opening the
         * dialog.
         */
        fun newInstance(selectedFeature: MapFeature): EditPointGeometryDialog {
            val f = EditPointGeometryDialog()

            // Supply parameters as an argument.
            val args = Bundle()
            args.putLong("featureId", selectedFeature.objectId)
            val myLayerInfo = selectedFeature.layerInfo
            args.putString("tableName", myLayerInfo!!.tableName)
            // A negative part id is mapped to 0. The partId >= 0 test in onCreateDialog therefore
            // always passes for a MultiPoint, which then edits its first member.
            if (selectedFeature.partId >= 0) args.putInt("partId", selectedFeature.partId) else args.putInt("partId", 0)
            f.arguments = args

            return f
        }
    }

    /**
     * Called before onCreateDialog. A non-null host that does not implement EditGeometryListener
     * makes the cast throw, and the exception is rethrown with a message naming the interface.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        try {
            listener = activity as EditGeometryListener?
        } catch (e: ClassCastException) {
            // The activity doesn't implement the interface, throw exception
            throw ClassCastException(
                activity.toString()
                        + " must implement " + EditGeometryListener::class.java.simpleName
            )
        }
    }

    /**
     * Any exception between reading the arguments and binding the views lands in the catch. That
     * includes a missing GeoPackage, a missing row, an index out of range or a null point. The
     * catch returns a plain error dialog instead of the editor.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        context = activity

        val builder = AlertDialog.Builder(
            context!!
        )
        try {
            featureId = requireArguments().getLong("featureId")
            tableName = requireArguments().getString("tableName")!!
            partId = requireArguments().getInt("partId")
            // Looked up only so saveListener can remove its map shape after a successful save.
            selectedFeature = MapUtils.findMapFeature(featureId, tableName, partId, false)

            // The DAO and row are kept in fields because saveListener writes through them later.
            featureDao = MapitApp.geoPackage!!.getFeatureDao(tableName)
            selectedFeatureRow = featureDao!!.queryForIdRow(featureId)
            val geom = selectedFeatureRow!!.geometry
            val geomToEdit = geom.geometry

            if (geomToEdit is Point) originalPoint = geomToEdit as Point
            // The MultiPoint member is fetched by index. A part id past the end throws, which also
            // routes to the error dialog.
            if (geomToEdit is MultiPoint && partId >= 0) originalPoint = (geomToEdit as MultiPoint).points[partId]

            builder.setIcon(R.drawable.point_objects_gray32)
            val view: View =
                requireActivity().layoutInflater.inflate(R.layout.editpointgeometry_dialog, LinearLayout(activity), false)
            bindViews(view)
            builder.setView(view)

            builder.setTitle(context!!.getString(R.string.editPointGeometry))

            // Add action buttons
            builder.setPositiveButton(resources.getString(R.string.txt_save), NoOpClickListener)
            builder.setNegativeButton(resources.getString(R.string.txt_cancel), cancelListener)

            return builder.create()
        } catch (e: Exception) {
            e.printStackTrace()
            // Dismisses any dialog the fragment already holds before building the error dialog in
            // its place.
            if (dialog != null) {
                dialog!!.dismiss()
            }
            builder.setTitle(R.string.generalError)
            builder.setMessage("Not able to edit geometry for this feature...")
            builder.setNeutralButton(R.string.txt_ok, ErrorDismissListener)
            return builder.create()
        }
    }

    /**
     * Binds every input and sets its keyboard type and focus order. It then converts originalPoint
     * to WGS84, shows one of the four layouts according to srid, fills it, and snapshots the
     * decimal-degree and height texts. It needs originalPoint and selectedFeatureRow to be set
     * already.
     */
    private fun bindViews(view: View) {
        wgs84DmmLayout = view.findViewById(R.id.wgs84_DMm)
        wgs84DmsLayout = view.findViewById(R.id.wgs84_DMS)
        wgs84Layout = view.findViewById(R.id.wgs84)
        projectedLayout = view.findViewById(R.id.projected)

        latitudeInput = view.findViewById(R.id.txt_latitude)
        longitudeInput = view.findViewById(R.id.txt_longitude)
        heightInput = view.findViewById(R.id.txt_height)
        // The InputType flags are distinct bits, so adding them gives the same value as or-ing
        // them.
        heightInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL

        latitudeInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL
        longitudeInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL

        dmmLatDegreesInput = view.findViewById(R.id.dmm_txt_lat_degrees)
        dmmLonDegreesInput = view.findViewById(R.id.dmm_txt_lon_degrees)
        dmmLatMinutesInput = view.findViewById(R.id.dmm_txt_lat_minutes)
        dmmLonMinutesInput = view.findViewById(R.id.dmm_txt_lon_minutes)

        dmmLatDegreesInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED
        // Focus order for degree-decimal-minute entry: latitude degrees, latitude minutes,
        // longitude degrees, longitude minutes.
        dmmLatDegreesInput.nextFocusDownId = dmmLatMinutesInput.id
        dmmLonDegreesInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED
        dmmLonDegreesInput.nextFocusDownId = dmmLonMinutesInput.id
        // SignedRangeFilter is given the bounds 0 and 60 for each minutes and seconds field in
        // both degree layouts.
        dmmLatMinutesInput.filters = arrayOf<InputFilter>(
            SignedRangeFilter("0", "60")
        )
        dmmLatMinutesInput.nextFocusDownId = dmmLonDegreesInput.id
        dmmLonMinutesInput.filters = arrayOf<InputFilter>(
            SignedRangeFilter("0", "60")
        )
        // Decimal minutes accept a fraction here, while the degree-minute-second minutes below are
        // whole numbers only.
        dmmLatMinutesInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL
        dmmLonMinutesInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL

        dmsLatDegreesInput = view.findViewById(R.id.dms_txt_lat_degrees)
        dmsLonDegreesInput = view.findViewById(R.id.dms_txt_lon_degrees)
        dmsLatMinutesInput = view.findViewById(R.id.dms_txt_lat_minutes)
        dmsLonMinutesInput = view.findViewById(R.id.dms_txt_lon_minutes)
        dmsLatSecondsInput = view.findViewById(R.id.dms_txt_lat_seconds)
        dmsLonSecondsInput = view.findViewById(R.id.dms_txt_lon_seconds)

        dmsLatDegreesInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED
        // Focus order for degree-minute-second entry: latitude degrees, minutes and seconds, then
        // the same for longitude.
        dmsLatDegreesInput.nextFocusDownId = dmsLatMinutesInput.id
        dmsLonDegreesInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED
        dmsLonDegreesInput.nextFocusDownId = dmsLonMinutesInput.id
        dmsLatMinutesInput.filters = arrayOf<InputFilter>(
            SignedRangeFilter("0", "60")
        )
        dmsLatMinutesInput.nextFocusDownId = dmsLatSecondsInput.id
        dmsLonMinutesInput.filters = arrayOf<InputFilter>(
            SignedRangeFilter("0", "60")
        )
        dmsLonMinutesInput.nextFocusDownId = dmsLonSecondsInput.id
        dmsLatMinutesInput.inputType = InputType.TYPE_CLASS_NUMBER
        dmsLonMinutesInput.inputType = InputType.TYPE_CLASS_NUMBER
        dmsLatSecondsInput.filters = arrayOf<InputFilter>(
            SignedRangeFilter("0", "60")
        )
        dmsLatSecondsInput.nextFocusDownId = dmsLonDegreesInput.id
        dmsLonSecondsInput.filters = arrayOf<InputFilter>(
            SignedRangeFilter("0", "60")
        )
        dmsLatSecondsInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL
        dmsLonSecondsInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL

        xInput = view.findViewById(R.id.txt_x)
        xInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL
        yInput = view.findViewById(R.id.txt_y)
        yInput.inputType = InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_SIGNED + InputType.TYPE_NUMBER_FLAG_DECIMAL

        gridZoneInput = view.findViewById(R.id.gz)
        squareInput = view.findViewById(R.id.square)
        gridZoneLabel = view.findViewById(R.id.gzlabel)
        squareLabel = view.findViewById(R.id.squarelabel)

        // Read once per dialog, so changing MapitApp.srid while the dialog is open does not change
        // which branch saveListener takes.
        srid = MapitApp.srid.toInt()

        // Despite the variable name, this is the subtitle text view; it shows the object id.
        val positiveButton: TextView = view.findViewById(R.id.subtitle)
        positiveButton.text = "${getString(R.string.property_objectID)}: $featureId"

        if (originalPoint!!.hasZ()) {
            heightInput.setText(String.format(Locale.UK, "%1$.2f", originalPoint!!.z))
        } else {
            heightInput.visibility = View.GONE
            view.findViewById<LinearLayout>(R.id.heightLayout).visibility = View.GONE
        }

        // Convert the stored point to WGS84 for display
        val geom = selectedFeatureRow!!.geometry
        // This is the projection the row is stored in, taken from the geometry's srsId. It is
        // separate from srid, which only chooses how coordinates are shown.
        val nativeProjection = ProjectionFactory.getProjection(geom.srsId.toLong())
        var transformedPoint: Point
        // The four listed stored codes are converted by CoordinateTransform; every other stored
        // projection goes through the NGA GeometryTransform. saveListener makes the same split in
        // the reverse direction.
        transformedPoint = if (!(nativeProjection.code == "5513" ||
                    nativeProjection.code == "5514" ||
                    nativeProjection.code == "2065" ||
                    nativeProjection.code == "8353")
        ) {
            GeometryTransform.create(ProjectionFactory.getProjection(nativeProjection.authority, nativeProjection.code.toLong())
                .getTransformation(4326L))
                .transform(originalPoint)
        } else {
            // In this class CoordinateTransform.transformGeometry is called with the target code
            // first and the source code last. Here that means native to 4326.
            CoordinateTransform.transformGeometry(
                4326L,
                originalPoint!!,
                nativeProjection.code.toLong()
            ) as Point

        }

        // After the transform, x holds longitude and y latitude, so they are swapped into LatLng
        // order.
        val coord = LatLng(transformedPoint.y, transformedPoint.x)

        when (srid) {
            4326 -> {
                wgs84DmsLayout.visibility = View.GONE
                projectedLayout.visibility = View.GONE
                wgs84DmmLayout.visibility = View.GONE
                wgs84Layout.visibility = View.VISIBLE

                // The guard always passes here because originalPoint was already dereferenced
                // above. The same holds for the later branches.
                if (originalPoint != null) {
                    latitudeInput.setText(
                        String.format(
                            Locale.UK,
                            "%1$.8f", coord.latitude
                        )
                    )
                    longitudeInput.setText(
                        String.format(
                            Locale.UK,
                            "%1$.8f", coord.longitude
                        )
                    )
                }

            }
            // Degrees, minutes and seconds
            43262 -> {
                wgs84Layout.visibility = View.GONE
                projectedLayout.visibility = View.GONE
                wgs84DmmLayout.visibility = View.GONE
                wgs84DmsLayout.visibility = View.VISIBLE

                if (originalPoint != null) {
                    // toInt truncates toward zero. For example, -12.75 gives -12, and the minutes
                    // below are worked out from the absolute value, so the sign lives only in the
                    // degrees text.
                    val latDeg = coord.latitude.toInt()
                    val lonDeg = coord.longitude.toInt()

                    // degreesText keeps a minus sign that truncation loses. For example, -0.5
                    // truncates to 0, which is shown as "-0", and the minutes become 30.
                    dmsLatDegreesInput.setText(degreesText(coord.latitude, latDeg))
                    dmsLonDegreesInput.setText(degreesText(coord.longitude, lonDeg))

                    // Worked example for 48.7525: degrees 48, decimal minutes 0.7525 × 60 = 45.15,
                    // whole minutes 45, seconds 0.15 × 60 = 9, which is then passed through
                    // MapUtils.roundTo with 3.
                    val latDecMinutes: Double = (abs(coord.latitude) - abs(coord.latitude).toInt()) * 60
                    val lonDecMinutes: Double = (abs(coord.longitude) - abs(coord.longitude).toInt()) * 60
                    val latMin: Int = latDecMinutes.toInt()
                    val lonMin: Int = lonDecMinutes.toInt()
                    dmsLatMinutesInput.setText(latMin.toString())
                    dmsLonMinutesInput.setText(lonMin.toString())

                    var latSeconds: Double = (latDecMinutes - latMin) * 60
                    var lonSeconds: Double = (lonDecMinutes - lonMin) * 60
                    latSeconds = MapUtils.roundTo(latSeconds, 3)
                    lonSeconds = MapUtils.roundTo(lonSeconds, 3)
                    dmsLatSecondsInput.setText(latSeconds.toString())
                    dmsLonSecondsInput.setText(lonSeconds.toString())

                }

            }
            // Degrees and decimal minutes
            43261 -> {
                wgs84Layout.visibility = View.GONE
                projectedLayout.visibility = View.GONE
                wgs84DmsLayout.visibility = View.GONE
                wgs84DmmLayout.visibility = View.VISIBLE


                if (originalPoint != null) {
                    val latDeg = coord.latitude.toInt()
                    val lonDeg = coord.longitude.toInt()

                    // Uses the same fractional arithmetic as the degree-minute-second branch, but
                    // keeps the minutes as a decimal. For example, 48.7525 shows as 48 and 45.15,
                    // with the minutes rounded by MapUtils.roundTo with 5.
                    val latDecMinutes: Double = (abs(coord.latitude) - abs(coord.latitude).toInt()) * 60
                    val lonDecMinutes: Double = (abs(coord.longitude) - abs(coord.longitude).toInt()) * 60

                    dmmLatDegreesInput.setText(degreesText(coord.latitude, latDeg))
                    dmmLonDegreesInput.setText(degreesText(coord.longitude, lonDeg))

                    dmmLatMinutesInput.setText(MapUtils.roundTo(latDecMinutes, 5).toString())
                    dmmLonMinutesInput.setText(MapUtils.roundTo(lonDecMinutes, 5).toString())
                }
            }
            // Projected systems converted by CoordinateTransform
            5513, 5514, 2065, 8353 -> {
                // Converts from WGS84 into the display projection srid, using the target-first
                // argument order. The x and y are shown to two decimals.
                val projectedPoint = CoordinateTransform.transformGeometry(
                    srid.toLong(),
                    transformedPoint,
                    4326L) as Point
                wgs84DmsLayout.visibility = View.GONE
                projectedLayout.visibility = View.VISIBLE
                wgs84DmmLayout.visibility = View.GONE
                wgs84Layout.visibility = View.GONE

                // Grid zone and square fields are hidden for these projections; only x and y are
                // edited.
                gridZoneInput!!.visibility = View.GONE
                gridZoneLabel!!.visibility = View.GONE
                squareInput!!.visibility = View.GONE
                squareLabel!!.visibility = View.GONE

                if (projectedPoint != null) {
                    xInput.setText(String.format(Locale.UK, "%1$.2f", projectedPoint.x))
                    yInput.setText(String.format(Locale.UK, "%1$.2f", projectedPoint.y))
                }
            }
            else -> {
                wgs84DmsLayout.visibility = View.GONE
                projectedLayout.visibility = View.GONE
                wgs84DmmLayout.visibility = View.GONE
                wgs84Layout.visibility = View.VISIBLE

                if (originalPoint != null) {
                    latitudeInput.setText(
                        String.format(
                            Locale.UK,
                            "%1$.8f", coord.latitude
                        )
                    )
                    longitudeInput.setText(
                        String.format(
                            Locale.UK,
                            "%1$.8f", coord.longitude
                        )
                    )
                }
            }
        }

        // Taken after the fields are filled, so the snapshot holds exactly the formatted strings
        // the user started from.
        savedLatitude = latitudeInput.text.toString()
        savedLongitude = longitudeInput.text.toString()
        savedHeight = heightInput.text.toString()
    }

    /**
     * Returns "-0" for values between -1 and 0, whose truncated degrees are 0 and cannot carry a
     * sign as an Int.
     */
    private fun degreesText(value: Double, degrees: Int): String =
        if (value < 0 && degrees == 0) "-0" else degrees.toString()

    /**
     * Forces the parsed result negative when the degrees text starts with a minus, whatever sign
     * the conversion returned. This is how "-0" degrees with 30 minutes becomes -0.5 rather than
     * 0.5.
     */
    private fun signedByText(value: Double, degreesText: String): Double =
        if (degreesText.trim().startsWith("-")) -abs(value) else value

    /**
     * A click listener set directly on the button replaces AlertDialog's own handling, so the
     * dialog only closes when saveListener calls dismiss. Errors here are only printed.
     */
    override fun onStart() {
        super.onStart()
        try {
            alertDialog = dialog as AlertDialog?
            alertDialog!!.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(saveListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Builds editedPoint from the branch matching srid. If it is set and its formatted text
     * differs from the snapshots, the listener converts it to the stored projection, writes the
     * row and closes the dialog. Parse or range failures leave the dialog open.
     */
    private val saveListener = View.OnClickListener {
        try {
            // A placeholder of -1.0 is used when the original has no Z; the 2D Point constructor
            // is then chosen, so it is not stored. An unparsable height throws to the outer catch,
            // which shows the general error toast.
            var height = -1.0
            if (originalPoint!!.hasZ()) height = heightInput.text.toString().toDouble()
            when (srid) {
                4326 -> {
                    try {
                        val lat = latitudeInput.text.toString().toDouble()
                        val lon = longitudeInput.text.toString().toDouble()
                        var allOk = true

                        // Both range checks run, so an out-of-range latitude and longitude each
                        // show their own toast. editedPoint is only assigned when both pass.
                        if (lat < -90 || lat > 90) {
                            allOk = false
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.invalid_lat)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }

                        if (lon < -180 || lon > 180) {
                            allOk = false
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.invalid_lon)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }

                        if (allOk) {
                            val wgs84Coords = LatLng(lat, lon)
                            editedPoint = if (originalPoint!!.hasZ()) {
                                Point(wgs84Coords.longitude, wgs84Coords.latitude, height)
                            } else Point(wgs84Coords.longitude, wgs84Coords.latitude)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Degrees, minutes and seconds
                43262 -> {
                    val latitude = Waypoint()
                    val longitude = Waypoint()

                    // Degrees are required, while blank or unparsable minutes and seconds each
                    // fall back to 0. This branch has no degree range check, unlike the
                    // decimal-minute branch.
                    try {
                        latitude.setDegrees(
                            dmsLatDegreesInput.text
                                .toString().toDouble()
                        )
                        longitude.setDegrees(
                            dmsLonDegreesInput.text
                                .toString().toDouble()
                        )
                        try {
                            latitude.setMinutes(
                                dmsLatMinutesInput.text
                                    .toString().toDouble()
                            )
                        } catch (e: Exception) {
                            latitude.setMinutes(0.0)
                        }
                        try {
                            longitude.setMinutes(
                                dmsLonMinutesInput.text
                                    .toString().toDouble()
                            )
                        } catch (e: Exception) {
                            longitude.setMinutes(0.0)
                        }
                        try {
                            latitude.setSeconds(
                                dmsLatSecondsInput.text
                                    .toString().toDouble()
                            )
                        } catch (e: Exception) {
                            latitude.setSeconds(0.0)
                        }
                        try {
                            longitude.setSeconds(
                                dmsLonSecondsInput.text
                                    .toString().toDouble()
                            )
                        } catch (e: Exception) {
                            longitude.setSeconds(0.0)
                        }

                        // The segment carries latitude as start and longitude as end, the pairing
                        // passed to GeoUtils.dmsToLatLng.
                        val dms = Segment()
                        dms.start = latitude
                        dms.end = longitude

                        val ll = GeoUtils.dmsToLatLng(dms)
                        val lat = signedByText(ll.latitude, dmsLatDegreesInput.text.toString())
                        val lon = signedByText(ll.longitude, dmsLonDegreesInput.text.toString())
                        editedPoint = if (originalPoint!!.hasZ()) {
                            Point(lon, lat, height)
                        } else Point(lon, lat)

                    } catch (e: Exception) {
                        val toastMessage = context!!.resources.getText(R.string.txt_wrong_coords)
                        val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
                // Degrees and decimal minutes
                43261 -> {
                    val latitude = Corner()
                    val longitude = Corner()
                    var allOk = true

                    try {
                        latitude.setDegrees(
                            dmmLatDegreesInput.text
                                .toString().toDouble()
                        )
                        longitude.setDegrees(
                            dmmLonDegreesInput.text
                                .toString().toDouble()
                        )

                        // The range checks test whole degrees only. Any exception in this block,
                        // including unparsable minutes, clears allOk without a toast.
                        if (latitude.degrees < -90 || latitude.degrees > 90) {
                            allOk = false
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.invalid_lat)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                        if (longitude.degrees < -180 || longitude.degrees > 180) {
                            allOk = false
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.invalid_lon)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }

                        latitude.setMinutes(
                            dmmLatMinutesInput.text
                                .toString().toDouble()
                        )
                        longitude.setMinutes(
                            dmmLonMinutesInput.text
                                .toString().toDouble()
                        )
                    } catch (e: Exception) {
                        allOk = false
                    }

                    if (allOk) {
                        try {
                            // Bounds carries latitude as min and longitude as max, the pairing
                            // passed to GeoUtils.degreeMinutesToLatLng.
                            val dmm = Bounds()
                            dmm.min = latitude
                            dmm.max = longitude

                            val ll: LatLng = GeoUtils.degreeMinutesToLatLng(dmm)
                            val lat = signedByText(ll.latitude, dmmLatDegreesInput.text.toString())
                            val lon = signedByText(ll.longitude, dmmLonDegreesInput.text.toString())

                            editedPoint = if (originalPoint!!.hasZ()) {
                                Point(lon, lat, height)
                            } else Point(lon, lat)
                        } catch (e: Exception) {
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.txt_wrong_coords)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                    }
                }
                // Projected systems converted by CoordinateTransform
                5513, 5514, 2065, 8353 -> {
                    try {
                        val x = xInput.text.toString().toDouble()
                        val y = yInput.text.toString().toDouble()
                        var allOk = true

                        // The height placeholder is passed even for 2D points. Only the x and y of
                        // the WGS84 result are used, and they are range-checked after conversion.
                        val projectedPoint = Point(x, y, height)

                        // Converts from the display projection srid to 4326, so editedPoint is in
                        // WGS84 like the other branches and the save path below stays the same.
                        val wgs84Point = CoordinateTransform.transformGeometry(
                            4326L, projectedPoint, srid.toLong()
                        ) as Point

                        if (wgs84Point.y < -90 || wgs84Point.y > 90) {
                            allOk = false
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.invalid_lat)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }
                        if (wgs84Point.x < -180 || wgs84Point.x > 180) {
                            allOk = false
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.invalid_lon)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }

                        if (allOk) {
                            val wgs84Coords = LatLng(wgs84Point.y, wgs84Point.x)
                            editedPoint = if (originalPoint!!.hasZ()) {
                                Point(wgs84Coords.longitude, wgs84Coords.latitude, height)
                            } else Point(wgs84Coords.longitude, wgs84Coords.latitude)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // Else, assume its just WGS84
                else -> {
                    try {
                        val lat = latitudeInput.text.toString().toDouble()
                        val lon = longitudeInput.text.toString().toDouble()
                        var allOk = true

                        if (lat < -90 || lat > 90) {
                            allOk = false
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.invalid_lat)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }

                        if (lon < -180 || lon > 180) {
                            allOk = false
                            val toastMessage: CharSequence = context!!.resources.getText(R.string.invalid_lon)
                            val toast = Toast.makeText(context, toastMessage, Toast.LENGTH_SHORT)
                            toast.setGravity(Gravity.CENTER, 0, 0)
                            toast.show()
                        }

                        if (allOk) {
                            val wgs84Coords = LatLng(lat, lon)
                            editedPoint = if (originalPoint!!.hasZ()) {
                                Point(wgs84Coords.longitude, wgs84Coords.latitude, height)
                            } else Point(wgs84Coords.longitude, wgs84Coords.latitude)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            // Nothing to save when the coordinates are unchanged
            if (editedPoint != null) {
                // The check compares text, not numbers: the strings saved at display time against
                // the edited point formatted as the fields show it. Height counts only when the
                // original has Z. When all of them match, the dialog closes without writing.
                if (savedLatitude == String.format(Locale.UK, "%1$.8f", editedPoint!!.y) &&
                    savedLongitude == String.format(Locale.UK, "%1$.8f", editedPoint!!.x) &&
                    (!originalPoint!!.hasZ() || savedHeight == String.format(Locale.UK, "%1$.2f", editedPoint!!.z))
                ) {
                    alertDialog!!.dismiss()
                } else {
                    // editedPoint is converted from WGS84 back into the row's stored projection,
                    // taken from its srsId, using the same four-code split as bindViews.
                    if (selectedFeatureRow != null) {
                        val geom = selectedFeatureRow!!.geometry

                        val projection = ProjectionFactory.getProjection(geom.srsId.toLong())
                        val transformedPoint: Geometry?
                        if (projection.code == "5513" ||
                            projection.code == "5514" ||
                            projection.code == "2065" ||
                            projection.code == "8353"
                        ) {
                            transformedPoint = CoordinateTransform.transformGeometry(
                                projection.code.toLong(),
                                editedPoint!!,
                                4326L)
                        } else {
                            transformedPoint = GeometryTransform.create(ProjectionFactory.getProjection(4326L)
                                .getTransformation(projection.authority, projection.code.toLong()))
                                .transform(editedPoint)
                        }
                        // A Point geometry is replaced whole. The GeoPackage bounding box is
                        // extended to include the new position, via GeoPackageStore.
                        if (geom.geometry is Point) {
                            geom.geometry = transformedPoint
                            GeoPackageStore.extendBoundingBox(
                                MapitApp.geoPackage,
                                featureDao,
                                transformedPoint
                            )
                        }
                        // For a MultiPoint only the member at partId is replaced, and the bounding
                        // box is extended with the whole collection.
                        if (geom.geometry is MultiPoint) {
                            val multiPoint = geom.geometry as MultiPoint
                            multiPoint.points[partId] = transformedPoint as Point
                            geom.geometry = multiPoint
                            GeoPackageStore.extendBoundingBox(
                                MapitApp.geoPackage,
                                featureDao, multiPoint
                            )
                        }
                        // The row is persisted first, then GeometryEditSession.indexFeature is
                        // given the same updated row.
                        featureDao!!.update(selectedFeatureRow!!)
                        GeometryEditSession.indexFeature(
                            MapitApp.geoPackage!!,
                            featureDao!!,
                            selectedFeatureRow!!
                        )
                    }

                    // The selection is cleared and the feature's old map shape removed, so the
                    // stale position is not drawn. Then the map activity's bounding box is
                    // refreshed.
                    MapitApp.mapActivity?.clearSelection()
                    selectedFeature?.apply {
                        googleMapShape?.remove()
                    }
                    MapitApp.mapActivity?.updateBoundingBox(true)
                    alertDialog!!.dismiss()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, R.string.generalError, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Does nothing on purpose. It exists only so the positive button is created before onStart
     * replaces its click handling.
     */
    private object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(p0: DialogInterface?, p1: Int) {
        }
    }

    /**
     * Cancel closes the dialog without touching the row or the map.
     */
    private val cancelListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, _ ->
        dialogInterface.dismiss()
    }

}

/**
 * Used by the error dialog's neutral button, shown when onCreateDialog cannot load the point. It
 * only closes that dialog.
 */
private object ErrorDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
