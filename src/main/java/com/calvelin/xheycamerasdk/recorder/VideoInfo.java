/*
 * Holds the result data for a finished recording, which is delivered through onStop.
 */
package com.calvelin.xheycamerasdk.recorder;

import android.graphics.Bitmap;

@annotations.Keep
public class VideoInfo {
  public String filePath;
  public int width;
  public int height;
  public double duration;
  public Bitmap previewImage;
}
