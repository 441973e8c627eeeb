/*
 * Starts an image picker for the page's file input and parks the page's callback in a
 * CallbackAdapter, which the activity answers when the pick returns.
 */
package com.calvelin.xheycamerasdk;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Opens a picker for the page's file input; CameraActivity.onActivityResult hands the pick back.
 */
public class CameraWebChromeClient extends WebChromeClient {
    // CameraActivity's FILE_CHOOSER_REQUEST_CODE
    private static final int FILE_CHOOSER_REQUEST_CODE = 1;

    private final CameraWebView webView;

    public CameraWebChromeClient(CameraWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        CameraActivity activity = webView.callback.activity;
        // Each call makes a new adapter that replaces the activity's previous one, so only the
        // latest chooser gets an answer.
        CallbackAdapter adapter = new CallbackAdapter(webView.callback, 1);
        adapter.fileCallback = filePathCallback;
        activity.fileCallbackController = adapter;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(intent, FILE_CHOOSER_REQUEST_CODE);
        // Returning true tells the WebView that the callback will be answered.
        return true;
    }
}
