package com.calvelin.xheycamerasdk;

import java.util.ArrayList;

/**
 * What the camera page hands back to the host: the images the page captured.
 */
public class CameraSharedState {
    public byte[] currentCapture;
    public ArrayList<byte[]> captures;
}
