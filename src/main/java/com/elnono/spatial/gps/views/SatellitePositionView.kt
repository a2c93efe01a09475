/*
 * Draws a polar sky plot of satellites. Four grid rings are centred in the view, and each
 * satellite is a coloured dot placed by azimuth and elevation and labelled with its number.
 * Azimuth 0 is up and 90 is right, and a satellite overhead sits at the centre. Callers fill one
 * of three public data fields. onDraw then picks one source: externalGnssStatus when
 * setExternalGPS(true) was called, otherwise internalGnssStatus if non-null, otherwise gpsStatus.
 * All three paths share the same projection and colour rules: a fix colour when used in the fix,
 * unfixedBitmap when there is only signal, and redBitmap when SNR is 0.
 */
package com.elnono.spatial.gps.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.location.GnssStatus
import android.location.GpsSatellite
import android.location.GpsStatus
import android.os.Build
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.elnono.spatial.R
import com.elnono.spatial.gps.fix.GpsFix
import com.elnono.spatial.gps.fix.SatelliteInfo
import com.elnono.spatial.utilities.AppUtils
import com.elnono.spatial.views.DotBitmapFactory
import kotlin.math.cos
import kotlin.math.sin

@SuppressLint("MissingPermission")
class SatellitePositionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle){

    private val gridPaint: Paint;
    private val backgroundPaint: Paint
    private val labelPaint: Paint
    /**
     * One dot bitmap per state or constellation, built once in init and reused every frame;
     * fixBitmap is also the colour used when no constellation check matches.
     */
    private val fixBitmap: Bitmap
    private val unfixedBitmap: Bitmap
    private val redBitmap: Bitmap
    private val bdBitmap: Bitmap
    private val glBitmap: Bitmap
    private val gaBitmap: Bitmap
    private val sbBitmap: Bitmap
    /**
     * Half of fixBitmap's height, subtracted from both coordinates so a bitmap drawn from its
     * top-left corner is centred on the satellite's point; every dot uses this same offset.
     */
    private val bitmapRadius: Float

    /**
     * Source for the external path; onDraw may set isUsedInFix on its SatelliteInfo entries, and
     * that change stays on those objects.
     */
    var externalGnssStatus: GpsFix? = null
    var internalGnssStatus: GnssStatus? = null
    /**
     * When true, onDraw takes the external path whatever the other two fields hold.
     */
    private var externalGps: Boolean = false
    var gpsStatus: GpsStatus? = null

    init{
        gridPaint = Paint()
        gridPaint.color = -0x222223
        gridPaint.isAntiAlias = true
        gridPaint.style = Paint.Style.STROKE
        gridPaint.strokeWidth = 1f
        backgroundPaint = Paint()
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.android_CharcoalLite))
        labelPaint = Paint()
        labelPaint.color = Color.WHITE
        labelPaint.textSize = AppUtils.dpToPx(8f, context)
        labelPaint.textAlign = Paint.Align.CENTER
        fixBitmap = DotBitmapFactory.createDot(-0xff4500)
        unfixedBitmap = DotBitmapFactory.createDot(-0x777778)
        redBitmap = DotBitmapFactory.createDot(-0x1bf5d3)
        glBitmap = DotBitmapFactory.createDot(-0xe27132)
        bdBitmap = DotBitmapFactory.createDot(-0x14ae6d)
        gaBitmap = DotBitmapFactory.createDot(-0xa4c639)
        sbBitmap = DotBitmapFactory.createDot(-0xe7bc6e)
        bitmapRadius = (fixBitmap.height / 2).toFloat()
    }

    fun setExternalGPS(externalGps: Boolean) {
        this.externalGps = externalGps
    }

    /**
     * Clears the internal and legacy sources and requests a redraw; postInvalidate allows calls
     * from a non-UI thread. externalGnssStatus is not cleared, so with externalGps set the same
     * satellites are drawn again.
     */
    fun reset(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            internalGnssStatus = null
        gpsStatus = null
        postInvalidate()
    }

    private fun drawGrid(canvas: Canvas){
        val cy = (this.height / 2).toFloat()
        val cx = (this.width / 2).toFloat()
        val smallerSize = Math.min(this.height, this.width)
        // Outer radius is half the shorter side minus a 15 px margin, in integer pixels; a 330x300
        // view gives 150 - 15 = 135.
        val radius = smallerSize / 2 - 15
        // Going by the arithmetic, these hold the full radius, 3/4, 1/2 and 1/4 of it: 135, 101,
        // 67 and 33 for the example above, since the division and shifts truncate.
        val quarterRadius = radius.toFloat()
        val halfRadius = (radius * 3 / 4).toFloat()
        val threeQuarterRadius = (radius shr 1).toFloat()
        val fullRadius = (radius shr 2).toFloat()
        // Draw four concentric circles
        canvas.drawCircle(cx, cy, quarterRadius, gridPaint);
        canvas.drawCircle(cx, cy, halfRadius, gridPaint);
        canvas.drawCircle(cx, cy, threeQuarterRadius, gridPaint);
        canvas.drawCircle(cx, cy, fullRadius, gridPaint);

        // Cross-line from N, S, W, E
        canvas.drawLine(cx, cy - fullRadius, cx, cy - quarterRadius, gridPaint);
        canvas.drawLine(cx, cy + fullRadius, cx, cy + quarterRadius, gridPaint);
        canvas.drawLine(cx - fullRadius, cy, cx - quarterRadius, cy, gridPaint);
        canvas.drawLine(cx + fullRadius, cy, cx + quarterRadius, cy, gridPaint);

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawPaint(backgroundPaint)
        val cy = (this.height / 2).toFloat()
        val cx = (this.width / 2).toFloat()
        val smallerSize = Math.min(this.height, this.width)
        val radius = smallerSize / 2 - 15
        val quarterRadius = radius.toFloat()
        // Converts degrees to pixels so that 100 degrees would span the full radius; the horizon,
        // 90 degrees from overhead, lands at 0.9 of it.
        val scaleFactor : Float = quarterRadius / 100f

        if(externalGps) {
            if (externalGnssStatus != null) {
                try {
                    // The grid is drawn only when the fix lists at least one satellite; an empty
                    // list leaves just the background.
                    if (externalGnssStatus!!.getSatellites().size > 0) {
                        drawGrid(canvas)
                        for (sat: SatelliteInfo in externalGnssStatus!!.getSatellites()) {

                            // Turns the compass azimuth into screen axes: azimuth 0 gives (x, y) =
                            // (0, 1) and azimuth 90 gives (-1, 0). Multiplied by the negative
                            // elevation below, 0 lands above the centre and 90 to its right.
                            val azimuth = (-(sat.azimuth + 90) * Math.PI / 180).toFloat()
                            val x = Math.cos(azimuth.toDouble()).toFloat()
                            val y = -Math.sin(azimuth.toDouble()).toFloat()

                            // Elevation becomes a negative distance from overhead: 90 degrees
                            // gives 0 (the centre) and 0 degrees gives -90. The test below only
                            // rejects elevations above 180, so a satellite at -10 degrees gives
                            // -100 and lands on the outer ring.
                            var elevation = sat.elevation - 90f
                            // Skip satellites outside the plot or with invalid data
                            if (elevation > 90f || sat.azimuth < 0 || sat.snr < 0)
                                continue
                            elevation *= scaleFactor

                            // Example with radius 135 (scaleFactor 1.35): azimuth 90 and elevation
                            // 30 give -60 * 1.35 = -81 with x = -1, so the dot's centre is 81 px
                            // right of cx at height cy.
                            val satX = Math.round(x * elevation + cx - bitmapRadius)
                            val satY = Math.round(y * elevation + cy - bitmapRadius)

                            // A satellite whose number is in the fix's active list is marked as
                            // used. This writes into the SatelliteInfo held by externalGnssStatus,
                            // so the flag stays set on later frames.
                            var isSatUsedInFix = externalGnssStatus!!.activeSatellites
                            if(!sat.isUsedInFix && isSatUsedInFix.contains(sat.satelliteNumber)){
                                sat.isUsedInFix = true;
                            }

                            // && binds tighter than ||, so IDs 121..151 are fix-coloured only when
                            // their SNR is above 0. The checks below run in order and each match
                            // overrides the one before, so SBAS wins over the others.
                            if (sat.isUsedInFix || sat.satelliteNumber in 121..151 && sat.snr > 0){
                                var bitmap = fixBitmap
                                if(sat.isGlonass){
                                    bitmap = glBitmap
                                }
                                if(sat.isBeidou){
                                    bitmap = bdBitmap
                                }
                                if(sat.isGalileo){
                                    bitmap = gaBitmap
                                }
                                if(sat.isSbas){
                                    bitmap = sbBitmap
                                }


                                canvas.drawBitmap(bitmap, satX.toFloat(), satY.toFloat(), gridPaint)
                            }
                            else if(sat.snr > 0){
                                canvas.drawBitmap(unfixedBitmap, satX.toFloat(), satY.toFloat(), gridPaint)
                            }
                            else{
                                // Negative SNR was skipped above, so only an SNR of exactly 0
                                // reaches this branch.
                                canvas.drawBitmap(redBitmap, satX.toFloat(), satY.toFloat(), gridPaint)
                            }
                            // The label is centred on the dot's left edge with its baseline on the
                            // dot's top edge, so it sits above the dot, shifted left by
                            // bitmapRadius.
                            canvas.drawText(sat.satelliteNumber.toString(), satX.toFloat(), satY.toFloat(), labelPaint)

                        }
                    }
                }catch (ex: Exception){
                    // Any exception stops drawing for this frame after the trace is printed; dots
                    // already drawn stay on the canvas.
                    ex.printStackTrace()
                }
            }
        }
        else if (internalGnssStatus != null) {
            // The GnssStatus accessors need API 24. On older devices a non-null internalGnssStatus
            // draws nothing, and gpsStatus is not consulted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val count = internalGnssStatus!!.getSatelliteCount()
                if(count > 0)
                    // With a count of 0 there is no grid, and the loop does not run because 0..-1
                    // is empty.
                    drawGrid(canvas)

                for (i: Int in 0..count - 1) {

                    val constellation = internalGnssStatus!!.getConstellationType(i)
                    var satelliteID = internalGnssStatus!!.getSvid(i)
                    // An SBAS svid 33..64 moves to 120..151. GLONASS below 65 gets +64 (svid 5
                    // becomes 69). BeiDou below 200 gets +200 (svid 5 becomes 205).
                    if (constellation == GnssStatus.CONSTELLATION_SBAS && 33 <= satelliteID && satelliteID <= 64)
                        satelliteID += 87
                    if (constellation == GnssStatus.CONSTELLATION_GLONASS && satelliteID < 65)
                        satelliteID += 64
                    if (constellation == GnssStatus.CONSTELLATION_BEIDOU && satelliteID < 200)
                        satelliteID += 200

                    // A new SatelliteInfo is built from the remapped ID for each satellite on each
                    // frame, so nothing carries over between frames on this path.
                    val sat = SatelliteInfo(constellation, satelliteID)

                    sat.snr = internalGnssStatus!!.getCn0DbHz(i)
                    sat.isUsedInFix = internalGnssStatus!!.usedInFix(i)
                    sat.azimuth = internalGnssStatus!!.getAzimuthDegrees(i)
                    sat.elevation = internalGnssStatus!!.getElevationDegrees(i)

                    val azimuth = (-(sat.azimuth + 90) * Math.PI / 180).toFloat()
                    val x = cos(azimuth.toDouble()).toFloat()
                    val y = -Math.sin(azimuth.toDouble()).toFloat()

                    var elevation = sat.elevation - 90f
                    // Skip satellites outside the plot or with invalid data
                    if (elevation > 90f || sat.azimuth < 0 || sat.snr < 0)
                        continue
                    elevation *= scaleFactor

                    val satX = Math.round(x * elevation + cx - bitmapRadius)
                    val satY = Math.round(y * elevation + cy - bitmapRadius)

                    if (sat.isUsedInFix || satelliteID in 121..151 && sat.snr > 0){
                        var bitmap = fixBitmap
                        if(sat.isGlonass){
                            bitmap = glBitmap
                        }
                        if(sat.isBeidou){
                            bitmap = bdBitmap
                        }
                        if(sat.isGalileo){
                            bitmap = gaBitmap
                        }
                        if(sat.isSbas){
                            bitmap = sbBitmap
                        }


                        canvas.drawBitmap(bitmap, satX.toFloat(), satY.toFloat(), gridPaint)
                    }
                    else if(sat.snr > 0){
                        canvas.drawBitmap(unfixedBitmap, satX.toFloat(), satY.toFloat(), gridPaint)
                    }
                    else{
                        canvas.drawBitmap(redBitmap, satX.toFloat(), satY.toFloat(), gridPaint)
                    }
                    // The label shows the remapped ID, so GLONASS svid 5 appears as 69.
                    canvas.drawText(satelliteID.toString(), satX.toFloat(), satY.toFloat(), labelPaint)
                }
            }
        }
        else {
            if (this.gpsStatus != null ) {
                if (this.gpsStatus!!.satellites != null) {
                    // This path draws the grid whenever the list is non-null, even when it holds
                    // no satellites.
                    drawGrid(canvas)
                    for (sv: GpsSatellite in gpsStatus!!.satellites) {

                        // PRNs strictly between 32 and 64 move up by 87: PRN 40 becomes 127, which
                        // falls in the 121..151 range tested below.
                        var prn = sv.prn
                        if (32 < prn && prn < 64)
                            prn += 87

                        val azimuth = (-(sv.azimuth + 90) * Math.PI / 180).toFloat()
                        val x = cos(azimuth.toDouble()).toFloat()
                        val y = -sin(azimuth.toDouble()).toFloat()

                        var elevation = sv.elevation - 90f
                        // Skip satellites outside the plot or with invalid data
                        if (elevation > 90f || sv.azimuth < 0 || sv.prn < 0) {
                            continue
                        }
                        elevation *= scaleFactor

                        val satX = Math.round(x * elevation + cx - bitmapRadius)
                        val satY = Math.round(y * elevation + cy - bitmapRadius)

                        // Every used satellite here gets fixBitmap, because this path has no
                        // per-constellation colours.
                        if (sv.usedInFix() || prn in 121..151 && sv.snr > 0)
                            canvas.drawBitmap(fixBitmap, satX.toFloat(), satY.toFloat(), gridPaint)
                        else if(sv.snr > 0)
                            canvas.drawBitmap(unfixedBitmap, satX.toFloat(), satY.toFloat(), gridPaint)
                        else
                            canvas.drawBitmap(redBitmap, satX.toFloat(), satY.toFloat(), gridPaint)

                        canvas.drawText(prn.toString(), satX.toFloat(), satY.toFloat(), labelPaint)
                    }
                }
            }
        }
    }


}
