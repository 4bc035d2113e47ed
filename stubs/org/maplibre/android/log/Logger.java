// Stand-in for MapLibre's org.maplibre.android.log.Logger: log() writes to android.util.Log.
package org.maplibre.android.log;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void log(int severity, String tag, String message) {
        Log.println(severity, tag, message);
    }
}
