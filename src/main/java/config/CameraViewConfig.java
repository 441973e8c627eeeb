package config;

import com.calvelin.xheycamerasdk.CaptureMode;

/**
 * What the host asks of the camera page, from CameraActivity's Intent.
 */
public final class CameraViewConfig {
  public String appId;
  public String secretKey;
  public int maxImageCount;
  public boolean needPhotoConfirm;
  public String groupWatermarkId;
  public String resourceDir;
  public CaptureMode mode;

  /** Leaves the secret key out of the log. */
  @Override
  public String toString() {
    return "CameraViewConfig{appId=" + appId + ", maxImageCount=" + maxImageCount
        + ", needPhotoConfirm=" + needPhotoConfirm + ", groupWatermarkId=" + groupWatermarkId
        + ", resourceDir=" + resourceDir + ", mode=" + mode + "}";
  }
}
