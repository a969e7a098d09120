package com.dallero.sdk.common.util;

import android.content.Context;

/**
 * Tells the server about ad events (requests, loads, displays), in the background.
 */
public final class EventTracker {

    private EventTracker() {
    }

    public static void trackAdRequest(Context context) {
        trackEvent(context, "Request");
    }

    public static void trackAdLoad(Context context) {
        trackEvent(context, "Load");
    }

    public static void trackEvent(Context context, String event) {
        SdkUtils.send(context, "event", "event", event);
    }
}
