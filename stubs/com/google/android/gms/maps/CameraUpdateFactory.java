/* Stand-in for the Google Maps renderer (Google Play services maps), which no machine here has: keeps state in memory, draws nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(map -> position);
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(map -> CameraPosition.builder(map.getCameraPosition()).target(latLng).build());
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(map -> CameraPosition.builder(map.getCameraPosition()).target(latLng).zoom(zoom).build());
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(map -> CameraPosition.builder(map.getCameraPosition()).zoom(zoom).build());
    }

    /** Centre on the bounds at the largest zoom that shows them inside the map less padding px on each side. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(map -> {
            // Before the map view has been laid out, viewWidth and viewHeight fall back to the
            // display size, so this stub works against the screen size. The Maps SDK instead
            // throws IllegalStateException for this update until the map view has had its layout.
            int width = map.viewWidth() - 2 * padding;
            int height = map.viewHeight() - 2 * padding;
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Map size can't be 0 after padding. Most likely, layout has not yet occured for the map view.");
            }
            double west = Projection.worldX(bounds.southwest.longitude);
            double east = Projection.worldX(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double north = Projection.worldY(bounds.northeast.latitude);
            double south = Projection.worldY(bounds.southwest.latitude);
            double tileSize = map.tileSize();
            double zoomX = east > west ? log2(width / ((east - west) * tileSize)) : map.getMaxZoomLevel();
            double zoomY = south > north ? log2(height / ((south - north) * tileSize)) : map.getMaxZoomLevel();
            float zoom = (float) Math.min(zoomX, zoomY);
            LatLng centre = new LatLng(Projection.latitude((north + south) / 2.0), Projection.longitude((west + east) / 2.0));
            return new CameraPosition(centre, zoom, 0f, 0f);
        });
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
