package com.calvelin.xheycamerasdk;

import org.json.JSONObject;

/**
 * Answers one page promise through window.Platform.nativePromiseCallback, as JsBridge's own
 * replies do. Without a bridge (the controller's default sink) it answers nothing.
 */
public class CameraFrameSink {
    private static final String[] CALLS = {"aesEncrypt", "startPreview", "stopPreview", "switchCamera",
            "captureStillImage", "startRecording", "updateRecordWatermark", "stopRecording"};

    private final JsBridge bridge;
    private final String promiseId;
    private final int kind;

    public CameraFrameSink() {
        this(null, null, -1);
    }

    CameraFrameSink(JsBridge bridge, String promiseId, int kind) {
        this.bridge = bridge;
        this.promiseId = promiseId;
        this.kind = kind;
    }

    /** value: null, a String, or a JSONObject. */
    public void resolve(Object value) {
        reply(1, value);
    }

    public void reject(String message) {
        Logger.e("CameraFrameSink", (kind >= 0 ? CALLS[kind] : "camera") + " failed: " + message);
        reply(0, message);
    }

    private void reply(int status, Object value) {
        if (bridge == null) {
            return;
        }
        String json = value == null ? "null" : value instanceof String ? JSONObject.quote((String) value) : value.toString();
        bridge.evaluateScript(String.format("window.Platform.nativePromiseCallback(%s, %d, %s);",
                JSONObject.quote(promiseId), status, json));
    }
}
