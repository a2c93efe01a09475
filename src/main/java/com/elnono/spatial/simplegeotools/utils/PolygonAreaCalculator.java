package com.elnono.spatial.simplegeotools.utils;

import java.util.ArrayList;

public class PolygonAreaCalculator {
	
	public static Area calculateArea(ArrayList<Double> xCoords, ArrayList<Double> yCoords, boolean latlonValues, AreaUnit unit) {
		
		int n = xCoords.size();
		double area = 0.0;

		// Geographic input (x longitude, y latitude) is first projected equal-area about the first
		// vertex, as MeasurementHelper does before it passes false.
		if (latlonValues) {
			ArrayList<Double> projectedX = new ArrayList<>();
			ArrayList<Double> projectedY = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				Vector2D point = GeoUtils.lambertProject(yCoords.get(i), xCoords.get(i), yCoords.get(0), xCoords.get(0));
				projectedX.add(point.getX());
				projectedY.add(point.getY());
			}
			xCoords = projectedX;
			yCoords = projectedY;
		}
		
		for (int i = 0; i < n; i++) {
			area += (xCoords.get(i) * yCoords.get((i + 1) % n)) - (xCoords.get((i + 1) % n) * yCoords.get(i));
		}
		
		// Halving the shoelace sum gives the area; abs makes clockwise and counter-clockwise
		// vertex orders give the same result.
		area = Math.abs(area / 2);
		
		return GeoUtils.convertArea(area, unit);
		
	}

}
