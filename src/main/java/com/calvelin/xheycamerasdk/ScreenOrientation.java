package com.calvelin.xheycamerasdk;

/**
 * The device orientations the page knows, by the values it is sent.
 */
public enum ScreenOrientation {
    kUnknown(0),
    kPortrait(1),
    kPortraitUpsideDown(2),
    kLandscapeLeft(3),
    kLandscapeRight(4);

    public final int value;

    ScreenOrientation(int value) {
        this.value = value;
    }
}
