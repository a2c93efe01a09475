/* Replacement for the geopackage-android-map library (not served by a registry): holds Google map shapes converted from mil.nga.sf geometries; works with the Google Maps stand-in in stubs/com/google/android/gms/maps. */
package mil.nga.geopackage.map.tiles.overlay;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import mil.nga.geopackage.tiles.retriever.GeoPackageTile;
import mil.nga.geopackage.tiles.retriever.GeoPackageTileRetriever;
import mil.nga.geopackage.tiles.retriever.TileRetriever;
import mil.nga.geopackage.tiles.retriever.XYZGeoPackageTileRetriever;
import mil.nga.geopackage.tiles.user.TileDao;

public final class GeoPackageOverlayFactory {
    private GeoPackageOverlayFactory() {
    }

    /** A map tile provider reading the GeoPackage tile table (XYZ tables directly, others reprojected). */
    public static TileProvider getTileProvider(TileDao tileDao) {
        final TileRetriever retriever = tileDao.isXYZTiles()
                ? new XYZGeoPackageTileRetriever(tileDao)
                : new GeoPackageTileRetriever(tileDao);
        return (x, y, zoom) -> {
            GeoPackageTile tile = retriever.getTile(x, y, zoom);
            if (tile == null || tile.getData() == null) {
                return TileProvider.NO_TILE;
            }
            return new Tile(tile.getWidth(), tile.getHeight(), tile.getData());
        };
    }
}
