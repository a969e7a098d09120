package com.dallero.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADUtils.AdLoadListener;
import com.dallero.sdk.ADView.ADView;
import com.dallero.sdk.View.Image.WebLayout;
import com.dallero.sdk.common.AdDatabase;
import com.dallero.sdk.common.util.SdkUtils;
import com.dallero.sdk.data.model.AdObject;

import org.json.JSONObject;

/**
 * Loads ad units' ads from the server (with the saved token), caches their media and keeps them in
 * AdDatabase; shows one in ADView and hands its result to the game's listener. One instance per
 * application.
 */
public class AdProcessor {
    private static AdProcessor instance;
    private final Context context;
    private String adUnitId;
    private AdUnit adUnit;
    private ADResultListener resultListener;
    private WebLayout webLayout;
    private boolean adShowing;

    /** An ad unit's settings, as the server sent them with its ad. */
    public static class AdUnit {
        private final JSONObject data;

        AdUnit(JSONObject data) {
            this.data = data;
        }

        /** Back during the video opens the exit dialog. */
        public boolean isExitDialogEnabled() {
            return data.optBoolean("exitDialog");
        }

        @Override
        public String toString() {
            return data.toString();
        }
    }

    private AdProcessor(Context context) {
        this.context = context;
    }

    public static synchronized AdProcessor getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new AdProcessor(application);
        }
        return instance;
    }

    /** Loads the unit's ad in the background; the listener hears on the main thread. */
    public void loadAd(final String adUnitId, final AdLoadListener listener) {
        SdkUtils.background(new Runnable() {
            @Override
            public void run() {
                try {
                    fetch(adUnitId);
                    SdkUtils.onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoaded(adUnitId);
                        }
                    });
                } catch (final Exception e) {
                    DalleroLog.log("loadAd " + adUnitId + ": " + e, Log.WARN);
                    SdkUtils.onMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the unit's loaded ad that was not shown yet (with replay, the last one even if shown),
     * loading one first when there is none. The listener hears how it ended.
     */
    public void showAd(final String adUnitId, final boolean replay, final ADResultListener listener) {
        if (adShowing) {
            listener.onError("an ad is already showing");
            return;
        }
        adShowing = true;
        SdkUtils.background(new Runnable() {
            @Override
            public void run() {
                try {
                    String saved = AdDatabase.getInstance(context).getAdTable().find(adUnitId, replay);
                    final JSONObject answer = saved != null ? new JSONObject(saved) : fetch(adUnitId);
                    SdkUtils.onMain(new Runnable() {
                        @Override
                        public void run() {
                            start(adUnitId, answer, listener);
                        }
                    });
                } catch (final Exception e) {
                    DalleroLog.log("showAd " + adUnitId + ": " + e, Log.WARN);
                    SdkUtils.onMain(new Runnable() {
                        @Override
                        public void run() {
                            adShowing = false;
                            listener.onError(e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /** Asks the server for the unit's ad, downloads its media and saves it. Blocking. */
    private JSONObject fetch(String adUnitId) throws Exception {
        JSONObject answer = SdkUtils.request(context, "ad", "adUnitId", adUnitId);
        if (answer.has("error")) {
            throw new Exception(answer.getString("error"));
        }
        JSONObject ad = answer.getJSONObject("ad");
        for (String media : new String[]{"video", "image"}) {
            if (ad.has(media)) {
                ad.put(media + "File", SdkUtils.download(context, ad.getString(media)).getPath());
            }
        }
        AdDatabase.getInstance(context).getAdTable().save(adUnitId, ad.getString("adId"), answer.toString());
        return answer;
    }

    private void start(String adUnitId, JSONObject answer, ADResultListener listener) {
        this.adUnitId = adUnitId;
        adUnit = new AdUnit(answer.optJSONObject("unit"));
        resultListener = listener;
        webLayout = null;
        Bundle bundle = new Bundle();
        bundle.putParcelable("KEY_AD_OBJECT", new AdObject(answer.optJSONObject("ad")));
        bundle.putBoolean("closeEnable", adUnit.data.optBoolean("closeEnable"));
        context.startActivity(new Intent(context, ADView.class).putExtra("bundle", bundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public AdUnit getAdUnit() {
        return adUnit;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** The image layout of the ad being shown, once one is made; ADView reuses it. */
    public WebLayout getWebLayout() {
        return webLayout;
    }

    public void setWebLayout(WebLayout webLayout) {
        this.webLayout = webLayout;
    }

    /** Hands the result to the game's listener; a video's result also sends its video report. */
    public void notifyResult(ADResultListener.ADResult result, String extras) {
        if (result != ADResultListener.ADResult.adImageClosed) {
            AdDatabase.getInstance(context).getVideoReportTable().submitReport(getAdUnitId());
        }
        if (resultListener != null) {
            resultListener.onResult(result, extras);
        }
    }

    public void setAdShowing(boolean adShowing) {
        this.adShowing = adShowing;
    }
}
