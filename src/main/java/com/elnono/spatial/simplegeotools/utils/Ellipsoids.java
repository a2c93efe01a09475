/*
 * Shared ellipsoid constants, one public static field per reference ellipsoid, created once when
 * the class is first used and referenced by the datum constants in Datums.
 */
package com.elnono.spatial.simplegeotools.utils;

/**
 * The WGS84 values trace as f = (6378137 − 6356752.314245) / 6378137 ≈ 0.0033528, e² = 2f − f² ≈
 * 0.0066944 and e ≈ 0.0818192; INTERNATIONAL1924 uses f = 1/297 exactly.
 */
public class Ellipsoids {

    /*
     * ##################### Ellipsoid Objects #####################
     */


    // 1984
    public static Ellipsoid WGS84 = new Ellipsoid("WGS 84", "7030", 6378137.0, 6356752.314245, 0.0033528106647474805, 0.08181919092890624, 0.006694380004260827);
    // 1967 Modified
    public static Ellipsoid GRS1967_MODIFIED = new Ellipsoid("GRS 1967 Modified", "6618", 6378160.0, 6356774.719195306, 0.003352891869237217, 0.081820179996071, 0.00669454185459);
    // 1830
    public static Ellipsoid AIRY1830 = new Ellipsoid("Airy 1830", "7001", 6377563.396, 6356256.91, 0.0033408506414970775, 0.0816733743281685, 0.006670540074149084);
    // 1980
    public static Ellipsoid GRS1980 = new Ellipsoid("GRS 1980", "7019", 6378137.000, 6356752.31414, 0.003352810681182319, 0.08181919111988833, 0.006694380035512838);
    // 1940
    public static Ellipsoid KRASSOWSKY1940 = new Ellipsoid("Krassowsky 1940", "7024", 6378245.0, 6356863.019, 0.003352329869259135, 0.0818133335834678, 0.0066934215520398155);
    // 1924 - Hayford
    public static Ellipsoid INTERNATIONAL1924 = new Ellipsoid("International 1924 - Hayford", "7022", 6378388.0, 6356911.946, 0.003367003367003367, 0.0819918902228546, 0.006722670062316669);

    // 1866, built but not kept
    static {
        new Ellipsoid("Clarke 1866", "7008", 6378206.4, 6356583.800, 0.0033900753039276207, 0.0822718542230039, 0.006768657997291184);
    }

    // 1841
    public static Ellipsoid BESSEL1841 = new Ellipsoid("Bessel 1841", "7004", 6377397.155, 6356078.963, 0.0033427731536659817, 0.0816968308747341, 0.006674372174974933);
    // 1830 (1937 Adjustment)
    public static Ellipsoid EVEREST1830 = new Ellipsoid("Everest 1830 (1937 Adjustment)", "7015", 6377276.345, 6356075.413, 0.003324449318653453, 0.08147298125166744, 0.0066378466740345775);
}
