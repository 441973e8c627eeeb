package com.calvelin.xheycamerasdk;

/**
 * Posted to the web view on Back: asks the page whether it handles Back, and hands its answer on.
 */
final class BridgeTask implements Runnable {
    private final JsBridge bridge;
    private final BackPressCallback callback;

    BridgeTask(JsBridge bridge, BackPressCallback callback, int kind) {
        this.bridge = bridge;
        this.callback = callback;
    }

    @Override
    public void run() {
        bridge.cameraWebView.evaluateJavascript(
                "window.onBackButtonPressed ? window.onBackButtonPressed() === true : false;",
                value -> callback.accept(Boolean.valueOf("true".equals(value))));
    }
}
