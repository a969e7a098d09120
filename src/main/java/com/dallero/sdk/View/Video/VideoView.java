package com.dallero.sdk.View.Video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.RelativeLayout;

import com.dallero.sdk.ADView.ADView;
import com.dallero.sdk.View.helper.ViewHelper;
import com.dallero.sdk.common.AdDatabase;
import com.dallero.sdk.core.AdProcessor;
import com.dallero.sdk.data.model.AdObject;

/**
 * The video ad on the ad screen. setup lays the end image in hidden (ADView.initWebLayout), starts
 * the unit's video report row and plays the video; when it ends the row records it and the end
 * image fades in (ADView.initFullImagePanel(false, true)). With closeEnable a close button acts
 * as back (the exit dialog, when the unit enables it).
 */
public class VideoView extends RelativeLayout {
    /** States, numbered as android.widget.VideoView numbers its own (3 playing, 4 paused); 6 once the video ended. */
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    public static final int STATE_ENDED = 6;

    private final android.widget.VideoView player;
    private int state;

    public VideoView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        player = new android.widget.VideoView(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        addView(player, params);
    }

    public void setup(AdObject adObject, boolean closeEnable, final AdProcessor processor) {
        final ADView activity = (ADView) getContext();
        activity.initWebLayout();
        AdDatabase.getInstance(activity).getVideoReportTable().start(processor.getAdUnitId(), adObject.getAdId());
        ViewHelper.setLastPosition(activity, 0);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = STATE_ENDED;
                AdDatabase.getInstance(activity).getVideoReportTable().updateState(processor.getAdUnitId(), 1, 100);
                activity.initFullImagePanel(false, true);
            }
        });
        player.setVideoPath(adObject.getVideoFile());
        player.start();
        state = STATE_PLAYING;
        if (closeEnable) {
            ViewHelper.addCloseButton(this, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                }
            });
        }
    }

    /** Pauses the video and saves its position (ViewHelper) for resume and the report. */
    public void pause() {
        if (state == STATE_PLAYING) {
            player.pause();
            state = STATE_PAUSED;
        }
        ViewHelper.setLastPosition(getContext(), player.getCurrentPosition());
    }

    /** Plays a paused video on from the saved position. */
    public void resume() {
        if (state == STATE_PAUSED) {
            player.seekTo(Integer.parseInt(ViewHelper.getLastPosition(getContext())));
            player.start();
            state = STATE_PLAYING;
        }
    }

    public void release() {
        player.stopPlayback();
    }

    /** Below 6 until the video has ended. */
    public int getVideoState() {
        return state;
    }

    /** True once the ad screen is closing (closed during the video), so a stop then is no early stop. */
    public boolean isFinished() {
        return ((Activity) getContext()).isFinishing();
    }
}
