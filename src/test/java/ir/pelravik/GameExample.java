/*
 * Drives the SDK through one session the way a game would, and prints one report per job instead
 * of asserting. The jobs are a banner and its click, the full-screen ad, the app wall with a card
 * tap, the random popup, the video ad and a reload that serves a quiz, the audio ad played out and
 * then cancelled, and finally the com.dallero.sdk example. Each job makes a call and waits with
 * Stage.until for the events or views it needs. It then calls report, which clears Stage.events
 * and AdServer.received so each report shows only what its own job caused. The jobs share one
 * activity and SDK state, so their order matters.
 */
package ir.pelravik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.widget.Button;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilalia.dgadUnity.DgadUnityPlugin;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stub.AdServer;

/**
 * The example: the game's part, against the stand-in server. Not run by `mvn -B test`; run it with
 * `mvn -B test -Dtest=GameExample`. It prints what each job did.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private Activity activity;

    @Test
    public void play() throws Exception {
        // Stage.open resets the static Config and Dgad state, so it must run before any plugin
        // call.
        activity = Stage.open();
        // the device has an app installed that the server asks about
        Stage.install(activity, "com.example.oldgame", 1);

        DgadUnityPlugin.androidLog("the game starts");
        // get(0) takes the first log under the dgad tag and throws if androidLog wrote none there.
        report("androidLog", "logged " + ShadowLog.getLogsForTag("dgad").get(0).msg);
        DgadUnityPlugin.createBannerAds(activity, 0);
        // Visibility alone is not enough: the image drawable can arrive later, and usableAd is
        // read only after it.
        Stage.until(() -> banner() != null && banner().getVisibility() == View.VISIBLE
                && banner().controller.imageView.getDrawable() != null);
        AdItem ad = banner().controller.usableAd;
        report("Banner", "ad " + ad.id + " shown as " + (ad.type == 1 || ad.type == 3 ? "an image ad" : "a text ad: " + ad.title));

        banner().performClick();
        // Either outcome ends the wait, so a failed click still lets the session go on, and opened
        // then prints nothing.
        Stage.until(() -> Stage.events.contains("AdClick") || Stage.events.contains("AdFailed"));
        report("Banner click", "opened " + opened());

        DgadUnityPlugin.showFullAd(activity);
        LinearLayout full = popup();
        // Child 1 of the content is the ad image; the until's false result is printed rather than
        // failing the run.
        report("Full-screen ad", "dialog showing: " + ShadowDialog.getLatestDialog().isShowing()
                + ", ad image in: " + (full != null && Stage.until(() -> ((android.widget.ImageView) full.getChildAt(1)).getDrawable() != null)));
        full.getChildAt(1).performClick();
        Stage.until(() -> Stage.events.contains("AdClick"));
        report("Full-screen ad click", "opened " + opened());

        DgadUnityPlugin.showAppWall(activity);
        LinearLayout wall = popup();
        StringBuilder cards = new StringBuilder();
        // Card titles sit at id slot + 77, so the loop walks slots from 1 until an id has no view,
        // whatever the card count.
        for (int slot = 1; wall.findViewById(slot + 77) != null; slot++) {
            cards.append(slot == 1 ? "" : ", ").append(((TextView) wall.findViewById(slot + 77)).getText());
        }
        report("App wall", "cards: " + cards);
        wall.findViewById(2 + 55).performClick();
        // The status text is read right after the tap, before the looper runs, so it catches what
        // shows while the link is being opened.
        String status = ((TextView) wall.findViewById(2 + 66)).getText().toString();
        Stage.until(() -> Stage.events.contains("AdClick"));
        report("App wall card tap", "status \"" + status + "\", opened " + opened());

        DgadUnityPlugin.showRandomPopup(activity);
        LinearLayout random = popup();
        report("Random popup", "card: " + ((TextView) random.findViewById(1 + 77)).getText());
        // Child 0 of the popup content closes it, which the listener reports as AdCancel.
        random.getChildAt(0).performClick();
        Stage.until(() -> Stage.events.contains("AdCancel"));
        report("Random popup closed", "");

        List<Integer> results = new ArrayList<>();
        Dgad.showVideo(activity);
        // No ad is loaded yet, so the call only shows a progress dialog, and startedVideo waits
        // for the load.
        report("Video before it is ready", "waiting behind the progress dialog: " + ShadowDialog.getLatestDialog().isShowing());
        VideoActivity video = startedVideo();
        // Set after startedVideo because Dgad.videoLoader exists only once showVideo has run.
        Dgad.videoLoader.resultListener = results::add;
        QuizVideoController c = video.controller;
        // Robolectric's VideoView never prepares on its own, so its prepared listener gets a
        // MediaPlayer prepared on the session's file, which Stage.open gives 5 s.
        MediaPlayer media = new MediaPlayer();
        media.setDataSource(c.session.videoPath);
        media.prepare();
        shadowOf(c.player).getOnPreparedListener().onPrepared(media);
        // Seeking to 4000 of 5000 ms and running 1000 ms brings playback to its end before
        // completion is fired.
        c.player.seekTo(4000);
        Stage.run(1000);
        shadowOf(c.player).getOnCompletionListener().onCompletion(media);
        c.resultView.performClick();
        Stage.until(video::isFinishing);
        report("Video played to its end", "result " + names(results) + ", opened " + opened(video));

        Dgad.showVideo(activity);
        report("Video when ready", "started again: " + (startedVideo() != null));

        // needReload makes the next showVideo load again; the controller it opens here runs a
        // quiz.
        Dgad.videoLoader.needReload = true;
        Dgad.showVideo(activity);
        VideoActivity quiz = startedVideo();
        c = quiz.controller;
        ((Button) c.introLayout.getChildAt(1)).performClick();
        StringBuilder questions = new StringBuilder();
        // Always picks the first option and records each question, until the activity finishes or
        // the index passes the last question.
        while (!quiz.isFinishing() && c.questionIndex < c.quiz.questions.size()) {
            questions.append(c.questionView.getText()).append(" -> ").append(c.optionViews.get(0).getText()).append("; ");
            c.optionViews.get(0).performClick();
        }
        // After the last answer the feedback AlertDialog is the latest dialog; its message is kept
        // before the negative button sends the typed 5.
        AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
        String asked = String.valueOf(shadowOf(feedback).getMessage());
        c.feedbackInput.setText("5");
        feedback.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Stage.until(quiz::isFinishing);
        Stage.run(1000);
        report("Quiz answered", questions + "feedback asked \"" + asked + "\" and answered 5; result " + names(results));

        // Cleared so the audio results are not mixed with the video results already printed.
        results.clear();
        Dgad.showAudio(activity);
        Dgad.audioAdManager.resultListener = results::add;
        // 6000 ms of looper time covers the 5 s that every media file plays.
        Stage.until(() -> Config.playing);
        Stage.run(6000);
        report("Audio played to its end", "result " + names(results));
        Dgad.showAudio(activity);
        ((LinearLayout) Dgad.audioAdManager.progressView.getParent()).getChildAt(1).performClick();
        Stage.run(1000);
        report("Audio cancelled", "result " + names(results));

        System.out.println("== The com.dallero.sdk SDK:");
        com.dallero.sdk.ADView.DalleroExample.run(activity, System.out);
    }

    private static List<String> names(List<Integer> results) {
        List<String> names = new ArrayList<>();
        for (int result : results) {
            // Any code that is neither OK nor FAILED is printed as USER_CANCEL.
            names.add(result == Dgad.DGAD_RESULT_OK ? "OK" : result == Dgad.DGAD_RESULT_FAILED ? "FAILED" : "USER_CANCEL");
        }
        return names;
    }

    private AdView banner() {
        return Stage.banner(activity);
    }

    /** The popup's content, once its dialog shows: the banner's own AdShow can come first. */
    private LinearLayout popup() throws Exception {
        Dialog previous = ShadowDialog.getLatestDialog();
        // Waiting for a dialog other than the previous latest one keeps an earlier job's dialog
        // from being taken.
        Stage.until(() -> ShadowDialog.getLatestDialog() != previous);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (LinearLayout) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The VideoActivity that showVideo started, once the ad is there; an ad's opened link is passed over. */
    private VideoActivity startedVideo() throws Exception {
        Stage.until(() -> {
            // The loop runs inside the condition, so each looper step can also discard intents
            // whose request code is not VIDEO_REQUEST_CODE.
            while (shadowOf(activity).peekNextStartedActivityForResult() != null
                    && shadowOf(activity).peekNextStartedActivityForResult().requestCode != Dgad.VIDEO_REQUEST_CODE) {
                shadowOf(activity).getNextStartedActivityForResult();
            }
            return shadowOf(activity).peekNextStartedActivityForResult() != null;
        });
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric only records the start, so the activity is built from the recorded intent.
        return Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
    }

    private String opened() {
        return opened(activity);
    }

    private static String opened(Activity activity) {
        // getNextStartedActivity consumes the intent, so each call prints only a newly started
        // one, or nothing.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "nothing" : intent.getDataString() + (intent.getPackage() != null ? " in " + intent.getPackage() : "");
    }

    /** Prints the job's result, its listener events and what the server received since the last job. */
    private static void report(String job, String result) throws Exception {
        // Running the looper first lets the job's late callbacks and server requests land before
        // printing.
        Stage.run(1000);
        System.out.println("== " + job + ": " + result);
        System.out.println("   events: " + Stage.events);
        // The list is read and cleared under one lock, so no request added in between is dropped
        // unprinted.
        synchronized (AdServer.received) {
            for (AdServer.Request request : AdServer.received) {
                System.out.println("   server got: " + request);
            }
            AdServer.received.clear();
        }
        Stage.events.clear();
    }
}
