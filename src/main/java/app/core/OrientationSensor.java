/*
 * Turns rotation-vector or orientation-sensor events into a compass heading in degrees and passes
 * it to MainActivity.rotateCompass. startListening registers the supplied listener,
 * handleSensorEvent converts each event it is given, and stopListening unregisters.
 */
package app.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.galleto.gms.activities.MainActivity;

public class OrientationSensor {
    private float heading;
    private long lastEventTime;
    private int lastSensorType;
    private SensorEventListener listener;
    private final float[] orientation;
    private final float[] rotationMatrix;
    private SensorManager sensorManager;

    public OrientationSensor(SensorEventListener l, SensorManager sm) {
        this.rotationMatrix = new float[9];
        this.orientation = new float[3];
        this.lastEventTime = -1;
        this.listener = l;
        this.sensorManager = sm;
    }

    public void handleSensorEvent(SensorEvent sensorEvent) {
        // Events are processed only while lastEventTime is unset or at least 16 ms old.
        if (this.lastEventTime < 0 || System.currentTimeMillis() - this.lastEventTime >= 16) {
            this.lastSensorType = sensorEvent.sensor.getType();
            // 3: orientation sensor, 11: rotation vector
            if (this.lastSensorType == 3) {
                MainActivity.rotateCompass(sensorEvent.values[0]);
            } else if (this.lastSensorType == 11) {
                SensorManager.getRotationMatrixFromVector(this.rotationMatrix, sensorEvent.values);
                SensorManager.getOrientation(this.rotationMatrix, this.orientation);
                // The azimuth in radians becomes degrees in 0..359: for example -90 degrees plus
                // 360 is 270, and 370 mod 360 is 10.
                this.heading = (float) ((((int) (Math.toDegrees((double) this.orientation[0]) + 360.0d)) % 360) % 360);
                MainActivity.rotateCompass(this.heading);
            }
        }
    }

    // Prefers the rotation vector sensor and falls back to the orientation sensor
    public void startListening() {
        boolean registered = false;
        Sensor rotation = this.sensorManager.getDefaultSensor(11);
        // Delay 3 is SensorManager.SENSOR_DELAY_NORMAL. The fallback runs when there is no
        // rotation vector sensor or registering with it fails.
        if (rotation == null || !this.sensorManager.registerListener(this.listener, rotation, 3)) {
            registered = true;
        }
        if (registered) {
            Sensor magnetometer = this.sensorManager.getDefaultSensor(3);
            if (magnetometer != null) {
                this.sensorManager.registerListener(this.listener, magnetometer, 3);
            }
        }
    }

    public void stopListening() {
        this.sensorManager.unregisterListener(this.listener);
    }
}
