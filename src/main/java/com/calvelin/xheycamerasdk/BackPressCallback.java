package com.calvelin.xheycamerasdk;

/**
 * The page's answer to Back: what it does not handle goes to the activity's own Back.
 */
final class BackPressCallback {
    private final CameraActivity activity;

    BackPressCallback(CameraActivity activity) {
        this.activity = activity;
    }

    void accept(Boolean handled) {
        if (!handled) {
            CameraActivity.superOnBackPressed(activity);
        }
    }
}
