package camera;

/**
 * The controller's own events: a movement of the device refocuses, and once rendering has paused
 * for good the controller lets go of its GL thread.
 */
public final class ControllerListener {
  private final CameraController controller;

  public ControllerListener(CameraController controller) {
    this.controller = controller;
  }

  public void onMovement() {
    controller.refocus();
  }

  public void onRenderingPaused() {
    controller.release();
  }
}
