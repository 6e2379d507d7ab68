/*
 * Wraps the default accelerometer behind an on/off switch. setEnabled registers or unregisters
 * this object with the SensorManager at game rate, and each reading that arrives while registered
 * goes to listener as its first two values. Enabling or disabling twice in a row does nothing,
 * because enabled mirrors the registration.
 */
package com.renberio.camtechfpv;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Accelerometer for gyro steering: while enabled, every reading is handed to listener as the
 * device-frame x and y components (m/s², about ±9.8 at full tilt; 0 when the phone lies flat).
 * The control screen turns them into a stick position and flips both for ROTATION_270.
 */
public class AccelHelper implements SensorEventListener {
    public interface ViewCallback {
        void onAccelerateCallback(float accelX, float accelY);
    }

    public ViewCallback listener = null;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private boolean enabled = false;

    public AccelHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    // A device without an accelerometer simply never reports.
    public void setEnabled(boolean enable) {
        // Returning early when the state is unchanged keeps the registration and enabled in step;
        // without a sensor, enabled stays false.
        if (enable == enabled || sensorManager == null || accelerometer == null) {
            return;
        }
        enabled = enable;
        if (enable) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Reading listener once means it cannot become null between the check and the call.
        ViewCallback cb = listener;
        if (cb != null && event.values != null && event.values.length >= 2) {
            cb.onAccelerateCallback(event.values[0], event.values[1]);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
