/*
 * The two capture modes the host can ask of the camera page.
 */
package com.calvelin.xheycamerasdk;

public enum CaptureMode {
    Video,
    Photo
}
