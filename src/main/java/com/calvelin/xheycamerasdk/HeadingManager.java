/*
 * Registers for the rotation vector sensor, or otherwise the accelerometer and the magnetometer.
 * Each usable reading becomes a rotation matrix, then an azimuth from 0 to 360 degrees, which is
 * stored in heading before the callback is told. start registers once while updating is set, and
 * it needs sensorManager.
 */
package com.calvelin.xheycamerasdk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The compass heading in degrees from north, from the rotation vector or, without one, from the
 * accelerometer and the magnetometer; each new heading goes to the page.
 */
public final class HeadingManager implements SensorEventListener {
    public boolean updating;
    /**
     * rotationMatrix must hold 9 or 16 floats and orientationAngles at least 3 before any event
     * arrives. Both are reused for every reading.
     */
    public float[] rotationMatrix;
    public float[] orientationAngles;
    public float heading;
    public CameraEventCallback callback;
    public SensorManager sensorManager;
    private float[] gravity;
    private float[] geomagnetic;

    public void start() {
        Logger.i("HeadingManager", "startUpdatingHeading");
        if (updating || sensorManager == null) {
            return;
        }
        updating = true;
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI);
        } else {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                    SensorManager.SENSOR_DELAY_UI);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
        } else {
            if (type == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone();
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values.clone();
            }
            // Without a rotation vector, a heading needs a reading from each of the two sensors.
            // It is skipped while one is missing or when getRotationMatrix rejects the pair.
            if (gravity == null || geomagnetic == null
                    || !SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic)) {
                return;
            }
        }
        SensorManager.getOrientation(rotationMatrix, orientationAngles);
        // getOrientation gives azimuth in radians from -pi to pi. Adding 360 before the modulo
        // maps it to 0 through 360, so -90 degrees becomes 270.
        heading = ((float) Math.toDegrees(orientationAngles[0]) + 360f) % 360f;
        callback.onHeadingChanged();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
