/*
 * Hosts a camera screen in which an HTML page in a web view draws the UI over a GL preview
 * surface, with native camera, media, sensor and location pipelines behind it. onCreate reads
 * launch extras into a view config and restores saved camera settings. It then builds the camera
 * controller on its own EGL handler thread, adds the GL surface and then the web view above it,
 * and signs the app id with HMAC-SHA256 to build the page URL. Orientation, heading and location
 * updates start there too, are paused in onPause and restarted in onResume, and dispose (run from
 * onDestroy) tears everything down and saves how long the page stayed open. Native events reach
 * the page as scripts run through the JsBridge, and back presses are offered to the page first.
 */
package com.calvelin.xheycamerasdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.EGLContext;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import app.AppContextHolder;
import audio.AudioSource;
import camera.CameraConfig;
import camera.CameraController;
import camera.CameraGlSurfaceView;
import camera.ControllerListener;
import camera.EglContextFactory;
import camera.MovementDetector;
import config.CameraViewConfig;
import egl.Egl10ContextHolder;
import egl.EglSurfaceHolder;
import events.EventDispatcher;
import gl.EglSetupTask;
import location.LocationManager2;
import logging.ErrorLogger;
import monitor.ResourceMonitor;
import reporting.ErrorReporter;
import setup.CameraSetupTask;
import tasks.SurfaceTask;
import tasks.TaskExecutor;
import ui.ViewInsetsHelper;

import com.calvelin.xheycamerasdk.gles.GlThreadAttacherFactory;
import com.calvelin.xheycamerasdk.mediakit.MediaKit;
import com.calvelin.xheycamerasdk.mediakit.processor.WatermarkProcessor;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class CameraActivity extends Activity {

    /**
     * Static and replaced with a fresh instance in every onCreate, so it only ever holds the
     * capture state of the most recently created activity.
     */
    public static CameraSharedState sharedState;

    /**
     * Set in onCreate and nulled in dispose; every notify method checks it for null before
     * touching the bridge.
     */
    public CameraWebView webView;
    public CameraGlSurfaceView glSurfaceView;
    public CameraController cameraController;
    public LocationManager2 locationManager;

    /**
     * One-shot: onRequestPermissionsResult calls it with true at most once and clears it on every
     * outcome.
     */
    public PermissionCallback permissionCallback;

    /**
     * One-shot: onActivityResult clears it before invoking it, so a second result for the same
     * request finds null and is ignored.
     */
    public CallbackAdapter fileCallbackController;

    /**
     * When true, onResume leaves the camera preview stopped instead of calling resumePreview.
     */
    public boolean cameraPreviewStopped = false;

    public DeviceOrientationManager orientationManager;
    public HeadingManager headingManager;
    public PageDurationTracker pageDurationTracker;

    public CameraViewConfig cameraViewConfig;

    /**
     * Matched in onActivityResult; results with any other request code are passed to the
     * superclass only.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;

    /**
     * Each callback holds this activity and is handed to one producer in onCreate: the web view,
     * the bridge's adapter, the orientation manager, the heading manager, the location manager and
     * the controller's event dispatcher.
     */
    public final CameraEventCallback webViewCallback = new CameraEventCallback(this);
    public final CameraEventCallback jsCallback = new CameraEventCallback(this);
    public final CameraEventCallback orientationCallback = new CameraEventCallback(this);
    public final CameraEventCallback headingCallback = new CameraEventCallback(this);
    public final CameraEventCallback locationCallback = new CameraEventCallback(this);
    public final CameraEventCallback eglCallback = new CameraEventCallback(this);
    /**
     * Added to the web view's tree observer at the end of onCreate and removed in dispose before
     * the web view is destroyed.
     */
    public final LayoutListener layoutListener = new LayoutListener(this);

    // 加载 native 库
    static {
        try {
            // Runs once when the class is first initialized, so the native library is loaded
            // before any instance's onCreate.
            System.loadLibrary("xheycamerasdk");
        } catch (Exception e) {
            ErrorLogger.log("loadLibrary: ", e, "CameraActivity");
        }
    }

    // 供返回键回调在 JS 未处理时调用父类的返回逻辑
    public static void superOnBackPressed(CameraActivity activity) {
        // Routed through the private helper because super.onBackPressed can only be called from
        // inside this class, and onBackPressed itself is overridden.
        activity.callSuperOnBackPressed();
    }

    @Override
    public final void onBackPressed() {
        // With a bridge, the decision is handed to the page: a BridgeTask carrying a
        // BackPressCallback is posted to the web view's queue and runs after the current message.
        // Without a web view or bridge, the platform's default back handling runs at once.
        Logger.i("CameraActivity", "onBackPressed");

        if (webView != null && webView.bridge != null) {
            JsBridge bridge = webView.bridge;
            BackPressCallback callback = new BackPressCallback(this);
            Logger.i("JsBridge", "onBackButtonPressed");
            View bridgeView = bridge.cameraWebView;
            if (bridgeView == null) {
                // The bridge has no view to post to, so the callback gets false straight away and
                // nothing is posted.
                callback.accept(Boolean.FALSE);
                return;
            }
            bridgeView.post(new BridgeTask(bridge, callback, 0));
        } else {
            // 调用父类方法
            super.onBackPressed();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Location updates and the preview are restarted for every result, granted or not, before
        // the grant array is examined.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.i("CameraActivity", "onRequestPermissionsResult");
        locationManager.startUpdates();
        cameraController.resumePreview(null);

        // The callback fires with true only when every entry was granted. Any denial drops it
        // without calling it, as does an empty grantResults, which an interrupted request gives.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Logger.e("CameraActivity", "onRequestPermissionsResult: " + permissions[i] + " granted");
                permissionCallback = null;
                return;
            }
        }
        if (permissionCallback != null && grantResults.length > 0) {
            permissionCallback.accept(true);
        }
        // Also cleared after the success call, so a later result cannot call the same callback
        // again.
        permissionCallback = null;
    }

    // 释放资源的方法
    public final void dispose() {
        // Teardown runs in a fixed order: GL surface release, web view, sensors, location,
        // duration record, controller parts, then a dump of the resource monitor. Each step nulls
        // its field, so a second call skips those blocks. pageDurationTracker is never nulled, so
        // the duration is recorded again on every call.
        Logger.i("CameraActivity", "dispose");

        CameraGlSurfaceView surfaceView = glSurfaceView;
        if (surfaceView != null) {
            Logger.i("SurfaceView", "dispose");
            if (surfaceView.active) {
                // queueEvent runs the SurfaceTask (code 17) on the GL render thread rather than
                // here; it is skipped once the view is no longer active.
                surfaceView.queueEvent(new SurfaceTask(surfaceView, 17));
            }
        }

        if (webView != null) {
            // 移除布局监听器
            webView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            // Destroyed only after the layout listener is removed, and then nulled so the notify
            // methods stop scripting it.
            webView.destroy();
            webView = null;
        }

        if (orientationManager != null) {
            Logger.i("DeviceOrientationManager", "stopUpdatingOrientation");
            // The updating flag guards against unregistering twice and matches the guard used when
            // registering in onCreate and onResume.
            if (orientationManager.updating) {
                orientationManager.updating = false;
                orientationManager.sensorManager.unregisterListener(orientationManager);
            }
            orientationManager = null;
        }

        if (headingManager != null) {
            Logger.i("HeadingManager", "stopUpdatingHeading");
            if (headingManager.updating) {
                headingManager.updating = false;
                SensorManager sensorManager = headingManager.sensorManager;
                // The heading manager's SensorManager may be null, unlike the orientation
                // manager's, which is dereferenced directly.
                if (sensorManager != null) {
                    sensorManager.unregisterListener(headingManager);
                }
            }
            headingManager = null;
        }

        if (locationManager != null) {
            locationManager.stopUpdates();
            locationManager = null;
        }

        // 记录本次相机页面停留时长
        PageDurationTracker tracker = pageDurationTracker;
        // Elapsed time since the first onResume: a page resumed at 1,000,000 ms and disposed at
        // 1,045,000 ms stores 45,000. If onResume never ran, pageStartTime is still 0 and the
        // stored value is the whole current epoch time.
        tracker.lastPageDuration = System.currentTimeMillis() - tracker.pageStartTime;
        tracker.preferences.edit()
                .putLong("kLastCameraPageDurationKey", tracker.lastPageDuration).apply();
        tracker.flush();

        CameraController controller = cameraController;
        if (controller != null) {
            Logger.i("CameraController", "dispose");
            MovementDetector movementDetector = controller.movementDetector;
            if (movementDetector != null) {
                Logger.i("MovementDetector", "dispose");
                // Unregistering is wrapped so that a failure is reported while the detector is
                // still dropped from the controller.
                try {
                    movementDetector.sensorManager.unregisterListener(movementDetector);
                } catch (Exception e) {
                    ErrorReporter.report("Error disposing MovementDetector: ", e, "MovementDetector");
                }
                controller.movementDetector = null;
            }
            AudioSource audioSource = controller.audioSource;
            // The audio source is released before the media kit it was attached to in onCreate,
            // and the watermark processor before the kit it was added to.
            if (audioSource != null) {
                audioSource.release();
                controller.audioSource = null;
            }
            WatermarkProcessor watermarkProcessor = controller.watermarkProcessor;
            if (watermarkProcessor != null) {
                watermarkProcessor.release();
                controller.watermarkProcessor = null;
            }
            MediaKit mediaKit = controller.mediaKit;
            if (mediaKit != null) {
                mediaKit.release();
                controller.mediaKit = null;
            }
            if (controller.glHandler != null) {
                // Rendering is paused through the handler-backed controller with a listener,
                // whereas onPause pauses it with a null listener.
                controller.pauseRendering(new ControllerListener(controller));
            }
            cameraController = null;
        }

        // 输出仍存活的资源
        ResourceMonitor monitor = ResourceMonitor.getInstance();
        // Holds the monitor's lock while iterating its map. Entries whose weakly held object has
        // been collected print "Reference: null", so any non-null line names a resource still
        // alive after teardown.
        synchronized (monitor) {
            if (monitor.resources.isEmpty()) {
                Logger.i("ResourceMonitor", "No resources to monitor.");
            } else {
                for (Map.Entry<String, WeakReference<Object>> entry : monitor.resources.entrySet()) {
                    String key = entry.getKey();
                    Object reference = entry.getValue().get();
                    Logger.i("ResourceMonitor",
                            reference != null ? "Resource: " + key + ", Reference: " + reference
                                    : "Resource: " + key + ", Reference: null");
                }
            }
        }
    }

    public final void notifyOrientationChanged() {
        // Requires both the web view with its bridge and the orientation manager; any missing
        // piece makes the call a silent no-op.
        if (webView == null || webView.bridge == null) {
            return;
        }
        if (orientationManager == null) {
            return;
        }
        JsBridge bridge = webView.bridge;
        ScreenOrientation orientation = orientationManager.screenOrientation;
        if (bridge.cameraWebView != null) {
            // The `&&` guard lets the page omit the handler. The orientation value is sent as a
            // quoted string, so portrait with value 0 would arrive as '0'.
            bridge.evaluateScript(String.format(
                    "window.onDeviceOrientationChange && window.onDeviceOrientationChange('%d');",
                    orientation.value
            ));
        }
    }

    public final void notifyHeadingChanged() {
        if (webView == null || webView.bridge == null) {
            return;
        }
        if (headingManager == null) {
            return;
        }
        float h = headingManager.heading;
        // Locale.US keeps a dot as the decimal separator on any device locale, so a heading of
        // 12.5 is sent as 12.500000.
        webView.bridge.evaluateScript(String.format(Locale.US,
                "window.onLocationHeadingDidUpdate && window.onLocationHeadingDidUpdate(%f);",
                h
        ));
    }

    public final void notifyLocationChanged() {
        if (webView == null || webView.bridge == null) {
            return;
        }
        if (locationManager == null) {
            return;
        }
        Location location = locationManager.lastLocation;
        // Reports whether fine location is granted, independent of whether a fix exists.
        boolean hasFineLocationPermission = locationManager.context.checkSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        double latitude = 0;
        double longitude = 0;
        double altitude = 0;
        double speed = 0;
        boolean isMockProvider = false;

        // With no fix yet, every number stays 0 and the mock flag stays false. For example, with
        // fine permission and no fix the page receives (0.000000, 0.000000, 0.000000, 0.000000,
        // false, true).
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
            speed = location.getSpeed();
            isMockProvider = location.isFromMockProvider();
        }

        webView.bridge.evaluateScript(String.format(Locale.US,
                "window.onLocationReceived && window.onLocationReceived(%f, %f, %f, %f, %b, %b);",
                latitude,
                longitude,
                altitude,
                speed,
                isMockProvider,
                hasFineLocationPermission
        ));
    }

    public final void updateGlSurfaceLayout() {
        // Runs only after both views exist; it sizes the GL surface, while its top margin stays as
        // set in onCreate.
        if (webView == null || glSurfaceView == null) {
            return;
        }

        int webViewWidth = webView.getWidth();
        int webViewHeight = webView.getHeight();
        int topPaddingPx = ViewInsetsHelper.getTopInset(this);
        int bottomPaddingPx = ViewInsetsHelper.getBottomInset(this);
        int navigationBarHeightDp;
        if (cameraViewConfig != null && cameraViewConfig.mode == CaptureMode.Video) {
            // Photo mode reserves a 105 dp band below the preview that video mode does not; both
            // reserve a 60 dp band at the top.
            navigationBarHeightDp = 0;
        } else {
            navigationBarHeightDp = 105;
        }
        int indicatorHeightDp = 60;

        navigationBarHeightDp = Math.round(navigationBarHeightDp * getResources().getDisplayMetrics().density);
        indicatorHeightDp = Math.round(indicatorHeightDp * getResources().getDisplayMetrics().density);

        // Example in photo mode at density 3 with a 1080x2340 web view, top inset 100 and bottom
        // inset 50: 2340 - 180 - 315 - 100 - 50 = 1695 px available.
        int availableHeight = webViewHeight - indicatorHeightDp - navigationBarHeightDp - topPaddingPx - bottomPaddingPx;
        float aspectRatio = 0.75f;
        if (cameraViewConfig != null && cameraViewConfig.mode == CaptureMode.Video) {
            aspectRatio = 9.0f / 16.0f;
        }

        float surfaceViewWidth = webViewWidth;
        float surfaceViewHeight = webViewWidth / aspectRatio;
        // Fits by the tighter dimension. In the example, 1080/1695 ≈ 0.637 is not above 0.75, so
        // the surface is 1080 wide and 1440 tall. With only 1200 px available, 0.9 > 0.75 gives
        // 900x1200, centred with a 90 px left margin.
        if ((float) webViewWidth / availableHeight > aspectRatio) {
            surfaceViewHeight = availableHeight;
            surfaceViewWidth = availableHeight * aspectRatio;
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) glSurfaceView.getLayoutParams();
        if (params != null) {
            // Centres the surface horizontally inside the web view's width.
            params.leftMargin = (int) ((webViewWidth - surfaceViewWidth) / 2);
            params.height = (int) surfaceViewHeight;
            params.width = (int) surfaceViewWidth;
            glSurfaceView.setLayoutParams(params);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Any switch to landscape is answered by forcing portrait again, so layout and the
            // page's orientation are refreshed for the portrait shape.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 处理方向变化逻辑
        updateGlSurfaceLayout();
        notifyOrientationChanged();

        Logger.i("CameraActivity", "onConfigurationChanged: " + newConfig + ", old: " + getResources().getConfiguration());
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set; here it also comes
        // before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        Logger.i("CameraActivity", "onCreate: 1.2.38.eb9220fc");
        Log.i("CameraActivity", "onCreate: 1.2.38.eb9220fc");

        // Must be set before the MovementDetector below reads AppContextHolder.context to get the
        // sensor service.
        AppContextHolder.context = getApplicationContext();

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 设置状态栏和导航栏透明
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        // 获取 Intent 中的配置
        Intent intent = getIntent();

        CameraViewConfig config = new CameraViewConfig();
        // resourceDir is required: a missing value makes startsWith throw below, outside any try.
        // A missing secretKey leaves the signature null.
        config.appId = intent.getStringExtra("appid");
        config.secretKey = intent.getStringExtra("secretKey");
        config.maxImageCount = intent.getIntExtra("maxImageCount", 1);
        config.needPhotoConfirm = intent.getBooleanExtra("needPhotoConfirm", false);
        config.groupWatermarkId = intent.getStringExtra("groupWatermarkId");
        config.resourceDir = intent.getStringExtra("resourceDir");

        // A missing mode extra or the value 1 selects Video, and any other value selects Photo.
        // The page URL sends these back as "1" and "0".
        config.mode = intent.getIntExtra("mode", 1) == 1 ? CaptureMode.Video : CaptureMode.Photo;

        cameraViewConfig = config;
        Logger.i("CameraActivity", "cameraViewConfig: " + cameraViewConfig);

        // 读取上次页面停留时长和相机配置
        Context applicationContext = getApplicationContext();
        PageDurationTracker tracker = new PageDurationTracker();
        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("XHCameraSDK", Context.MODE_PRIVATE);
        tracker.preferences = sharedPreferences;
        tracker.lastPageDuration = sharedPreferences.getLong("kLastCameraPageDurationKey", 0L);
        // A start time of 0 marks the page as not yet resumed, so onResume sets it only once.
        tracker.pageStartTime = 0L;
        // With no saved JSON the empty string makes JSONObject throw. The catch then leaves the
        // defaults: back camera and a 0.75 ratio.
        String cameraConfigJson = sharedPreferences.getString("kCameraConfigKey", "");
        CameraConfig storedConfig = new CameraConfig();
        storedConfig.useFrontCamera = false;
        storedConfig.aspectRatio = 0.75F;
        try {
            JSONObject object = new JSONObject(cameraConfigJson);
            if (object.has("useFrontCamera")) {
                storedConfig.useFrontCamera = object.getBoolean("useFrontCamera");
            }
            if (object.has("aspectRatio")) {
                storedConfig.aspectRatio = (float) object.getDouble("aspectRatio");
            }
        } catch (Exception e) {
            ErrorLogger.log("fromJson failed: ", e, "CameraConfig");
        }
        tracker.cameraConfig = storedConfig;
        pageDurationTracker = tracker;

        CameraSharedState state = new CameraSharedState();
        state.currentCapture = null;
        state.captures = new ArrayList<>();
        // Fresh capture state with no current capture and an empty list for every new activity.
        sharedState = state;

        FrameLayout parentView = new FrameLayout(this);

        // 将根视图设置为 ContentView
        setContentView(parentView);

        // Video gets black background and bars with light status icons. Photo gets white with
        // transparent bars and dark status icons. Both use layout flags that draw content behind
        // the bars, which is why the insets are added to margins later.
        if (cameraViewConfig.mode == CaptureMode.Video) {
            parentView.setBackgroundColor(Color.BLACK);

            getWindow().setStatusBarColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setNavigationBarColor(Color.BLACK);
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        } else {
            parentView.setBackgroundColor(Color.WHITE);

            getWindow().setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                getWindow().setNavigationBarColor(Color.TRANSPARENT);
            }
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        CameraConfig cameraConfig = pageDurationTracker.cameraConfig;
        // The stored aspect ratio is replaced by the mode's own ratio: 9:16 for video, 3:4 for
        // photo.
        cameraConfig.aspectRatio = cameraViewConfig.mode == CaptureMode.Video ? 9.0f / 16.0f : 0.75f;

        CameraController controller = new CameraController(9);
        // This listener goes to the movement detector, while controller.listener gets a separate
        // instance for the same controller.
        ControllerListener controllerListener = new ControllerListener(controller);
        controller.listener = new ControllerListener(controller);

        // 创建 EGL 媒体线程
        EglSurfaceHolder eglMediaThread = new EglSurfaceHolder();
        eglMediaThread.context = null;
        eglMediaThread.sharedContext = null;
        HandlerThread thread = new HandlerThread("EglMediaThread");
        // The thread is started first because getLooper waits for the looper to exist. runAndWait
        // then blocks this thread until EglSetupTask finishes, so the holder's contexts exist
        // before they are read below.
        thread.start();
        Looper looper = thread.getLooper();
        Handler handler = new Handler(looper);
        eglMediaThread.handler = handler;
        TaskExecutor.runAndWait(handler, new EglSetupTask(eglMediaThread, 0));
        ResourceMonitor.getInstance().register(eglMediaThread);
        controller.glSurfaceHolder = eglMediaThread;

        MovementDetector movementDetector = new MovementDetector();
        movementDetector.listener = controllerListener;
        // Sensor registration errors are reported, and the detector is still attached to the
        // controller.
        try {
            SensorManager sensorManager = (SensorManager) AppContextHolder.context.getSystemService(Context.SENSOR_SERVICE);
            movementDetector.sensorManager = sensorManager;
            sensorManager.registerListener(movementDetector,
                    sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION), SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception e) {
            ErrorReporter.report("Error initializing MovementDetector: ", e, "MovementDetector");
        }
        controller.movementDetector = movementDetector;
        controller.eventDispatcher = new EventDispatcher(controller, eglCallback, 11, false);
        controller.frameSink = new CameraFrameSink();
        (controller.glHandler = controller.glSurfaceHolder.handler)
                .post(new CameraSetupTask(controller, cameraConfig, this, 14));

        controller.mediaKit = new MediaKit();
        MediaKit.Config mediaKitConfig = new MediaKit.Config();
        mediaKitConfig.enableMediaRecorder = true;
        // The holder's shared context is itself an EglSurfaceHolder whose context is an EGL14
        // context; MediaKit's GL threads are created against it.
        EGLContext shareEGLContext = (EGLContext) ((EglSurfaceHolder) controller.glSurfaceHolder.sharedContext).context;
        mediaKitConfig.glThreadAttacherFactory = new GlThreadAttacherFactory(shareEGLContext);
        controller.mediaKit.init(mediaKitConfig);

        WatermarkProcessor watermarkProcessor = controller.watermarkProcessor = new WatermarkProcessor();
        // The watermark processor stays owned by the controller, so dispose can release it
        // separately from the kit.
        controller.mediaKit.addVideoProcessorToGroup(watermarkProcessor, 3);

        AudioSource audioSource = new AudioSource(9);
        audioSource.started = false;
        audioSource.audioRecord = null;
        audioSource.worker = null;
        audioSource.startTimestamp = -1L;
        audioSource.frameCount = 0;
        audioSource.muted = false;
        // Registered with the resource monitor, so dispose lists it if it is still reachable after
        // teardown.
        ResourceMonitor.getInstance().register(audioSource);
        controller.audioSource = audioSource;
        audioSource.attachSource(controller.mediaKit, "audio");
        cameraController = controller;

        // 创建 CameraGlSurfaceView
        javax.microedition.khronos.egl.EGLContext surfaceEglContext =
                ((Egl10ContextHolder) cameraController.glSurfaceHolder.context).context;
        CameraGlSurfaceView surfaceView = new CameraGlSurfaceView(this, null);
        surfaceView.previewWidth = 1080;
        surfaceView.previewHeight = 1440;
        surfaceView.surfaceTexture = null;
        // active is what makes dispose queue the surface's release task.
        surfaceView.active = true;
        surfaceView.sharedEglContext = surfaceEglContext;
        surfaceView.setEGLContextFactory(new EglContextFactory(surfaceView));
        surfaceView.setEGLContextClientVersion(2);
        // The view is its own renderer; with RENDERMODE_WHEN_DIRTY it draws only when a render is
        // requested.
        surfaceView.setRenderer(surfaceView);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        glSurfaceView = surfaceView;
        cameraController.setVideoSource(surfaceView, "video");

        // Height starts at 0 until updateGlSurfaceLayout sizes the surface.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);

        // Top padding
        int topPaddingPx = ViewInsetsHelper.getTopInset(this);
        int indicatorHeightDp = 60;

        indicatorHeightDp = Math.round(indicatorHeightDp * getResources().getDisplayMetrics().density);
        // Example at density 3 with a 100 px top inset: 60 dp becomes 180 px, so the surface
        // starts 280 px down.
        layoutParams.topMargin = indicatorHeightDp + topPaddingPx;

        // 添加到主布局
        parentView.addView(glSurfaceView, layoutParams);

        int bottomPaddingPx = ViewInsetsHelper.getBottomInset(this);
        CameraWebView cameraWebView = new CameraWebView(this);
        JsBridge bridge = new JsBridge();
        bridge.cameraWebView = cameraWebView;
        cameraWebView.bridge = bridge;
        cameraWebView.safeAreaInsetTop = topPaddingPx;
        cameraWebView.safeAreaInsetBottom = bottomPaddingPx;
        cameraWebView.setBackgroundColor(Color.TRANSPARENT);
        webView = cameraWebView;

        FrameLayout.LayoutParams webViewLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        CameraViewConfig viewConfig = cameraViewConfig;
        String appId = viewConfig.appId;
        String groupWatermarkId = viewConfig.groupWatermarkId;
        String resourceDir = viewConfig.resourceDir;
        String secretKey = viewConfig.secretKey;
        // Whole seconds taken 60 seconds behind the device clock; the same value is signed and
        // sent in the URL.
        int timestamp = (int) (System.currentTimeMillis() / 1000L) - 60;

        // 生成随机串
        StringBuilder nonceBuilder = new StringBuilder(16);
        Random random = new Random();
        for (int i = 0; i < 16; i++) {
            // 16 characters, each drawn from a 36-symbol alphabet by java.util.Random.
            nonceBuilder.append("abcdefghijklmnopqrstuvwxyz0123456789".charAt(random.nextInt(36)));
        }
        String nonceStr = nonceBuilder.toString();

        // 按参数名排序后拼接待签名串
        ArrayList<String> keys = new ArrayList<>();
        keys.add("appid");
        keys.add("noncestr");
        keys.add("timestamp");
        // Sorting fixes the order as appid, noncestr, timestamp, giving a string shaped like
        // "appid=<appId>&noncestr=<nonce>&timestamp=<seconds>".
        Collections.sort(keys);
        StringBuilder signBuilder = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.get(i);
            String value;
            switch (key) {
                case "timestamp":
                    value = String.valueOf(timestamp);
                    break;
                case "appid":
                    value = appId;
                    break;
                case "noncestr":
                    value = nonceStr;
                    break;
                default:
                    // Not reached for the three keys added above.
                    value = "";
                    break;
            }
            signBuilder.append(key);
            signBuilder.append("=");
            signBuilder.append(value);
            // Separators go only between pairs, so the string has no trailing "&".
            if (i != keys.size() - 1) {
                signBuilder.append("&");
            }
        }
        String signContent = signBuilder.toString();

        // 使用 secretKey 生成 HmacSHA256 签名
        String signature;
        try {
            Charset charset = StandardCharsets.UTF_8;
            byte[] keyBytes = secretKey.getBytes(charset);
            SecretKeySpec spec = new SecretKeySpec(keyBytes, "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(spec);
            // HMAC-SHA256 over the UTF-8 bytes, Base64-encoded with NO_WRAP so no line break
            // enters the URL. Any failure, including a null key, leaves the signature null.
            signature = Base64.encodeToString(mac.doFinal(signContent.getBytes(charset)), Base64.NO_WRAP);
        } catch (Exception e) {
            ErrorReporter.report("Error generating signature: ", e, "SignatureUtil");
            signature = null;
        }

        String url = (resourceDir.startsWith("file:///") ? resourceDir : "file:///".concat(resourceDir))
                + (resourceDir.endsWith("/") ? "index.html" : "/index.html");

        // 检查资源文件是否存在
        try {
            // The check only logs whether the file was found; the page is loaded either way. Asset
            // URLs are opened through the AssetManager by their path relative to the asset root.
            if (!url.startsWith("file:///android_asset/")) {
                String path = Uri.parse(url).getPath();
                if (!new File(path).exists()) {
                    Logger.e("CameraWebView", "Resource file not found: ".concat(url));
                } else {
                    Logger.i("CameraWebView", "Resource file found: ".concat(url));
                }
            } else {
                try {
                    cameraWebView.getContext().getAssets().open(url.replace("file:///android_asset/", "")).close();
                    Logger.i("CameraWebView", "Resource file found: ".concat(url));
                } catch (Exception e) {
                    Logger.e("CameraWebView", "Resource file not found: " + url + ", error: " + e);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log("Error checking resource file: ", e, "CameraWebView");
        }

        // 拼接页面参数
        try {
            // Every value goes through URLEncoder. A null value such as a failed signature throws,
            // and the catch keeps only the parameters appended before it.
            url = url + "?appid=" + URLEncoder.encode(viewConfig.appId, "UTF-8");
            url = url + "&noncestr=" + URLEncoder.encode(nonceStr, "UTF-8");
            url = url + "&timestamp=" + URLEncoder.encode(String.valueOf(timestamp), "UTF-8");
            url = url + "&signature=" + URLEncoder.encode(signature, "UTF-8");
            url = url + "&mode=" + URLEncoder.encode(viewConfig.mode == CaptureMode.Photo ? "0" : "1", "UTF-8");
            url = url + "&disablePhotoConfirm=false&container=android";
            url = url + "&enableLogMessage=true&platform=android&orientationDisable=true";
            url = url + "&maxImageCount=" + viewConfig.maxImageCount;
            url = url + "&enableNativeCamera=true";
            url = url + "&enableClearBackgroundColor=true";
            // Fixed Base64 strings are passed through encoding unchanged apart from escaping, such
            // as "=" becoming %3D.
            url = url + "&key=" + URLEncoder.encode("MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=", "UTF-8");
            url = url + "&iv=" + URLEncoder.encode("MDEyMzQ1Njc4OWFiY2RlZg==", "UTF-8");
            // A non-empty watermark id turns custom watermarks off and passes the id; otherwise
            // custom watermarks are enabled.
            if (groupWatermarkId != null && !groupWatermarkId.isEmpty()) {
                url = url + "&enableCustomWatermark=false&watermarkId=" + URLEncoder.encode(groupWatermarkId, "UTF-8");
            } else {
                url = url + "&enableCustomWatermark=true";
            }
            // Insets are sent in raw pixels, not dp.
            url = url + "&safeAreaInsetTop=" + cameraWebView.safeAreaInsetTop;
            url = url + "&safeAreaInsetBottom=" + cameraWebView.safeAreaInsetBottom;
        } catch (Exception e) {
            e.printStackTrace();
        }
        cameraWebView.url = url;

        WebSettings settings = cameraWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // File access is switched on only for directories outside the app's assets.
        if (!resourceDir.contains("file:///android_asset/")) {
            settings.setAllowFileAccess(true);
        }
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Exposes the bridge to page scripts as window.androidCallbackHandler.
        cameraWebView.addJavascriptInterface(cameraWebView.bridge, "androidCallbackHandler");
        cameraWebView.setWebViewClient(new CameraWebViewClient());
        cameraWebView.setWebChromeClient(new CameraWebChromeClient(cameraWebView));

        webView.callback = webViewCallback;
        // The bridge's calls are forwarded through a CallbackAdapter (code 3) to jsCallback.
        webView.bridge.cameraController = new CallbackAdapter(jsCallback, 3);
        Logger.i("CameraWebView", "loadRequest: " + webView.url);
        // Loading starts before the view is attached; it is added above the GL surface right
        // after.
        webView.loadUrl(webView.url);
        parentView.addView(webView, webViewLayoutParams);

        DeviceOrientationManager deviceOrientationManager = new DeviceOrientationManager();
        // Starts as portrait with the device orientation unknown, then registers the accelerometer
        // at UI rate behind the same updating guard that onResume uses.
        deviceOrientationManager.screenOrientation = ScreenOrientation.kPortrait;
        deviceOrientationManager.deviceOrientation = ScreenOrientation.kUnknown;
        deviceOrientationManager.rotation = 0;
        deviceOrientationManager.updating = false;
        deviceOrientationManager.callback = orientationCallback;
        SensorManager orientationSensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        deviceOrientationManager.sensorManager = orientationSensorManager;
        orientationManager = deviceOrientationManager;
        Logger.i("DeviceOrientationManager", "startUpdatingOrientation");
        if (!deviceOrientationManager.updating) {
            deviceOrientationManager.updating = true;
            orientationSensorManager.registerListener(deviceOrientationManager,
                    orientationSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        }

        HeadingManager heading = new HeadingManager();
        heading.updating = false;
        heading.rotationMatrix = new float[9];
        heading.orientationAngles = new float[3];
        heading.heading = 0.0F;
        heading.callback = headingCallback;
        heading.sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        headingManager = heading;
        headingManager.start();

        Context locationContext = getApplicationContext();
        LocationManager2 location = new LocationManager2();
        // The listener holds the location manager, and updates are routed back to
        // locationCallback.
        location.listener = new LocationUpdateListener(location);
        location.callback = locationCallback;
        location.context = locationContext;
        location.systemLocationManager = (LocationManager) locationContext.getSystemService(Context.LOCATION_SERVICE);
        locationManager = location;
        locationManager.startUpdates();

        // If any of the three permissions is missing, all three are requested together. The result
        // arrives in onRequestPermissionsResult, which does not check the request code.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, 1);
        }

        // 注册布局监听器
        webView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    @Override
    public final void onDestroy() {
        // 释放资源
        dispose();
        // dispose runs before the superclass teardown, while the views and controller still exist.
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        // Stops sensors, location and rendering but keeps every object, unlike dispose, which also
        // nulls them so they can be restarted in onResume.
        super.onPause();
        Logger.i("CameraActivity", "onPause");

        if (orientationManager != null) {
            Logger.i("DeviceOrientationManager", "stopUpdatingOrientation");
            if (orientationManager.updating) {
                orientationManager.updating = false;
                orientationManager.sensorManager.unregisterListener(orientationManager);
            }
        }

        if (headingManager != null) {
            Logger.i("HeadingManager", "stopUpdatingHeading");
            if (headingManager.updating) {
                headingManager.updating = false;
                SensorManager sensorManager = headingManager.sensorManager;
                if (sensorManager != null) {
                    sensorManager.unregisterListener(headingManager);
                }
            }
        }

        if (locationManager != null) {
            locationManager.stopUpdates();
        }

        if (cameraController != null) {
            cameraController.pauseRendering(null);
        }
    }

    @Override
    public final void onResume() {
        // Restarts what onPause stopped, each behind its own null check or updating guard.
        super.onResume();
        Logger.i("CameraActivity", "onResume");

        if (orientationManager != null) {
            SensorManager sensorManager = orientationManager.sensorManager;
            Logger.i("DeviceOrientationManager", "startUpdatingOrientation");
            if (!orientationManager.updating) {
                orientationManager.updating = true;
                sensorManager.registerListener(orientationManager,
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
            }
        }

        if (headingManager != null) {
            headingManager.start();
        }

        if (locationManager != null) {
            locationManager.startUpdates();
        }

        // 记录页面开始时间
        PageDurationTracker tracker = pageDurationTracker;
        // Set only on the first resume, so the saved duration covers everything from the first
        // resume until dispose, including time spent paused.
        if (tracker.pageStartTime <= 0L) {
            tracker.pageStartTime = System.currentTimeMillis();
        }

        // Notify that the orientation has changed
        notifyOrientationChanged();
        notifyLocationChanged();
        if (!cameraPreviewStopped) {
            // cameraController is set in onCreate and only nulled in dispose, so it is expected to
            // be non-null here.
            cameraController.resumePreview(null);
        } else {
            Logger.i("CameraActivity", "onResume: cameraPreviewStopped");
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only for the file chooser's request code while a callback is
        // pending.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == FILE_CHOOSER_REQUEST_CODE && fileCallbackController != null) {
            CallbackAdapter callback = fileCallbackController;
            fileCallbackController = null;

            if (resultCode == RESULT_OK) {
                // A successful result with no data or no URI is reported as an error; otherwise
                // the callback gets a one-element array.
                Uri result = data != null ? data.getData() : null;

                if (result == null) {
                    callback.onFileResult(null, new Error("Failed to get image uri"));
                    return;
                }

                callback.onFileResult(new Uri[]{result}, null);
            } else {
                callback.onFileResult(null, new Error("User canceled"));
            }
        }
    }

    private void callSuperOnBackPressed() {
        // Bypasses the overridden onBackPressed so the page is not asked a second time.
        super.onBackPressed();
    }
}
