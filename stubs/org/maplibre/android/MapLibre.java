// Stand-in for MapLibre's org.maplibre.android.MapLibre (its native renderer can't load on the JVM):
// only getInstance, which keeps the application context.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null)
            instance = new MapLibre(context);
        return instance;
    }
}
