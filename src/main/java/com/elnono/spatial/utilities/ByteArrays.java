package com.elnono.spatial.utilities;

public class ByteArrays {
    /**
     * Return truncated byte[] array
     * @param array
     * @param newSize
     * @return  truncated byte[] array
     */
    public static byte[] truncateBytes(byte[] array, int newSize) {
        // A newSize larger than array.length throws. A newSize of 0 gives an empty array.
        byte [] newArray = new byte [newSize];
        for (int i =0; i<newSize; i++) {
            newArray[i] = array[i];
        }
        return newArray;
    }
}
