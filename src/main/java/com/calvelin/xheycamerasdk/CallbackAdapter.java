/*
 * Answers the page's bridge calls. Host-level calls (ready, cancel, captured images, location,
 * settings) act on the activity reached through the CameraEventCallback. Camera calls go to the
 * activity's camera.CameraController, which is looked up on each call. The same class also carries
 * a file chooser's ValueCallback: CameraWebChromeClient stores it in fileCallback, and
 * onFileResult delivers it and clears it.
 */
package com.calvelin.xheycamerasdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.ValueCallback;

import com.calvelin.xheycamerasdk.mediakit.processor.Watermark;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import flash.FlashMode;
import reporting.ErrorReporter;

/**
 * Kind 3 is the bridge's delegate: it leads the page's calls to the activity, or to its camera
 * controller. Kind 1 hands a file chooser's result to the page.
 */
public final class CallbackAdapter implements CameraController {
    private final CameraEventCallback callback;
    ValueCallback<Uri[]> fileCallback;

    public CallbackAdapter(CameraEventCallback callback, int kind) {
        this.callback = callback;
    }

    /**
     * Hands the picked uris, or null, to the page even when the chooser reported an error. It then
     * clears the callback so it is answered only once, and a later call does nothing.
     */
    public void onFileResult(Uri[] uris, Error error) {
        if (error != null) {
            Logger.w("CameraWebView", "file chooser: " + error.getMessage());
        }
        if (fileCallback != null) {
            fileCallback.onReceiveValue(uris);
            fileCallback = null;
        }
    }

    /**
     * Read on every call, so it uses whatever controller the activity holds at that moment.
     */
    private camera.CameraController camera() {
        return callback.activity.cameraController;
    }

    @Override
    public void onAppReady(JsBridge bridge) {
        // Sends the current orientation and location so that a freshly loaded page starts in sync.
        callback.activity.notifyOrientationChanged();
        callback.activity.notifyLocationChanged();
    }

    @Override
    public void onCancel(JsBridge bridge) {
        callback.activity.setResult(Activity.RESULT_CANCELED);
        callback.activity.finish();
    }

    @Override
    public void onCapturedImages(JsBridge bridge, ArrayList<byte[]> images) {
        // captures must already be a list. The newest image becomes currentCapture, or null when
        // the page sent none, before the activity finishes with RESULT_OK.
        CameraSharedState state = CameraActivity.sharedState;
        state.captures.addAll(images);
        state.currentCapture = images.isEmpty() ? null : images.get(images.size() - 1);
        callback.activity.setResult(Activity.RESULT_OK);
        callback.activity.finish();
    }

    @Override
    public void onImageParseError(JsBridge bridge, Error error) {
        Logger.e("CameraActivity", "onImageParseError: " + error.getMessage());
    }

    @Override
    public void requestUpdateLocation(JsBridge bridge) {
        if (callback.activity.locationManager != null) {
            callback.activity.locationManager.startUpdates();
        }
        callback.activity.notifyLocationChanged();
    }

    @Override
    public void startRecording(JsBridge bridge, ArrayList<Watermark> watermarks, CameraFrameSink sink) {
        camera().startRecording(watermarks, sink);
    }

    @Override
    public void stopRecording(JsBridge bridge, CameraFrameSink sink) {
        camera().stopRecording(sink);
    }

    @Override
    public void updateRecordWatermark(JsBridge bridge, ArrayList<Watermark> watermarks, CameraFrameSink sink) {
        camera().updateRecordWatermark(watermarks, sink);
    }

    @Override
    public void startPreview(JsBridge bridge, CameraFrameSink sink) {
        // The activity's flag records the page's request before the controller acts on it.
        callback.activity.cameraPreviewStopped = false;
        camera().resumePreview(sink);
    }

    @Override
    public void stopPreview(JsBridge bridge, CameraFrameSink sink) {
        callback.activity.cameraPreviewStopped = true;
        camera().stopPreview(sink);
    }

    @Override
    public void captureStillImage(JsBridge bridge, CameraFrameSink sink) {
        camera().captureStillImage(sink);
    }

    @Override
    public void switchCamera(JsBridge bridge, CameraFrameSink sink) {
        camera().switchCamera(sink);
    }

    @Override
    public void setZoomFactor(JsBridge bridge, float zoomFactor) {
        camera().setZoomFactor(zoomFactor);
    }

    @Override
    public void setFocusAndExposureAtPoint(JsBridge bridge, PointF point) {
        camera().setFocusAndExposureAtPoint(point);
    }

    @Override
    public void setExposureTargetBias(JsBridge bridge, float bias) {
        camera().setExposureTargetBias(bias);
    }

    @Override
    public void setFlashMode(JsBridge bridge, FlashMode flashMode) {
        camera().setFlashMode(flashMode);
    }

    @Override
    public void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", callback.activity.getPackageName(), null));
        // FLAG_ACTIVITY_NEW_TASK opens this package's system settings screen in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callback.activity.startActivity(intent);
    }

    @Override
    public void feedbackButtonDidClick(JsBridge bridge) {
        Logger.i("CameraActivity", "feedbackButtonDidClick");
    }

    /** AES-CBC with the key and iv that the page was handed in its URL; the reply is base64. */
    @Override
    public void aesEncrypt(JsBridge bridge, String plainText, CameraFrameSink sink) {
        // Key and iv are read from the web view's url field on each call. With PKCS5 padding a
        // 5-byte text grows to 16 bytes, sent as 24 base64 characters. NO_WRAP keeps it on one
        // line inside the reply script.
        try {
            Uri page = Uri.parse(callback.activity.webView.url);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(Base64.decode(page.getQueryParameter("key"), Base64.DEFAULT), "AES"),
                    new IvParameterSpec(Base64.decode(page.getQueryParameter("iv"), Base64.DEFAULT)));
            sink.resolve(Base64.encodeToString(cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        } catch (Exception e) {
            // Any failure, such as a missing or wrongly sized key or iv, is reported and rejects
            // the page's promise with its message.
            ErrorReporter.report("aesEncrypt failed: ", e, "CameraActivity");
            sink.reject(e.getMessage());
        }
    }
}
