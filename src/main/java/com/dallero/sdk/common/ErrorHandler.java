package com.dallero.sdk.common;

import android.content.Context;

import com.dallero.sdk.common.util.SdkUtils;

/**
 * Argument checks, and error reports to the server (in the background).
 */
public final class ErrorHandler {

    private ErrorHandler() {
    }

    /** True for null and "". */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** Reports an error thrown somewhere in the SDK. */
    public static void reportError(Context context, Throwable error) {
        StackTraceElement[] trace = error.getStackTrace();
        report(context, error, trace.length > 0 ? trace[0].getClassName() + "." + trace[0].getMethodName() : "");
    }

    /** Reports an exception caught in the given class and method. */
    public static void reportException(Context context, Exception exception, String className, String method) {
        report(context, exception, className + "." + method);
    }

    private static void report(Context context, Throwable error, String where) {
        SdkUtils.send(context, "error", "error", error.toString(), "where", where);
    }
}
