package app;

import android.content.Context;

import logging.ErrorLogger;

/**
 * The application context, set by CameraActivity.onCreate for the SDK's parts that have none.
 */
public final class AppContextHolder {
  public static Context context;

  public static void log(Exception e, StringBuilder message, String tag) {
    ErrorLogger.log(message.toString(), e, tag);
  }
}
