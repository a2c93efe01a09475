package com.elnono.spatial.sensors;

import java.util.ArrayDeque;

/**
 * Tiny sliding‑window filter that averages the *orientation vectors* (not raw values)
 * to avoid the modulo‑angle discontinuity.
 */
public class AzimuthSmoother {
    private ArrayDeque<Float> window = new ArrayDeque<>();
    private float sinSum, cosSum;

    public void addSample(float rad) {
        sinSum += (float) Math.sin(rad);
        cosSum += (float) Math.cos(rad);
        window.add(rad);

        // The window holds at most 15 samples; the oldest sample's sine and cosine are taken back
        // out of the sums.
        if (window.size() > 15) {
            float outRad = window.poll();
            sinSum -= Math.sin(outRad);
            cosSum -= Math.cos(outRad);
        }
    }

    /** Returns smoothed orientation in radians (–π … π) */
    public float averageBearing() {

        // With no samples, size is 0 and the result is NaN.
        return (float) Math.atan2(sinSum / window.size(), cosSum / window.size());
    }
}
