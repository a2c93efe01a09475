package com.elnono.spatial.externalrangefinder;

/**
 * An exception related to the processing of data received from the bluetooth
 * devices
 */
public class DataException extends Exception {
    /**
     * Create a new DataException without any detailed message
     */
    public DataException () {
        // Checked, so callers of a method that declares it, such as the protocol parse call, must
        // catch it.
        super ();
    }

    /**
     * Create a new DataException with message.
     * @param message The message
     */
    public DataException (String message) {
        super (message);
    }
}
