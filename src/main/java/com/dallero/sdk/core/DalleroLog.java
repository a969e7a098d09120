package com.dallero.sdk.core;

import android.util.Log;

/**
 * The SDK's log, under the tag "Dallero".
 */
public final class DalleroLog {
    private static final String TAG = "Dallero";

    private DalleroLog() {
    }

    /** Always logged, at the given android.util.Log level. */
    public static void log(String message, int level) {
        Log.println(level, TAG, message);
    }

    /** Logged only when the tag is loggable at that level (adb shell setprop log.tag.Dallero DEBUG). */
    public static void debug(String message, int level) {
        if (Log.isLoggable(TAG, level)) {
            log(message, level);
        }
    }

    public static void info(String message) {
        log(message, Log.INFO);
    }
}
