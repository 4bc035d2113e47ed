// Stand-in for MapLibre's org.maplibre.android.maps.MapLibreMap (its native renderer can't load on
// the JVM): keeps the style URL, the target bounds and the camera it is given, and fits a camera to
// bounds for the view's size. It loads and draws no tiles.
package org.maplibre.android.maps;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class MapLibreMap {
    private static final double MAX_ZOOM = 25.5;

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private String styleUri;
    private LatLngBounds targetBounds;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);

    MapLibreMap(MapView view) {
        this.view = view;
    }

    public void setStyle(String uri) {
        styleUri = uri;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds) {
        double west = Projection.toX(bounds.longitudeWest);
        double east = Projection.toX(bounds.longitudeEast);
        double north = Projection.toY(bounds.latitudeNorth);
        double south = Projection.toY(bounds.latitudeSouth);
        // The largest zoom at which both spans fit the view.
        double zoomX = log2(viewWidth() / (Projection.TILE_SIZE * Math.abs(east - west)));
        double zoomY = log2(viewHeight() / (Projection.TILE_SIZE * Math.abs(south - north)));
        double zoom = Math.max(0, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        return new CameraPosition(Projection.toLatLng((west + east) / 2, (north + south) / 2), zoom);
    }

    public void setCameraPosition(CameraPosition position) {
        LatLng target = position.target;
        if (targetBounds != null) {
            target = new LatLng(
                    clamp(target.getLatitude(), targetBounds.latitudeSouth, targetBounds.latitudeNorth),
                    clamp(target.getLongitude(), targetBounds.longitudeWest, targetBounds.longitudeEast));
        }
        camera = new CameraPosition(target, position.zoom);
    }

    CameraPosition getCameraPosition() {
        return camera;
    }

    // A view that has not been laid out yet counts as one pixel wide and high.
    int viewWidth() {
        return Math.max(1, view.getWidth());
    }

    int viewHeight() {
        return Math.max(1, view.getHeight());
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double clamp(double value, double a, double b) {
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), value));
    }
}
