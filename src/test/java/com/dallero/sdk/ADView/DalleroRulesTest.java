/*
 * Checks the rules that Dallero's flows rest on: the IllegalArgumentException message each entry
 * point throws, and what back does during a video with and without an exit dialog. It also checks
 * how the unit's video_reports row in AdDatabase changes across pause, stop, resume, rotation and
 * recreation. Each test opens a new activity through Game.open, which also clears the server's
 * received list.
 */
package com.dallero.sdk.ADView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;

import com.dallero.sdk.View.ExitDialog;
import com.dallero.sdk.common.AdDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rules the jobs rest on: the argument checks, back during a video, the video report row. */
@RunWith(RobolectricTestRunner.class)
public class DalleroRulesTest {
    private Activity activity;
    private Dallero dallero;
    private final Game.Heard heard = new Game.Heard();

    @Before
    public void setUp() throws Exception {
        activity = Game.open();
        dallero = Dallero.newInstance(activity);
    }

    /**
     * Returns the message of the IllegalArgumentException the call must throw; no throw, or
     * another exception type, fails the test.
     */
    private static String message(org.junit.function.ThrowingRunnable call) {
        return assertThrows(IllegalArgumentException.class, call).getMessage();
    }

    @Test
    public void argumentChecksThrowInOrder() {
        assertEquals("activity must not null", message(() -> Dallero.newInstance(null)));
        assertTrue(message(() -> dallero.loadAd("", heard)).startsWith("adUnitId must not null"));
        assertTrue(message(() -> dallero.showAd("unit-video", null)).startsWith("Listener must not null"));
        // No token has been set in this test, so showAd with a valid unit and listener fails on
        // the token check.
        assertTrue(message(() -> dallero.showAd("unit-video", heard)).startsWith("token not set"));
        assertTrue(message(() -> dallero.verifyToken("", heard)).startsWith("wrong token passed"));
        // The empty token is checked against the whole message, while the earlier calls are
        // checked only by prefix.
        assertEquals("token must not null.", message(() -> dallero.setToken("")));
    }

    @Test
    public void backDuringVideoAsksAndExitCloses() throws Exception {
        dallero.setToken(Game.TOKEN);
        ActivityController<ADView> screen = Game.show(dallero, "unit-video", heard);
        screen.get().onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ExitDialog && dialog.isShowing());
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals("adVideoClosedOnView {\"reward\":10}", heard.next());
        assertTrue(screen.get().isFinishing());
        // Leaving early still reports the reward, and the video report carries code 400, where a
        // full view gives 100 in DalleroTest.
        assertTrue(Game.received("video-report").contains("state=1, code=400"));
        assertTrue(Game.received("close").contains("adUnitId=unit-video"));
    }

    @Test
    public void backDuringVideoWithoutExitDialogIsIgnored() throws Exception {
        dallero.setToken(Game.TOKEN);
        // For this unit, back during the video opens no dialog, the screen does not finish and the
        // listener hears nothing.
        ActivityController<ADView> screen = Game.show(dallero, "unit-video-locked", heard);
        screen.get().onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(screen.get().isFinishing());
        assertNull(heard.what);
    }

    private String reportRow() {
        try (Cursor row = AdDatabase.getInstance(activity).getReadableDatabase()
                .rawQuery("SELECT state, code, position FROM video_reports WHERE unit = ?", new String[]{"unit-video"})) {
            return row.moveToFirst() ? row.getInt(0) + " " + row.getInt(1) + " " + row.getInt(2) : null;
        }
    }

    @Test
    public void pauseSavesPositionStopReportsAndResumeReopensTheRow() throws Exception {
        dallero.setToken(Game.TOKEN);
        ActivityController<ADView> screen = Game.show(dallero, "unit-video", heard);
        // Seeking to 1500 ms sets the position the pause below must save.
        Game.find(screen.get().getWindow().getDecorView(), android.widget.VideoView.class).seekTo(1500);
        screen.pause();
        // Pause writes state 0, code 0 and the position; stop turns the row into state 1, code 200
        // and sends it; restart and resume set it back to state 0.
        assertEquals("0 0 1500", reportRow());
        screen.stop();
        assertEquals("1 200 1500", reportRow());
        assertTrue(Game.received("video-report").contains("state=1, code=200, position=1500"));
        screen.restart().resume();
        assertEquals("0 0 1500", reportRow());
    }

    @Test
    public void aRotationSkipsOnlyThePauseAfterIt() throws Exception {
        dallero.setToken(Game.TOKEN);
        ActivityController<ADView> screen = Game.show(dallero, "unit-video", heard);
        android.content.res.Configuration turned = new android.content.res.Configuration(screen.get().getResources().getConfiguration());
        turned.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        // The pause and resume right after the rotation are the ones expected to be skipped; the
        // next pause, after the seek, must still save 1500.
        screen.pause().resume();
        Game.find(screen.get().getWindow().getDecorView(), android.widget.VideoView.class).seekTo(1500);
        screen.pause();
        assertEquals("0 0 1500", reportRow());
    }

    @Test
    public void aRecreatedScreenShowsItsVideoOnce() throws Exception {
        dallero.setToken(Game.TOKEN);
        ActivityController<ADView> screen = Game.show(dallero, "unit-video", heard);
        screen.recreate();
        android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        // After recreate the root still has exactly two children with the video view second, so
        // the video was not added twice.
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(1) instanceof com.dallero.sdk.View.Video.VideoView);
    }
}
