package com.elnono.spatial.simplegeotools.utils;

import java.math.BigDecimal;

public class VincentyDistance {
	
	/**
	 * The Vincenty inverse formula: calculates the distance between two points on
	 * the ellipsoid surface (lat/longs).
	 * 
	 * @param lat1  Latitude in degrees of first point.
	 * @param lon1  Longitude in degrees of first point.
	 * @param lat2  Latitude in degrees of second point.
	 * @param lon2  Longitude in degrees of second point.
	 * @param ellipsoid  Ellipsoid providing semi-major axis, semi-minor axis and flattening.
	 * @param unit  Length unit of the returned distance.
	 * 
	 * @return Distance between the two points in the given unit, or null if the
	 * points coincide or the formula cannot converge.
	 */
	public static Distance inverse(double lat1, double lon1, double lat2, double lon2, Ellipsoid ellipsoid, LengthUnit unit) {
		
		double a = ellipsoid.getSemiMajorAxis();

		double b = ellipsoid.getSemiMinorAxis();
		
		double f = ellipsoid.getFlattening();
		
		// Caps the lambda iteration, because nearly antipodal points may never reach the 1e-12
		// tolerance.
		double maxIterations = 100;

		double L = Math.toRadians(lon2 - lon1);
		// Reduced latitudes on the ellipsoid; the iteration works on these, not on the geodetic
		// latitudes.
		double U1 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat1)));
		double U2 = Math.atan((1 - f) * Math.tan(Math.toRadians(lat2)));

		double sinU1 = Math.sin(U1);
		double cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2);
		double cosU2 = Math.cos(U2);

		double lambda = L;
		double lambdaP = 0;
		double iterationLimit = maxIterations;
		double sinLambda = 0, cosLambda = 0, sinSigma = 0, cosSigma = 0, sigma = 0, sinAlpha = 0, cosSqAlpha = 0, cos2SigmaM = 0, C = 0;
		
		do {
			sinLambda = Math.sin(lambda);
			cosLambda = Math.cos(lambda);
			double x = cosU2 * sinLambda;
			double y = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda;
			sinSigma = Math.sqrt(x * x + y * y);
			if (sinSigma == 0)
				return null; // coincident points
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;

			sigma = Math.atan2(sinSigma, cosSigma);
			sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			cosSqAlpha = 1 - sinAlpha * sinAlpha;

			cos2SigmaM = cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha;
			if (Double.isNaN(cos2SigmaM))
				cos2SigmaM = 0; // equatorial line: cosSqAlpha=0
			// C is the flattening correction fed into the next lambda estimate.
			C = f / 16 * cosSqAlpha * (4 + f * (4 - 3 * cosSqAlpha));

			lambdaP = lambda;
			lambda = L + (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		} while (Math.abs(lambda - lambdaP) > 1e-12 && --iterationLimit > 0);

		// The decrement runs only while lambda still moves, so the limit reaches 0 only after
		// every pass failed to converge.
		if (iterationLimit == 0)
			return null; // formula failed to converge

		// uSq scales cosSqAlpha by (a² − b²) / b²; A and B are the series coefficients for the
		// ellipsoidal arc length.
		double uSq = cosSqAlpha * (a * a - b * b) / (b * b);
		double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma)
						* (-3 + 4 * cos2SigmaM * cos2SigmaM)));

		// Stored as uncertainty: the azimuth at the first point, converted to degrees clockwise
		// from north.
		double uncertainty = Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda);
		
		// Stored as tolerance: the azimuth at the second point, using the same atan2 form with the
		// points' roles swapped.
		double tolerance = Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda);
		
		// round to 1mm precision
		Distance distance = GeoUtils.convertFromMeters((new BigDecimal(b * A * (sigma - deltaSigma)).setScale(3, BigDecimal.ROUND_HALF_UP)).doubleValue(), unit);
		
		distance.setUncertainty(Math.toDegrees(uncertainty));
		distance.setTolerance(Math.toDegrees(tolerance));

		return distance;
	}

}
