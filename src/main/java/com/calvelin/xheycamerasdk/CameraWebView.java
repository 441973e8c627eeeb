package com.calvelin.xheycamerasdk;

import android.content.Context;
import android.webkit.WebView;

/**
 * The camera page's web view, over the GL preview.
 */
public class CameraWebView extends WebView {
    JsBridge bridge;
    public String url;
    public CameraEventCallback callback;
    public int safeAreaInsetTop;
    public int safeAreaInsetBottom;

    public CameraWebView(Context context) {
        super(context);
    }
}
