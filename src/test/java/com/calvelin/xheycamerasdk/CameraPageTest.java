/*
 * Robolectric tests of CameraActivity started as a host starts it, each through CameraPage. They
 * check the signed page URL and the requested permissions, the preview layout, sensor and location
 * events sent to the page as scripts, back handling, permission results, the file chooser, and
 * what destroy saves and the next start reads. They also check bridge calls with their promise
 * replies and effects, and an upload received by a local HTTP server. Helpers grant location
 * permission, inject a GPS fix, and search the collected scripts for a substring.
 */
package com.calvelin.xheycamerasdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraPageTest {
  /**
   * Each test gets a fresh folder to use as resourceDir.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  private static void grantLocation() {
    // Granted on the application's shadow, so the activity's permission checks pass when location
    // updates start.
    shadowOf(CameraPage.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /**
   * simulateLocation hands the fix to the listeners registered with the shadow location manager;
   * the fix is stamped with the current time.
   */
  private static void fix(double latitude, double longitude) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(latitude);
    fix.setLongitude(longitude);
    fix.setTime(System.currentTimeMillis());
    shadowOf(CameraPage.app().getSystemService(LocationManager.class)).simulateLocation(fix);
  }

  /**
   * True when any collected script contains part as a plain substring.
   */
  private static boolean any(List<String> scripts, String part) {
    return scripts.stream().anyMatch(script -> script.contains(part));
  }

  @Test
  public void startLoadsTheSignedPageWithTheBridgeAndAsksForPermissions() throws Exception {
    // Mode 0 is photo mode, as the layout check below shows.
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    String url = shadowOf((WebView) page.activity.webView).getLastLoadedUrl();
    // The URL is the index file under resourceDir, followed by a query string.
    assertTrue(url, url.startsWith("file:///" + folder.getRoot() + "/index.html?"));
    Uri uri = Uri.parse(url);
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    // The signature is HMAC-SHA256 under the secret key over appid, noncestr and timestamp in that
    // order, then Base64 with no line wraps. The test rebuilds it from the URL's own nonce and
    // time.
    String signed = "appid=app1&noncestr=" + uri.getQueryParameter("noncestr") + "&timestamp=" + uri.getQueryParameter("timestamp");
    assertEquals(Base64.encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP),
        uri.getQueryParameter("signature"));
    assertEquals("0", uri.getQueryParameter("mode"));
    assertEquals("3", uri.getQueryParameter("maxImageCount"));
    // The object registered as androidCallbackHandler is the web view's own bridge.
    assertSame(page.activity.webView.bridge, page.bridge());

    ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
    // Camera and both location permissions are asked for together in one request with code 1.
    assertEquals(1, request.requestCode);
    assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION), List.of(request.requestedPermissions));

    // Robolectric's web view takes no frame: give it the 320x470 one the window lays out
    ReflectionHelpers.setField(page.activity.webView, "mRight", 320);
    ReflectionHelpers.setField(page.activity.webView, "mBottom", 470);
    // Firing a global layout makes the activity size the preview from the web view's height.
    page.activity.webView.getViewTreeObserver().dispatchOnGlobalLayout();
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) page.activity.glSurfaceView.getLayoutParams();
    // photo mode at density 1: 470 - 60 - 105 = 305 high, 3:4 wide, centred
    assertEquals(List.of(305, 228, 45), List.of(params.height, params.width, params.leftMargin));
  }

  @Test
  public void videoModeIsBlackAndAMissingSecretKeyStillLoadsThePage() throws Exception {
    // Mode 1 with a null secretKey: the page still loads, with appid first in the query.
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), null, 1));
    View parent = (View) page.activity.webView.getParent();
    // Video mode paints the web view's parent black.
    assertEquals(Color.BLACK, ((ColorDrawable) parent.getBackground()).getColor());
    String url = shadowOf((WebView) page.activity.webView).getLastLoadedUrl();
    assertTrue(url, url.startsWith("file:///" + folder.getRoot() + "/index.html?appid=app1"));
  }

  @Test
  public void deviceEventsReachThePageUntilPaused() throws Exception {
    Sensor accelerometer = CameraPage.sensor(Sensor.TYPE_ACCELEROMETER);
    Sensor magnetometer = CameraPage.sensor(Sensor.TYPE_MAGNETIC_FIELD);
    grantLocation();
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));

    // Each tilt puts gravity along one screen axis, and the page receives the orientation as a
    // quoted digit: +x gives '3', -y gives '2', -x gives '4' and +y gives '1'.
    float[][] tilts = {{9.8f, 0, 0}, {0, -9.8f, 0}, {-9.8f, 0, 0}, {0, 9.8f, 0}};
    String[] sent = {"'3'", "'2'", "'4'", "'1'"};
    for (int i = 0; i < tilts.length; i++) {
      CameraPage.send(accelerometer, tilts[i]);
      // Exactly one script per tilt; nothing else is sent with the orientation.
      assertEquals(List.of("window.onDeviceOrientationChange && window.onDeviceOrientationChange(" + sent[i] + ");"),
          page.scripts());
    }
    // Lying flat sends no orientation change. With this magnetic field the page gets a heading of
    // 270, written with six decimals.
    CameraPage.send(accelerometer, 0, 0, 9.8f);
    CameraPage.send(magnetometer, 30, 0, -40);
    assertEquals(List.of("window.onLocationHeadingDidUpdate && window.onLocationHeadingDidUpdate(270.000000);"),
        page.scripts());
    fix(31.2, 121.4);
    // A fix reaches the page as latitude and longitude, two zeros and two flags, each number with
    // six decimals.
    assertEquals(List.of("window.onLocationReceived && window.onLocationReceived(31.200000, 121.400000, 0.000000, 0.000000, false, true);"),
        page.scripts());

    // After pause, sensor events no longer reach the page; the extra scripts() call first drains
    // whatever pause itself queued.
    page.controller.pause();
    page.scripts();
    CameraPage.send(accelerometer, 9.8f, 0, 0);
    CameraPage.send(magnetometer, 0, 30, -40);
    assertEquals(List.of(), page.scripts());
    // Resume sends the current orientation and the last location again, without any new event.
    page.controller.resume();
    List<String> resumed = page.scripts();
    assertTrue(resumed.toString(), any(resumed, "onDeviceOrientationChange('1')") && any(resumed, "onLocationReceived(31.2"));
  }

  @Test
  public void headingComesFromTheRotationVectorWhenThereIsOne() throws Exception {
    // Only a rotation vector sensor is registered here, so the heading cannot come from an
    // accelerometer and magnetometer.
    Sensor rotation = CameraPage.sensor(Sensor.TYPE_ROTATION_VECTOR);
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    page.scripts();
    // turned a quarter to the left about the screen's normal: the top points west
    CameraPage.send(rotation, 0, 0, 0.70710677f, 0.70710677f);
    List<String> scripts = page.scripts();
    assertTrue(scripts.toString(), any(scripts, "onLocationHeadingDidUpdate(270.0"));
  }

  @Test
  public void backAsksThePageFirstAndCancelLeavesThePage() throws Exception {
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    WebView webView = page.activity.webView;
    // Back is first offered to the page's onBackButtonPressed, and the activity waits for that
    // script's result.
    page.activity.onBackPressed();
    page.settle();
    assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("onBackButtonPressed"));
    // A result of "true" means the page handled back, so the activity stays open.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(page.activity.isFinishing());

    page.activity.onBackPressed();
    page.settle();
    // Any other result, here "null", lets the activity finish.
    shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
    assertTrue(page.activity.isFinishing());

    CameraPage cancelled = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    // onCancel from the page finishes the activity with RESULT_CANCELED.
    cancelled.bridge().onCancel();
    assertTrue(cancelled.activity.isFinishing());
    assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled.activity).getResultCode());
  }

  @Test
  public void permissionResultRestartsLocationAndTellsTheCallbackOnlyWhenAllGranted() throws Exception {
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    boolean[] told = new boolean[1];
    String[] asked = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
    page.activity.permissionCallback = granted -> told[0] = granted;
    // One denial among the results gives the callback false, and the callback is cleared after
    // that one use.
    page.activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    assertFalse(told[0]);
    assertNull(page.activity.permissionCallback);

    // Now every result is granted and location permission really is held. The callback gets true
    // and location updates restart, so a new fix reaches the page.
    grantLocation();
    page.activity.permissionCallback = granted -> told[0] = granted;
    page.activity.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    assertTrue(told[0]);
    page.scripts();
    fix(30.5, 114.3);
    assertTrue(any(page.scripts(), "onLocationReceived(30.500000, 114.300000"));
  }

  @Test
  public void fileChooserHandsThePickOrNothingBackToThePage() throws Exception {
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    Uri[][] picked = new Uri[1][];
    ValueCallback<Uri[]> callback = uris -> picked[0] = uris;
    Uri photo = Uri.parse("content://media/external/images/1");

    // Opening the chooser starts a GET_CONTENT activity for a result, with request code 1.
    page.activity.webView.getWebChromeClient().onShowFileChooser(page.activity.webView, callback, null);
    ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
    assertEquals(1, started.requestCode);
    assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
    // RESULT_OK with a data URI hands exactly that one URI to the page's callback.
    page.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, picked[0]);

    page.activity.webView.getWebChromeClient().onShowFileChooser(page.activity.webView, callback, null);
    // A cancelled pick completes the callback with null.
    page.activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
    assertNull(picked[0]);
  }

  @Test
  public void disposeSavesThePageDurationAndTheCameraConfigThatTheNextStartReads() throws Exception {
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    // Destroy saves a non-negative page duration and the camera config, as JSON, in shared
    // preferences.
    page.controller.pause().stop().destroy();
    SharedPreferences preferences = CameraPage.app().getSharedPreferences("XHCameraSDK", 0);
    assertTrue(preferences.getLong("kLastCameraPageDurationKey", -1) >= 0);
    JSONObject saved = new JSONObject(preferences.getString("kCameraConfigKey", ""));
    assertFalse(saved.getBoolean("useFrontCamera"));
    // The saved default is the back camera with a 3:4 aspect ratio, 0.75.
    assertEquals(0.75, saved.getDouble("aspectRatio"), 1e-6);

    // Editing the saved config to use the front camera shows that the next start reads it back.
    preferences.edit().putString("kCameraConfigKey", saved.put("useFrontCamera", true).toString()).commit();
    CameraPage next = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    assertTrue(next.activity.pageDurationTracker.cameraConfig.useFrontCamera);
  }

  @Test
  public void pageCallsGetTheirRepliesAndEffects() throws Exception {
    grantLocation();
    CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
    JsBridge bridge = page.bridge();
    page.scripts();
    // onAppReady makes the page receive the current orientation and a location.
    bridge.onAppReady();
    List<String> ready = page.scripts();
    assertTrue(ready.toString(), any(ready, "onDeviceOrientationChange('1')") && any(ready, "onLocationReceived("));
    // An explicit update request sends the location again.
    bridge.onRequestUpdateLocation();
    assertTrue(any(page.scripts(), "onLocationReceived("));

    // Each promise reply comes back as id, status and value. openAppSettingPage answers 1,
    // feedbackButtonDidClick answers true, and unparsable zoom or flash arguments answer 0 with a
    // message.
    bridge.callNativeWithPromise("p1", "aesEncrypt", "\"hello\"");
    bridge.callNativeWithPromise("p2", "openAppSettingPage", "");
    bridge.callNativeWithPromise("p3", "feedbackButtonDidClick", "");
    bridge.callNativeWithPromise("p4", "setZoomFactor", "abc");
    bridge.callNativeWithPromise("p5", "setFlashMode", "99");
    // p1's reply is left out of this list because its value is ciphertext, which is checked
    // separately below.
    List<String> replies = CameraPage.replies(page.scripts());
    assertEquals(List.of("p2,1,null", "p3,true,null", "p4,0,Failed to parse zoomFactor", "p5,0,Failed to parse flashMode"),
        replies.subList(1, 5));
    // The aesEncrypt key and IV are Base64 values in the page URL's query; decrypting with
    // AES/CBC/PKCS5Padding must give back the input text.
    Uri url = Uri.parse(page.activity.webView.url);
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(url.getQueryParameter("key"), 0), "AES"),
        new IvParameterSpec(Base64.decode(url.getQueryParameter("iv"), 0)));
    assertTrue(replies.get(0).startsWith("p1,1,"));
    // substring(5) skips "p1,1," to reach the Base64 ciphertext.
    assertEquals("hello", new String(cipher.doFinal(Base64.decode(replies.get(0).substring(5), 0)), StandardCharsets.UTF_8));
    // openAppSettingPage opened the application details settings for the app's package.
    Intent settings = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.pelletro.adsys", settings.getDataString());

    // A non-array argument is ignored and the page stays open.
    bridge.onCapturedImages("not an array");
    assertFalse(page.activity.isFinishing());
    // The test expects the Base64 part of each data URL decoded into the shared captures list,
    // here bytes 0, 1, 2. After that the activity finishes with RESULT_OK.
    bridge.onCapturedImages("[\"data:image/jpeg;base64,AAEC\"]");
    assertArrayEquals(new byte[] {0, 1, 2}, CameraActivity.sharedState.captures.get(0));
    assertEquals(Activity.RESULT_OK, shadowOf(page.activity).getResultCode());
    assertTrue(page.activity.isFinishing());
  }

  @Test
  public void ossUploadPutsTheBodyWithItsHeaders() throws Exception {
    BlockingQueue<String> received = new ArrayBlockingQueue<>(1);
    // Port 0 lets the system pick a free port. The handler records method, path, Authorization
    // header and body, then answers 200 with no body.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + exchange.getRequestHeaders().getFirst("Authorization") + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      CameraPage page = new CameraPage(CameraPage.intent(folder.getRoot(), "secret", 0));
      // The headers JSON is sent as request headers, so its authorization entry arrives as the
      // Authorization header; the Base64 body arrives decoded.
      page.bridge().onOssUpload("http://127.0.0.1:" + server.getAddress().getPort() + "/bucket/a.jpg",
          "{\"authorization\": \"token\", \"Content-Type\": \"image/jpeg\"}",
          Base64.encodeToString("photo".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
      // The upload runs on a background executor, so the test waits up to 10 s for the request.
      assertEquals("PUT /bucket/a.jpg token photo", received.poll(10, TimeUnit.SECONDS));
    } finally {
      // Stops the server even when starting the page or an assertion fails.
      server.stop(0);
    }
  }
}
