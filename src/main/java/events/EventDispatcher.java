/*
 * Reads the camera controller's current status and passes it to the callback, which sends it on to
 * the page.
 */
package events;

import camera.CameraController;

import com.calvelin.xheycamerasdk.CameraEventCallback;

/**
 * Carries the camera controller's status changes to the page.
 */
public final class EventDispatcher {
  private final CameraController controller;
  private final CameraEventCallback callback;

  public EventDispatcher(CameraController controller, CameraEventCallback callback, int kind, boolean flag) {
    this.controller = controller;
    this.callback = callback;
  }

  public void dispatch() {
    // Each dispatch takes a fresh status, so it reports the state at the moment of the call.
    callback.onCameraStatus(controller.status());
  }
}
