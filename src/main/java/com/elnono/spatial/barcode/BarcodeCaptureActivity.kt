package com.elnono.spatial.barcode

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.elnono.spatial.utilities.Licensing.LicenceManager
import me.dm7.barcodescanner.zbar.Result
import me.dm7.barcodescanner.zbar.ZBarScannerView

class BarcodeCaptureActivity : Activity(), ZBarScannerView.ResultHandler {

    /**
     * The barcode action. This determines what we would like to do with the barcode once read.
     * 1 enters the barcode into a form field, 2 saves it as a licence.
     * TODO: define a datatype instead of an integer.
     */
    private var action = 0

    /**The form field id passed in the intent. **/
    private var formFieldId = -1

    /**The scanner view for the barcode. **/
    private var scannerView: ZBarScannerView? = null

    /**
     * Handle the result as specified by the action.
     */
    override fun handleResult(rawResult: Result) {
        Log.v("BARCODE", rawResult.contents) // Prints scan results
        val barcode = rawResult.barcodeFormat
        Log.v("BARCODE", barcode.name) // Prints the scan format (qrcode, pdf417 etc.)
        when (action) {
            1 -> {
                // Throws if no ResultListener has been set on the dispatcher, because
                // dispatchResult dereferences it with !!.
                ResultDispatcher.getInstance().dispatchResult(rawResult, formFieldId)
                finish()
            }
            2 -> {
                val licenceStr = rawResult.contents
                LicenceManager.saveLicence(licenceStr)
                finish()
            }
        }
    }

    /**
     * Creates the zscanner view and shows it.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing BARCODE_ACTION extra reads as 0, which matches no branch in handleResult, so a
        // scan neither dispatches nor finishes.
        action = intent.getIntExtra("BARCODE_ACTION", 0)
        formFieldId = intent.getIntExtra("FORM_FIELD_ID", -1)
        // onResume and onPause dereference scannerView with !!, so it must be set here before the
        // first resume.
        setContentView(ZBarScannerView(this).also { scannerView = it })
    }


    public override fun onPause() {
        super.onPause()
        scannerView!!.stopCamera()
    }

    public override fun onResume() {
        super.onResume()
        // The handler is registered again on every resume, before the camera starts, so results
        // reach this activity.
        scannerView!!.setResultHandler(this) // Register ResultHandler
        scannerView!!.startCamera() // Start camera
    }


    override fun onStop(){
        super.onStop()
        // With action 2 the app restarts on every stop, whether or not a licence was saved.
        when (action) {
            2 -> {
                //restart the app.
                LicenceManager.restartApp(this)
            }
        }
    }

}
