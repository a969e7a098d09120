/*
 * Tests Dgad's audio ad, which AudioAdManager plays over the activity, with each result added to a
 * list through the manager's resultListener. The helper play() calls Dgad.showAudio and waits for
 * Config.playing, so every test starts with sound running. The cases are a full run with its
 * countdown and video_callback.php events, the close image, a zero stream volume, a playback
 * error, and an expired cached item being fetched again.
 */
package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private Activity activity;
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Stage.open();
    }

    /** Calls showAudio and waits until the ad plays. */
    private AudioAdManager play() throws Exception {
        Dgad.showAudio(activity);
        // The result listener is replaced right after showAudio, so every result of this play
        // lands in results.
        Dgad.audioAdManager.resultListener = results::add;
        assertTrue(Stage.until(() -> Config.playing));
        return Dgad.audioAdManager;
    }

    private String events() {
        StringBuilder types = new StringBuilder();
        // Joins the t field of every video_callback.php request in arrival order, so "67" means
        // event 6 followed by event 7.
        for (AdServer.Request r : AdServer.received("video_callback.php")) {
            types.append(r.fields.get("t"));
        }
        return types.toString();
    }

    @Test
    public void audioPlaysOverTheActivityToItsEnd() throws Exception {
        AudioAdManager manager = play();
        assertTrue(manager.mediaPlayer.isPlaying());
        assertTrue(manager.layout.isShown());
        assertEquals(2, manager.audioItems.get(0).priority);
        Stage.run(2000);
        // ProgressView rounds up, so "3" means 2001 to 3000 ms are left after 2000 ms; by 5500 ms
        // the ad has ended with OK.
        assertEquals("3", manager.progressView.getText().toString());
        Stage.run(3500);
        assertEquals(List.of(Dgad.DGAD_RESULT_OK), results);
        assertFalse(Config.playing);
        assertNull(manager.layout.getParent());
        assertTrue(Stage.until(() -> events().startsWith("6") && events().endsWith("7")));
        assertEquals("401", AdServer.received("video_callback.php").get(0).fields.get("k"));
        // while it is cached and fresh, the next call plays it again without a request
        Dgad.showAudio(activity);
        assertTrue(Config.playing);
        assertEquals(1, AdServer.received("audio_receive.php").size());
    }

    @Test
    public void closeImageCancels() throws Exception {
        AudioAdManager manager = play();
        android.widget.LinearLayout bar = (android.widget.LinearLayout) manager.progressView.getParent();
        // The close image is the second child of the bar that holds the countdown.
        bar.getChildAt(1).performClick();
        assertEquals(List.of(Dgad.DGAD_RESULT_USER_CANCEL), results);
        assertFalse(Config.playing);
        assertFalse(manager.mediaPlayer.isPlaying());
    }

    @Test
    public void zeroVolumeEndsAsUserCancelWithoutReport() throws Exception {
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        play();
        Stage.run(5500);
        // With the stream at 0 the ad still ends by 5500 ms, but as USER_CANCEL; event 6 is sent
        // and event 7 never is, even a second later.
        assertEquals(List.of(Dgad.DGAD_RESULT_USER_CANCEL), results);
        Stage.run(1000);
        assertTrue(events().startsWith("6"));
        assertFalse(events().contains("7"));
    }

    @Test
    public void playbackErrorFails() throws Exception {
        AudioAdManager manager = play();
        shadowOf(manager.mediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(List.of(Dgad.DGAD_RESULT_FAILED), results);
        // the overlay goes and the next ad may play
        assertFalse(Config.playing);
        assertNull(manager.layout.getParent());
    }

    @Test
    public void expiredAudioIsLoadedAgain() throws Exception {
        AudioAdManager manager = play();
        Stage.run(5500);
        // An expiresAt of 0 makes the cached item stale, so the next showAudio sends a second
        // audio_receive.php request.
        manager.audioItems.get(0).expiresAt = 0;
        Dgad.showAudio(activity);
        assertTrue(Stage.until(() -> Config.playing));
        assertEquals(2, AdServer.received("audio_receive.php").size());
    }
}
