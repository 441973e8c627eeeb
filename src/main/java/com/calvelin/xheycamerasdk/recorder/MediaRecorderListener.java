package com.calvelin.xheycamerasdk.recorder;

import annotations.Keep;

/**
 * The recorder's events; the native recorder calls these by name.
 */
@Keep
public interface MediaRecorderListener {
  void onError(int code, String errorMsg);

  void onProgress(double progress);

  void onStart();

  void onStop(VideoInfo videoInfo);
}
