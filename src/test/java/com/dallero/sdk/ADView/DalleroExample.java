/*
 * Drives a Dallero instance through its public calls against the AdServer and prints each outcome
 * to the given stream. The steps are the token checks, test mode, loading and showing a video ad
 * up to its end image, showing an image ad left with back, and a refused empty unit id. Every
 * listener answer is read through Game.Heard.next, which waits for it. At the end it waits for the
 * image unit's close and a Display event, then prints this run's requests to the
 * api.dallero.example host.
 */
package com.dallero.sdk.ADView;

import android.app.Activity;

import java.io.PrintStream;

import org.robolectric.android.controller.ActivityController;

import stub.AdServer;

/** The game's part for com.dallero.sdk (jobs 11-14), against the stand-in server; prints each result. */
public final class DalleroExample {
    private DalleroExample() {
    }

    public static void run(Activity activity, PrintStream out) throws Exception {
        AdServer.start();
        // The list size before any call marks where this run's requests begin, and the subList at
        // the end starts there.
        int first = AdServer.received.size();
        Game.Heard heard = new Game.Heard();
        Dallero dallero = Dallero.newInstance(activity);
        out.println("Dallero " + dallero.getDalleroVersion());

        dallero.verifyToken("not-a-token", heard);
        out.println("verifyToken(bad): " + heard.next() + "; isInitializeDone: " + dallero.isInitializeDone());
        dallero.setToken(Game.TOKEN);
        dallero.verifyToken(Game.TOKEN, heard);
        out.println("verifyToken(good): " + heard.next() + "; isInitializeDone: " + dallero.isInitializeDone());
        dallero.setTestEnable(true);
        out.println("setTestEnable(true): requests now carry test=1");

        dallero.loadAd("unit-video", heard);
        out.println("loadAd(unit-video): " + heard.next());
        ActivityController<ADView> screen = Game.show(dallero, "unit-video", heard);
        out.println("showAd(unit-video): ad screen open, video playing");
        Game.playToEnd(screen.get());
        android.view.View endImage = Game.find(screen.get().getWindow().getDecorView(), com.dallero.sdk.View.Image.WebLayout.class);
        out.println("video ended: end image " + (endImage.getVisibility() == android.view.View.VISIBLE ? "shown" : "hidden"));
        // Clicking the close button inside the end image is what produces the listener's next
        // answer.
        endImage.findViewById(android.R.id.closeButton).performClick();
        out.println("end image closed: " + heard.next());
        // The screen goes through pause, stop and destroy before the next ad is shown on a new
        // screen.
        screen.pause().stop().destroy();

        screen = Game.show(dallero, "unit-image", heard);
        out.println("showAd(unit-image): image shown");
        screen.get().onBackPressed();
        out.println("back: " + heard.next());
        screen.pause().stop().destroy();

        try {
            dallero.loadAd("", heard);
        } catch (IllegalArgumentException e) {
            out.println("loadAd(\"\") refused: " + e.getMessage());
        }

        // The close and event requests are waited for so that the printout below includes them.
        ir.pelravik.Stage.until(() -> String.valueOf(AdServer.received("/v1/close")).contains("unit-image")
                && String.valueOf(AdServer.received("/v1/event")).contains("Display"));
        out.println("the server received:");
        for (AdServer.Request request : AdServer.received.subList(first, AdServer.received.size())) {
            if (request.host.startsWith("api.dallero.example")) {
                out.println("  " + request);
            }
        }
    }
}
