/*
 * Wraps a native recorder whose handle the caller supplies rather than creating one here. start,
 * stop and isRecording forward that handle. Once release zeroes it, every method returns early,
 * and isRecording returns false. Only release is synchronized.
 */
package com.calvelin.xheycamerasdk.recorder;

import com.calvelin.xheycamerasdk.utils.Releasable;

@annotations.Keep
public class MediaRecorder implements Releasable {
  private static final String TAG = "MediaRecorder";
  private long nativeHandle = 0;

  public MediaRecorder(long nativeHandle) {
    this.nativeHandle = nativeHandle;
  }

  public boolean isRecording() {
    if (nativeHandle == 0) return false;
    return nativeIsRecording(nativeHandle);
  }

  @Override
  public synchronized void release() {
    if (nativeHandle == 0) return;
    nativeRelease(nativeHandle);
    nativeHandle = 0;
  }

  public void start(String filePath, int width, int height, MediaRecorderListener listener) {
    if (nativeHandle == 0) return;
    // The listener is wrapped so that native callbacks are logged and a null listener is
    // tolerated.
    nativeStart(
        nativeHandle, filePath, width, height, new MediaRecorderListenerWrapper(listener));
  }

  public void stop() {
    if (nativeHandle == 0) return;
    nativeStop(nativeHandle);
  }

  private native boolean nativeIsRecording(long ctx);

  private native void nativeRelease(long ctx);

  private native void nativeStart(long ctx, String filePath, int width, int height, Object listener);

  private native void nativeStop(long ctx);
}
