/*
 * Robolectric tests of the SDK's core pieces with no activity involved. They cover how Logger
 * routes each level to its LogSink, how the last decRef of a VideoFrame releases it on its
 * delegate's handler thread, the rotation and output-size getters of VideoFrame, and the MediaKit
 * recorder's start and stop lifecycle driven by frame timestamps. Each test builds its own objects
 * directly.
 */
package com.calvelin.xheycamerasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.HandlerThread;

import com.calvelin.xheycamerasdk.camera.common.AudioFrame;
import com.calvelin.xheycamerasdk.camera.common.VideoFrame;
import com.calvelin.xheycamerasdk.gles.Texture;
import com.calvelin.xheycamerasdk.mediakit.MediaKit;
import com.calvelin.xheycamerasdk.recorder.MediaRecorder;
import com.calvelin.xheycamerasdk.recorder.MediaRecorderListener;
import com.calvelin.xheycamerasdk.recorder.VideoInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import handlers.HandlerRefCountDelegate;
import logsinks.DefaultLogSink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraCoreTest {
  @Test
  public void loggerSendsEachLevelToTheSetSink() {
    List<String> lines = new ArrayList<>();
    // The sink records the level letter and the message; the expected lines show the tag in
    // brackets before the message, and show that debug is sent to info.
    Logger.setDelegate(new LogSink() {
      @Override public void info(String message) { lines.add("I " + message); }
      @Override public void warn(String message) { lines.add("W " + message); }
      @Override public void error(String message) { lines.add("E " + message); }
    });
    try {
      Logger.d("A", "d");
      Logger.i("B", "i");
      Logger.w("C", "w");
      Logger.e("D", "e");
      assertEquals(List.of("I [A] d", "I [B] i", "W [C] w", "E [D] e"), lines);
      // With no sink set, messages are dropped without failing, so the list keeps its four lines.
      Logger.setDelegate(null);
      Logger.i("B", "dropped");
      assertEquals(4, lines.size());
    } finally {
      // Restores a default sink so that later tests still log, even when an assertion above fails.
      Logger.setDelegate(new DefaultLogSink(0));
    }
  }

  @Test
  public void lastDecRefReleasesOnTheDelegatesHandler() throws Exception {
    HandlerThread thread = new HandlerThread("gl");
    thread.start();
    Handler handler = new Handler(thread.getLooper());
    VideoFrame frame = new VideoFrame();
    frame.texture = new Texture(false);
    // The frame is its own release target, so dropping its last reference posts frame.release() to
    // the gl thread.
    frame.setRefCountDelegate(new HandlerRefCountDelegate(handler, frame));
    CountDownLatch busy = new CountDownLatch(1);
    // Blocks the gl thread until busy is counted down, so a release posted there cannot run yet.
    handler.post(() -> await(busy));

    // One incRef followed by two decRefs leaves no reference left. The release is then only
    // posted, so the texture is still set while the handler is blocked.
    frame.incRef();
    frame.decRef();
    frame.decRef();
    assertNotNull("released off the handler", frame.texture);
    busy.countDown();
    // The looper runs posts in order, so this task runs only after the release has. Waiting on it
    // proves the release ran before the texture is checked.
    CountDownLatch done = new CountDownLatch(1);
    handler.post(done::countDown);
    assertTrue(done.await(5, TimeUnit.SECONDS));
    assertNull(frame.texture);
    thread.quit();
  }

  private static void await(CountDownLatch latch) {
    try {
      latch.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  @Test
  public void videoFrameSizesFollowRotationAndSetOutputSizes() {
    VideoFrame frame = new VideoFrame();
    frame.width = 1920;
    frame.height = 1080;
    // Rotation 90 swaps the sides, so 1920x1080 reports 1080 wide and 1920 high.
    frame.attributes.rotation = 90;
    assertEquals(1080, frame.getTransformedWidth());
    assertEquals(1920, frame.getTransformedHeight());
    // Setting only outputWidth overrides that side; the output height falls back to the
    // transformed height of 1920.
    frame.attributes.outputWidth = 720;
    assertEquals(720, frame.getOutputWidth());
    assertEquals(1920, frame.getOutputHeight());
    // At 180 the sides are not swapped again, and outputHeight 1280 now overrides the height.
    frame.attributes.rotation = 180;
    frame.attributes.outputHeight = 1280;
    assertEquals(1920, frame.getTransformedWidth());
    assertEquals(1280, frame.getOutputHeight());
  }

  /**
   * Only the timestamp, in nanoseconds, matters for the recorded duration.
   */
  private static VideoFrame frameAt(long timestampNanos) {
    VideoFrame frame = new VideoFrame();
    frame.timestamp = timestampNanos;
    return frame;
  }

  @Test
  public void mediaKitRecordsFramesBetweenStartAndStop() {
    MediaKit mediaKit = new MediaKit();
    MediaKit.Config config = new MediaKit.Config();
    config.enableMediaRecorder = true;
    mediaKit.init(config);
    MediaRecorder recorder = mediaKit.getMediaRecorder();
    List<String> events = new ArrayList<>();
    VideoInfo[] stopped = new VideoInfo[1];
    MediaRecorderListener listener = new MediaRecorderListener() {
      @Override public void onError(int code, String errorMsg) { events.add("error"); }
      @Override public void onProgress(double progress) { events.add("progress"); }
      @Override public void onStart() { events.add("start"); }
      @Override public void onStop(VideoInfo videoInfo) { events.add("stop"); stopped[0] = videoInfo; }
    };

    // A frame sent before start is not recorded, so it does not count toward the duration.
    mediaKit.onMediaFrame(frameAt(500_000_000L), "video");
    recorder.start("/data/video.mp4", 720, 1280, listener);
    assertTrue(recorder.isRecording());
    // A second start while recording gives the "error" event and leaves the first file in use.
    recorder.start("/data/other.mp4", 720, 1280, listener);
    mediaKit.onMediaFrame(frameAt(1_000_000_000L), "video");
    mediaKit.onMediaFrame(new AudioFrame(), "audio");
    mediaKit.onMediaFrame(frameAt(2_500_000_000L), "video");
    recorder.stop();
    // A frame after stop is ignored, so the duration comes from the first and last recorded
    // frames: 2.5 s minus 1.0 s is 1.5 s.
    mediaKit.onMediaFrame(frameAt(9_000_000_000L), "video");

    // The audio frame and the frames in between add no events, and no progress event is expected.
    assertEquals(List.of("start", "error", "stop"), events);
    assertFalse(recorder.isRecording());
    assertEquals("/data/video.mp4", stopped[0].filePath);
    assertEquals(720, stopped[0].width);
    assertEquals(1280, stopped[0].height);
    assertEquals(1.5, stopped[0].duration, 1e-9);

    // release drops the recorder from MediaKit and stops it. Starting the old recorder afterwards
    // and feeding a frame gives no new event, so the count stays at three.
    mediaKit.release();
    assertNull(mediaKit.getMediaRecorder());
    assertFalse(recorder.isRecording());
    recorder.start("/data/video.mp4", 720, 1280, listener);
    mediaKit.onMediaFrame(frameAt(1L), "video");
    mediaKit.release();
    assertEquals(3, events.size());
  }
}
