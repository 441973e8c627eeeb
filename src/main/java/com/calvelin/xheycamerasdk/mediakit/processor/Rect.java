package com.calvelin.xheycamerasdk.mediakit.processor;

import annotations.Keep;

/**
 * Where a watermark stands on the frame; handed whole to native code.
 */
@Keep
public class Rect {
  public double x;
  public double y;
  public double width;
  public double height;

  public Rect() {
  }

  public Rect(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
