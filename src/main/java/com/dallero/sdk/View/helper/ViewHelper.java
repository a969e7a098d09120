package com.dallero.sdk.View.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Helpers of the ad views: the video's playback position (saved by the video view when it
 * pauses) and their close button.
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

    /** Adds a close button (id android.R.id.closeButton) to the parent's top right corner. */
    public static void addCloseButton(RelativeLayout parent, View.OnClickListener onClick) {
        TextView close = new TextView(parent.getContext());
        close.setId(android.R.id.closeButton);
        close.setText("\u2715");
        close.setTextColor(Color.WHITE);
        close.setPadding(24, 12, 24, 12);
        close.setOnClickListener(onClick);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parent.addView(close, params);
    }
}
