package com.dallero.sdk.ADView.ADUtils;

/**
 * What a game hands to Dallero.verifyToken: the server's answer about the token, on the main thread.
 */
public interface VerifyTokenListener {

    /** The server accepted the token; it is saved and the SDK is initialized. */
    void onVerified();

    /** The server refused the token, or could not be asked. */
    void onError(String message);
}
