// Stand-in for MapLibre's org.maplibre.android.maps.OnMapReadyCallback (the MapLibre renderer can't load on the JVM).
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
