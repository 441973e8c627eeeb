/*
 * Drives a Camera2 device whose preview goes into a SurfaceTexture on an OES texture. The GL view
 * renders that texture and passes its frames to MediaKit. Public methods post their work through
 * onGl, so camera state and the Camera2 callbacks, which are also delivered on glHandler, are
 * handled on one thread. Zoom, exposure and flash are stored in fields and written into each new
 * capture request once a session is configured. Callers waiting for a preview sit in
 * waitingForPreview until a session starts or fail answers them. Recording goes through MediaKit's
 * recorder, with RecordingListener answering the start and stop sinks.
 */
package camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Range;
import android.util.Rational;
import android.view.Surface;

import com.calvelin.xheycamerasdk.CameraFrameSink;
import com.calvelin.xheycamerasdk.Logger;
import com.calvelin.xheycamerasdk.gles.Texture;
import com.calvelin.xheycamerasdk.mediakit.MediaKit;
import com.calvelin.xheycamerasdk.mediakit.processor.Watermark;
import com.calvelin.xheycamerasdk.mediakit.processor.WatermarkProcessor;
import com.calvelin.xheycamerasdk.recorder.MediaRecorder;
import com.calvelin.xheycamerasdk.recorder.MediaRecorderListener;
import com.calvelin.xheycamerasdk.recorder.VideoInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import audio.AudioSource;
import camerastatus.CameraStatus;
import egl.EglSurfaceHolder;
import events.EventDispatcher;
import flash.FlashMode;
import glutil.TextureIdGenerator;
import monitor.ResourceMonitor;

import org.json.JSONObject;

/**
 * The camera behind the page: a Camera2 session whose preview target is a SurfaceTexture on an OES
 * texture of the EGL media thread; the GL view draws it and hands its frames to MediaKit. Every
 * camera call runs on that thread (glHandler).
 */
public final class CameraController {
  public ControllerListener listener;
  public EglSurfaceHolder glSurfaceHolder;
  public MovementDetector movementDetector;
  public EventDispatcher eventDispatcher;
  public CameraFrameSink frameSink;
  /**
   * The looper every posted task and camera callback runs on; it must be set before any public
   * method is called.
   */
  public Handler glHandler;
  public MediaKit mediaKit;
  public WatermarkProcessor watermarkProcessor;
  public AudioSource audioSource;

  private CameraConfig config;
  private Context context;
  private CameraGlSurfaceView videoSource;
  private CameraCharacteristics characteristics;
  private CameraDevice device;
  private CameraCaptureSession session;
  public CaptureRequest.Builder request;
  private Texture texture;
  private SurfaceTexture surfaceTexture;
  private Surface surface;
  // the camera buffer's size, set with the session
  private Rect bufferArea;
  private int captureProgram;
  /**
   * True from the openCamera request until a device callback arrives, so a second openCamera in
   * between does not open the camera twice.
   */
  private boolean opening;
  /**
   * Set by pauseRendering and cleared by resumePreview. While it is set, openCamera does nothing,
   * and a device that finishes opening is closed at once.
   */
  private boolean paused;
  private boolean recording;
  /**
   * The last failure message, reported by status; cleared only when a preview session starts.
   */
  private String error;
  /**
   * Zoom, exposure bias and flash mode outlive sessions: setters store them even with no request,
   * and onConfigured applies them to the next one.
   */
  private float zoomFactor = 1f;
  private float exposureBias;
  private FlashMode flashMode = FlashMode.kOff;
  /**
   * Sinks waiting for a running preview; onConfigured resolves them all and fail rejects them all,
   * clearing the list each time so each sink hears once.
   */
  private final List<CameraFrameSink> waitingForPreview = new ArrayList<>();
  /**
   * Set by stopRecording and answered, then cleared, by RecordingListener.onStop.
   */
  private CameraFrameSink stopSink;

  public CameraController(int kind) {
  }

  /**
   * Handler tasks run in posting order, so the calls a caller makes take effect in the order it
   * made them.
   */
  private void onGl(Runnable task) {
    glHandler.post(task);
  }

  /** Run by CameraSetupTask on the GL thread. */
  public void open(CameraConfig config, Context context) {
    this.config = config;
    this.context = context;
    // The texture, SurfaceTexture and Surface are made once and kept across camera reopenings;
    // only release frees them.
    if (texture == null) {
      texture = new Texture(true);
      surfaceTexture = new SurfaceTexture(texture.getTextureId());
      // Each new camera frame asks the view to render, and its draw latches that frame onto the
      // texture.
      surfaceTexture.setOnFrameAvailableListener(frameSource -> {
        if (videoSource != null) {
          videoSource.requestRender();
        }
      }, glHandler);
      surface = new Surface(surfaceTexture);
    }
    openCamera();
  }

  public void setVideoSource(CameraGlSurfaceView view, String tag) {
    // config must already be set when this task runs, so open has to have run first on the same
    // thread.
    onGl(() -> {
      videoSource = view;
      // the preview's height follows the capture mode's width over height
      view.previewHeight = Math.round(view.previewWidth / config.aspectRatio);
      view.surfaceTexture = surfaceTexture;
      view.texture = texture;
      view.frameListener = mediaKit;
      view.frameTag = tag;
    });
  }

  public CameraStatus status() {
    CameraStatus status = new CameraStatus();
    // Previewing means a configured session exists, not merely an open device.
    status.previewing = session != null;
    status.recording = recording;
    status.frontCamera = config != null && config.useFrontCamera;
    status.error = error;
    return status;
  }

  private void dispatch() {
    if (eventDispatcher != null) {
      eventDispatcher.dispatch();
    }
  }

  private void fail(String message) {
    Logger.e("CameraController", message);
    error = message;
    // Every waiting sink is rejected with the same message, and the change is dispatched.
    for (CameraFrameSink sink : waitingForPreview) {
      sink.reject(message);
    }
    waitingForPreview.clear();
    dispatch();
  }

  private void openCamera() {
    // Returns at once if a device is open, an open is pending, rendering is paused or open has not
    // yet supplied a context.
    if (device != null || opening || paused || context == null) {
      return;
    }
    if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      fail("no camera permission");
      return;
    }
    try {
      CameraManager manager = context.getSystemService(CameraManager.class);
      String cameraId = null;
      // The first camera found is kept as a fallback, and the loop stops at the first camera
      // facing the requested way. Example: back "0" and front "1" with the front camera wanted:
      // "0" is kept, then "1" matches and ends the loop.
      for (String id : manager.getCameraIdList()) {
        Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
        boolean front = facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
        if (cameraId == null || front == config.useFrontCamera) {
          cameraId = id;
          if (front == config.useFrontCamera) {
            break;
          }
        }
      }
      if (cameraId == null) {
        fail("no camera");
        return;
      }
      characteristics = manager.getCameraCharacteristics(cameraId);
      // with no camera facing the asked way, the one opened faces the other way
      Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
      // config is rewritten to match the camera actually opened, so status and later switches see
      // the real facing.
      config.useFrontCamera = facing != null && facing == CameraMetadata.LENS_FACING_FRONT;
      opening = true;
      manager.openCamera(cameraId, new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
          // The open can finish after pauseRendering has run, so a paused controller closes the
          // new device instead of previewing.
          opening = false;
          device = camera;
          if (paused) {
            closeCamera();
          } else {
            createSession();
          }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
          camera.close();
          // cameraLost clears device, session and request and reports the message; a later
          // resumePreview or switchCamera opens again.
          cameraLost("camera disconnected");
        }

        @Override
        public void onError(CameraDevice camera, int code) {
          camera.close();
          cameraLost("camera error " + code);
        }
      }, glHandler);
    } catch (CameraAccessException | RuntimeException e) {
      opening = false;
      fail("open failed: " + e.getMessage());
    }
  }

  private void cameraLost(String message) {
    opening = false;
    device = null;
    session = null;
    request = null;
    fail(message);
  }

  private void createSession() {
    Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    // A sensor orientation the camera does not report is taken as 90 degrees.
    int rotation = sensorOrientation != null ? sensorOrientation : 90;
    // Without a view yet, the preview width is taken as 1080.
    int width = videoSource != null ? videoSource.previewWidth : 1080;
    int height = Math.round(width / config.aspectRatio);
    boolean turned = rotation % 180 != 0;
    // The buffer is sized as the sensor sees it. Example: rotation 90, width 1080 and aspectRatio
    // 0.75 give a height of 1440, so the buffer is 1440 by 1080.
    bufferArea = new Rect(0, 0, turned ? height : width, turned ? width : height);
    surfaceTexture.setDefaultBufferSize(bufferArea.width(), bufferArea.height());
    if (videoSource != null) {
      videoSource.rotation = rotation;
      videoSource.fromFrontCamera = config.useFrontCamera;
    }
    try {
      device.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession configured) {
          // The device can be closed while the session is being configured; the late session is
          // then closed rather than kept.
          if (device == null) {
            configured.close();
            return;
          }
          session = configured;
          try {
            request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
            request.addTarget(surface);
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // The stored settings are written into the new request before it starts repeating.
            applyZoom();
            applyFlash();
            applyExposure();
            repeat();
          } catch (CameraAccessException | RuntimeException e) {
            fail("preview failed: " + e.getMessage());
            return;
          }
          // The error is cleared and the waiters are resolved only after the repeating request was
          // accepted.
          error = null;
          for (CameraFrameSink sink : waitingForPreview) {
            sink.resolve(null);
          }
          waitingForPreview.clear();
          dispatch();
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession failed) {
          fail("session configuration failed");
        }
      }, glHandler);
    } catch (CameraAccessException | RuntimeException e) {
      fail("session failed: " + e.getMessage());
    }
  }

  private void repeat() throws CameraAccessException {
    // Does nothing without a session and request, so setters can be called before the camera is
    // open.
    if (session != null && request != null) {
      session.setRepeatingRequest(request.build(), null, glHandler);
    }
  }

  private void update(String what) {
    // Setting failures are only logged; the caller who asked for the change is not told.
    try {
      repeat();
    } catch (CameraAccessException | RuntimeException e) {
      Logger.e("CameraController", what + " failed: " + e.getMessage());
    }
  }

  /**
   * The session is closed before its device. request is set to null as well, so setters only store
   * their values until the next session.
   */
  private void closeCamera() {
    if (session != null) {
      session.close();
      session = null;
    }
    if (device != null) {
      device.close();
      device = null;
    }
    request = null;
  }

  /** Opens the camera again unless it is open; sink (or the default one) hears when it previews. */
  public void resumePreview(CameraFrameSink sink) {
    // A null sink falls back to the default frameSink, chosen before the task is posted.
    CameraFrameSink answer = sink != null ? sink : frameSink;
    onGl(() -> {
      paused = false;
      // With a session already running, the sink is answered at once. Otherwise it waits, and if
      // an open is already pending, that open answers it.
      if (session != null) {
        answer.resolve(null);
        return;
      }
      waitingForPreview.add(answer);
      openCamera();
    });
  }

  public void stopPreview(CameraFrameSink sink) {
    // paused is left unset, so a later resumePreview or switchCamera opens the camera again.
    onGl(() -> {
      closeCamera();
      sink.resolve(null);
      dispatch();
    });
  }

  /** Closes the camera; with a listener, tells it once done (dispose's last step). */
  public void pauseRendering(ControllerListener pausedListener) {
    onGl(() -> {
      paused = true;
      closeCamera();
      if (pausedListener != null) {
        pausedListener.onRenderingPaused();
      }
    });
  }

  /** Lets go of the camera texture and ends the GL thread; run on it. */
  void release() {
    // quitSafely ends the GL looper once the tasks already due have run; work posted after that is
    // not run.
    closeCamera();
    if (surface != null) {
      surface.release();
      surfaceTexture.release();
      texture.release();
      surface = null;
      surfaceTexture = null;
      texture = null;
    }
    ResourceMonitor.getInstance().unregister(glSurfaceHolder);
    glHandler.getLooper().quitSafely();
  }

  public void switchCamera(CameraFrameSink sink) {
    onGl(() -> {
      // Only the wanted facing flips; openCamera may still pick the other camera and rewrite
      // config. While paused, the sink waits until resumePreview.
      config.useFrontCamera = !config.useFrontCamera;
      closeCamera();
      waitingForPreview.add(sink);
      openCamera();
    });
  }

  /** The current frame, read back from the camera texture to a JPEG data URL at the preview size. */
  public void captureStillImage(CameraFrameSink sink) {
    // Renders the OES texture into an offscreen RGBA texture through a temporary framebuffer,
    // reads the pixels back, flips them upright and encodes them as a base64 JPEG data URL at
    // quality 90.
    onGl(() -> {
      if (texture == null || videoSource == null) {
        sink.reject("camera not ready");
        return;
      }
      int width = videoSource.previewWidth;
      int height = videoSource.previewHeight;
      // The capture program is compiled once on the GL thread and reused for later captures.
      if (captureProgram == 0) {
        captureProgram = CameraGlSurfaceView.createProgram();
      }
      int[] framebuffer = new int[1];
      GLES20.glGenFramebuffers(1, framebuffer, 0);
      int target = TextureIdGenerator.generate(GLES20.GL_TEXTURE_2D);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, target);
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE, null);
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
      GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, target, 0);
      GLES20.glViewport(0, 0, width, height);
      float[] texMatrix = new float[16];
      surfaceTexture.getTransformMatrix(texMatrix);
      CameraGlSurfaceView.draw(captureProgram, texture.getTextureId(), texMatrix, videoSource.rotation,
          config.useFrontCamera);
      // Four bytes per RGBA pixel: a 1080 by 1440 preview reads back 6,220,800 bytes.
      ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
      GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
      // Rebinding the default framebuffer and deleting the temporary framebuffer and texture
      // leaves no GL objects behind per capture.
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      GLES20.glDeleteFramebuffers(1, framebuffer, 0);
      GLES20.glDeleteTextures(1, new int[] {target}, 0);

      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // rewind puts the buffer at its first byte, so the copy starts at the first pixel.
      bitmap.copyPixelsFromBuffer(pixels.rewind());
      // glReadPixels' first row is the image's bottom: turn it upright
      Matrix flip = new Matrix();
      flip.setScale(1, -1);
      Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, width, height, flip, false);
      bitmap.recycle();
      ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
      upright.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
      upright.recycle();
      sink.resolve("data:image/jpeg;base64," + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
    });
  }

  public void setZoomFactor(float factor) {
    onGl(() -> {
      // The factor is stored either way; with no request yet, it is applied when the next session
      // starts.
      zoomFactor = factor;
      if (request != null) {
        applyZoom();
        update("zoom");
      }
    });
  }

  private void applyZoom() {
    // Factors below 1 are raised to 1. The ratio is only set from Android 11 on, clamped to the
    // camera's range: with a range of 1 to 8, a factor of 10 becomes 8.
    float factor = Math.max(1f, zoomFactor);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Range<Float> range = characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
      request.set(CaptureRequest.CONTROL_ZOOM_RATIO, range != null ? range.clamp(factor) : factor);
    }
  }

  /** point: where the page was touched, as fractions of the preview's width and height. */
  public void setFocusAndExposureAtPoint(PointF point) {
    onGl(() -> {
      if (request == null) {
        return;
      }
      // The sensor's active array is preferred; the buffer size serves only when the camera does
      // not report it.
      Rect area = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
      if (area == null) {
        area = bufferArea;
      }
      // the sensor is turned against the portrait preview by its orientation
      float x = point.x;
      float y = point.y;
      float sensorX;
      float sensorY;
      // Maps the touch from portrait preview fractions to sensor fractions by the view's rotation.
      // Example: rotation 90 and a touch at (0.25, 0.5) give a sensor point of (0.5, 0.75).
      switch (videoSource != null ? videoSource.rotation : 90) {
        case 90: sensorX = y; sensorY = 1 - x; break;
        case 180: sensorX = 1 - x; sensorY = 1 - y; break;
        case 270: sensorX = 1 - y; sensorY = x; break;
        default: sensorX = x; sensorY = y; break;
      }
      // The metering square's side is a fifth of the shorter side of the area. Example: a 4000 by
      // 3000 area gives half 300 and, for (0.5, 0.75), a 600-wide square at left 1700, top 1950.
      int half = Math.min(area.width(), area.height()) / 10;
      int centerX = area.left + Math.round(sensorX * area.width());
      int centerY = area.top + Math.round(sensorY * area.height());
      MeteringRectangle[] region = {new MeteringRectangle(
          Math.max(area.left, centerX - half), Math.max(area.top, centerY - half),
          2 * half, 2 * half, MeteringRectangle.METERING_WEIGHT_MAX)};
      request.set(CaptureRequest.CONTROL_AF_REGIONS, region);
      request.set(CaptureRequest.CONTROL_AE_REGIONS, region);
      // Auto mode together with the trigger below gives one focus run on the region, instead of
      // continuous focus.
      request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
      update("focus");
      triggerFocus();
    });
  }

  public void setExposureTargetBias(float bias) {
    onGl(() -> {
      exposureBias = bias;
      if (request != null) {
        applyExposure();
        update("exposure");
      }
    });
  }

  private void applyExposure() {
    // The bias is converted to compensation steps and clamped to the camera's range. Example: a
    // step of 1/3 and a bias of 1.0 give index 3. Without a usable step, the bias itself is
    // rounded to the index.
    Rational step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
    Range<Integer> range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    int index = Math.round(step != null && step.floatValue() > 0 ? exposureBias / step.floatValue() : exposureBias);
    request.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, range != null ? range.clamp(index) : index);
  }

  public void setFlashMode(FlashMode mode) {
    onGl(() -> {
      flashMode = mode;
      if (request != null) {
        applyFlash();
        update("flash");
      }
    });
  }

  private void applyFlash() {
    // On and auto use the exposure modes that fire the flash themselves, leaving FLASH_MODE off.
    // Torch keeps the light on through FLASH_MODE. Every other mode turns both off.
    switch (flashMode) {
      case kOn:
        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH);
        request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        break;
      case kAuto:
        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        break;
      case kTorch:
        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        break;
      default:
        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        request.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        break;
    }
  }

  /** Told by the MovementDetector through the ControllerListener: focus anew over the whole frame. */
  void refocus() {
    onGl(() -> {
      if (request == null) {
        return;
      }
      // Returning to continuous focus and clearing both region lists lets focus and exposure use
      // the whole frame again.
      request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
      request.set(CaptureRequest.CONTROL_AF_REGIONS, null);
      request.set(CaptureRequest.CONTROL_AE_REGIONS, null);
      update("refocus");
      triggerFocus();
    });
  }

  private void triggerFocus() {
    try {
      // The start trigger goes out in a single capture, not in the repeating request.
      request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
      session.capture(request.build(), null, glHandler);
    } catch (CameraAccessException | RuntimeException e) {
      Logger.e("CameraController", "focus failed: " + e.getMessage());
    } finally {
      // Resetting the trigger to idle keeps later repeating requests built from this builder from
      // starting focus again.
      request.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }
  }

  private void setWatermarks(ArrayList<Watermark> watermarks) {
    // Replaces every watermark; an empty list removes them all.
    watermarkProcessor.clearAllWatermarks();
    for (Watermark watermark : watermarks) {
      watermarkProcessor.addWatermark(watermark);
    }
  }

  public void updateRecordWatermark(ArrayList<Watermark> watermarks, CameraFrameSink sink) {
    onGl(() -> {
      setWatermarks(watermarks);
      sink.resolve(null);
    });
  }

  /** Records the preview, with the watermarks, to a file in the app's storage. */
  public void startRecording(ArrayList<Watermark> watermarks, CameraFrameSink sink) {
    onGl(() -> {
      MediaRecorder recorder = mediaKit.getMediaRecorder();
      // Needs MediaKit's recorder, a running session and a view whose size sets the video's size.
      if (recorder == null || session == null || videoSource == null) {
        sink.reject("preview not running");
        return;
      }
      if (!recorder.isRecording()) {
        // a refused start leaves the running recording's watermarks as they are
        setWatermarks(watermarks);
      }
      // The app's external files folder is used when one exists, otherwise its internal files
      // folder; the file is named VID_ plus the current milliseconds, with an .mp4 ending.
      File folder = context.getExternalFilesDir(null) != null ? context.getExternalFilesDir(null) : context.getFilesDir();
      File file = new File(folder, "VID_" + System.currentTimeMillis() + ".mp4");
      // The sink is answered later by RecordingListener, in onStart or onError, not by this task.
      recorder.start(file.getPath(), videoSource.previewWidth, videoSource.previewHeight, new RecordingListener(sink));
    });
  }

  public void stopRecording(CameraFrameSink sink) {
    onGl(() -> {
      MediaRecorder recorder = mediaKit.getMediaRecorder();
      if (recorder == null || !recorder.isRecording()) {
        sink.reject("not recording");
        return;
      }
      // The sink is kept for onStop, which gets the video's details.
      stopSink = sink;
      // The microphone stops before the recorder.
      audioSource.stop();
      recorder.stop();
    });
  }

  /** The recorder's events for one recording: startSink hears its start, stopSink its end. */
  private final class RecordingListener implements MediaRecorderListener {
    private final CameraFrameSink startSink;

    RecordingListener(CameraFrameSink startSink) {
      this.startSink = startSink;
    }

    @Override
    public void onError(int code, String errorMsg) {
      startSink.reject(errorMsg);
    }

    @Override
    public void onProgress(double progress) {
    }

    @Override
    public void onStart() {
      // The microphone starts only once the recorder reports that it has started.
      recording = true;
      audioSource.start();
      startSink.resolve(null);
      dispatch();
    }

    @Override
    public void onStop(VideoInfo videoInfo) {
      recording = false;
      try {
        // The sink receives filePath, width, height and duration as a JSONObject; if building it
        // throws, the sink is rejected with the exception's message.
        JSONObject info = new JSONObject().put("filePath", videoInfo.filePath).put("width", videoInfo.width)
            .put("height", videoInfo.height).put("duration", videoInfo.duration);
        stopSink.resolve(info);
      } catch (Exception e) {
        stopSink.reject(e.getMessage());
      }
      stopSink = null;
      dispatch();
    }
  }
}
