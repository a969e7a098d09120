package com.dallero.sdk.data.remote.request;

import android.content.Context;

import com.dallero.sdk.ADView.ADUtils.VerifyTokenListener;
import com.dallero.sdk.common.util.SdkSettings;
import com.dallero.sdk.common.util.SdkUtils;

import org.json.JSONObject;

/**
 * The game's token: saved, checked by the server, and sent with the close report.
 */
public final class TokenManager {

    private TokenManager() {
    }

    public static void saveToken(Context context, String token) {
        SdkSettings.setToken(context, token);
    }

    /**
     * Asks the server about the token in the background. A token it accepts is saved and marks
     * the SDK initialized; the listener hears the answer on the main thread.
     */
    public static void verifyToken(final Context context, final String token, final VerifyTokenListener listener) {
        SdkUtils.background(new Runnable() {
            @Override
            public void run() {
                String error;
                try {
                    JSONObject answer = SdkUtils.request(context, "token", "token", token);
                    error = answer.optBoolean("valid") ? null : answer.optString("error", "token refused");
                } catch (Exception e) {
                    error = e.toString();
                }
                if (error == null) {
                    saveToken(context, token);
                    SdkSettings.setVerifiedToken(context, token);
                }
                final String message = error;
                SdkUtils.onMain(new Runnable() {
                    @Override
                    public void run() {
                        if (message == null) {
                            listener.onVerified();
                        } else {
                            listener.onError(message);
                        }
                    }
                });
            }
        });
    }

    /** Tells the server that the ad screen of this ad unit was closed. */
    public static void reportAdClosed(Context context, String adUnitId) {
        SdkUtils.send(context, "close", "adUnitId", adUnitId);
    }
}
