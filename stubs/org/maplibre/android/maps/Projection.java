// Stand-in for MapLibre's org.maplibre.android.maps.Projection: works out the visible region from
// the map's camera and the view's size on a Web Mercator plane of 512 px tiles. No tiles are drawn.
package org.maplibre.android.maps;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

public class Projection {
    static final double TILE_SIZE = 512;

    private final MapLibreMap map;

    Projection(MapLibreMap map) {
        this.map = map;
    }

    public VisibleRegion getVisibleRegion() {
        CameraPosition camera = map.getCameraPosition();
        double worldSize = TILE_SIZE * Math.pow(2, camera.zoom);
        double halfWidth = map.viewWidth() / 2.0 / worldSize;
        double halfHeight = map.viewHeight() / 2.0 / worldSize;
        double x = toX(camera.target.getLongitude());
        double y = toY(camera.target.getLatitude());
        return new VisibleRegion(new LatLngBounds(toLatitude(y - halfHeight), toLongitude(x + halfWidth),
                toLatitude(y + halfHeight), toLongitude(x - halfWidth)));
    }

    // Fractions of the world's width and height, 0 at longitude -180 and at the north edge.
    static double toX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double toY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double toLongitude(double x) {
        return x * 360 - 180;
    }

    static double toLatitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    static LatLng toLatLng(double x, double y) {
        return new LatLng(toLatitude(y), toLongitude(x));
    }
}
