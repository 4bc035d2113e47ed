// Stand-in for MapLibre's org.maplibre.android.geometry.VisibleRegion: only the bounds of what the camera shows.
package org.maplibre.android.geometry;

public class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
