/*
 * Converts lengths and areas between units and does spherical geometry on latitude/longitude
 * pairs. Lengths go two ways: normalizeToMeters turns a value in any LengthUnit into meters, while
 * convertFromMeters turns meters into a chosen unit and stores that figure, tagged with the unit,
 * in the Distance meters field. convertArea scales a square-meter value into an AreaUnit.
 * midpoint, lambertProject and destination work on a sphere, and destination normalizes its
 * Distance first so callers can pass any unit. All methods are static and share no state.
 */
package com.elnono.spatial.simplegeotools.utils;

import com.google.android.gms.maps.model.LatLng;

public class GeoUtils {
	
	/**
	 * Each if tests the same unit, so at most one branch fires, and every branch tags the result
	 * as M. A unit that matches no branch, null included, returns the Distance as its constructor
	 * leaves it.
	 */
	public static Distance normalizeToMeters(double raw, LengthUnit unit) {

		Distance distance = new Distance();

		if (unit == LengthUnit.M) {

			distance.setMeters(raw);

			distance.setUnit(LengthUnit.M);

		}

		if (unit == LengthUnit.YARD) {

			distance.setMeters(raw * UnitConstants.METERS_PER_YARD);

			distance.setUnit(LengthUnit.M);

		}

		if (unit == LengthUnit.KM) {

			distance.setMeters(raw * UnitConstants.METERS_PER_KILOMETER);

			distance.setUnit(LengthUnit.M);

		}

		if (unit == LengthUnit.MILE) {

			distance.setMeters(raw * UnitConstants.METERS_PER_MILE);

			distance.setUnit(LengthUnit.M);

		}

		if (unit == LengthUnit.FEET) {

			distance.setMeters(raw * UnitConstants.METERS_PER_FOOT);

			distance.setUnit(LengthUnit.M);

		}

		if (unit == LengthUnit.NMILE) {

			distance.setMeters(raw * UnitConstants.METERS_PER_NAUTICAL_MILE);

			distance.setUnit(LengthUnit.M);

		}

		if (unit == LengthUnit.SAZ) {

			distance.setMeters(raw * UnitConstants.SAZHEN_METERS);

			distance.setUnit(LengthUnit.M);
			
		}

		return distance;

	}
	
	/**
	 * Reads the segment's start point as the latitude and its end point as the longitude, each
	 * given in degrees, minutes and seconds.
	 */
	public static LatLng dmsToLatLng(Segment segment) {

		double startLat, startLon;

		// For negative degrees the minutes and seconds are subtracted, so the fraction moves the
		// value further from zero in either hemisphere. A degree value of zero always takes the
		// additive branch, so a value under one degree south or west comes out positive.
		startLat = (segment.getStart().getDegrees() >= 0) ?

		(segment.getStart().getDegrees() + ((segment.getStart().getMinutes()) / 60) + ((segment.getStart().getSeconds()) / 3600))

		:

		(segment.getStart().getDegrees() - ((segment.getStart().getMinutes()) / 60) - ((segment.getStart().getSeconds()) / 3600));

		startLon = (segment.getEnd().getDegrees() >= 0) ?

		(segment.getEnd().getDegrees() + ((segment.getEnd().getMinutes()) / 60) + ((segment.getEnd().getSeconds()) / 3600))

		:

		(segment.getEnd().getDegrees() - ((segment.getEnd().getMinutes()) / 60) - ((segment.getEnd().getSeconds()) / 3600));

		LatLng latLng = new LatLng(startLat, startLon);

		return latLng;

	}
	
	/**
	 * Uses the same sign handling as dmsToLatLng, with minutes only. The bounds' min point gives
	 * the latitude and its max point gives the longitude.
	 */
	public static LatLng degreeMinutesToLatLng(Bounds bounds) {

		double startLat, startLon;

		startLat = (bounds.getMin().getDegrees() >= 0) ?

		(bounds.getMin().getDegrees() + ((bounds.getMin().getMinutes()) / 60))

		:

		(bounds.getMin().getDegrees() - ((bounds.getMin().getMinutes()) / 60));

		startLon = (bounds.getMax().getDegrees() >= 0) ?

		(bounds.getMax().getDegrees() + ((bounds.getMax().getMinutes()) / 60))

		:

		(bounds.getMax().getDegrees() - ((bounds.getMax().getMinutes()) / 60));

		LatLng latLng = new LatLng(startLat, startLon);

		return latLng;

	}
	
	/**
	 * The meters argument is read as square meters. Each branch multiplies it by a UnitConstants
	 * factor and tags the result with the requested unit, and M2 passes through unchanged. A unit
	 * matching no branch yields an Area as its constructor leaves it.
	 */
	public static Area convertArea(double meters, AreaUnit unit) {

		Area area = new Area();

		if (unit == AreaUnit.M2) {

			area.setValue(meters);

			area.setUnit(AreaUnit.M2);

		}

		if (unit == AreaUnit.A) {

			area.setValue(meters * UnitConstants.METERS_PER_CENTIMETER);

			area.setUnit(AreaUnit.A);

		}

		if (unit == AreaUnit.HA) {

			area.setValue(meters * UnitConstants.HECTARES_PER_SQ_METER);

			area.setUnit(AreaUnit.HA);

		}

		if (unit == AreaUnit.KM2) {

			area.setValue(meters * UnitConstants.SQ_KM_PER_SQ_METER);

			area.setUnit(AreaUnit.KM2);

		}

		if (unit == AreaUnit.MI2) {

			area.setValue(meters * UnitConstants.SQ_MILES_PER_SQ_METER);

			area.setUnit(AreaUnit.MI2);

		}

		if (unit == AreaUnit.AC) {

			area.setValue(meters * UnitConstants.ACRES_PER_SQ_METER);

			area.setUnit(AreaUnit.AC);

		}

		if (unit == AreaUnit.FT2) {

			area.setValue(meters * UnitConstants.SQ_FEET_PER_SQ_METER);

			area.setUnit(AreaUnit.FT2);

		}

		if (unit == AreaUnit.NMI2) {

			area.setValue(meters * UnitConstants.SQ_NAUTICAL_MILES_PER_SQ_METER);

			area.setUnit(AreaUnit.NMI2);

		}

		if (unit == AreaUnit.SAZ2) {

			area.setValue(meters * UnitConstants.SQ_SAZHENS_PER_SQ_METER);

			area.setUnit(AreaUnit.SAZ2);
			
		}
		
		if (unit == AreaUnit.MU) {

			area.setValue(meters * UnitConstants.MU_PER_SQ_METER);

			area.setUnit(AreaUnit.MU);
			
		}
		
		return area;
	}
	
	/**
	 * Converts a length given in meters to a Distance object in the specified
	 * length unit
	 * 
	 * @param meters The length in meters
	 * @param unit   The target LengthUnit
	 * 
	 * @return The converted Distance object
	 */

	public static Distance convertFromMeters(double meters, LengthUnit unit) {

		// Unlike normalizeToMeters, the result is tagged with the target unit, so getMeters here
		// returns the value in that unit, not meters. VincentyDistance uses this method to return
		// its distance in the caller's unit.
		Distance distance = new Distance();

		if (unit == LengthUnit.M) {

			distance.setMeters(meters);

			distance.setUnit(LengthUnit.M);

		}

		if (unit == LengthUnit.YARD) {

			distance.setMeters(meters * UnitConstants.YARDS_PER_METER);

			distance.setUnit(LengthUnit.YARD);

		}

		if (unit == LengthUnit.KM) {

			distance.setMeters(meters * UnitConstants.KM_PER_METER);

			distance.setUnit(LengthUnit.KM);

		}

		if (unit == LengthUnit.MILE) {

			distance.setMeters(meters * UnitConstants.MILES_PER_METER);

			distance.setUnit(LengthUnit.MILE);

		}

		if (unit == LengthUnit.FEET) {

			distance.setMeters(meters * UnitConstants.FEET_PER_METER);

			distance.setUnit(LengthUnit.FEET);

		}

		if (unit == LengthUnit.NMILE) {

			distance.setMeters(meters * UnitConstants.NAUTICAL_MILES_PER_METER);

			distance.setUnit(LengthUnit.NMILE);

		}

		if (unit == LengthUnit.SAZ) {

			distance.setMeters(meters * UnitConstants.SAZHENS_PER_METER);

			distance.setUnit(LengthUnit.SAZ);
			
		}

		return distance;

	}
	
	/**
	 * Spherical midpoint: x and y place the destination in a frame aligned with the origin's
	 * meridian, and adding the origin's components gives the direction of the central point.
	 */
	public static LatLng midpoint(LatLng origin, LatLng destination) {

		double originLongitude = origin.longitude;

		double originLatitude = origin.latitude;

		double destinationLongitude = destination.longitude;

		double destinationLatitude = destination.latitude;

		double differenceLongitude = Math.toRadians(destinationLongitude - originLongitude);

		double originLatitudeRadians = Math.toRadians(originLatitude);

		double destinationLatitudeRadians = Math.toRadians(destinationLatitude);

		double originLongitudeRadians = Math.toRadians(originLongitude);

		double x = Math.cos(destinationLatitudeRadians) * Math.cos(differenceLongitude);

		double y = Math.cos(destinationLatitudeRadians) * Math.sin(differenceLongitude);

		double centralLatitude = Math.atan2(Math.sin(originLatitudeRadians) + Math.sin(destinationLatitudeRadians), Math.sqrt((Math.cos(originLatitudeRadians) + x)
						* (Math.cos(originLatitudeRadians) + x) + y * y));

		// midpoint

		double centralLongitude = originLongitudeRadians + Math.atan2(y, Math.cos(originLatitudeRadians) + x);

		centralLatitude = Math.toDegrees(centralLatitude);

		centralLongitude = Math.toDegrees(centralLongitude);

		return new LatLng(centralLatitude, centralLongitude);

	}
	
	/**
	 * Going by the values each variable is read from, the destination pair is the projection
	 * centre and the origin pair is the point projected. sinPhi1 and cosPhi1 come from the
	 * destination latitude, and lambdaZero is the origin longitude minus the destination
	 * longitude.
	 */
	public static Vector2D lambertProject(double originLatitude, double originLongitude, double destinationLatitude, double destinationLongitude) {

		double r = Ellipsoids.WGS84.getSemiMajorAxis();

		double destinationLatitudeRadians = Math.toRadians(destinationLongitude);

		double destinationLongitudeRadians = Math.toRadians(destinationLatitude);

		double originLatitudeRadians = Math.toRadians(originLatitude);

		double originLongitudeRadians = Math.toRadians(originLongitude);

		double sinPhi1 = Math.sin(destinationLongitudeRadians);

		double cosPhi1 = Math.cos(destinationLongitudeRadians);

		double lambdaZero = originLongitudeRadians - destinationLatitudeRadians;

		double sinLambda = Math.sin(originLatitudeRadians);
		double cosLambda = Math.cos(originLatitudeRadians);

		double sinLambdaZero = Math.sin(lambdaZero);
		double cosLambdaZero = Math.cos(lambdaZero);

		double cosC = sinPhi1 * sinLambda + cosPhi1 * cosLambda * cosLambdaZero;

		// The comparison is exact: only a cosC of exactly -1 makes the denominator of K zero, and
		// values merely near -1 pass through and give a very large K.
		if (cosC == -1) {

			// antipodal point cannot be projected

			return null;

		} else {

			// At the centre cosC is 1 and K equals r; a point 90 degrees away has cosC 0, so K is
			// r·√2.
			double K = r * Math.sqrt(2.0 / (1 + cosC));

			// x and y come out in the length unit of r, so a polygon area built from them is in
			// square units of it.
			Double x = K * cosLambda * sinLambdaZero;

			Double y = K * (cosPhi1 * sinLambda - sinPhi1 * cosLambda * cosLambdaZero);

			return new Vector2D(x, y);

		}

	}
	
	/**
	 * Returns the destination point having travelled the given distance along a
	 * great circle arc on the given bearing.
	 *
	 * @param startPoint Initial latitude/longitude in decimal degrees.
	 * @param bearing    Initial bearing in radians from north.
	 * @param distance   Distance to travel.
	 * @return Destination latitude/longitude when travelling along (shortest distance) great circle
	 * on given bearing from the start point.
	 */
	public static LatLng destination(LatLng startPoint, double bearing, Distance distance) {

		// Uses the spherical forward formula with the WGS84 semi-major axis as the radius.
		double r = Ellipsoids.WGS84.getSemiMajorAxis();
		
		// The Distance may be in any unit, as convertFromMeters produces, and its value is brought
		// back to meters here.
		double dist = GeoUtils.normalizeToMeters(distance.getMeters(), distance.getUnit()).getMeters();
		
		// For example, 1000 m on a radius of about 6,378,137 m gives d ≈ 1.568e-4 radians.
		double d = (dist / r); // angular distance in radians
		
		double latitude = Math.toRadians(startPoint.latitude);
        double longitude = Math.toRadians(startPoint.longitude);
        
		// Because bearing goes straight into sin and cos, it must already be in radians. With
		// bearing 0 the expression reduces to sin(latitude + d), so lat2 is latitude + d, due
		// north, while that sum stays within 90 degrees.
		double lat2 = Math.asin(Math.sin(latitude) * Math.cos(d) + Math.cos(latitude) * Math.sin(d) * Math.cos(bearing));
		
		// atan2 keeps the longitude change in the right quadrant, and a bearing of 0 or π leaves
		// the longitude unchanged. As in midpoint, the result is not wrapped to ±180.
		double lon2 = longitude + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(latitude), Math.cos(d) - Math.sin(latitude) * Math.sin(lat2));
		
		lat2 = Math.toDegrees(lat2);
		
		lon2 = Math.toDegrees(lon2);

		return new LatLng(lat2, lon2);

	}

}
