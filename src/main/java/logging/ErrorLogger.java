package logging;

import com.calvelin.xheycamerasdk.Logger;

/**
 * Logs a caught exception after its message.
 */
public final class ErrorLogger {
  public static void log(String message, Throwable e, String tag) {
    Logger.e(tag, message + e);
  }
}
