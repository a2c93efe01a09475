/*
 * Enumerates the supported area units, each with a fixed integer code, a short label and a
 * description, and maps stored codes back to constants through a map built on first use.
 */
package com.elnono.spatial.simplegeotools.utils;

import java.util.HashMap;
import java.util.Map;

public enum AreaUnit {

    M2(0, "m2", "Square meters"),
    HA(1, "ha", "Hectars"),
    A(2, "a", "Ares"),
    KM2(3, "km2", "Square kilometers"),
    MI2(4, "mi2", "Square miles"),
    AC(5, "ac", "Acres"),
    FT2(6, "ft2", "Square feet"),
    NMI2(7, "nmi2", "Square nautical mile"),
    SAZ2(8, "saz2", "Square sazhens"),
    MU(9, "mu", "Chinese Mu");

    /* Lazy loaded map for faster access. */
    private static Map<Integer, AreaUnit> codeMap;

    /**
     * Codes run 0 to 9 in declaration order, but fromCode reads this field, not ordinal(), so
     * reordering the constants keeps stored codes valid.
     */
    private int code;
    private String label;
    private String description;

    AreaUnit(int code, String label, String description) {
        this.code = code;
        this.label = label;
        this.description = description;
    }

    /**
     * Returns the unit whose code matches, or null for a code no constant has, such as 10 or -1.
     */
    public static AreaUnit fromCode(int code) {
        AreaUnit result = null;
        if(codeMap == null) {
            buildCodeMap();
        }

        for(final AreaUnit status : AreaUnit.values()) {
            result = codeMap.get(code);
        }

        return result;
    }

    private static void buildCodeMap() {
        codeMap = new HashMap<Integer, AreaUnit>();
        for(final AreaUnit status : AreaUnit.values()) {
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
