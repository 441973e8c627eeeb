package com.calvelin.xheycamerasdk;

import android.content.SharedPreferences;

import camera.CameraConfig;
import logging.ErrorLogger;

import org.json.JSONObject;

/**
 * Time spent on the camera page, and the camera config kept for the next visit (prefs
 * "XHCameraSDK").
 */
public final class PageDurationTracker {
    public SharedPreferences preferences;
    public long lastPageDuration;
    public long pageStartTime;
    public CameraConfig cameraConfig;

    /** Saves the camera config as the JSON that CameraActivity.onCreate reads. */
    public void flush() {
        try {
            JSONObject object = new JSONObject();
            object.put("useFrontCamera", cameraConfig.useFrontCamera);
            object.put("aspectRatio", (double) cameraConfig.aspectRatio);
            preferences.edit().putString("kCameraConfigKey", object.toString()).apply();
        } catch (Exception e) {
            ErrorLogger.log("toJson failed: ", e, "CameraConfig");
        }
    }
}
