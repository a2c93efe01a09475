/*
 * Enumerates the supported length units with fixed integer codes, short labels and descriptions;
 * fromCode turns a stored code back into a constant through a map filled on its first call.
 */
package com.elnono.spatial.simplegeotools.utils;

import java.util.HashMap;
import java.util.Map;

public enum LengthUnit {

    M(0, "m", "Meters"),
    YARD(1, "yd", "Yard"),
    KM(2, "km", "Kilometers"),
    MILE(3, "mi", "Mile"),
    FEET(4, "ft", "Feet"),
    NMILE(5, "nmi", "Nautical Mile"),
    SAZ(6, "saz", "Sazhens");

    /* Lazy loaded map for faster access. */
    private static Map<Integer, LengthUnit> codeMap;

    private int code;
    private String label;
    private String description;

    LengthUnit(int code, String label, String description) {
        this.code = code;
        this.label = label;
        this.description = description;
    }

    /**
     * Unknown codes, such as 7 or -1, give null, so callers must handle a missing unit.
     */
    public static LengthUnit fromCode(int code) {
        LengthUnit result = null;
        if(codeMap == null) {
            buildCodeMap();
        }

        for(final LengthUnit status : LengthUnit.values()) {
            result = codeMap.get(code);
        }

        return result;
    }

    /**
     * If two constants ever shared a code, the later one would replace the earlier in the map.
     */
    private static void buildCodeMap() {
        codeMap = new HashMap<Integer, LengthUnit>();
        for(final LengthUnit status : LengthUnit.values()) {
            codeMap.put(status.code, status);
        }
    }

    public int getCode() {
        return code;
    }

    public String getLabel(){
        return label;
    }

    @Override
    public String toString() {
        return "Status{" +
                "code=" + code +
                ", label='" + label + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
