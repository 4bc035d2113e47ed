package location;

import android.location.GpsStatus;

import com.galleto.gms.activities.MainActivity;

/**
 * GPS engine state below API 24. While active, a start, stop or first fix refreshes the GPS
 * warnings of the main screen.
 */
public class GpsStatusListener implements GpsStatus.Listener {

	private boolean active = false;

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	@Override
	public void onGpsStatusChanged(int event) {
		if (active && event != GpsStatus.GPS_EVENT_SATELLITE_STATUS && MainActivity.instance != null) {
			MainActivity.instance.runOnUiThread(MainActivity::updateGpsStatus);
		}
	}
}
