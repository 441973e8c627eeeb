package com.calvelin.xheycamerasdk;

import android.webkit.WebViewClient;

/**
 * Keeps the page's navigation inside the camera web view.
 */
public class CameraWebViewClient extends WebViewClient {
}
