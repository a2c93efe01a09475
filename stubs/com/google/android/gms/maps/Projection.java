/* Stand-in for the Google Maps renderer (Google Play services maps), which no machine here has: keeps state in memory, draws nothing. */
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web Mercator between LatLng and screen pixels for one camera position and map size (the map's
 * state when GoogleMap.getProjection() was called). World coordinates are 0..1 from west/north.
 */
public final class Projection {
    private final CameraPosition camera;
    private final double worldSize;
    private final double centreX;
    private final double centreY;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, double tileSize, int width, int height) {
        this.camera = camera;
        this.worldSize = tileSize * Math.pow(2.0, camera.zoom);
        this.width = width;
        this.height = height;
        this.centreX = width / 2.0;
        this.centreY = height / 2.0;
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double lat = Math.max(-85.05112878, Math.min(85.05112878, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (worldX(location.longitude) - worldX(camera.target.longitude)) * worldSize;
        double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * worldSize;
        // the shorter way round the world
        if (dx > worldSize / 2) dx -= worldSize;
        if (dx < -worldSize / 2) dx += worldSize;
        // Only the bearing turns the offset. The camera's tilt is ignored here, in
        // fromScreenLocation and so in getVisibleRegion, which always gives a flat rectangle
        // turned by the bearing. The Maps SDK instead projects a tilted camera in perspective.
        double b = Math.toRadians(camera.bearing);
        double sx = dx * Math.cos(b) + dy * Math.sin(b);
        double sy = -dx * Math.sin(b) + dy * Math.cos(b);
        return new Point((int) Math.round(centreX + sx), (int) Math.round(centreY + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - centreX;
        double sy = point.y - centreY;
        double b = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        double wx = worldX(camera.target.longitude) + dx / worldSize;
        double wy = Math.max(0.0, Math.min(1.0, worldY(camera.target.latitude) + dy / worldSize));
        return new LatLng(latitude(wy), longitude(wx));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLngBounds bounds = LatLngBounds.builder()
                .include(farLeft).include(farRight).include(nearLeft).include(nearRight).build();
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }
}
