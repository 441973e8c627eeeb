/*
 * Captures microphone audio on its own thread while a recording runs and passes it to the listener
 * set by attachSource, as AudioFrames of 16-bit mono PCM at 44100 Hz. start opens the AudioRecord
 * and spawns the reader. stop clears started, which ends the reader's loop, waits for it, then
 * frees the recorder. release also drops the listener and unregisters from ResourceMonitor. Muting
 * keeps frames and timestamps flowing but fills them with zeros.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.calvelin.xheycamerasdk.Logger;
import com.calvelin.xheycamerasdk.camera.common.AudioFrame;

import listener.MediaFrameListener;
import monitor.ResourceMonitor;

/**
 * The microphone while a video records: 16-bit mono PCM, handed on in AudioFrames to the attached
 * listener (MediaKit). Muted, the frames carry silence.
 */
public final class AudioSource {
  private static final int SAMPLE_RATE = 44100;
  private static final int SAMPLES_PER_FRAME = 1024;

  public boolean started;
  public AudioRecord audioRecord;
  public Thread worker;
  public long startTimestamp;
  public long frameCount;
  public boolean muted;
  private MediaFrameListener listener;
  private String tag;

  public AudioSource(int kind) {
  }

  public void attachSource(MediaFrameListener listener, String tag) {
    this.listener = listener;
    this.tag = tag;
  }

  public synchronized void start() {
    if (started) {
      return;
    }
    // The record buffer is the platform minimum or 4096 bytes (two frames of 1024 two-byte
    // samples), whichever is larger.
    int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
    try {
      audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, SAMPLES_PER_FRAME * 4));
      audioRecord.startRecording();
    } catch (RuntimeException e) {
      Logger.e("AudioSource", "start failed: " + e);
      audioRecord = null;
      return;
    }
    started = true;
    startTimestamp = System.nanoTime();
    frameCount = 0;
    // The reader keeps its own reference, so stop setting audioRecord to null does not reach into
    // the running loop.
    AudioRecord record = audioRecord;
    worker = new Thread(() -> read(record), "AudioSource");
    worker.start();
  }

  private void read(AudioRecord record) {
    byte[] buffer = new byte[SAMPLES_PER_FRAME * 2];
    while (started) {
      int read = record.read(buffer, 0, buffer.length);
      if (read <= 0) {
        continue;
      }
      AudioFrame frame = new AudioFrame();
      frame.type = AudioFrame.PCM;
      frame.sampleFormat = AudioFrame.SAMPLE_FORMAT_S16LE;
      frame.sampleRate = SAMPLE_RATE;
      frame.channelNum = 1;
      frame.channelLayout = AudioFrame.CHANNEL_LAYOUT_MONO;
      // Muted frames get a new all-zero array of the same length; otherwise only the bytes
      // actually read are copied.
      frame.buffer = muted ? new byte[read] : java.util.Arrays.copyOf(buffer, read);
      // Each frame adds 1024 samples' worth of nanoseconds: frame 1 is startTimestamp plus 1024e9
      // / 44100 = 23,219,954 ns after integer division.
      frame.timestamp = startTimestamp + frameCount * SAMPLES_PER_FRAME * 1_000_000_000L / SAMPLE_RATE;
      frameCount++;
      MediaFrameListener target = listener;
      if (target != null) {
        target.onMediaFrame(frame, tag);
      }
    }
  }

  public synchronized void stop() {
    if (!started) {
      return;
    }
    started = false;
    try {
      worker.join(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    audioRecord.stop();
    audioRecord.release();
    audioRecord = null;
    worker = null;
  }

  public void release() {
    stop();
    listener = null;
    ResourceMonitor.getInstance().unregister(this);
  }
}
