package com.calvelin.xheycamerasdk;

/**
 * Posted to the web view: evaluates one script in the page.
 */
final class ScriptEvalTask implements Runnable {
    private final JsBridge bridge;
    private final String script;

    ScriptEvalTask(JsBridge bridge, String script, int kind) {
        this.bridge = bridge;
        this.script = script;
    }

    @Override
    public void run() {
        if (bridge.cameraWebView != null) {
            bridge.cameraWebView.evaluateJavascript(script, null);
        }
    }
}
