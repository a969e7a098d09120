package com.dallero.sdk.ADView.ADUtils;

/**
 * What a game hands to Dallero.showAd: how the ad ended, on the main thread.
 */
public interface ADResultListener {

    /** How the ad screen was closed. */
    enum ADResult {
        /** A video ad closed before its end (from the exit dialog). */
        adVideoClosedOnView,
        /** An image ad closed. */
        adImageClosed,
        /** A video ad closed after it played to the end (from its end image). */
        adVideoClosedAfterFulView
    }

    /** The ad was shown and closed; extras are the ad's result extras as the server sent them. */
    void onResult(ADResult result, String extras);

    /** No ad could be shown. */
    void onError(String message);
}
