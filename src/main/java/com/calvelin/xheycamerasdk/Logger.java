/*
 * Static logging facade: each level prefixes the message with the bracketed module name and
 * forwards it to one shared LogSink, which setDelegate replaces.
 */
package com.calvelin.xheycamerasdk;

import annotations.Keep;

/**
 * Unified logging utility for the SDK
 */
@Keep
public class Logger {

    private static LogSink delegate = new logsinks.DefaultLogSink(0);
    @Keep
    public static void d(String module, String message) {
        // Debug goes to the sink's info level, so the sink cannot tell d and i apart.
        if (null != delegate) {
            delegate.info("[" + module + "] " + message);
        }
    }

    @Keep
    public static void e(String module, String message) {
        if (null != delegate) {
            delegate.error("[" + module + "] " + message);
        }
    }

    @Keep
    public static void i(String module, String message) {
        if (null != delegate) {
            delegate.info("[" + module + "] " + message);
        }
    }

    /**
     * Passing null silences every level, since each method checks delegate first.
     */
    public static void setDelegate(LogSink sink) {
        delegate = sink;
    }

    @Keep
    public static void w(String module, String message) {
        if (null != delegate) {
            delegate.warn("[" + module + "] " + message);
        }
    }
}
