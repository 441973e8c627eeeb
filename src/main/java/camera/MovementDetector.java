package camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Tells the listener when the device starts to move, from its linear acceleration.
 */
public final class MovementDetector implements SensorEventListener {
  // m/s^2 of linear acceleration that counts as a move
  private static final float THRESHOLD = 1.5f;

  public ControllerListener listener;
  public SensorManager sensorManager;
  private boolean moving;

  @Override
  public void onSensorChanged(SensorEvent event) {
    float x = event.values[0];
    float y = event.values[1];
    float z = event.values[2];
    boolean now = Math.sqrt(x * x + y * y + z * z) > THRESHOLD;
    if (now && !moving && listener != null) {
      listener.onMovement();
    }
    moving = now;
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }
}
