/*
 * Re-publishes the Krovak WKT and PROJ.4 strings held in KrovakProjection as constants named by
 * EPSG code 5514, 5513, 2065 and 8353, one WKT and one PROJ.4 string per code. The class holds no
 * state of its own.
 */
package com.elnono.spatial.simplegeotools.utils.coordinates;

/**
 * WKT and PROJ.4 definitions of the S-JTSK Krovak systems by EPSG code, as held by
 * KrovakProjection.
 */
public final class JTSKConversion {
    public static final String JTSK_5514_WKT = KrovakProjection.krovakWktEastNorth;
    public static final String JTSK_5514_WKT_PRJ4 = KrovakProjection.krovakProj4EastNorth;
    public static final String JTSK_5513_WKT = KrovakProjection.krovakWktWestSouth;
    /**
     * The PROJ.4 string for 5513 comes from the field named krovakProj4Alternate.
     */
    public static final String JTSK_5513_WKT_PRJ4 = KrovakProjection.krovakProj4Alternate;
    public static final String JTSK_2065_WKT = KrovakProjection.krovakWktFerro;
    public static final String JTSK_2065_WKT_PRJ4 = KrovakProjection.krovakProj4Ferro;
    public static final String JTSK_8353_WKT = KrovakProjection.krovakWktJtsk03;
    public static final String JTSK_8353_WKT_PRJ4 = KrovakProjection.krovakProj4Jtsk03;
}
