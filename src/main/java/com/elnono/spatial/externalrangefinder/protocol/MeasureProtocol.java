package com.elnono.spatial.externalrangefinder.protocol;

import com.elnono.spatial.externalrangefinder.DataException;
import com.elnono.spatial.externalrangefinder.RangeMeasure;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decodes the messages a range finder sends over its Bluetooth serial port. Messages are text
 * lines: one is complete when a line end has arrived.
 */
public abstract class MeasureProtocol {

    /** The serial port profile the devices listen on. */
    public String getPort() {
        return "00001101-0000-1000-8000-00805F9B34FB";
    }

    /** 1 preferred, 2 alternate, 3 configured device. */
    public abstract int getType();

    public boolean isComplete(byte[] bytes) {
        for (byte b : bytes) {
            if (b == '\n' || b == '\r') return true;
        }
        return false;
    }

    /** Devices that await a confirmation of each message get it here; others get nothing. */
    public void writeResponse(OutputStream out, byte[] bytes) throws IOException {
    }

    /** The measures of a complete message, or null when it holds none. */
    public abstract RangeMeasure parse(byte[] bytes) throws DataException;

    static float number(String s) throws DataException {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            throw new DataException("Not a number: " + s);
        }
    }
}
