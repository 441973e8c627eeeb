/*
 * Carries one video frame in one of several forms: a GL texture, a Bitmap or a ByteBuffer, with
 * type saying which form and pixel layout is filled. Attributes say how the frame should be
 * oriented and sized on output. The width and height getters combine them with the raw size, first
 * swapping the axes for rotation and then letting a positive requested output size override the
 * result. Release frees only the texture.
 */
package com.calvelin.xheycamerasdk.camera.common;

import android.graphics.Bitmap;

import com.calvelin.xheycamerasdk.gles.Texture;
import com.calvelin.xheycamerasdk.utils.RefCount;

import annotations.Keep;

import java.nio.ByteBuffer;

@Keep
public class VideoFrame extends RefCount {
  private static final String TAG = "VideoFrame";
  // 数据类型
  public static final int UNKNOWN = 0;            // 未知
  public static final int TEXTURE = 1;            // 纹理
  public static final int BITMAP = 2;             // Bitmap
  public static final int PIXEL_BUFFER = 3;       // ByteBuffer
  public static final int RGBA = 4;               // RGBA
  public static final int BGRA = 5;               // BGRA
  public static final int ARGB = 6;               // ARGB
  public static final int I420 = 7;               // I420
  public static final int NV12 = 8;               // NV12
  public static final int NV21 = 9;               // NV21
  public static final int JPEG_DATA = 10;         // JPEG 编码后的数据
  public static final int NDK_IMAGE = 11;

  // 色彩范围
  public static final int COLOR_RANGE_UNKNOWN = 0;
  public static final int COLOR_RANGE_LIMITED = 1; // 有限范围
  public static final int COLOR_RANGE_FULL = 2;    // 全范围

  // 色彩空间
  public static final int COLOR_SPACE_UNKNOWN = 0;
  public static final int COLOR_SPACE_BT601 = 1;
  public static final int COLOR_SPACE_BT709 = 2;
  public static final int COLOR_SPACE_BT2020 = 3;

  /**
   * Per-frame settings; a new frame gets no mirror, rotation 0, no requested output size, and zoom
   * and clarity of 1.
   */
  @Keep
  public static class Attributes {
    public boolean fromFrontCamera = false;    // 是否从前置相机中获取
    public boolean mirror = false;             // 是否镜像翻转
    public int rotation = 0;                   // 帧的旋转角度, 单位为度 (0, 90, 180, 270)
    public int outputWidth = 0;                // 期望输出的宽度, 大于 0 时生效
    public int outputHeight = 0;               // 期望输出的高度, 大于 0 时生效
    public boolean isCaptured = false;         // 是否为捕获的图像
    public int colorRange = 0;                 // 色彩范围 [COLOR_RANGE_UNKNOWN, COLOR_RANGE_FULL]
    public int colorSpace = 0;                 // 色彩空间 [COLOR_SPACE_UNKNOWN, COLOR_SPACE_BT601, COLOR_SPACE_BT709, COLOR_SPACE_BT2020]
    public float clarity = 1.0f;               // 清晰度
    public float zoomFactor = 1.0f;            // 图像缩放比例
    public String textureSignature = "";       // 纹理标识符
  }

  /**
   * 纹理数据
   */
  public Texture texture;

  /**
   * 请使用 fromBitmap 来创建
   */
  public Bitmap bitmap;

  public ByteBuffer buffer;

  public int type = UNKNOWN;
  public int width = 0;
  public int height = 0;

  /**
   * 当前帧时间
   */
  public long timestamp = 0;

  /**
   * 相关属性
   */
  public Attributes attributes = new Attributes();

  /**
   * 根据 Bitmap 内容来创建一个 VideoFrame
   */
  public static VideoFrame fromBitmap(Bitmap bitmap) {
    // Only type, bitmap and size are set, so attributes stay at their defaults; a null bitmap
    // throws NullPointerException at getWidth.
    VideoFrame videoFrame = new VideoFrame();
    videoFrame.type = BITMAP;
    videoFrame.bitmap = bitmap;
    videoFrame.width = bitmap.getWidth();
    videoFrame.height = bitmap.getHeight();
    return videoFrame;
  }

  public int getTransformedWidth() {
    // A quarter turn swaps the axes: a 1920x1080 frame with rotation 90 or 270 reports 1080 here,
    // while 0 or 180 keeps 1920. Any rotation that is not a multiple of 180, including -90, takes
    // the swapped branch.
    if (attributes.rotation % 180 == 0) {
      return width;
    } else {
      return height;
    }
  }

  public int getTransformedHeight() {
    if (attributes.rotation % 180 == 0) {
      return height;
    } else {
      return width;
    }
  }

  public int getOutputWidth() {
    // Zero or a negative value means no request, so the rotated size is used; for example
    // outputWidth 0 on a 1920x1080 frame at rotation 90 gives 1080.
    if (attributes.outputWidth > 0) {
      return attributes.outputWidth;
    } else {
      return getTransformedWidth();
    }
  }

  public int getOutputHeight() {
    if (attributes.outputHeight > 0) {
      return attributes.outputHeight;
    } else {
      return getTransformedHeight();
    }
  }

  @Override
  public void release() {
    // Nulling the field makes a second call do nothing; the bitmap and buffer are left as they
    // are.
    if (texture != null) {
      texture.release();
      texture = null;
    }
  }
}
