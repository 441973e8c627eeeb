/*
 * Bundles a frame, an id and a rectangle that WatermarkProcessor passes whole to native code.
 */
package com.calvelin.xheycamerasdk.mediakit.processor;

import com.calvelin.xheycamerasdk.camera.common.VideoFrame;

import annotations.Keep;

@Keep
public class Watermark {
  public VideoFrame videoFrame;

  public int id = 0;

  public Rect rect = new Rect();
}
