/*
 * Runs the full-screen video ad held by Dgad.videoLoader through a QuizVideoController, which
 * holds the session, its first video, the audio manager and a RelativeLayout root. In the new
 * format the controller is marked completed and builds its own views. Otherwise this screen stacks
 * the player, a hidden WebView, a hidden result image, the countdown, a close image and a sound
 * toggle, then loads the video and posts the start report. play() starts playback and posts the
 * timer and progress tasks, and it is called from onPrepared, from replay, from onResume and from
 * a cancelled exit dialog.
 */
package ir.pelravik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * The video ad's screen, for the ad that Dgad's loader has ready. It builds the views its
 * QuizVideoController drives: in the old format the video with its countdown, sound toggle, result
 * image, result screen and close image; in the new format the quiz. Back and the close image ask
 * before leaving. The controller sets the result code and tells the loader's listener.
 */
public class VideoActivity extends Activity {
    QuizVideoController controller;
    /** The volume the sound toggle turns back on. */
    private int soundVolume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The controller is also kept in a field, so onPause, onResume and the click handlers all
        // work on this same instance.
        final QuizVideoController c = controller = new QuizVideoController(this);
        c.session = Dgad.videoLoader;
        // Only the first entry of the session's video list is used, so that list must hold at
        // least one item.
        c.quiz = c.session.videos.get(0);
        c.appHolder = c.session.videoStore;
        c.audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        c.rootLayout = new RelativeLayout(this);
        setContentView(c.rootLayout);
        Config.quizRunning = true;

        // In the new format none of the player wiring below runs and player stays null, which is
        // why askToLeave and onPause check for null.
        if (c.session.newFormat) {
            c.completed = true;
            c.setupViews();
            return;
        }

        c.rootLayout.setBackgroundColor(Color.BLACK);
        c.player = new VideoPlayer(this);
        // Added first because RelativeLayout draws children in order, so every later view sits
        // over the video.
        c.rootLayout.addView(c.player, place(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        c.webView = new WebView(this);
        c.webView.setBackgroundColor(Color.WHITE);
        c.webView.setVisibility(View.GONE);
        c.rootLayout.addView(c.webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        c.resultView = new ImageView(this);
        // The result image is read from the session's imagePath file, and a tap on it goes to the
        // controller's ResultClickListener.
        c.resultView.setImageBitmap(BitmapFactory.decodeFile(c.session.imagePath));
        c.resultView.setVisibility(View.GONE);
        c.resultView.setOnClickListener(new QuizVideoController.ResultClickListener(c));
        c.rootLayout.addView(c.resultView, place(RelativeLayout.CENTER_IN_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        c.countdownView = new ProgressView(this);
        c.rootLayout.addView(c.countdownView, place(RelativeLayout.ALIGN_PARENT_LEFT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ImageView closeIcon = new ImageView(this);
        // The close image is read from the file DeviceUtils resolves for the "clbn" name, and a
        // tap on it asks before leaving, as back does.
        closeIcon.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(this, "clbn")));
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askToLeave();
            }
        });
        c.rootLayout.addView(closeIcon, place(RelativeLayout.ALIGN_PARENT_RIGHT, ViewGroup.LayoutParams.WRAP_CONTENT));

        c.volumeIcon = new ImageView(this);
        c.volumeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeIcon();
            }
        });
        // Left plus bottom rules put the sound toggle in the lower left corner, below the
        // countdown at the top left.
        RelativeLayout.LayoutParams bottom = place(RelativeLayout.ALIGN_PARENT_LEFT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bottom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        c.rootLayout.addView(c.volumeIcon, bottom);
        c.updateVolumeIcon();

        final QuizVideoController.CompletionListener completion = new QuizVideoController.CompletionListener(c);
        c.player.setOnCompletionListener(completion);
        // A playback error ends the video as interrupted.
        c.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // interrupted is set before the shared completion listener runs, so it can tell an
                // error from a normal end. Returning true marks the error as handled, so
                // MediaPlayer does not also call the completion listener.
                c.interrupted = true;
                completion.onCompletion(mp);
                return true;
            }
        });
        c.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                c.durationMs = mp.getDuration();
                // Integer division drops the fraction, so a 15500 ms video gives 15 seconds.
                c.durationSeconds = c.durationMs / 1000;
                play();
            }
        });
        c.promptPending = true;
        c.player.setVideoPath(c.session.videoPath);
        // The start report is posted now, without waiting for the video to be prepared.
        c.handler.post(c.startReportTask);
    }

    /**
     * Builds params whose width and height are both size, with one alignment rule; callers may add
     * further rules, as the sound toggle does.
     */
    private static RelativeLayout.LayoutParams place(int rule, int size) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(rule);
        return params;
    }

    /** Starts the video and the countdown, which stop by themselves when it pauses. */
    private void play() {
        controller.player.start();
        // Every start or restart of playback goes through here, so both tasks are posted again
        // each time.
        controller.handler.post(controller.timerTask);
        controller.handler.post(controller.progressTask);
    }

    /** Turns the sound off or back on; after the end, plays the video again. */
    private void onVolumeIcon() {
        QuizVideoController c = controller;
        // Once the video has ended, the toggle acts as replay: it hides the result views, shows
        // the player and countdown again, and restarts from position 0.
        if (c.ended) {
            c.ended = false;
            c.resultView.setVisibility(View.GONE);
            c.webView.setVisibility(View.GONE);
            c.player.setVisibility(View.VISIBLE);
            c.countdownView.setVisibility(View.VISIBLE);
            c.player.seekTo(0);
            play();
        } else if (c.volume == 0) {
            // Turning the sound on restores the volume saved when it was muted, or else half the
            // stream maximum; a maximum of 15 gives 7.
            int volume = soundVolume > 0 ? soundVolume : c.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
            c.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        } else {
            // The current volume is saved before muting, so the next tap brings it back.
            soundVolume = c.volume;
            c.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }
        // Runs after all three branches, so the icon always matches the new state.
        c.updateVolumeIcon();
    }

    @Override
    public void onBackPressed() {
        askToLeave();
    }

    /** Leaves at once after the end or when the loader skips the prompt; else asks first. */
    private void askToLeave() {
        final QuizVideoController c = controller;
        // There is no prompt when the loader says to skip it or once the video has ended.
        if (c.session.skipExitPrompt || c.ended) {
            c.finishQuiz();
            return;
        }
        // Records whether the video was playing, so a cancelled dialog restarts only a video it
        // paused itself.
        final boolean playing = c.player != null && c.player.isPlaying();
        if (playing) {
            c.player.pause();
        }
        new AlertDialog.Builder(this)
                .setMessage(c.session.exitMessage)
                .setPositiveButton("بله", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        c.finishQuiz();
                    }
                })
                .setNegativeButton("خیر", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses cancel() rather than dismiss() so the cancel listener below runs
                        // and restarts playback; back on the dialog reaches that listener too.
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (playing) {
                            play();
                        }
                    }
                })
                .show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        QuizVideoController c = controller;
        // Only a playing video has its position saved and is marked stopped, so a video already
        // paused by the exit dialog stays paused after onResume.
        if (c.player != null && c.player.isPlaying()) {
            c.savedPosition = c.player.getCurrentPosition();
            c.player.pause();
            c.stopped = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        QuizVideoController c = controller;
        if (c.stopped) {
            c.stopped = false;
            // Seeks back to the saved position before play() starts the video and posts the tasks
            // again.
            c.player.seekTo(c.savedPosition);
            play();
        }
    }
}
