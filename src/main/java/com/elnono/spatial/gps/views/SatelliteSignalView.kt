/*
 * Draws a bar chart of satellite signal strength. The view has 32 equal slots, and each bar's
 * height is proportional to SNR. The satellite ID is printed below the baseline and a two-letter
 * constellation code just above it. onDraw picks one source: externalGnssStatus when
 * setExternalGPS(true) was called, otherwise internalGnssStatus if non-null, otherwise gpsStatus.
 * The constellation field persists between bars and between frames. It changes only when a
 * coloured bar is drawn, so the code over a grey bar is the one set most recently, starting from
 * "GP".
 */
package com.elnono.spatial.gps.views

import android.annotation.SuppressLint
import android.content.Context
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

@SuppressLint("MissingPermission")
class SatelliteSignalView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle){

    private val gridPaint: Paint
    private val fineGridPaint: Paint
    private val gpsPaint: Paint
    private val glPaint: Paint
    private val bdPaint: Paint
    private val gaPaint: Paint
    private val sbPaint: Paint
    /**
     * unfixedPaint and strokePaint start as copies of gpsPaint, so they keep its antialiasing and
     * 1 px width; only the colour, or the style, is changed afterwards.
     */
    private val unfixedPaint: Paint
    private val strokePaint: Paint
    /**
     * White outline that the internal and legacy paths draw over every bar; the external path
     * draws none.
     */
    private val outlinePaint: Paint
    private val textPaint: Paint
    private val backgroundPaint: Paint
    /**
     * pix is the largest label text size in px and also how far ID labels sit below the baseline; pixMinus
     * lifts constellation labels a fixed 15 px above it.
     */
    internal var pix: Float = 15f
    internal var pixMinus: Float = 15f

    var externalGnssStatus: GpsFix? = null
    var internalGnssStatus: GnssStatus? = null
    private var externalGps: Boolean = false
    var gpsStatus: GpsStatus? = null
    /**
     * Label for the next coloured bar; neither onDraw nor reset() sets it back to "GP".
     */
    private var constellation: String = "GP"

    init{
        gridPaint = Paint()
        gridPaint.color = -0x222223
        gridPaint.isAntiAlias = true
        gridPaint.style = Paint.Style.STROKE
        gridPaint.strokeWidth = 1F
        fineGridPaint = Paint(gridPaint)
        fineGridPaint.strokeWidth = 0.5f
        gpsPaint = Paint()
        gpsPaint.color = -16729088
        gpsPaint.isAntiAlias = true
        gpsPaint.style = Paint.Style.FILL
        gpsPaint.strokeWidth = 1f
        glPaint = Paint()
        glPaint.color = -14840114
        glPaint.isAntiAlias = true
        glPaint.style = Paint.Style.FILL
        glPaint.strokeWidth = 1f
        bdPaint = Paint()
        bdPaint.color = -1355373
        bdPaint.isAntiAlias = true
        bdPaint.style = Paint.Style.FILL
        bdPaint.strokeWidth = 1f
        gaPaint = Paint()
        gaPaint.color = -10798649
        gaPaint.isAntiAlias = true
        gaPaint.style = Paint.Style.FILL
        gaPaint.strokeWidth = 1f
        sbPaint = Paint()
        sbPaint.color = -15187054
        sbPaint.isAntiAlias = true
        sbPaint.style = Paint.Style.FILL
        sbPaint.strokeWidth = 1f
        unfixedPaint = Paint(gpsPaint)
        unfixedPaint.color = -0x777778
        strokePaint = Paint(gpsPaint)
        strokePaint.style = Paint.Style.STROKE
        outlinePaint = Paint()
        outlinePaint.color = Color.WHITE
        outlinePaint.isAntiAlias = true
        outlinePaint.style = Paint.Style.STROKE
        outlinePaint.strokeWidth = 1F
        textPaint = Paint()
        textPaint.color = Color.WHITE
        // pix becomes 8 dp in pixels, replacing its default of 15; pixMinus keeps 15.
        pix = AppUtils.dpToPx(8f, context)
        textPaint.textSize = pix
        textPaint.textAlign = Paint.Align.CENTER
        backgroundPaint = Paint()
        backgroundPaint.setColor(ContextCompat.getColor(context, R.color.android_CharcoalLite));
    }

    fun setExternalGPS(externalGps: Boolean) {
        this.externalGps = externalGps
    }

    /**
     * Clears the internal and legacy sources and requests a redraw, which postInvalidate allows
     * from any thread; externalGnssStatus is left in place.
     */
    fun reset(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            internalGnssStatus = null
        gpsStatus = null
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The bottom 50 px hold the ID labels. SNR 50 spans graphHeight - 10 px, so the tallest
        // bar stops 10 px below the top of the view.
        val graphHeight = height - 50
        // Example: with a height of 250, graphHeight is 200 and snrScale is 190 / 50 = 3.8, so SNR
        // 25 draws a 95 px bar whose top is at y 105. Above about SNR 52.6 at this size, a bar
        // passes the top edge.
        val snrScale = (graphHeight - 10).toFloat() / 50

        canvas.drawPaint(backgroundPaint)

        canvas.drawLine(0f, graphHeight.toFloat(), width.toFloat(), graphHeight.toFloat(), gridPaint)

        // The slot count is fixed and does not follow the number of satellites.
        val sats = 32

        // width / sats is already integer division, so the floor changes nothing. Width 1000 gives
        // 31 px slots and 25 px bars, with a 3 px gap on each side.
        val xWidth = Math.floor((width / sats).toDouble()).toFloat()
        val barWidth = xWidth - 6
        // labels of at most half a slot's height, so that a three-digit ID stays within its slot
        textPaint.textSize = Math.min(pix, xWidth / 2)
        // The leftover pixels (8 for width 1000) are split to centre the slots: startX is 4, so
        // the first bar starts at x 7.
        val freeSpace = width - (sats * xWidth)
        val startX = freeSpace / 2


        if(externalGps){
            if (externalGnssStatus != null) {
                try {
                    var i = 0;
                    for (sat: SatelliteInfo in externalGnssStatus!!.getSatellites()) {
                        // i counts only bars actually drawn, so skipped satellites leave no gap. A
                        // 33rd bar would start at x 999 for width 1000 and be cut off.
                        val left = i * xWidth + startX + 3
                        var activeSatellites = externalGnssStatus!!.activeSatellites
                        // A satellite in the fix's active list is marked as used; the flag is
                        // written into externalGnssStatus's own SatelliteInfo and stays set on
                        // later frames.
                        if(!sat.isUsedInFix && activeSatellites.contains(sat.satelliteNumber)){
                            sat.isUsedInFix = true;
                        }

                        if (sat.isUsedInFix) {
                            var paint = gpsPaint
                            // The checks run in order and each match overrides the one before, so
                            // SBAS wins. If none matches, gpsPaint stays and constellation keeps
                            // its previous value.
                            if (sat.getCodeOfLength(2) == "GP") {
                                paint = gpsPaint
                                constellation = "GP"
                            }
                            if (sat.getCodeOfLength(2) == "GL") {
                                paint = glPaint
                                constellation = "GL"
                            }
                            if (sat.isBeidou) {
                                paint = bdPaint
                                constellation = "BD"
                            }
                            if (sat.isGalileo) {
                                paint = gaPaint
                                constellation = "GA"
                            }
                            if (sat.isSbas) {
                                paint = sbPaint
                                constellation = "SB"
                            }
                            canvas.drawRect(left, graphHeight - sat.snr * snrScale, left + barWidth, graphHeight.toFloat(), paint)
                            // The ID is drawn pix below the baseline, and the code pixMinus above
                            // it, over the bottom of the bar.
                            canvas.drawText(sat.satelliteNumber.toString(), left + barWidth / 2, graphHeight + pix, textPaint);
                            canvas.drawText(constellation, left + barWidth / 2, graphHeight - pixMinus, textPaint);
                            i++
                        } else if (sat.snr > 0){
                            // Unfixed bars with signal are grey and carry whatever code is left in
                            // constellation. Unfixed satellites with SNR 0 or less take no slot.
                            canvas.drawRect(left, graphHeight - sat.snr * snrScale, left + barWidth, graphHeight.toFloat(), unfixedPaint)
                            canvas.drawText(sat.satelliteNumber.toString(), left + barWidth / 2, graphHeight + pix, textPaint);
                            canvas.drawText(constellation, left + barWidth / 2, graphHeight - pixMinus, textPaint);
                            i++
                        }
                    }
                }catch (ex: Exception){
                    // An exception ends this frame's bars after the trace is printed; bars already
                    // drawn remain.
                    ex.printStackTrace()
                }
            }
        }
        else if (internalGnssStatus != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val count = internalGnssStatus!!.getSatelliteCount()

                var i = 0;
                // Every satellite here takes a slot, including those with SNR 0, which show as a
                // flat bar with labels.
                for (pos in 0..count - 1) {

                    val constellationType = internalGnssStatus!!.getConstellationType(pos)
                    var satelliteID = internalGnssStatus!!.getSvid(pos)
                    // The same ID remap as in the sky plot: SBAS 33..64 adds 87, GLONASS below 65
                    // adds 64, and BeiDou below 200 adds 200.
                    if (constellationType == GnssStatus.CONSTELLATION_SBAS && 33 <= satelliteID && satelliteID <= 64)
                        satelliteID += 87
                    if (constellationType == GnssStatus.CONSTELLATION_GLONASS && satelliteID < 65)
                        satelliteID += 64
                    if (constellationType == GnssStatus.CONSTELLATION_BEIDOU && satelliteID < 200)
                        satelliteID += 200

                    val sat = SatelliteInfo(constellationType, satelliteID)

                    sat.snr = internalGnssStatus!!.getCn0DbHz(pos)
                    sat.isUsedInFix = internalGnssStatus!!.usedInFix(pos)
                    sat.azimuth = internalGnssStatus!!.getAzimuthDegrees(pos)
                    sat.elevation = internalGnssStatus!!.getElevationDegrees(pos)

                    val left = i * xWidth + startX + 3

                    // Unused satellites are grey unless their remapped ID is in 121..151. Unlike
                    // the sky plot, those IDs are coloured even when their SNR is 0.
                    if (!sat.isUsedInFix && satelliteID !in 121..151)
                        canvas.drawRect(left, graphHeight - sat.snr * snrScale, left + barWidth, graphHeight.toFloat(), unfixedPaint)
                    else {
                        var paint = gpsPaint
                        if (sat.isGps) {
                            paint = gpsPaint
                            constellation = "GP"
                        }
                        if (sat.isGlonass) {
                            paint = glPaint
                            constellation = "GL"
                        }
                        if (sat.isBeidou) {
                            paint = bdPaint
                            constellation = "BD"
                        }
                        if (sat.isGalileo) {
                            paint = gaPaint
                            constellation = "GA"
                        }
                        if (sat.isSbas) {
                            paint = sbPaint
                            constellation = "SB"
                        }
                        canvas.drawRect(left, graphHeight - sat.snr * snrScale, left + barWidth, graphHeight.toFloat(), paint)
                    }
                    // The outline is drawn over every bar, whatever its fill.
                    canvas.drawRect(left, graphHeight - sat.snr * snrScale, left + barWidth, graphHeight.toFloat(), outlinePaint)
                    canvas.drawText(satelliteID.toString(), left + barWidth / 2, graphHeight + pix, textPaint)
                    // After a grey bar, constellation is unchanged, so this prints the code of the
                    // last coloured bar.
                    canvas.drawText(constellation, left + barWidth / 2, graphHeight - pixMinus, textPaint);

                    i++
                }
            }
        }
        else {
            if (this.gpsStatus != null ) {
                try {
                    if (this.gpsStatus!!.satellites != null) {
                        var i = 0;
                        for (sv: GpsSatellite in gpsStatus!!.satellites) {
                            var prn = sv.prn
                            // This path remaps PRNs 33..64 inclusive, so PRN 64 becomes 151. PRN
                            // 40 becomes 127 and gets gpsPaint even when it is not used in the
                            // fix.
                            if (33 <= prn && prn <= 64)
                                prn += 87

                            val left = i * xWidth + startX + 3
                            if (true != sv.usedInFix() && prn !in 121..151)
                                canvas.drawRect(left.toFloat(), graphHeight - sv.snr * snrScale, left + barWidth, graphHeight.toFloat(), unfixedPaint)
                            else
                                canvas.drawRect(left.toFloat(), graphHeight - sv.snr * snrScale, left + barWidth, graphHeight.toFloat(), gpsPaint)

                            canvas.drawRect(left.toFloat(), graphHeight - sv.snr * snrScale, left + barWidth, graphHeight.toFloat(), outlinePaint)
                            canvas.drawText(prn.toString(), (left + barWidth / 2).toFloat(), graphHeight + pix, textPaint)
                            canvas.drawText("", (left + barWidth / 2).toFloat(), graphHeight - pixMinus, textPaint);
                            i++
                        }
                    }
                }catch (ex: Exception){
                    // An exception ends this frame's bars after the trace is printed; bars already
                    // drawn remain.
                    ex.printStackTrace()
                }
            }
        }
    }

}
