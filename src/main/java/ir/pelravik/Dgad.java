package ir.pelravik;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;

/**
 * The SDK's public calls. The result codes are the ones the video and audio ads report, and the
 * video screen's activity result.
 */
public class Dgad {
    public static final int DGAD_RESULT_OK = Activity.RESULT_OK;
    public static final int DGAD_RESULT_USER_CANCEL = Activity.RESULT_CANCELED;
    public static final int DGAD_RESULT_FAILED = Activity.RESULT_FIRST_USER;

    /** The app wall's and the random popup's placements; the full-screen ad is placement 2. */
    static final int PLACEMENT_APP_WALL = 1;
    static final int PLACEMENT_RANDOM_POPUP = 3;
    /** The request code VideoActivity is started with; its result code is one of the above. */
    static final int VIDEO_REQUEST_CODE = 1;

    /** The one video loader and the one audio manager, made on the first call. */
    static VideoAdLoader videoLoader;
    static AudioAdManager audioAdManager;

    public static void showFullAd(Activity activity) {
        boolean portrait = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        new AdPopupManager(activity).show(activity, true, null, portrait, null, true);
    }

    public static void showAppWall(Activity activity) {
        new AdPopupManager(activity).showPlacement(activity, PLACEMENT_APP_WALL);
    }

    public static void showRandomPopup(Activity activity) {
        new AdPopupManager(activity).showPlacement(activity, PLACEMENT_RANDOM_POPUP);
    }

    /**
     * Shows the video (or quiz) ad when it is ready; otherwise waits for it behind the loader's
     * progress dialog and shows it when it arrives, unless the dialog is cancelled.
     */
    public static void showVideo(Activity activity) {
        if (videoLoader == null) {
            videoLoader = new VideoAdLoader(activity);
        }
        if (videoLoader.isReady()) {
            activity.startActivityForResult(new Intent(activity, VideoActivity.class), VIDEO_REQUEST_CODE);
            return;
        }
        videoLoader.autoShow = true;
        videoLoader.downloadListener = new AutoShowListener(videoLoader, activity);
        videoLoader.progressDialog.setOnCancelListener(new CancelAutoShowListener(videoLoader));
        videoLoader.progressDialog.show();
    }

    /**
     * Plays the audio ad over the activity with its countdown and close image when it is loaded;
     * otherwise plays it when it arrives. Does nothing while one is playing.
     */
    public static void showAudio(Activity activity) {
        if (Config.playing) {
            return;
        }
        if (audioAdManager == null) {
            audioAdManager = new AudioAdManager(activity);
        }
        AudioAdManager manager = audioAdManager;
        if (!manager.isAvailable()) {
            manager.autoShow = true;
            manager.downloadCompleteListener = new AutoShowListener(manager, activity);
            return;
        }
        manager.playbackError = false;
        manager.mediaPlayer = new MediaPlayer();
        try {
            manager.mediaPlayer.setDataSource(manager.cachePath);
            manager.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(manager,
                    (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)));
            manager.mediaPlayer.setOnErrorListener(new PlaybackErrorListener(manager));
            manager.mediaPlayer.prepare();
        } catch (IOException e) {
            if (manager.resultListener != null) {
                manager.resultListener.onResult(DGAD_RESULT_FAILED);
            }
            return;
        }
        manager.durationMs = manager.mediaPlayer.getDuration();

        manager.progressView = new ProgressView(activity);
        ImageView close = new ImageView(activity);
        close.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "auclbn")));
        close.setOnClickListener(new CancelClickListener(manager));
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.addView(manager.progressView);
        bar.addView(close);
        RelativeLayout.LayoutParams corner = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        corner.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        corner.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        manager.layout = new RelativeLayout(activity);
        manager.layout.addView(bar, corner);
        activity.addContentView(manager.layout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Config.playing = true;
        manager.mediaPlayer.start();
        manager.handler.post(manager.progressUpdater);
        manager.handler.post(manager.reportCallbackTask);
    }
}
