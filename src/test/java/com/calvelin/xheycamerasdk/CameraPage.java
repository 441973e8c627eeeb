/*
 * Test harness that starts CameraActivity through Robolectric with the extras a host passes, then
 * runs its camera thread and main looper until both have done their work. settle and scripts
 * alternate between waiting on the camera controller's GL handler and draining the main looper,
 * collecting each JavaScript string the web view evaluates. replies picks the promise replies out
 * of those scripts. The sensor helpers register shadow sensors and send events to whichever
 * listeners the activity has registered.
 */
package com.calvelin.xheycamerasdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** CameraActivity started as a host starts it, and the page's side of it. */
final class CameraPage {
  final ActivityController<CameraActivity> controller;
  final CameraActivity activity;
  /**
   * The last script already collected, so one evaluation is not reported twice across calls.
   */
  private String lastScript;

  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  static ShadowSensorManager sensors() {
    return shadowOf(app().getSystemService(SensorManager.class));
  }

  /** A resourceDir with an index.html, and the Intent a host starts the page with. */
  static Intent intent(File folder, String secretKey, int mode) throws Exception {
    // The activity loads index.html from resourceDir, so the file must exist before the page
    // starts.
    Files.writeString(new File(folder, "index.html").toPath(), "<html></html>");
    return new Intent(app(), CameraActivity.class).putExtra("appid", "app1").putExtra("secretKey", secretKey)
        .putExtra("mode", mode).putExtra("maxImageCount", 3).putExtra("resourceDir", folder.getPath());
  }

  CameraPage(Intent intent) {
    // setup() takes the activity through create, start and resume before the first settle.
    controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
    activity = controller.get();
    settle();
  }

  static Sensor sensor(int type) {
    Sensor sensor = ShadowSensor.newInstance(type);
    sensors().addSensor(sensor);
    return sensor;
  }

  static void send(Sensor sensor, float... values) {
    sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
  }

  JsBridge bridge() {
    return (JsBridge) shadowOf((WebView) activity.webView).getJavascriptInterface("androidCallbackHandler");
  }

  /** Lets the camera's thread and the main looper finish what they have to do. */
  void settle() {
    scripts();
  }

  /** The scripts the page has received since last asked, each once. */
  List<String> scripts() {
    List<String> scripts = new ArrayList<>();
    // Five rounds, because work on one thread can post more to the other. Each round waits for the
    // GL handler, then drains the main looper task by task.
    for (int i = 0; i < 5; i++) {
      CountDownLatch glDone = new CountDownLatch(1);
      // post returns false once the handler's looper has quit, and then there is nothing to wait
      // for; a null controller is skipped the same way.
      if (activity.cameraController != null && activity.cameraController.glHandler.post(glDone::countDown)) {
        try {
          glDone.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
      while (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).runOneTask();
        // The shadow keeps only the last evaluated script, so it is read after every task to catch
        // each one.
        String script = activity.webView == null ? null : shadowOf((WebView) activity.webView).getLastEvaluatedJavascript();
        // Compared with != rather than equals, so only the very same string object counts as
        // already seen.
        if (script != null && script != lastScript) {
          scripts.add(script);
          lastScript = script;
        }
      }
    }
    return scripts;
  }

  /** The page's promise replies among scripts, as "id,status,value". */
  static List<String> replies(List<String> scripts) {
    List<String> replies = new ArrayList<>();
    for (String script : scripts) {
      if (script.startsWith("window.Platform.nativePromiseCallback(")) {
        // Drops the 38-character prefix "window.Platform.nativePromiseCallback(" and the trailing
        // ");", then removes quotes and the space after each comma. For example,
        // window.Platform.nativePromiseCallback("p2", 1, null); becomes p2,1,null.
        replies.add(script.substring(38, script.length() - 2).replace("\"", "").replace("'", "").replace(", ", ","));
      }
    }
    return replies;
  }
}
