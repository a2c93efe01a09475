/*
 * Receives Message codes posted from BluetoothConnection's threads and handles them on the thread
 * whose Looper it was created with. There it copies a decoded measure into two text fields, shows
 * toasts and reveals an indicator image. The last decoded RangeMeasure is also kept so it can be
 * fetched later.
 */
package com.elnono.spatial.externalrangefinder;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elnono.spatial.externalrangefinder.protocol.MeasureProtocol;

/**
 * A handler class that can update an activity
 */
public class RangeFinderHandler extends Handler {

    //GUI elements
    private ImageView indicatorImage;
    /**
     * Both fields are optional, but values are written only when both have been set.
     */
    private EditText firstValueField, secondValueField;
    /**
     * Holds the most recent decoded measure, replaced by each message 2 whose object is not null.
     */
    private RangeMeasure result = null;
    private Context context;
    /**
     * Constructor - pass the activity
     * @param activity The context - activity where the handler is used
     */
    public RangeFinderHandler (Activity activity) {
        this.context = activity;

    }

    public ImageView getIndicatorImage() { return indicatorImage; }

    public RangeMeasure getResult() { return result; }

    public void setIndicatorImage (ImageView indicator) {
        this.indicatorImage = indicator;
    }

    public void setFirstValueField (EditText field) {
        this.firstValueField = field;
    }

    public void setResult (RangeMeasure result) {
        this.result = result;
    }

    public void setSecondValueField (EditText secondField) {
        this.secondValueField = secondField;
    }

    @Override
    public void handleMessage (Message msg) {
        switch (msg.what) {
            // a decoded measure
            case 2:
                RangeMeasure result = (RangeMeasure) msg.obj;

                if (result != null) {
                    this.setResult(result);
                    // The result is stored even when the fields are not set.
                    if (this.firstValueField != null && this.secondValueField != null) {
                        this.firstValueField.setText(result.getFirstMeasure().getValue().toString());
                        this.secondValueField.setText(result.getSecondMeasure().getValue().toString());
                    }
                }

                break;
            // a toast to show
            case 5:
                // Shows the text that showToast put under the "toast" key.
                Toast.makeText(context, msg.getData().getString("toast"),
                        Toast.LENGTH_SHORT).show();
                break;
            // the device is connected
            case 1002:

                if (getIndicatorImage() != null) {
                    getIndicatorImage().setVisibility(View.VISIBLE);
                }

                break;

        }
    }

    /**
     * Called directly from the ConnectThread, not through a Message, so it runs on that background
     * thread.
     */
    public void onProtocolChanged(MeasureProtocol mMeasureProtocol) {
    }
}
