/*
 * Sits between native recorder callbacks and the caller's listener. Each callback is logged and
 * then forwarded only if a listener was given, so passing null to MediaRecorder.start is allowed.
 * onError logs its code and message, while the other callbacks log only their name.
 */
package com.calvelin.xheycamerasdk.recorder;

import com.calvelin.xheycamerasdk.Logger;

@annotations.Keep
class MediaRecorderListenerWrapper implements MediaRecorderListener {
  private static final String TAG = "MediaRecorderListenerWrapper";
  private MediaRecorderListener listener;

  public MediaRecorderListenerWrapper(MediaRecorderListener listener) {
    this.listener = listener;
  }

  @Override
  public void onError(int code, String errorMsg) {
    Logger.i(TAG, "onError: " + code + ", msg: " + errorMsg);
    if (this.listener != null) this.listener.onError(code, errorMsg);
  }

  @Override
  public void onProgress(double progress) {
    Logger.i(TAG, "onProgress");
    if (this.listener != null) this.listener.onProgress(progress);
  }

  @Override
  public void onStart() {
    Logger.i(TAG, "onStart");
    if (this.listener != null) this.listener.onStart();
  }

  @Override
  public void onStop(VideoInfo videoInfo) {
    Logger.i(TAG, "onStop");
    if (this.listener != null) this.listener.onStop(videoInfo);
  }
}
