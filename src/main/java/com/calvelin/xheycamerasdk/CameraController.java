/*
 * The calls the page can make through JsBridge, which CallbackAdapter implements: host calls act
 * on the activity, and camera calls are forwarded to the camera controller. Distinct from
 * camera.CameraController.
 */
package com.calvelin.xheycamerasdk;

import android.graphics.PointF;

import com.calvelin.xheycamerasdk.mediakit.processor.Watermark;

import java.util.ArrayList;

import flash.FlashMode;

/**
 * The JsBridge's delegate: what the page asks of the host and of the camera.
 */
interface CameraController {
    void onAppReady(JsBridge bridge);

    void onCancel(JsBridge bridge);

    /**
     * images are the page's captures as raw bytes, handed over in the order the page sent them.
     */
    void onCapturedImages(JsBridge bridge, ArrayList<byte[]> images);

    void onImageParseError(JsBridge bridge, Error error);

    void requestUpdateLocation(JsBridge bridge);

    /**
     * Methods that take a CameraFrameSink answer a page promise through it. The others send
     * nothing back to the page.
     */
    void startRecording(JsBridge bridge, ArrayList<Watermark> watermarks, CameraFrameSink sink);

    void stopRecording(JsBridge bridge, CameraFrameSink sink);

    void updateRecordWatermark(JsBridge bridge, ArrayList<Watermark> watermarks, CameraFrameSink sink);

    void startPreview(JsBridge bridge, CameraFrameSink sink);

    void stopPreview(JsBridge bridge, CameraFrameSink sink);

    void captureStillImage(JsBridge bridge, CameraFrameSink sink);

    void switchCamera(JsBridge bridge, CameraFrameSink sink);

    void setZoomFactor(JsBridge bridge, float zoomFactor);

    void setFocusAndExposureAtPoint(JsBridge bridge, PointF point);

    void setExposureTargetBias(JsBridge bridge, float bias);

    void setFlashMode(JsBridge bridge, FlashMode flashMode);

    void openAppSettings();

    void feedbackButtonDidClick(JsBridge bridge);

    void aesEncrypt(JsBridge bridge, String plainText, CameraFrameSink sink);
}
