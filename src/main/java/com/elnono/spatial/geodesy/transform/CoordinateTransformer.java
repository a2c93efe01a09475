package com.elnono.spatial.geodesy.transform;

import com.elnono.spatial.simplegeotools.utils.Datum;
import com.elnono.spatial.simplegeotools.utils.Ellipsoid;
import com.elnono.spatial.simplegeotools.utils.Point3D;

/**
 * Geodetic (x latitude, y longitude in degrees, z ellipsoidal height) to geocentric cartesian
 * coordinates and back, and the seven-parameter Helmert shift between datums.
 */
public class CoordinateTransformer {

    public static Point3D geodeticToCartesian(Point3D geodetic, Ellipsoid ellipsoid) {
        double lat = Math.toRadians(geodetic.getX());
        double lon = Math.toRadians(geodetic.getY());
        double a = ellipsoid.getSemiMajorAxis();
        double e2 = ellipsoid.getEccentricitySquared();
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double h = geodetic.getZ();
        return new Point3D((n + h) * Math.cos(lat) * Math.cos(lon),
                (n + h) * Math.cos(lat) * Math.sin(lon),
                (n * (1 - e2) + h) * Math.sin(lat));
    }

    /**
     * Coordinate frame rotation: the rotations turn the axes, so their signs are the opposite of
     * the position vector (towgs84) convention.
     */
    public static Point3D helmertTransform(Point3D p, Datum datum) {
        double m = 1 + datum.getScale() * 1e-6;
        double x = p.getX(), y = p.getY(), z = p.getZ();
        double rx = datum.getRx(), ry = datum.getRy(), rz = datum.getRz();
        return new Point3D(datum.getDx() + m * (x + rz * y - ry * z),
                datum.getDy() + m * (-rz * x + y + rx * z),
                datum.getDz() + m * (ry * x - rx * y + z));
    }

    /** Iterates the latitude until it changes by less than 1e-12 rad. */
    public static Point3D cartesianToGeodetic(Point3D p, Ellipsoid ellipsoid) {
        double a = ellipsoid.getSemiMajorAxis();
        double e2 = ellipsoid.getEccentricitySquared();
        double x = p.getX(), y = p.getY(), z = p.getZ();
        double lon = Math.atan2(y, x);
        double r = Math.sqrt(x * x + y * y);
        double lat = Math.atan2(z, r * (1 - e2));
        double h = 0;
        for (int i = 0; i < 20; i++) {
            double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
            h = r / Math.cos(lat) - n;
            double next = Math.atan2(z, r * (1 - e2 * n / (n + h)));
            boolean done = Math.abs(next - lat) < 1e-12;
            lat = next;
            if (done) break;
        }
        return new Point3D(Math.toDegrees(lat), Math.toDegrees(lon), h);
    }
}
