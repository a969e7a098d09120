/*
 * Tests the video ad flow from Dgad.showVideo through VideoActivity and its QuizVideoController.
 * It covers playback to the end and the link opened after it, the sound toggle and replay, the
 * exit prompt, errors and a lost network, an ad left out for an installed app, and an expired
 * video replaced by a quiz with questions and feedback. showVideo waits for the started activity,
 * builds it from the recorded intent and hooks results into Dgad.videoLoader.resultListener.
 * prepare starts playback by hand. The server's video_callback.php requests are read back by their
 * t field through events and viewReport.
 */
package ir.pelravik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import stub.AdServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private Activity activity;
    /**
     * JUnit makes a new instance for each test, so this list starts empty in every test.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Stage.open();
    }

    /** Calls showVideo and opens the VideoActivity it starts, once the ad has arrived. */
    private VideoActivity showVideo() throws Exception {
        Dgad.showVideo(activity);
        ShadowActivity shadow = shadowOf(activity);
        // Robolectric only records the start, so the activity is built below from the recorded
        // intent.
        assertTrue(Stage.until(() -> shadow.peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(Dgad.VIDEO_REQUEST_CODE, started.requestCode);
        // Set on each call because Stage.open nulls Dgad.videoLoader, and showVideo has only now
        // created it.
        Dgad.videoLoader.resultListener = results::add;
        return Robolectric.buildActivity(VideoActivity.class, started.intent).setup().get();
    }

    /** Expires the video ad, opens the quiz that the reload serves, and starts it past its intro. */
    private VideoActivity startQuiz() throws Exception {
        showVideo();
        // With expireTime 0 the first video counts as expired, so the second showVideo loads again
        // and gets the quiz.
        Dgad.videoLoader.videos.get(0).expireTime = 0;
        VideoActivity quiz = showVideo();
        ((android.widget.Button) quiz.controller.introLayout.getChildAt(1)).performClick();
        return quiz;
    }

    /**
     * Robolectric's VideoView never prepares on its own, so a real MediaPlayer prepared on the
     * session's file (5 s, from Stage.open) goes to its prepared listener, which starts playback.
     */
    private static MediaPlayer prepare(VideoActivity video) throws Exception {
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(video.controller.session.videoPath);
        media.prepare();
        shadowOf(video.controller.player).getOnPreparedListener().onPrepared(media);
        return media;
    }

    @Test
    public void videoPlaysToItsEndAndTheResultOpensTheLink() throws Exception {
        VideoActivity video = showVideo();
        QuizVideoController c = video.controller;
        // the ad list comes over TLS
        assertTrue(AdServer.received("video_receive.php").get(0).secure);
        // Before prepare the progress dialog is still the latest, and the result view stays
        // hidden.
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        assertEquals(View.GONE, c.resultView.getVisibility());
        prepare(video);
        ShadowVideoView player = shadowOf(c.player);
        assertTrue(c.player.isPlaying());
        // With 3000 of 5000 ms gone and 1000 ms run, the countdown reads 2 and the result view
        // already shows.
        c.player.seekTo(3000);
        Stage.run(1000);
        assertEquals("2", c.countdownView.getText().toString());
        assertEquals(View.VISIBLE, c.resultView.getVisibility());
        // Completion hides the player and shows the web view in its place.
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, c.webView.getVisibility());
        assertEquals(View.GONE, c.player.getVisibility());
        c.resultView.performClick();
        Stage.until(() -> video.isFinishing());
        Intent opened = shadowOf(video).getNextStartedActivity();
        assertEquals("http://adnetwork.example/grapesrush", opened.getDataString());
        // This link opens in the com.android.chrome package, unlike the app wall's link.
        assertEquals("com.android.chrome", opened.getPackage());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        assertEquals(List.of(Dgad.DGAD_RESULT_OK), results);
        // Callbacks arrive after the finish, so the test waits for t = 3; the first callback has t
        // = 1, and the view report's l is 3.
        assertTrue(Stage.until(() -> events().contains("3")));
        assertEquals("1", AdServer.received("video_callback.php").get(0).fields.get("t"));
        assertEquals("3", viewReport().fields.get("l"));
    }

    /** The event types the server got, in order. */
    private static String events() {
        // The t values are joined without a separator, so contains matches a one-digit type
        // anywhere in the order.
        StringBuilder types = new StringBuilder();
        for (AdServer.Request r : AdServer.received("video_callback.php")) {
            types.append(r.fields.get("t"));
        }
        return types.toString();
    }

    /**
     * The first callback with t = 2 or 5 is taken as the view report, 5 being the quiz's; null
     * means none was sent.
     */
    private static AdServer.Request viewReport() {
        for (AdServer.Request r : AdServer.received("video_callback.php")) {
            if ("2".equals(r.fields.get("t")) || "5".equals(r.fields.get("t"))) {
                return r;
            }
        }
        return null;
    }

    @Test
    public void soundToggleAndReplay() throws Exception {
        VideoActivity video = showVideo();
        QuizVideoController c = video.controller;
        prepare(video);
        // The first click sets the music stream to 0, and the second brings back a nonzero volume
        // held in c.volume.
        c.volumeIcon.performClick();
        assertEquals(0, c.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        c.volumeIcon.performClick();
        assertTrue(c.volume > 0);
        c.player.seekTo(4000);
        // After completion the same icon replays instead of toggling sound: playing again, player
        // visible, result hidden.
        shadowOf(c.player).getOnCompletionListener().onCompletion(null);
        assertFalse(c.player.isPlaying());
        // after the end the icon plays the video again
        c.volumeIcon.performClick();
        assertTrue(c.player.isPlaying());
        assertEquals(View.VISIBLE, c.player.getVisibility());
        assertEquals(View.GONE, c.resultView.getVisibility());
    }

    @Test
    public void leavingAsksFirstAndGivesUserCancel() throws Exception {
        VideoActivity video = showVideo();
        QuizVideoController c = video.controller;
        prepare(video);
        c.player.seekTo(2000);
        Stage.run(1000);
        // Back pauses and asks with videoLoader's exitMessage; negative resumes, and positive
        // finishes with USER_CANCEL.
        video.onBackPressed();
        android.app.AlertDialog prompt = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Dgad.videoLoader.exitMessage, shadowOf(prompt).getMessage().toString());
        assertFalse(c.player.isPlaying());
        prompt.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // The short run lets the resume take effect before isPlaying is checked.
        Stage.run(100);
        assertTrue(c.player.isPlaying());
        video.onBackPressed();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stage.until(video::isFinishing));
        assertEquals(Dgad.DGAD_RESULT_USER_CANCEL, shadowOf(video).getResultCode());
        assertEquals(List.of(Dgad.DGAD_RESULT_USER_CANCEL), results);
        assertTrue(Stage.until(() -> viewReport() != null));
        // Leaving after about 3 of 5 s still sends a view report, with l = 2 where full playback
        // gave 3.
        assertEquals("2", viewReport().fields.get("l"));
    }

    @Test
    public void interruptedOrOfflinePlaybackFailsWithoutAViewReport() throws Exception {
        VideoActivity video = showVideo();
        prepare(video);
        video.controller.player.seekTo(2000);
        Stage.run(1000);
        // An error mid-play makes the result view finish the activity with FAILED.
        shadowOf(video.controller.player).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        video.controller.resultView.performClick();
        assertTrue(Stage.until(video::isFinishing));
        assertEquals(Dgad.DGAD_RESULT_FAILED, shadowOf(video).getResultCode());

        // offline at the end
        VideoActivity again = Robolectric.buildActivity(VideoActivity.class).setup().get();
        prepare(again);
        again.controller.player.seekTo(4000);
        Stage.run(1000);
        // With no active network at completion, back ends with FAILED at once and no view report
        // is sent.
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(again.controller.player).getOnCompletionListener().onCompletion(null);
        again.onBackPressed();
        assertEquals(Dgad.DGAD_RESULT_FAILED, shadowOf(again).getResultCode());
        Stage.run(1000);
        assertEquals(null, viewReport());
        // One FAILED from each activity, in order.
        assertEquals(List.of(Dgad.DGAD_RESULT_FAILED, Dgad.DGAD_RESULT_FAILED), results);
    }

    @Test
    public void anAdForAnInstalledAppIsLeftOut() throws Exception {
        // With this package installed, the load closes its progress dialog with the loader not
        // ready, starts nothing and sends an install report.
        Stage.install(activity, "com.example.grapesrush", 1);
        Dgad.showVideo(activity);
        assertTrue(Stage.until(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertFalse(Dgad.videoLoader.ready);
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(Stage.until(() -> !AdServer.received("install_report.php").isEmpty()));
    }

    @Test
    public void anExpiredVideoIsReplacedByTheNextAdAQuiz() throws Exception {
        showVideo();
        Dgad.videoLoader.videos.get(0).expireTime = 0;
        VideoActivity quiz = showVideo();
        QuizVideoController c = quiz.controller;
        // A quiz controller starts with completed already true.
        assertTrue(c.completed);
        assertEquals("301", c.quiz.creativeId);
        // the intro, then the questions with their options and counter
        assertEquals("Three questions about grapes", ((android.widget.TextView) c.introLayout.getChildAt(0)).getText().toString());
        assertEquals(View.GONE, c.questionScroll.getVisibility());
        ((android.widget.Button) c.introLayout.getChildAt(1)).performClick();
        assertEquals(View.VISIBLE, c.questionScroll.getVisibility());
        assertEquals("Which colour can grapes be?", c.questionView.getText().toString());
        assertEquals(3, c.optionViews.size());
        // The counter text follows the question index: 1 before the first answer, 2 after it.
        assertEquals("1 از 2", c.counterView.getText().toString());
        // Option 2 here and option 0 next give r = 3|1, each chosen index plus one, joined by |.
        c.optionViews.get(2).performClick();
        assertEquals("Where do grapes grow?", c.questionView.getText().toString());
        assertEquals("2 از 2", c.counterView.getText().toString());
        assertEquals("On trees", c.optionViews.get(1).getText().toString());
        c.optionViews.get(0).performClick();
        // the answers are reported, then the feedback dialog asks the answer's "mob" question
        assertTrue(Stage.until(() -> viewReport() != null));
        assertEquals("3|1", viewReport().fields.get("r"));
        assertEquals("5", viewReport().fields.get("t"));
        android.app.AlertDialog feedback = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("How many stars would you give this quiz?", shadowOf(feedback).getMessage().toString());
        c.feedbackInput.setText("4");
        // The negative button sends the typed feedback, which arrives as field m of the last
        // callback.
        feedback.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Stage.until(quiz::isFinishing));
        assertEquals(Dgad.DGAD_RESULT_OK, shadowOf(quiz).getResultCode());
        assertEquals(List.of(Dgad.DGAD_RESULT_OK), results);
        // After finishing, callbacks with t = 8 and t = 4 are sent too.
        assertTrue(Stage.until(() -> events().contains("8")));
        assertTrue(events().contains("4"));
        AdServer.Request sent = AdServer.received("video_callback.php").get(AdServer.received("video_callback.php").size() - 1);
        assertEquals("4", sent.fields.get("m"));
    }

    @Test
    public void aQuizLeftBeforeItsLastAnswerGivesUserCancel() throws Exception {
        VideoActivity quiz = startQuiz();
        // Only one of two questions is answered before leaving, so the result is USER_CANCEL.
        quiz.controller.optionViews.get(0).performClick();
        quiz.onBackPressed();
        // yes to the exit prompt, then close the feedback dialog
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The short run lets the feedback dialog replace the exit prompt as the latest dialog.
        Stage.run(100);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Stage.until(quiz::isFinishing));
        assertEquals(Dgad.DGAD_RESULT_USER_CANCEL, shadowOf(quiz).getResultCode());
        assertEquals(List.of(Dgad.DGAD_RESULT_USER_CANCEL), results);
    }

    @Test
    public void aQuizAnsweredOfflineFailsWithoutAViewReport() throws Exception {
        VideoActivity quiz = startQuiz();
        quiz.controller.optionViews.get(0).performClick();
        // The network is removed before the last answer, so the quiz finishes with FAILED at once
        // and sends no view report.
        shadowOf((android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        quiz.controller.optionViews.get(0).performClick();
        assertEquals(Dgad.DGAD_RESULT_FAILED, shadowOf(quiz).getResultCode());
        Stage.run(1000);
        assertEquals(null, viewReport());
    }
}
