/*
 * Covers Dallero's main flows against the AdServer: verifying and saving a token, loading an ad
 * with its video and image media, playing a video to its end image and closing it, and showing an
 * image ad closed with back. Each test checks both what the listener heard, through
 * Game.Heard.next, and the latest request the server got on the matching /v1/ path.
 */
package com.dallero.sdk.ADView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.dallero.sdk.View.Image.WebLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 11-13 as a game does them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DalleroTest {
    private Dallero dallero;
    private final Game.Heard heard = new Game.Heard();

    @Before
    public void setUp() throws Exception {
        Activity activity = Game.open();
        dallero = Dallero.newInstance(activity);
    }

    @Test
    public void goodTokenIsVerifiedAndSaved() throws Exception {
        dallero.verifyToken(Game.TOKEN, heard);
        assertEquals("verified", heard.next());
        assertTrue(dallero.isInitializeDone());
        // Game.received waits for a /v1/token request and returns the fields of the latest one.
        assertTrue(Game.received("token").contains("token=" + Game.TOKEN));
    }

    @Test
    public void loadAdFetchesTheAdAndItsMedia() throws Exception {
        dallero.setToken(Game.TOKEN);
        dallero.loadAd("unit-video", heard);
        assertEquals("loaded unit-video", heard.next());
        assertTrue(Game.received("ad").contains("adUnitId=unit-video"));
        // Loading fetches each media file exactly once.
        assertEquals(1, stub.AdServer.received("/v1/media/video/dallero-ad.mp4").size());
        assertEquals(1, stub.AdServer.received("/v1/media/img/ad-teal.png").size());
    }

    @Test
    public void videoPlaysToItsEndImageWhichCloses() throws Exception {
        dallero.setToken(Game.TOKEN);
        ActivityController<ADView> screen = Game.show(dallero, "unit-video", heard);
        WebLayout image = Game.find(screen.get().getWindow().getDecorView(), WebLayout.class);
        // The end image is present but INVISIBLE while the video plays; playToEnd fires the
        // player's completion listener, which makes it VISIBLE.
        assertEquals(View.INVISIBLE, image.getVisibility());
        Game.playToEnd(screen.get());
        assertEquals(View.VISIBLE, image.getVisibility());
        image.findViewById(android.R.id.closeButton).performClick();
        // Closing after a full view yields adVideoClosedAfterFulView with the reward, and the
        // video report carries code 100.
        assertEquals("adVideoClosedAfterFulView {\"reward\":10}", heard.next());
        assertTrue(screen.get().isFinishing());
        assertTrue(Game.received("video-report").contains("state=1, code=100"));
        assertTrue(Game.received("close").contains("adUnitId=unit-video"));
    }

    @Test
    public void imageShowsAndClosesWithBack() throws Exception {
        dallero.setToken(Game.TOKEN);
        ActivityController<ADView> screen = Game.show(dallero, "unit-image", heard);
        WebLayout image = Game.find(screen.get().getWindow().getDecorView(), WebLayout.class);
        assertTrue(Game.find(image, android.widget.ImageView.class).getDrawable() != null);
        screen.get().onBackPressed();
        // Back on an image ad closes it with empty extras, and a Display event has already been
        // sent.
        assertEquals("adImageClosed {}", heard.next());
        assertTrue(Game.received("event").contains("event=Display"));
        assertTrue(Game.received("close").contains("adUnitId=unit-image"));
    }
}
