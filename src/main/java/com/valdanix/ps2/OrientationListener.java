/*
 * Turns accelerometer readings into one of four angles (0, 90, 180, 270) and reports them to a
 * callback. Every sample goes to onOrientationChanged, while onDisplayRotationChanged fires only
 * when the angle differs from the one stored in lastOrientation. start must run first, because it
 * fetches the SensorManager that registration and stopListening use. After that, stopListening and
 * startListening pause and resume the same listener.
 */
package com.valdanix.ps2;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OrientationListener {
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                float xAccel = event.values[0];
                float yAccel = event.values[1];

                int finalOrientation = 0;
                // A sideways pull under 4 counts as upright: x=1, y=9.8 gives 0 and y=-9.8 gives
                // 180. Otherwise a small y means the device lies on a side, and x=9.8 gives 270.
                // When both axes are 4 or more in size, such as x=6, y=6, the result stays 0.
                if (xAccel > -4 && xAccel < 4) {
                    // portrait
                    finalOrientation = yAccel > 0 ? 0 : 180;
                } else if (yAccel > -4 && yAccel < 4) {
                    // landscape
                    finalOrientation = xAccel > 0 ? 270 : 90;
                }
                if (callback != null)
                    callback.onOrientationChanged(finalOrientation);
                // lastOrientation starts at 0, so a first upright reading reports no rotation
                // change.
                if (lastOrientation != finalOrientation) {
                    lastOrientation = finalOrientation;
                    if (callback != null)
                        callback.onDisplayRotationChanged(lastOrientation);
                }
            }
        }
    };

    private SensorManager sensorManager;
    private int lastOrientation = 0;
    private OrientationCallback callback;
    private int samplingPeriod = SensorManager.SENSOR_DELAY_UI;

    private void registerSensorListener() {
        sensorManager.registerListener(sensorListener,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                samplingPeriod);
    }

    /**
     * Re-registers the listener after stopListening, and relies on start having set sensorManager.
     */
    public void startListening() {
        registerSensorListener();
    }

    /**
     * The listener is registered before the callback is stored, so a sample arriving in between
     * only updates lastOrientation.
     */
    public void start(Context context, OrientationCallback callback) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        registerSensorListener();
        this.callback = callback;
    }

    public void stopListening() {
        sensorManager.unregisterListener(sensorListener);
    }

    public interface OrientationCallback {
        void onOrientationChanged(int orientation);

        void onDisplayRotationChanged(int orientation);
    }
}
