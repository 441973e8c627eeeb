/*
 * Receives calls from JavaScript in the camera WebView and turns them into native work: logging,
 * uploads, and camera operations forwarded to the CameraController. Results go back to the page as
 * script posted through evaluateScript. Promise-style calls arrive through callNativeWithPromise,
 * which dispatches on methodName. Quick setters settle the page's promise at once through
 * window.Platform.nativePromiseCallback, while longer camera operations hand the promiseId to a
 * CameraFrameSink instead of settling it here. Most entry points check cameraController for null
 * and skip the forwarding when it is unset.
 */
package com.calvelin.xheycamerasdk;

import android.graphics.Bitmap;
import android.util.Base64;

import com.calvelin.xheycamerasdk.mediakit.processor.Watermark;

import java.util.ArrayList;

import org.json.JSONObject;

import annotations.Keep;
import app.AppContextHolder;
import camerastatus.CameraStatus;
import reporting.ErrorReporter;
import tasks.TaskExecutor;

/**
 * JavaScript bridge for WebView communication
 * Handles callbacks from web JavaScript to native Java code
 */
class JsBridge {
    /**
     * Target of evaluateScript; while it is null, every outgoing script, including promise
     * callbacks and status updates, is logged and dropped.
     */
    public CameraWebView cameraWebView;
    /**
     * Receiver of every forwarded call; each use is null-checked, so leaving it unset turns those
     * calls into no-ops.
     */
    public CameraController cameraController;

    /**
     * Builds one Watermark per element of a JSON array; rect, watermarkId and frame are each
     * optional, so a sparse element still yields a Watermark. Malformed JSON or a non-object
     * element throws JSONException to the caller.
     */
    public static ArrayList<Watermark> parseWatermarks(String json) throws org.json.JSONException {
        ArrayList<Watermark> watermarks = new ArrayList<>();
        // 处理 JSON 字符串
        Object watermarksObj = new org.json.JSONTokener(json).nextValue();
        // Accepts either a real array or a value whose text is an array. For example, a JSON
        // string "\"[{...}]\"" tokenizes to a String, and its toString() is then parsed again as
        // the array.
        org.json.JSONArray jsonArray = watermarksObj instanceof org.json.JSONArray
                ? (org.json.JSONArray) watermarksObj
                : new org.json.JSONArray(watermarksObj.toString());

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObj = jsonArray.getJSONObject(i);
            Watermark watermark = new Watermark();

            // 解析 rect
            JSONObject rectObj = jsonObj.optJSONObject("rect");
            // Without a rect object, watermark.rect is left untouched; inside it, a missing
            // coordinate defaults to 0.
            if (null != rectObj) {
                double x = rectObj.optDouble("x", 0);
                double y = rectObj.optDouble("y", 0);
                double width = rectObj.optDouble("width", 0);
                double height = rectObj.optDouble("height", 0);
                watermark.rect = new com.calvelin.xheycamerasdk.mediakit.processor.Rect(x, y, width, height);
            }

            // 解析 watermarkId
            watermark.id = jsonObj.optInt("watermarkId", 0);

            // 解析 frame (base64)
            String base64Frame = jsonObj.optString("frame", "");
            // An absent frame yields "" through optString, so the decoding block is skipped and
            // videoFrame stays unset.
            if (null != base64Frame && base64Frame.length() > 0) {
                try {
                    // 支持 data:image/*;base64,... 格式
                    String base64Data = base64Frame;
                    // 7 is the length of "base64,". For "data:image/png;base64,AAAA" the substring
                    // starts just past the comma and yields "AAAA"; text without the marker is
                    // decoded whole.
                    int commaIndex = base64Frame.indexOf("base64,");
                    if (commaIndex >= 0) {
                        base64Data = base64Frame.substring(commaIndex + 7);
                    }

                    byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
                    Bitmap videoFrameBitmap = android.graphics.BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    // decodeByteArray returns null for bytes that are not an image, so an
                    // undecodable frame leaves videoFrame unset rather than failing the whole
                    // list.
                    if (null != videoFrameBitmap) {
                        watermark.videoFrame = com.calvelin.xheycamerasdk.camera.common.VideoFrame.fromBitmap(videoFrameBitmap);
                    }
                } catch (Exception e) {
                    // 解析失败时 videoFrame 保持 null
                }
            }

            // Added unconditionally, so the result has exactly as many entries as the input array.
            watermarks.add(watermark);
        }
        return watermarks;
    }

    /**
     * Called when application is ready
     */
    @android.webkit.JavascriptInterface
    @Keep
    public void onAppReady() {
        Logger.i("JsBridge", "onAppReady");
        if (null != cameraController) {
            cameraController.onAppReady(this);
        }
    }

    /**
     * Called when user cancels
     */
    @android.webkit.JavascriptInterface
    @Keep
    public void onCancel() {
        Logger.i("JsBridge", "onCancel");
        if (null != cameraController) {
            cameraController.onCancel(this);
        }
    }

    /**
     * Called when images are captured
     */
    @android.webkit.JavascriptInterface
    @Keep
    public void onCapturedImages(String images) {
        Logger.i("JsBridge", "onCapturedImages: " + images);
        try {
            org.json.JSONArray jsonArray = new org.json.JSONArray(images);
            ArrayList<byte[]> imageList = new ArrayList<>(jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                String base64Image = jsonArray.getString(i);
                // Each element must contain "base64,"; the part after the first marker is decoded.
                // An element without it makes split return one piece, and index 1 then throws.
                byte[] imageData = Base64.decode(base64Image.split("base64,")[1], Base64.DEFAULT);
                imageList.add(imageData);
            }
            if (null != cameraController) {
                cameraController.onCapturedImages(this, imageList);
            }
        } catch (Exception e) {
            // Any failure drops the whole batch: the controller gets onImageParseError, and no
            // partial list is delivered.
            ErrorReporter.report("Failed to parse image array: ", e, "JsBridge");
            if (null != cameraController) {
                cameraController.onImageParseError(this, new Error("Failed to parse image array"));
            }
        }
    }


    /**
     * Called when JavaScript logs an error
     */
    @android.webkit.JavascriptInterface
    @Keep
    public void onLogError(String message) {
        // Page-side logs use the tag JsBridge[JS] so they can be told apart from native entries.
        Logger.e("JsBridge[JS]", message);
    }

    /**
     * Called when JavaScript logs info
     */
    @android.webkit.JavascriptInterface
    @Keep
    public void onLogInfo(String message) {
        Logger.i("JsBridge[JS]", message);
    }

    /**
     * Called when JavaScript logs a warning
     */
    @android.webkit.JavascriptInterface
    @Keep
    public void onLogWarn(String message) {
        Logger.w("JsBridge[JS]", message);
    }

    /**
     * Called when OSS upload is requested
     */
    @android.webkit.JavascriptInterface
    @Keep
    public void onOssUpload(String url, String headersStr, String base64Body) {
        // headers carry the authorization token, so they are left out of the log
        Logger.i("JsBridge", ErrorReporter.messageBuilder("onOssUpload: ", url, ", ", "<headers hidden>", ", ").append(base64Body).toString());
        Logger.i("MiscUtils", ErrorReporter.messageBuilder("onOssUpload: ", url, ", ", "<headers hidden>", ", ").append(base64Body).toString());
        // upgrade the plain-HTTP endpoint to HTTPS
        String uploadUrl = url.startsWith("http://uploads.example:80")
                ? url.replace("http://uploads.example:80",
                "https://uploads.example:443") : url;
        try {
            // headersStr must be a JSON object; a parse or Base64 failure is only reported, and
            // nothing is sent back to the page.
            JSONObject headers = new JSONObject(headersStr);
            String authorization = headers.optString("authorization");
            // The authorization value is passed both inside headers and on its own; optString
            // yields "" when the key is absent.
            TaskExecutor.upload(uploadUrl, headers, Base64.decode(base64Body, Base64.NO_WRAP), authorization);
        } catch (Exception e) {
            ErrorReporter.report("onOssUpload: Error parsing headers or body: ", e, "MiscUtils");
        }
    }


    @android.webkit.JavascriptInterface
    @Keep
    public void onRequestUpdateLocation() {
        Logger.i("JsBridge", "onRequestUpdateLocation");
        if (null != cameraController) {
            cameraController.requestUpdateLocation(this);
        }
    }

    @android.webkit.JavascriptInterface
    @Keep
    public void callNativeWithPromise(String promiseId, String methodName, String args) {
        // An unrecognized methodName falls to default, so nothing is sent back and the page's
        // promise is never settled from here.
        switch (methodName) {
            case "startRecording":
                try {
                    ArrayList<Watermark> watermarks = parseWatermarks(args);
                    if (null != cameraController) {
                        // The promise is not settled here; the id travels with the sink. If
                        // cameraController is null, nothing is sent back at all.
                        cameraController.startRecording(this, watermarks, new CameraFrameSink(this, promiseId, 5));
                    }
                } catch (Exception e) {
                    // A watermark parse failure rejects with status 0 and the exception message as
                    // a quoted string.
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, %s);", jsString(promiseId), 0, jsString(e.getMessage())));
                }
                break;
            case "stopRecording":
                if (null != cameraController) {
                    cameraController.stopRecording(this, new CameraFrameSink(this, promiseId, 7));
                }
                break;
            case "updateRecordWatermark":
                try {
                    ArrayList<Watermark> watermarks = parseWatermarks(args);
                    if (null != cameraController) {
                        cameraController.updateRecordWatermark(this, watermarks, new CameraFrameSink(this, promiseId, 6));
                    }
                } catch (Exception e) {
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, %s);", jsString(promiseId), 0, jsString(e.getMessage())));
                }
                break;
            case "startPreview":
                if (null != cameraController) {
                    cameraController.startPreview(this, new CameraFrameSink(this, promiseId, 1));
                }
                break;
            case "stopPreview":
                if (null != cameraController) {
                    cameraController.stopPreview(this, new CameraFrameSink(this, promiseId, 2));
                }
                break;
            case "captureStillImage":
                if (null != cameraController) {
                    cameraController.captureStillImage(this, new CameraFrameSink(this, promiseId, 4));
                }
                break;
            case "switchCamera":
                if (null != cameraController) {
                    cameraController.switchCamera(this, new CameraFrameSink(this, promiseId, 3));
                }
                break;
            case "setZoomFactor":
                try {
                    // args is the bare number text, e.g. "2.5" gives 2.5f; non-numeric text throws
                    // NumberFormatException and is rejected below.
                    float zoomFactor = Float.parseFloat(args);
                    if (null != cameraController) {
                        cameraController.setZoomFactor(this, zoomFactor);
                    }
                    // Status 1 resolves the promise with null, even when no controller received
                    // the value.
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, %s);", jsString(promiseId), 1, "null"));
                } catch (Exception e) {
                    ErrorReporter.report("Failed to parse zoomFactor: ", e, "JsBridge");
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, '%s');", jsString(promiseId), 0, "Failed to parse zoomFactor"));
                }
                break;
            case "setFocusAndExposureAtPoint":
                try {
                    // Expects an object like {"x":0.5,"y":0.3}; getDouble throws when either key
                    // is missing, which rejects the promise.
                    JSONObject jsonObject = new JSONObject(args);
                    float x = (float) jsonObject.getDouble("x");
                    float y = (float) jsonObject.getDouble("y");
                    android.graphics.PointF point = new android.graphics.PointF(x, y);
                    if (null != cameraController) {
                        cameraController.setFocusAndExposureAtPoint(this, point);
                    }
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, %s);", jsString(promiseId), 1, "null"));
                } catch (Exception e) {
                    ErrorReporter.report("Failed to parse point: ", e, "JsBridge");
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, '%s');", jsString(promiseId), 0, "Failed to parse point"));
                }
                break;
            case "setExposureTargetBias":
                try {
                    float bias = Float.parseFloat(args);
                    if (null != cameraController) {
                        cameraController.setExposureTargetBias(this, bias);
                    }
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, %s);", jsString(promiseId), 1, "null"));
                } catch (Exception e) {
                    ErrorReporter.report("Failed to parse bias: ", e, "JsBridge");
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, '%s');", jsString(promiseId), 0, "Failed to parse bias"));
                }
                break;
            case "setFlashMode":
                try {
                    int flashModeValue = Integer.parseInt(args);
                    flash.FlashMode flashMode = null;
                    // Linear scan over FlashMode.value. For example, args "2" selects the mode
                    // whose value is 2; a number matching no mode throws and is rejected with
                    // status 0.
                    for (flash.FlashMode mode : flash.FlashMode.values()) {
                        if (mode.value == flashModeValue) {
                            flashMode = mode;
                            break;
                        }
                    }
                    if (null == flashMode) {
                        throw new IllegalArgumentException("Invalid flash mode value: " + flashModeValue);
                    }
                    if (null != cameraController) {
                        cameraController.setFlashMode(this, flashMode);
                    }
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, %s);", jsString(promiseId), 1, "null"));
                } catch (Exception e) {
                    ErrorReporter.report("Failed to parse flashMode: ", e, "JsBridge");
                    evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, '%s');", jsString(promiseId), 0, "Failed to parse flashMode"));
                }
                break;
            case "openAppSettingPage":
                if (null != cameraController) {
                    cameraController.openAppSettings();
                }
                // Resolved right after the request is handed off, whether or not a controller
                // exists.
                evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, null);", jsString(promiseId), 1));
                break;
            case "feedbackButtonDidClick":
                if (null != cameraController) {
                    cameraController.feedbackButtonDidClick(this);
                }
                evaluateScript("window.Platform.nativePromiseCallback(" + jsString(promiseId) + ", true, null);");
                break;
            case "aesEncrypt":
                if (null != cameraController) {
                    try {
                        // args is any JSON value; its text becomes the password. For example,
                        // "\"abc\"" gives abc and 123 gives "123".
                        Object passwordObj = new org.json.JSONTokener(args).nextValue();
                        String password = passwordObj.toString();
                        cameraController.aesEncrypt(this, password, new CameraFrameSink(this, promiseId, 0));
                    } catch (Exception e) {
                        AppContextHolder.log(e, new StringBuilder("Failed to parse args: "), "JsBridge");
                        evaluateScript("window.Platform.nativePromiseCallback(" + jsString(promiseId) + ", '', " + jsString("\"" + e.getMessage() + "\"") + ");");
                    }
                    // This break is inside the null check, so the rejection below runs only when
                    // cameraController is null.
                    break;
                }
                evaluateScript("window.Platform.nativePromiseCallback(" + jsString(promiseId) + ", '', 'Failed to call aesEncrypt');");
                break;

            default:
                break;
        }
    }


    /**
     * Produces a double-quoted, escaped JavaScript string literal, e.g. ab"c becomes "ab\"c", so
     * ids and messages can be spliced into script text.
     */
    private static String jsString(String value) {
        return JSONObject.quote(value);
    }

    public final void sendCameraStatus(CameraStatus cameraStatus) {
        try {
            // The && guard skips the call when the page has not defined onCameraStatusDidChange. A
            // failing toJson is reported instead of sent.
            evaluateScript("window.onCameraStatusDidChange && window.onCameraStatusDidChange(" + cameraStatus.toJson().toString() + ");");
        } catch (Exception e) {
            ErrorReporter.report("JSON转换失败: ", e, "CameraBridge");
        }
    }


    public final void evaluateScript(String script) {
        if (null == cameraWebView) {
            Logger.e("JsBridge", "WebView is null, cannot evaluate JavaScript: " + script);
            return;
        }
        try {
            // View.post runs the script on the WebView's UI thread; JavascriptInterface methods
            // are invoked off that thread, so scripts cannot be evaluated directly from them.
            cameraWebView.post(new ScriptEvalTask(this, script, 1));
        } catch (Exception e) {
            ErrorReporter.report("Error evaluating JavaScript: ", e, "JsBridge");
        }
    }
}
