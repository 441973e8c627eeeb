/*
 * Classifies each accelerometer reading into one of four orientations, by the screen-plane axis
 * that gravity pulls along most. When the result differs from the last known orientation, it
 * updates screenOrientation and rotation and tells the page through the callback.
 */
package com.calvelin.xheycamerasdk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells the device's orientation from the accelerometer; a new one goes to the page.
 */
public final class DeviceOrientationManager implements SensorEventListener {
    // Below this the device lies too flat to tell (m/s^2 in the screen's plane).
    private static final float FLAT = 3.0f;

    public ScreenOrientation screenOrientation;
    public ScreenOrientation deviceOrientation;
    public int rotation;
    public boolean updating;
    public CameraEventCallback callback;
    public SensorManager sensorManager;

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        ScreenOrientation orientation;
        // Ties go to portrait. For x = -9, y = 2, |x| is larger and x < 0, so the result is
        // kLandscapeRight with rotation 270.
        if (Math.abs(x) < FLAT && Math.abs(y) < FLAT) {
            orientation = ScreenOrientation.kUnknown;
        } else if (Math.abs(y) >= Math.abs(x)) {
            orientation = y > 0 ? ScreenOrientation.kPortrait : ScreenOrientation.kPortraitUpsideDown;
        } else {
            orientation = x > 0 ? ScreenOrientation.kLandscapeLeft : ScreenOrientation.kLandscapeRight;
        }
        deviceOrientation = orientation;
        // Unknown or unchanged readings stop here, so the page hears only real changes. Flat
        // readings still set deviceOrientation to kUnknown but leave screenOrientation and
        // rotation as they were.
        if (orientation == ScreenOrientation.kUnknown || orientation == screenOrientation) {
            return;
        }
        screenOrientation = orientation;
        rotation = orientation == ScreenOrientation.kLandscapeLeft ? 90
                : orientation == ScreenOrientation.kPortraitUpsideDown ? 180
                : orientation == ScreenOrientation.kLandscapeRight ? 270 : 0;
        callback.onOrientationChanged();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
