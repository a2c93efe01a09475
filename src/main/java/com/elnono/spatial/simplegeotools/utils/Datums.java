/*
 * Shared datum constants, each built with a name, code and ellipsoid; that Datum constructor keeps
 * only the ellipsoid, so their shift parameters all stay zero.
 */
package com.elnono.spatial.simplegeotools.utils;

public class Datums {

    /*
     * ##################### Datum Objects #####################
     */

    // 1984
    public static Datum WGS84 = new Datum("World Geodetic System 1984", "6326", Ellipsoids.WGS84, "Satellite navigation.", 0, "1984", 0);

    public static Datum S_JTSK = new Datum("Jednotne Trigonometricke Site Katastralni", "6156", Ellipsoids.BESSEL1841, "Geodetic survey, cadastre, topographic mapping, engineering survey", 0, "1841", 0);




}
