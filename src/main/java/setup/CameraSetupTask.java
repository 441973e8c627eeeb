package setup;

import android.content.Context;

import camera.CameraConfig;
import camera.CameraController;

/**
 * Posted to the GL handler by CameraActivity.onCreate: opens the camera the config picks.
 */
public final class CameraSetupTask implements Runnable {
  private final CameraController controller;
  private final CameraConfig config;
  private final Context context;

  public CameraSetupTask(CameraController controller, CameraConfig config, Context context, int kind) {
    this.controller = controller;
    this.config = config;
    this.context = context;
  }

  @Override
  public void run() {
    controller.open(config, context);
  }
}
