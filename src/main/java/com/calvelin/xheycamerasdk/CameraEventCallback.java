/*
 * Routes the page helpers' events (orientation, heading, location and camera status) back to the
 * activity, which pushes them to the page.
 */
package com.calvelin.xheycamerasdk;

import camerastatus.CameraStatus;

/**
 * Leads the events of the page's helpers (sensors, location, camera) back to the activity.
 */
public final class CameraEventCallback {
    public final CameraActivity activity;

    public CameraEventCallback(CameraActivity activity) {
        this.activity = activity;
    }

    public void onOrientationChanged() {
        activity.notifyOrientationChanged();
    }

    public void onHeadingChanged() {
        activity.notifyHeadingChanged();
    }

    public void onLocationChanged() {
        activity.notifyLocationChanged();
    }

    public void onCameraStatus(CameraStatus status) {
        // A status that comes before the web view or its bridge exists is dropped, not queued.
        if (activity.webView != null && activity.webView.bridge != null) {
            activity.webView.bridge.sendCameraStatus(status);
        }
    }
}
