package com.dallero.sdk.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's saved settings: the game's token, the token the server accepted, and the test flag.
 */
public final class SdkSettings {
    private static final String PREFS = "dallero_settings";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_VERIFIED_TOKEN = "verifiedToken";
    private static final String KEY_TEST = "test";

    private SdkSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved token, "" when none is saved. */
    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, "");
    }

    /** Saves the token; null removes it. */
    public static void setToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /** Records the token the server accepted. */
    public static void setVerifiedToken(Context context, String token) {
        prefs(context).edit().putString(KEY_VERIFIED_TOKEN, token).apply();
    }

    /** True when the saved token is the one the server last accepted. */
    public static boolean isInitializeDone(Context context) {
        String token = getToken(context);
        return !"".equals(token) && token.equals(prefs(context).getString(KEY_VERIFIED_TOKEN, null));
    }

    /** In test mode every request tells the server so (test=1). */
    public static void setTestEnable(Context context, boolean value) {
        prefs(context).edit().putBoolean(KEY_TEST, value).apply();
    }

    public static boolean isTestEnable(Context context) {
        return prefs(context).getBoolean(KEY_TEST, false);
    }
}
