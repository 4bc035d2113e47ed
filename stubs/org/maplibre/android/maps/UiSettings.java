// Stand-in for MapLibre's org.maplibre.android.maps.UiSettings: keeps the switches it is given;
// nothing is drawn for them.
package org.maplibre.android.maps;

public final class UiSettings {
    private boolean attributionEnabled = true;
    private boolean compassEnabled = true;
    private boolean logoEnabled = true;

    UiSettings() {
    }

    public void setAttributionEnabled(boolean enabled) {
        attributionEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setLogoEnabled(boolean enabled) {
        logoEnabled = enabled;
    }
}
