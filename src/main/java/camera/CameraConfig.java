package camera;

/**
 * Which camera the page uses and the preview's width over height; kept across visits.
 */
public final class CameraConfig {
  public boolean useFrontCamera;
  public float aspectRatio;
}
