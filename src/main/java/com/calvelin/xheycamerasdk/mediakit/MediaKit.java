/*
 * Wraps a native media engine reached through a long handle. The constructor creates the engine,
 * init passes it the Config and wraps the native recorder, and frames arriving through
 * onMediaFrame are routed by their Java class to the native video or audio path. Processors are
 * added to or removed from numbered groups, given by the kProcessorGroup constants, by passing
 * their native pointers. A handle of 0 means nothing exists or it was released, and the group and
 * frame methods then return without calling native code. onMediaFrame and release share the object
 * lock, so release cannot free the handle while a frame is inside native code.
 */
package com.calvelin.xheycamerasdk.mediakit;

import com.calvelin.xheycamerasdk.Logger;
import com.calvelin.xheycamerasdk.camera.common.AudioFrame;
import com.calvelin.xheycamerasdk.camera.common.VideoFrame;
import com.calvelin.xheycamerasdk.gles.GlThreadAttacherFactory;
import com.calvelin.xheycamerasdk.recorder.MediaRecorder;
import com.calvelin.xheycamerasdk.utils.Releasable;

import processor.MediaProcessor;

import logging.ErrorLogger;

import annotations.Keep;

import listener.MediaFrameListener;

@Keep
public class MediaKit implements MediaFrameListener, Releasable {
  private static final String TAG = "MediaKit";

  /**
   * Group numbers passed to the add and remove methods; they are handed to native code without a
   * range check here.
   */
  public static final int kProcessorGroupCpu = 0;                 // CPU 渲染处理器组
  public static final int kProcessorGroupGpu = 1;                 // GPU 渲染处理器组
  public static final int kProcessorGroupPreview = 2;             // 预览 渲染处理器组
  public static final int kProcessorGroupRecord = 3;              // 录制 渲染处理器组
  public static final int kProcessorGroupCaptureImage = 4;        // 截图 渲染处理器组
  public static final int kProcessorGroupAudio = 5;               // Audio 渲染处理器组

  static {
    // Load native library.
    try {
      // A load failure is only logged, so the class still loads; the first native call, starting
      // with nativeCreate in the constructor, then throws UnsatisfiedLinkError.
      System.loadLibrary("xheycamerasdk");
    } catch (Exception | UnsatisfiedLinkError exception) {
      ErrorLogger.log("loadLibrary failed: ", exception, TAG);
    }
  }

  @Keep
  public static class Config {
    /**
     * 指定 gl 上下文和线程
     */
    public GlThreadAttacherFactory glThreadAttacherFactory;

    /**
     * 是否开启 CPU 渲染处理器组
     */
    public boolean enableCpuThread = false;

    /**
     * 是否开启 MediaRecorder 功能
     */
    public boolean enableMediaRecorder = false;

    /**
     * 是否开启捕获截图功能
     */
    public boolean enableCaptureImageThread = false;
  }

  private MediaRecorder mediaRecorder;

  /**
   * Address of the native object, 0 once released; every native call takes it as its first
   * argument.
   */
  private long nativeHandle = 0L;

  public MediaKit() {
    nativeHandle = nativeCreate();
  }

  /**
   * Must follow construction and come before getMediaRecorder, which returns null until then;
   * unlike the other methods it does not check the handle for 0.
   */
  public void init(Config config) {
    nativeInit(nativeHandle, config);

    mediaRecorder = new MediaRecorder(nativeGetMediaRecorder(nativeHandle));
  }

  /**
   * A null processor or a released kit makes this a silent no-op; the three methods below use the
   * same guard.
   */
  public void addVideoProcessorToGroup(MediaProcessor mediaProcessor, int processorGroup) {
    if (mediaProcessor == null || nativeHandle == 0) {
      return;
    }

    nativeAddVideoProcessorToGroup(nativeHandle, mediaProcessor.getNativeProcessor(), processorGroup);
  }

  public void addAudioProcessorToGroup(MediaProcessor mediaProcessor, int processorGroup) {
    if (mediaProcessor == null || nativeHandle == 0) {
      return;
    }

    nativeAddAudioProcessorToGroup(nativeHandle, mediaProcessor.getNativeProcessor(), processorGroup);
  }

  public void removeVideoProcessorFromGroup(MediaProcessor mediaProcessor, int processorGroup) {
    if (mediaProcessor == null || nativeHandle == 0) {
      return;
    }

    nativeRemoveVideoProcessorFromGroup(nativeHandle, mediaProcessor.getNativeProcessor(), processorGroup);
  }

  public void removeAudioProcessorFromGroup(MediaProcessor mediaProcessor, int processorGroup) {
    if (mediaProcessor == null || nativeHandle == 0) {
      return;
    }

    nativeRemoveAudioProcessorFromGroup(nativeHandle, mediaProcessor.getNativeProcessor(), processorGroup);
  }

  public MediaRecorder getMediaRecorder() {
    return mediaRecorder;
  }

  @Override
  public synchronized void onMediaFrame(Object mediaFrame, String tag) {
    if (mediaFrame == null || nativeHandle == 0) {
      return;
    }

    // Other object types are dropped without notice.
    if (mediaFrame instanceof VideoFrame) {
      nativeOnVideoFrame(nativeHandle, mediaFrame);
    } else if (mediaFrame instanceof AudioFrame) {
      nativeOnAudioFrame(nativeHandle, mediaFrame);
    }
  }

  /**
   * Synchronized with onMediaFrame, so no frame uses the handle being freed, and idempotent: the
   * handle check makes a second call return early.
   */
  @Override
  public synchronized void release() {
    Logger.i(TAG, "release");

    if (nativeHandle == 0) {
      return;
    }
    // Native memory is freed and the handle zeroed before the recorder wrapper is released.
    nativeRelease(nativeHandle);
    nativeHandle = 0;

    // init() may not have been called yet
    if (mediaRecorder != null) {
      mediaRecorder.release();
    }
    mediaRecorder = null;
  }

  private native long nativeCreate();

  private native void nativeInit(long nativeMediaKit, Object config);

  private native void nativeOnVideoFrame(long nativeMediaKit, Object videoFrame);

  private native void nativeOnAudioFrame(long nativeMediaKit, Object audioFrame);

  private native void nativeAddVideoProcessorToGroup(long nativeMediaKit, long nativeProcessor, int processorGroup);

  private native void nativeRemoveVideoProcessorFromGroup(long nativeMediaKit, long nativeProcessor, int processorGroup);

  private native void nativeAddAudioProcessorToGroup(long nativeMediaKit, long nativeProcessor, int processorGroup);

  private native void nativeRemoveAudioProcessorFromGroup(long nativeMediaKit, long nativeProcessor, int processorGroup);

  private native void nativeRelease(long nativeMediaKit);

  private native long nativeGetMediaRecorder(long nativeMediaKit);
}
