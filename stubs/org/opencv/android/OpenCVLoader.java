// Stand-in for OpenCV's Android-only loader: hands on to the openpnp package's native loader.
package org.opencv.android;

public class OpenCVLoader {
  public static boolean initDebug() {
    try {
      nu.pattern.OpenCV.loadLocally();
      return true;
    } catch (Throwable e) {
      return false;
    }
  }
}
