package com.dallero.sdk.ADView.ADUtils;

/**
 * What a game hands to Dallero.loadAd: called on the main thread once the ad and its media are
 * saved on the device, or when loading failed.
 */
public interface AdLoadListener {

    void onLoaded(String adUnitId);

    void onError(String message);
}
