package com.dallero.sdk.View.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The video's playback position, saved by the video view when it pauses.
 */
public final class ViewHelper {
    private static final String PREFS = "dallero_view";
    private static final String KEY_LAST_POSITION = "lastPosition";

    private ViewHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The last saved position in ms, as a String; "0" when none was saved. */
    public static String getLastPosition(Context context) {
        return prefs(context).getString(KEY_LAST_POSITION, "0");
    }

    public static void setLastPosition(Context context, int position) {
        prefs(context).edit().putString(KEY_LAST_POSITION, String.valueOf(position)).apply();
    }
}
