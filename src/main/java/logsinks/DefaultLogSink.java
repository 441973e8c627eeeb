/*
 * Writes each message to android.util.Log at the matching priority (info, warn or error), always
 * under one fixed tag.
 */
package logsinks;

import android.util.Log;

import com.calvelin.xheycamerasdk.LogSink;

/**
 * Logger's default sink: android.util.Log under one tag.
 */
public final class DefaultLogSink implements LogSink {
  private static final String TAG = "XHCameraSDK";

  /**
   * kind is ignored; every instance behaves the same.
   */
  public DefaultLogSink(int kind) {
  }

  @Override
  public void info(String message) {
    Log.i(TAG, message);
  }

  @Override
  public void warn(String message) {
    Log.w(TAG, message);
  }

  @Override
  public void error(String message) {
    Log.e(TAG, message);
  }
}
