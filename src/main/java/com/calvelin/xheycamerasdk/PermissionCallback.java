package com.calvelin.xheycamerasdk;

/**
 * Told when every permission CameraActivity asked for was granted.
 */
public interface PermissionCallback {
    void accept(boolean granted);
}
