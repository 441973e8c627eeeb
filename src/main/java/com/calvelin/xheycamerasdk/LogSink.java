package com.calvelin.xheycamerasdk;

import annotations.Keep;

/**
 * Where Logger's messages go; set one with Logger.setDelegate.
 */
@Keep
public interface LogSink {
  void info(String message);

  void warn(String message);

  void error(String message);
}
