// Stand-in for MapLibre's org.maplibre.android.maps.MapView (its native renderer can't load on the
// JVM): a plain FrameLayout usable in layouts that hands out one MapLibreMap. It draws no tiles.
package org.maplibre.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private MapLibreMap map;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null)
            map = new MapLibreMap(this);
        callback.onMapReady(map);
    }
}
