package location;

import android.location.GnssStatus;

import com.galleto.gms.activities.MainActivity;

/**
 * GNSS engine state for API 24 and later. While active, a start, stop or first fix refreshes the
 * GPS warnings of the main screen.
 */
public class GnssStatusCallback extends GnssStatus.Callback {

	private boolean active = false;

	public void activate() {
		active = true;
	}

	public void deactivate() {
		active = false;
	}

	@Override
	public void onStarted() {
		refresh();
	}

	@Override
	public void onStopped() {
		refresh();
	}

	@Override
	public void onFirstFix(int ttffMillis) {
		refresh();
	}

	private void refresh() {
		if (active && MainActivity.instance != null) {
			MainActivity.instance.runOnUiThread(MainActivity::updateGpsStatus);
		}
	}
}
