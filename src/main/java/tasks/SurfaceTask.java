package tasks;

import camera.CameraGlSurfaceView;

/**
 * Queued on the GL view's thread on dispose: tears the view's GL state down there.
 */
public final class SurfaceTask implements Runnable {
  private final CameraGlSurfaceView view;

  public SurfaceTask(CameraGlSurfaceView view, int kind) {
    this.view = view;
  }

  @Override
  public void run() {
    view.releaseGl();
  }
}
