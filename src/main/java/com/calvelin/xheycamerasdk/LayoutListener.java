package com.calvelin.xheycamerasdk;

import android.view.ViewTreeObserver;

/**
 * Fits the GL preview to the web view once the web view is laid out at a new size; fitting lays
 * the views out again, at the same size.
 */
final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final CameraActivity activity;
    private int width = -1;
    private int height = -1;

    LayoutListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {
        CameraWebView webView = activity.webView;
        if (webView == null || (webView.getWidth() == width && webView.getHeight() == height)) {
            return;
        }
        width = webView.getWidth();
        height = webView.getHeight();
        activity.updateGlSurfaceLayout();
    }
}
