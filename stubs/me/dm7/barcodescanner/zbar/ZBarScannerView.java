// Stand-in for the ZBar barcode scanner view (the served library needs Android's native zbar and
// a camera). No camera here: a scan is handed in as text through deliverScan, which passes it to
// the registered ResultHandler while the "camera" is started.
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.widget.FrameLayout;

public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private ResultHandler resultHandler;
    private boolean started;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    public void startCamera() {
        started = true;
    }

    public void stopCamera() {
        started = false;
    }

    /** A scanned code: handed to the ResultHandler when the camera is started, else dropped. */
    public void deliverScan(String contents, BarcodeFormat format) {
        if (started && resultHandler != null) {
            resultHandler.handleResult(new Result(contents, format));
        }
    }
}
