package com.dallero.sdk.ADView;

import static ir.pelravik.Stage.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADUtils.AdLoadListener;
import com.dallero.sdk.ADView.ADUtils.VerifyTokenListener;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.AdServer;

/** The game's side for the Dallero tests and example: the stand-in server, an activity, waiting, the ad screen. */
final class Game {
    /** The token the stand-in server accepts (stubs/ads.json, "dallero"). */
    static final String TOKEN = "dallero-demo-token";

    private Game() {
    }

    /** What the game's listeners heard last, as text ("verified", "loaded unit", "adImageClosed {}", "error: ..."). */
    static final class Heard implements ADResultListener, AdLoadListener, VerifyTokenListener {
        volatile String what;

        public void onResult(ADResult result, String extras) { what = result + " " + extras; }
        public void onLoaded(String adUnitId) { what = "loaded " + adUnitId; }
        public void onVerified() { what = "verified"; }
        public void onError(String message) { what = "error: " + message; }

        /** Waits for the next answer and returns it. */
        String next() throws Exception {
            until(() -> what != null);
            String answer = what;
            what = null;
            return answer;
        }
    }

    /** Starts the stand-in server, forgets what it received, and opens the game's activity. */
    static Activity open() throws Exception {
        AdServer.start();
        AdServer.received.clear();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Calls showAd and opens the ad screen it starts (Robolectric only records the start; other starts are skipped). */
    static ActivityController<ADView> show(Dallero dallero, String adUnitId, ADResultListener listener) throws Exception {
        dallero.showAd(adUnitId, listener);
        Intent[] started = new Intent[1];
        if (!until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(ADView.class.getName()))) {
            throw new AssertionError("no ad screen started");
        }
        return Robolectric.buildActivity(ADView.class, started[0]).setup();
    }

    /** The first view of the type under root, or null. */
    static <T> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Plays the ad screen's video to its end (the shadow player's completion). */
    static void playToEnd(ADView screen) {
        shadowOf(find(screen.getWindow().getDecorView(), android.widget.VideoView.class)).getOnCompletionListener().onCompletion(null);
    }

    /** Waits until the server got a request to the path (under /v1/) and returns the latest one's fields. */
    static String received(String path) throws Exception {
        until(() -> !AdServer.received("/v1/" + path).isEmpty());
        java.util.List<AdServer.Request> found = AdServer.received("/v1/" + path);
        return found.isEmpty() ? null : found.get(found.size() - 1).fields.toString();
    }
}
