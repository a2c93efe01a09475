/*
 * Device kind that only supplies its description and keeps the inherited UUID.
 */
package com.elnono.spatial.gps.device;

public class GeneralNmeaDevice extends DeviceType {
    @Override
    public String getDescription() {
        return "General device supporting NMEA standard";
    }
}
