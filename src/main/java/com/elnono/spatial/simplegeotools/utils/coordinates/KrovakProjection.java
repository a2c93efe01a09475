/*
 * Converts between WGS84 latitude/longitude and planar Krovak coordinates on the Bessel 1841
 * ellipsoid, and holds proj4 and WKT definitions of several Krovak systems as strings. toLatLng
 * negates east-north input into the projection's south-west frame and undoes the cone and
 * oblique-sphere steps. It then iterates to the ellipsoidal latitude and shifts it to WGS84
 * through CoordinateTransformer's geodetic-to-cartesian, Helmert and cartesian-to-geodetic calls.
 * fromLatLng runs the chain the other way with the other Datum and returns negated values. Both
 * methods only read the shared static constants.
 */
package com.elnono.spatial.simplegeotools.utils.coordinates;

import com.google.android.gms.maps.model.LatLng;
import com.elnono.spatial.geodesy.transform.CoordinateTransformer;
import com.elnono.spatial.simplegeotools.utils.Datum;
import com.elnono.spatial.simplegeotools.utils.Ellipsoids;
import com.elnono.spatial.simplegeotools.utils.Point2D;
import com.elnono.spatial.simplegeotools.utils.Point3D;

public final class KrovakProjection {
	/**
	 * Used by fromLatLng to shift WGS84 cartesian coordinates onto Bessel 1841: three
	 * translations, three angles given in degrees and converted by Math.toRadians, and a final
	 * zero.
	 */
	public static final Datum inverseDatum = new Datum(-485.014055, -169.473618, -483.842943,
					Math.toRadians(0.0021628484805555556), Math.toRadians(0.0012215857972222221), Math.toRadians(0.001139580275), 0);
	/**
	 * Used by toLatLng for the Bessel 1841 to WGS84 shift; its translations equal those in
	 * krovakProj4Jtsk03, and each angle is the matching arc-second rotation there divided by 3600
	 * with its sign flipped, e.g. 7.786342 / 3600 = 0.0021628728.
	 */
	public static final Datum forwardDatum = new Datum( 485.021   , 169.465   , 483.839   ,
					Math.toRadians(-0.0021628727777777777), Math.toRadians(-0.0012215427777777779), Math.toRadians(-0.001139626388888889), 0);
	/**
	 * Feeds the (1 + e sin φ)/(1 − e sin φ) factor of both the forward latitude step and the
	 * inverse iteration.
	 */
	private static double eccentricity = Ellipsoids.BESSEL1841.getEccentricity();
	// Projection
	private static double alphaExponent = 1.000597498;
	/**
	 * Like alphaExponent above, multiplies in the forward latitude step and divides in the inverse
	 * iteration, so the two stay inverses.
	 */
	private static double radiusFactor = 1.003419164;
	/**
	 * Equals sin(pseudoStandardParallel), sin 78.5° ≈ 0.979924705; toLatLng computes that sine
	 * instead of reading this field when turning gamma back into theta.
	 */
	private static double coneConstant = 0.979924705;
	/**
	 * Plane radius at the pseudo standard parallel: when sphereLat is 78.5° the tan ratio in
	 * fromLatLng is 1, so r = rho0.
	 */
	private static double rho0 = 1298039.005;
	private static double azimuth = Math.toRadians(30.28813972222222);
	@SuppressWarnings("unused")
	private static double originLatitude = Math.toRadians(49.5);
	/**
	 * The Ferro strings give 42.5 with a prime meridian at −17.6667, and 42.5 − 17.6667 = 24.8333,
	 * the same meridian.
	 */
	private static double originLongitude = Math.toRadians(24.833333333333332);
	private static double pseudoStandardParallel = Math.toRadians(78.5);
	/**
	 * toLatLng never reads these offsets, so fromLatLng's outputs reduce to −r sin(nθ) and −r
	 * cos(nθ).
	 */
	private static double falseEasting = 0;
	private static double falseNorthing = 0;
	
	//Global SRS codes
	//EPSG:5514
	public static String krovakProj4EastNorth = "+proj=krovak +lat_0=49.5 +lon_0=24.83333333333333 +alpha=30.28813972222222"
			+ " +k=0.9999 +x_0=0 +y_0=0 +ellps=bessel"
			+ " +towgs84=589,76,480,0,0,0,0"
			+ " +units=m +no_defs";
	public static String krovakWktEastNorth = "PROJCS[\"S-JTSK / Krovak East North\",\n"
			+ "    GEOGCS[\"S-JTSK\",\n"
			+ "        DATUM[\"System_Jednotne_Trigonometricke_Site_Katastralni\",\n"
			+ "            SPHEROID[\"Bessel 1841\",6377397.155,299.1528128,\n"
			+ "                AUTHORITY[\"EPSG\",\"7004\"]],\n"
			+ "            TOWGS84[589,76,480,0,0,0,0],\n"
			+ "            AUTHORITY[\"EPSG\",\"6156\"]],\n"
			+ "        PRIMEM[\"Greenwich\",0,\n"
			+ "            AUTHORITY[\"EPSG\",\"8901\"]],\n"
			+ "        UNIT[\"degree\",0.0174532925199433,\n"
			+ "            AUTHORITY[\"EPSG\",\"9122\"]],\n"
			+ "        AUTHORITY[\"EPSG\",\"4156\"]],\n"
			+ "    PROJECTION[\"Krovak\"],\n"
			+ "    PARAMETER[\"latitude_of_center\",49.5],\n"
			+ "    PARAMETER[\"longitude_of_center\",24.83333333333333],\n"
			+ "    PARAMETER[\"azimuth\",30.28813972222222],\n"
			+ "    PARAMETER[\"pseudo_standard_parallel_1\",78.5],\n"
			+ "    PARAMETER[\"scale_factor\",0.9999],\n"
			+ "    PARAMETER[\"false_easting\",0],\n"
			+ "    PARAMETER[\"false_northing\",0],\n"
			+ "    UNIT[\"metre\",1,\n"
			+ "        AUTHORITY[\"EPSG\",\"9001\"]],\n"
			+ "    AXIS[\"X\",EAST],\n"
			+ "    AXIS[\"Y\",NORTH],\n"
			+ "    AUTHORITY[\"EPSG\",\"5514\"]]";

	public static String krovakProj4Jtsk03 = "+proj=krovak +lat_0=49.5 +lon_0=24.8333333333333 +alpha=30.2881397527778"
			+ " +k=0.9999 +x_0=0 +y_0=0 +ellps=bessel"
			+ " +towgs84=485.021,169.465,483.839,7.786342,4.397554,4.102655,0"
			+ " +units=m +no_defs";
	/**
	 * Expresses the east-north axes through X_Scale −1 and a 90° XY_Plane_Rotation instead of AXIS
	 * entries.
	 */
	public static String krovakWktJtsk03 = "PROJCS[\"S-JTSK_[JTSK03]_Krovak_East_North\",GEOGCS[\"S-JTSK_[JTSK03]\",DATUM["
			+ "\"S-JTSK_[JTSK03]\",SPHEROID[\"Bessel_1841\",6377397.155,299.1528128]],PRIMEM[\"Greenwich\",0.0],UNIT["
			+ "\"Degree\",0.0174532925199433]],PROJECTION[\"Krovak\"],PARAMETER[\"False_Easting\",0.0],PARAMETER["
			+ "\"False_Northing\",0.0],PARAMETER[\"Pseudo_Standard_Parallel_1\",78.5],PARAMETER[\"Scale_Factor\",0.9999]"
			+ ",PARAMETER[\"Azimuth\",30.2881397527778],PARAMETER[\"Longitude_Of_Center\",24.8333333333333],PARAMETER["
			+ "\"Latitude_Of_Center\",49.5],PARAMETER[\"X_Scale\",-1.0],PARAMETER[\"Y_Scale\",1.0],PARAMETER[\"XY_Plane_Rotation\","
			+ "90.0],UNIT[\"Meter\",1.0]]";

	/**
	 * Same text as krovakProj4EastNorth.
	 */
	public static String krovakProj4Alternate = "+proj=krovak +lat_0=49.5 +lon_0=24.83333333333333 +alpha=30.28813972222222"
			+ " +k=0.9999 +x_0=0 +y_0=0 +ellps=bessel"
			+ " +towgs84=589,76,480,0,0,0,0"
			+ " +units=m +no_defs";

	//EPSG:5513
	public static String krovakWktWestSouth = "PROJCS[\"S-JTSK / Krovak\",\n"
			+ "    GEOGCS[\"S-JTSK\",\n"
			+ "        DATUM[\"System_Jednotne_Trigonometricke_Site_Katastralni\",\n"
			+ "            SPHEROID[\"Bessel 1841\",6377397.155,299.1528128,\n"
			+ "                AUTHORITY[\"EPSG\",\"7004\"]],\n"
			+ "            TOWGS84[589,76,480,0,0,0,0],\n"
			+ "            AUTHORITY[\"EPSG\",\"6156\"]],\n"
			+ "        PRIMEM[\"Greenwich\",0,\n"
			+ "            AUTHORITY[\"EPSG\",\"8901\"]],\n"
			+ "        UNIT[\"degree\",0.0174532925199433,\n"
			+ "            AUTHORITY[\"EPSG\",\"9122\"]],\n"
			+ "        AUTHORITY[\"EPSG\",\"4156\"]],\n"
			+ "    PROJECTION[\"Krovak\"],\n"
			+ "    PARAMETER[\"latitude_of_center\",49.5],\n"
			+ "    PARAMETER[\"longitude_of_center\",24.83333333333333],\n"
			+ "    PARAMETER[\"azimuth\",30.28813972222222],\n"
			+ "    PARAMETER[\"pseudo_standard_parallel_1\",78.5],\n"
			+ "    PARAMETER[\"scale_factor\",0.9999],\n"
			+ "    PARAMETER[\"false_easting\",0],\n"
			+ "    PARAMETER[\"false_northing\",0],\n"
			+ "    UNIT[\"metre\",1,\n"
			+ "        AUTHORITY[\"EPSG\",\"9001\"]],\n"
			+ "    AXIS[\"X\",SOUTH],\n"
			+ "    AXIS[\"Y\",WEST],\n"
			+ "    AUTHORITY[\"EPSG\",\"5513\"]]";

	//EPSG:2065
	public static String krovakProj4Ferro = "+proj=krovak +lat_0=49.5 +lon_0=42.5 +alpha=30.28813972222222"
			+ " +k=0.9999 +x_0=0 +y_0=0 +ellps=bessel"
			+ " +towgs84=589,76,480,0,0,0,0 +pm=ferro"
			+ " +units=m +no_defs";
	public static String krovakWktFerro = "PROJCS[\"S-JTSK (Ferro) / Krovak\",\n"
			+ "    GEOGCS[\"S-JTSK (Ferro)\",\n"
			+ "        DATUM[\"System_Jednotne_Trigonometricke_Site_Katastralni_Ferro\",\n"
			+ "            SPHEROID[\"Bessel 1841\",6377397.155,299.1528128,\n"
			+ "                AUTHORITY[\"EPSG\",\"7004\"]],\n"
			+ "            TOWGS84[589,76,480,0,0,0,0],\n"
			+ "            AUTHORITY[\"EPSG\",\"6818\"]],\n"
			+ "        PRIMEM[\"Ferro\",-17.66666666666667,\n"
			+ "            AUTHORITY[\"EPSG\",\"8909\"]],\n"
			+ "        UNIT[\"degree\",0.0174532925199433,\n"
			+ "            AUTHORITY[\"EPSG\",\"9122\"]],\n"
			+ "        AUTHORITY[\"EPSG\",\"4818\"]],\n"
			+ "    PROJECTION[\"Krovak\"],\n"
			+ "    PARAMETER[\"latitude_of_center\",49.5],\n"
			+ "    PARAMETER[\"longitude_of_center\",42.5],\n"
			+ "    PARAMETER[\"azimuth\",30.28813972222222],\n"
			+ "    PARAMETER[\"pseudo_standard_parallel_1\",78.5],\n"
			+ "    PARAMETER[\"scale_factor\",0.9999],\n"
			+ "    PARAMETER[\"false_easting\",0],\n"
			+ "    PARAMETER[\"false_northing\",0],\n"
			+ "    UNIT[\"metre\",1,\n"
			+ "        AUTHORITY[\"EPSG\",\"9001\"]],\n"
			+ "    AXIS[\"X\",SOUTH],\n"
			+ "    AXIS[\"Y\",WEST],\n"
			+ "    AUTHORITY[\"EPSG\",\"2065\"]]";

	// Inverse Krovak projection, then datum shift from Bessel 1841 to WGS84
	public static LatLng toLatLng(double easting, double northing) {
		// Negation turns east-north values, negative for points in the zone, into the positive
		// south-west frame; adding 0 turns −0.0 into 0.0 so a zero input cannot flip the sign of
		// easting/northing below.
		northing = -northing + 0;
        easting = -easting + 0;
        double r = Math.sqrt( northing*northing + easting* easting);
        // atan, not atan2, relies on northing being positive here; northing 0 gives ±π/2, and with
        // both zero gamma is NaN while r is 0.
        double gamma = Math.atan( easting/ northing);
        // Undoes fromLatLng's n·θ.
        double theta = gamma / Math.sin(pseudoStandardParallel);
        // Solves fromLatLng's r = rho0·(tan((S0+π/2)/2)/tan((S+π/2)/2))^n for the sphere latitude;
        // for r = rho0 the power is 1 and the result is exactly 78.5°.
        double conformalLat = 2*(Math.atan(Math.pow(rho0/r, 1 / coneConstant)*Math.tan((pseudoStandardParallel+Math.PI/2) / 2))-Math.PI/4);
        // Reverses the azimuth rotation of fromLatLng, hence the minus where the forward formula
        // has a plus.
        double sphereLat = Math.asin(Math.cos(azimuth) * Math.sin(conformalLat) - Math.sin(azimuth) * Math.cos(conformalLat) * Math.cos(theta));
        // Still scaled by alphaExponent; asin limits it to ±π/2.
        double lon = Math.asin(Math.cos(conformalLat) * Math.sin(theta) / Math.cos(sphereLat));
        
        int maxIterations = 10;
        double epsilon = 0.000000000000001;
        
        // Iterate the geodetic latitude starting from the spherical one
        double phi1 = sphereLat;
        int iteration = 0;
        // 1e30 makes the first convergence test fail, so at least one update runs.
        double phi2 = 1e30;
        
        // The counter is raised before the tolerance test, so success needs the change to reach
        // epsilon within eight updates; otherwise a ninth update runs and the counter reaches 10.
        while ((++iteration < maxIterations) && (Math.abs(phi1-phi2) > epsilon)) {
        	phi2 = phi1;
            // Inverse of fromLatLng's latitude step; the ellipsoid latitude sits on both sides, so
            // the previous estimate phi2 is substituted until it stops changing.
            phi1 = 2.0*((Math.atan(Math.pow((Math.tan((sphereLat+Math.PI/2)/2)/radiusFactor), 1/alphaExponent) * Math.pow((1+eccentricity*Math.sin(phi2))/(1-eccentricity*Math.sin(phi2)), eccentricity/2))) - Math.PI/4);
        }

        if (iteration == maxIterations) {
            throw new ArithmeticException("The inverse method diverges");
        }
        
        double lat = phi1;
        // Undoes fromLatLng's (originLongitude − lon)·alphaExponent.
        lon = originLongitude - lon/alphaExponent;
        Point3D wgs84GeodeticCoordinates = CoordinateTransformer.cartesianToGeodetic(
				CoordinateTransformer.helmertTransform(
				CoordinateTransformer.geodeticToCartesian(
						new Point3D(Math.toDegrees(lat), Math.toDegrees(lon)),
						Ellipsoids.BESSEL1841),
					forwardDatum), Ellipsoids.WGS84);
        // X carries latitude and Y longitude, the same order fromLatLng reads from its input.
        return new LatLng(wgs84GeodeticCoordinates.getX(), wgs84GeodeticCoordinates.getY());
	}
	
	// Datum shift from WGS84 to Bessel 1841, then forward Krovak projection
	public static Point2D fromLatLng(Point3D wgs84GeodeticCoordinates) {
		// Expects X = latitude and Y = longitude in degrees; the parameter is replaced by the
		// point on Bessel 1841 after the inverseDatum shift.
		wgs84GeodeticCoordinates = CoordinateTransformer.cartesianToGeodetic(
				CoordinateTransformer.helmertTransform(
				CoordinateTransformer.geodeticToCartesian(
						wgs84GeodeticCoordinates,
						Ellipsoids.WGS84),
					inverseDatum), Ellipsoids.BESSEL1841);
		double lat = Math.toRadians(wgs84GeodeticCoordinates.getX()),
				lon = Math.toRadians(wgs84GeodeticCoordinates.getY());
		// Maps ellipsoid latitude to sphere latitude: the tan term is divided by the eccentricity
		// factor, the quotient raised to alphaExponent and scaled by radiusFactor.
		lat = 2.0*((Math.atan(radiusFactor * Math.pow((Math.tan((lat+Math.PI/2)/2)) / (Math.pow((1.0+eccentricity*Math.sin(lat))/(1.0-eccentricity*Math.sin(lat)), eccentricity/2)), alphaExponent))) - Math.PI/4);
		// Measured westward from originLongitude, so a point east of 24.8333° gives a negative
		// value.
		lon = (originLongitude - lon)*alphaExponent;
		// Rotates by azimuth onto the oblique sphere, whose pole is tilted from the geographic
		// one.
		double sphereLat = Math.asin(Math.cos(azimuth) * Math.sin(lat) + Math.sin(azimuth)*Math.cos(lat)*Math.cos(lon));
		// atan2 keeps the quadrant that toLatLng's atan assumes positive northing for.
		double theta = Math.atan2((Math.cos(lat)*Math.sin(lon)/Math.cos(sphereLat)), (Math.cos(azimuth)*Math.sin(sphereLat)-Math.sin(lat))/Math.sin(azimuth)/Math.cos(sphereLat));
		// Cone radius; it shrinks as sphereLat grows and equals rho0 at 78.5°.
		double r = rho0*Math.pow(Math.tan((pseudoStandardParallel+Math.PI/2)/2)/Math.tan((sphereLat+Math.PI/2)/2),coneConstant);
		// Both outputs are negated radii, so fromLatLng returns east-north values; e.g. theta 0 on
		// the pseudo standard parallel gives easting 0 and northing −1298039.005, which toLatLng
		// negates back to r = rho0.
		double easting = falseEasting - r * Math.sin(coneConstant*theta);
		double northing = falseNorthing - r * Math.cos(coneConstant*theta);
		return new Point2D(easting, northing);
	}
}
