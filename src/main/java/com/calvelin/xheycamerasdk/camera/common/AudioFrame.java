/*
 * Describes one block of audio passed between the camera side and the native media pipeline: the
 * bytes, their timestamp and int codes for the coding type, sample format and channel layout, each
 * chosen from the constants below. It is reference counted through its parent class, and its
 * release override frees nothing.
 */
package com.calvelin.xheycamerasdk.camera.common;

import com.calvelin.xheycamerasdk.utils.RefCount;

import annotations.Keep;

@Keep
public class AudioFrame extends RefCount {
  private static final String TAG = "AudioFrame";
  // 数据类型
  public static final int UNKNOWN = 0; // 未知
  public static final int PCM = 1;     // pcm
  public static final int AAC = 2;     // aac
  public static final int OPUS = 3;    // opus

  // 采样格式
  public static final int SAMPLE_FORMAT_UNKNOWN = 0;
  public static final int SAMPLE_FORMAT_U8 = 1;   // U8,
  public static final int SAMPLE_FORMAT_S16LE = 2;  // S16LE,
  public static final int SAMPLE_FORMAT_S24LE = 3;  // S24LE,
  public static final int SAMPLE_FORMAT_S32LE = 4;  // S32LE,
  public static final int SAMPLE_FORMAT_F32LE = 5;  // F32LE,

  // 通道布局
  public static final int CHANNEL_LAYOUT_UNKNOWN = 0;
  public static final int CHANNEL_LAYOUT_MONO = 1;
  public static final int CHANNEL_LAYOUT_STEREO = 2;

  /**
   * Holds the frame's data; type and the fields after it tell how these bytes are to be read.
   */
  public byte[] buffer;

  public long timestamp;

  /**
   * 数据类型
   */
  public int type;

  /**
   * 采样率
   */
  public int sampleRate;

  /**
   * 通道数
   */
  public int channelNum;

  /**
   * 采样格式
   */
  public int sampleFormat;

  /**
   * 通道布局
   */
  public int channelLayout;

  @Override
  public void release() {

  }
}
