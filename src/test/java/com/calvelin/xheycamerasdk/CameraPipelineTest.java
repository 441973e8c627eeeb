/*
 * Drives the camera page under Robolectric: back and front cameras are registered with the shadow
 * CameraManager, a CameraPage is built, and bridge methods are called by name with a promise id.
 * Each call's JavaScript output is checked: first the promise reply, which CameraPage.replies
 * turns into "id,status,value" with 1 for success and 0 with an error text, then the status script
 * built by status(). Cameras must be registered before the page is built, except in the last test,
 * which opens with none and adds one later. The tests also read the controller's repeating
 * CaptureRequest.Builder and audio source directly.
 */
package com.calvelin.xheycamerasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Base64;
import android.util.Range;
import android.util.Rational;

import com.calvelin.xheycamerasdk.mediakit.processor.Watermark;
import com.calvelin.xheycamerasdk.mediakit.processor.WatermarkProcessor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

@RunWith(RobolectricTestRunner.class)
public class CameraPipelineTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  @Before
  public void grantCamera() {
    // Runs before each test, ahead of building any page, so the camera permission is already held
    // when the page starts.
    shadowOf(CameraPage.app()).grantPermissions(Manifest.permission.CAMERA);
  }

  /**
   * The assertions depend on these limits: zoom ratio 1 to 8, so a request of 20 ends at 8; an
   * exposure step of 1/3, so a bias of 1 becomes 3 steps within -6..6; and a 4000x3000 active
   * array on a sensor turned 90 degrees, which touch points are mapped onto.
   */
  private static void addCamera(String id, int facing) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = shadowOf(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
    shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 3));
    shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-6, 6));
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
    shadowOf(CameraPage.app().getSystemService(CameraManager.class)).addCamera(id, characteristics);
  }

  /** mode: 0 photo, 1 video. */
  private CameraPage startWithCameras(int mode) throws Exception {
    addCamera("0", CameraMetadata.LENS_FACING_BACK);
    addCamera("1", CameraMetadata.LENS_FACING_FRONT);
    // The first test shows that the preview is already running when this returns.
    return new CameraPage(CameraPage.intent(folder.getRoot(), "secret", mode));
  }

  /**
   * The stopPreview check compares the whole returned list, so for that call it holds exactly the
   * promise reply followed by one status script.
   */
  private static List<String> call(CameraPage page, String id, String method, String args) {
    page.bridge().callNativeWithPromise(id, method, args);
    return page.scripts();
  }

  /**
   * The error field is always null here, so the no-camera test matches its error text with
   * contains instead.
   */
  private static String status(boolean previewing, boolean recording, boolean front) {
    return "window.onCameraStatusDidChange && window.onCameraStatusDidChange({\"previewing\":" + previewing
        + ",\"recording\":" + recording + ",\"frontCamera\":" + front + ",\"error\":null});";
  }

  @Test
  public void previewStopsStartsAndSwitchesAndThePageIsTold() throws Exception {
    CameraPage page = startWithCameras(0);
    assertTrue(page.activity.cameraController.status().previewing);

    // Stopping answers first, then reports previewing false, and leaves the controller with no
    // request builder.
    assertEquals(List.of("window.Platform.nativePromiseCallback(\"s1\", 1, null);", status(false, false, false)),
        call(page, "s1", "stopPreview", ""));
    assertNull(page.activity.cameraController.request);
    List<String> started = call(page, "s2", "startPreview", "");
    assertEquals(List.of("s2,1,null"), CameraPage.replies(started));
    assertTrue(started.contains(status(true, false, false)));
    List<String> switched = call(page, "s3", "switchCamera", "");
    assertEquals(List.of("s3,1,null"), CameraPage.replies(switched));
    assertTrue(switched.contains(status(true, false, true)));

    // Once the activity has been paused, stopped and destroyed, the saved config JSON records the
    // front camera chosen by the switch.
    page.controller.pause().stop().destroy();
    String saved = CameraPage.app().getSharedPreferences("XHCameraSDK", 0).getString("kCameraConfigKey", "");
    assertTrue(new JSONObject(saved).getBoolean("useFrontCamera"));
  }

  @Test
  public void zoomFlashExposureFocusAndMovementReachTheRepeatingRequest() throws Exception {
    Sensor motion = CameraPage.sensor(Sensor.TYPE_LINEAR_ACCELERATION);
    CameraPage page = startWithCameras(0);
    // Only the first script of each call, its promise reply, is kept; every setter answers
    // success, even the out-of-range zoom.
    assertEquals(List.of("z1,1,null", "z2,1,null", "f1,1,null", "e1,1,null", "p1,1,null"), CameraPage.replies(List.of(
        call(page, "z1", "setZoomFactor", "2").get(0),
        call(page, "z2", "setZoomFactor", "20").get(0),
        call(page, "f1", "setFlashMode", "3").get(0),
        call(page, "e1", "setExposureTargetBias", "1").get(0),
        call(page, "p1", "setFocusAndExposureAtPoint", "{\"x\": 0.5, \"y\": 0.25}").get(0))));
    CaptureRequest.Builder request = page.activity.cameraController.request;
    assertEquals(8f, request.get(CaptureRequest.CONTROL_ZOOM_RATIO), 0);
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, (int) request.get(CaptureRequest.FLASH_MODE));
    // A bias of 1 with a step of 1/3 gives 1 / (1/3) = 3 steps.
    assertEquals(3, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
    // the portrait point (0.5, 0.25) on a sensor turned 90 degrees is (0.25, 0.5) of 4000x3000
    MeteringRectangle region = request.get(CaptureRequest.CONTROL_AF_REGIONS)[0];
    // The sensor point (0.25, 0.5) is (1000, 1500) on 4000x3000; a 600x600 box centred there
    // starts at 1000 - 300 = 700 and 1500 - 300 = 1200.
    assertEquals(List.of(700, 1200, 600, 600), List.of(region.getX(), region.getY(), region.getWidth(), region.getHeight()));
    call(page, "f2", "setFlashMode", "2");
    // Mode 3 gave the torch above; mode 2 shows up as auto flash in the AE mode.
    assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) request.get(CaptureRequest.CONTROL_AE_MODE));

    // a move of the device drops the touched point and focuses the whole frame again
    CameraPage.send(motion, 0.5f, 0, 0);
    page.settle();
    // A move of 0.5 is too small, so the touched focus stays in auto mode; the move of 3 below
    // restores continuous focus and removes the regions.
    assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    CameraPage.send(motion, 3f, 0, 0);
    page.settle();
    assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
    assertNull(request.get(CaptureRequest.CONTROL_AF_REGIONS));

    // a new session keeps zoom, flash and exposure
    call(page, "s1", "stopPreview", "");
    call(page, "s2", "startPreview", "");
    // Read again, because stopPreview drops the builder and startPreview creates a new one.
    request = page.activity.cameraController.request;
    assertEquals(8f, request.get(CaptureRequest.CONTROL_ZOOM_RATIO), 0);
    assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, (int) request.get(CaptureRequest.CONTROL_AE_MODE));
    assertEquals(3, (int) request.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
  }

  @Test
  public void captureAndRecordingAnswerThePageAtVideoModesSize() throws Exception {
    CameraPage page = startWithCameras(1);
    // The value is a JPEG data URL; org.json writes '/' as "\/", which has to be undone before the
    // Base64 part is split off.
    String image = CameraPage.replies(call(page, "c1", "captureStillImage", "")).get(0).replace("\\/", "/");
    assertTrue(image.startsWith("c1,1,data:image/jpeg;base64,"));
    byte[] jpeg = Base64.decode(image.split("base64,")[1], 0);
    Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // In video mode the still is 1080x1920, the same size the recording reports when it stops.
    assertEquals(List.of(1080, 1920), List.of(bitmap.getWidth(), bitmap.getHeight()));

    List<String> started = call(page, "r1", "startRecording", "[{\"watermarkId\": 7, \"rect\": {\"x\": 1, \"y\": 2, \"width\": 3, \"height\": 4}}]");
    assertEquals(List.of("r1,1,null"), CameraPage.replies(started));
    assertTrue(started.contains(status(true, true, false)));
    assertTrue(page.activity.cameraController.audioSource.started);
    page.activity.glSurfaceView.onDrawFrame(null);

    // a second start is refused and leaves the running recording's watermarks alone
    List<String> touched = new ArrayList<>();
    // Replaced by a recorder of calls, so the test can show that the refused start below neither
    // clears nor adds watermarks.
    page.activity.cameraController.watermarkProcessor = new WatermarkProcessor() {
      @Override
      public void clearAllWatermarks() {
        touched.add("clear");
      }

      @Override
      public void addWatermark(Watermark watermark) {
        touched.add("add");
      }
    };
    assertEquals(List.of("r4,0,already recording"), CameraPage.replies(call(page, "r4", "startRecording", "[]")));
    assertEquals(List.of(), touched);

    List<String> stopped = call(page, "r2", "stopRecording", "");
    String info = stopped.get(0);
    // The stop reply carries the video info as a JSON object inside the script, taken from the
    // first '{' to the last '}'.
    JSONObject video = new JSONObject(info.substring(info.indexOf('{'), info.lastIndexOf('}') + 1));
    assertTrue(video.getString("filePath").startsWith(page.activity.getExternalFilesDir(null).getPath()));
    assertEquals(List.of(1080, 1920), List.of(video.getInt("width"), video.getInt("height")));
    // Stopping also stops the audio source, and a second stop is refused with status 0.
    assertFalse(page.activity.cameraController.audioSource.started);
    assertEquals(List.of("r3,0,not recording"), CameraPage.replies(call(page, "r3", "stopRecording", "")));
  }

  @Test
  public void aCameraThatCannotOpenGetsTheErrorReplyAndALoneOneSwitchesToItself() throws Exception {
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    List<String> scripts = call(page, "e1", "startPreview", "");
    assertEquals(List.of("e1,0,no camera"), CameraPage.replies(scripts));
    // The second script is the status change, and it carries the same error text.
    assertTrue(scripts.toString(), scripts.get(1).contains("\"error\":\"no camera\""));

    addCamera("0", CameraMetadata.LENS_FACING_BACK);
    assertEquals(List.of("e2,1,null"), CameraPage.replies(call(page, "e2", "startPreview", "")));
    // With only a back camera, switchCamera still succeeds and stays on that camera: frontCamera
    // stays false and the surface view is not marked as showing the front camera.
    List<String> switched = call(page, "e3", "switchCamera", "");
    assertEquals(List.of("e3,1,null"), CameraPage.replies(switched));
    assertTrue(switched.contains(status(true, false, false)));
    assertFalse(page.activity.glSurfaceView.fromFrontCamera);
  }
}
