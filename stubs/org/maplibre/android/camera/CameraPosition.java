// Stand-in for MapLibre's org.maplibre.android.camera.CameraPosition: a target and a zoom level
// (tiles of 512 px, as MapLibre uses); no tilt or bearing.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public class CameraPosition {
    public final LatLng target;
    public final double zoom;

    public CameraPosition(LatLng target, double zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
