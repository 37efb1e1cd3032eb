/*
 * Turns gyroscope readings into single rotation reports. start registers this object with the
 * sensor manager, onSensorChanged compares the angular speed of each reading with a threshold, and
 * the time of the last report, shared across readings, stops one quick turn from being reported
 * many times. stop unregisters the listener, and start can then register it again.
 */
package com.selvivia.android.utils;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hears the device being turned quickly, from the gyroscope, and tells its listener once per
 * turn. The camera uses it to ask the user to hold still.
 */
public class SelviviaRotationDetector implements SensorEventListener {

    public interface Listener {
        void hearRotate();
    }

    /** Angular speed, in radians per second, above which the device counts as turning. */
    private static final float ROTATION_THRESHOLD = 1.5f;
    /** After a report, turns within this many milliseconds count as the same turn. */
    private static final long QUIET_MILLIS = 500;

    private final Listener mListener;
    private SensorManager mSensorManager;
    /**
     * Wall-clock time of the last report. It starts at zero, so the first fast reading is
     * reported.
     */
    private long mLastReportMillis;

    public SelviviaRotationDetector(Listener listener) {
        mListener = listener;
    }

    /**
     * Starts listening. Returns false when the device has no gyroscope.
     */
    public boolean start(SensorManager sensorManager) {
        // Calling start again while registered keeps the existing registration and returns true,
        // so this listener is not registered a second time.
        if (mSensorManager != null) {
            return true;
        }
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope == null) {
            return false;
        }
        // Set only when registration is about to happen, so stop and the check above can tell
        // whether this object is registered.
        mSensorManager = sensorManager;
        sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        return true;
    }

    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
            mSensorManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The three values are the rotation rates around the x, y and z axes, and their vector
        // length is the overall turning speed. Example: readings of 1.0, 1.0 and 0.5 give
        // sqrt(2.25) = 1.5, which does not exceed the threshold, so no report is made.
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double speed = Math.sqrt(x * x + y * y + z * z);
        long now = System.currentTimeMillis();
        // Both tests must pass. A fast reading 300 ms after a report is ignored, while one 600 ms
        // after is reported and starts a new quiet window. Slow readings never move the window.
        if (speed > ROTATION_THRESHOLD && now - mLastReportMillis > QUIET_MILLIS) {
            mLastReportMillis = now;
            mListener.hearRotate();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
