package location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.galleto.gms.activities.MainActivity;

import app.core.BaitManager;
import app.core.GridMath;
import app.core.SpeciesData;

/**
 * Feeds every fix to the grid. A fix that moves the player into another cell rebuilds the region,
 * the families, the spawns and the bait of that cell; every accepted fix then moves the marker and
 * checks what is in reach.
 */
public class LocationListenerImpl implements LocationListener {

	@Override
	public void onLocationChanged(Location location) {
		MainActivity.LocationState state = MainActivity.locationState;
		long now = System.currentTimeMillis();
		state.location = location;
		state.timestamp = now;
		// Only GPS fixes are recorded; network fixes count only while no GPS fix came in the last 5 s.
		Boolean cellChanged = GridMath.processLocation(location, now, LocationManager.GPS_PROVIDER.equals(location.getProvider()));
		if (cellChanged == null) {
			return;
		}
		if (cellChanged) {
			if (BaitManager.updateRegionData()) {
				MainActivity.regionGrid.setZoomedRegion(true);
			}
			BaitManager.updateRegion();
			SpeciesData.rollEncounter();
			BaitManager.refreshRegionSlots();
			BaitManager.regenerateSpawns();
			SpeciesData.refreshEncounter(true);
			BaitManager.updateBait();
			MainActivity.updateGpsStatus();
			MainActivity.refreshRegionGrid();
			MainActivity.activateSelectedCell();
		}
		GridMath.updateMarkerPosition(false);
		BaitManager.updateCatchableSpawns();
		BaitManager.updateMissionSlots();
		BaitManager.updateNextSpawnUi();
		BaitManager.updateMapMarker();
		BaitManager.checkSwarmProgress();
		MainActivity.updateTimer();
	}

	@Override
	public void onProviderEnabled(String provider) {
		MainActivity.updateGpsStatus();
	}

	@Override
	public void onProviderDisabled(String provider) {
		MainActivity.updateGpsStatus();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
