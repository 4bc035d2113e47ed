/*
 * Sends HTTP request logs to MapLibre's Logger under one tag; setting logEnabled to false silences
 * them.
 */
package http;

import android.util.Log;

import org.maplibre.android.log.Logger;

public abstract class HttpLog {

    public static boolean verbose;
    public static boolean logEnabled = true;

    public static void log(int level, String message) {
        if (logEnabled) {
            Logger.log(level, "Mbgl-HttpRequest", message);
        }
    }

    /**
     * Type 0 is a connection error logged at INFO, 1 is temporary at DEBUG, and any other value is
     * permanent at WARN. The message text is appended only when verbose is set.
     */
    public static void logFailure(int type, String url, String message) {
        final String errorTypeName;
        final int level;
        switch(type) {
            case 0:
                level = Log.INFO;
                errorTypeName = "connection";
                break;
            case 1:
                level = Log.DEBUG;
                errorTypeName = "temporary";
                break;
            default:
                level = Log.WARN;
                errorTypeName = "permanent";
                break;

        }

        log(level, String.format("Request failed due to a %s error: %s %s", errorTypeName, url, verbose ? message : ""));
    }

}
