/*
 * Wraps a native watermark processor whose handle the constructor creates. Each public method
 * forwards that handle to native code, and all of them return early once the handle is zero.
 * release frees the native side and zeroes the handle, so later calls do nothing.
 * getNativeProcessor exposes the raw handle so other media code can reach the same native object.
 */
package com.calvelin.xheycamerasdk.mediakit.processor;

import com.calvelin.xheycamerasdk.Logger;

import processor.MediaProcessor;

import annotations.Keep;

@Keep
public class WatermarkProcessor implements MediaProcessor {
  private static final String TAG = "WatermarkProcessor";
  /**
   * Zero means there is no native object, either because nativeCreate returned zero or because
   * release already ran.
   */
  private long nativeHandle = 0;

  public WatermarkProcessor() {
    this.nativeHandle = nativeCreate();
  }

  public void addWatermark(Watermark watermark) {
    if (nativeHandle == 0) return;
    nativeAddWatermark(nativeHandle, watermark);
  }

  public void autoClearWatermarkAfterCapture(boolean autoClear) {
    if (nativeHandle == 0) return;
    nativeAutoClearWatermarkAfterCapture(nativeHandle, autoClear);
  }

  public void clearAllWatermarks() {
    if (nativeHandle == 0) return;
    nativeClearAllWatermarks(nativeHandle);
  }

  @Override
  public long getNativeProcessor() {
    return nativeHandle;
  }

  @Override
  public void release() {
    Logger.i(TAG, "release");
    if (nativeHandle == 0) return;
    nativeRelease(nativeHandle);
    // Zeroing the handle here makes a second release, and any later call, skip native code rather
    // than reuse a freed handle.
    nativeHandle = 0;
  }

  public void setMirrorFrontCameraOutput(boolean mirror) {
    if (nativeHandle == 0) return;
    nativeSetMirrorFrontCameraOutput(nativeHandle, mirror);
  }

  public void setRotation(int rotation) {
    if (nativeHandle == 0) return;
    nativeSetRotation(nativeHandle, rotation);
  }

  private native long nativeCreate();

  private native void nativeAddWatermark(long ctx, Object watermark);

  private native void nativeAutoClearWatermarkAfterCapture(long ctx, boolean autoClear);

  private native void nativeClearAllWatermarks(long ctx);

  private native void nativeRelease(long ctx);

  private native void nativeSetMirrorFrontCameraOutput(long ctx, boolean mirror);

  private native void nativeSetRotation(long ctx, int rotation);
}
