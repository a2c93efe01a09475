// Stand-in for the JNI wrapper of RTKLIB's geoid lookup. The native library and the geoid grid
// data it reads cannot be had here, so no lookup is made: getAltitudeCorrection always answers
// null (no correction known) and callers keep the ellipsoidal height.
package com.elnono.nativebridge.rtklib;

public class RtkCommon {

    /** Geoid undulation in meters and the string resource naming the geoid model used. */
    public static class AltitudeCorrection {
        private final Double altitudeCorrection;
        private final int geoidUsed;

        public AltitudeCorrection(Double altitudeCorrection, int geoidUsed) {
            this.altitudeCorrection = altitudeCorrection;
            this.geoidUsed = geoidUsed;
        }

        public Double getAltitudeCorrection() {
            return altitudeCorrection;
        }

        public int getGeoidUsed() {
            return geoidUsed;
        }
    }

    /**
     * @param latitude  radians
     * @param longitude radians
     * @param geoidModelId GeoidModel.getRtklibId()
     * @return null: no geoid data is available to this stand-in
     */
    public AltitudeCorrection getAltitudeCorrection(double latitude, double longitude, int geoidModelId) {
        return null;
    }
}
