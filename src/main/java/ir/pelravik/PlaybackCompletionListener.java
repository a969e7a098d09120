/*
 * Turns the end of audio playback into a result: failed after a player error, ok plus an install
 * report when music volume is above zero, and user cancel otherwise. Every path then removes the
 * layout and clears Config.playing.
 */
package ir.pelravik;

import android.media.AudioManager;
import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
	final AudioManager audioManager;
	final AudioAdManager manager;

	PlaybackCompletionListener(AudioAdManager manager, AudioManager audioManager) {
		this.manager = manager;
		this.audioManager = audioManager;
	}

	@Override
	public final void onCompletion(MediaPlayer mediaplayer) {
		if (manager.playbackError) {
			if (manager.resultListener != null) {
				manager.resultListener.onResult(Dgad.DGAD_RESULT_FAILED);
			}
		} else {
			// At zero music volume the result is user cancel and no report is posted.
			if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) > 0) {
				// Posted to the handler thread, which then starts its own network thread.
				manager.handler.post(manager.reportInstallTask);
				if (manager.resultListener != null) {
					manager.resultListener.onResult(Dgad.DGAD_RESULT_OK);
				}
			} else {
				if (manager.resultListener != null) {
					manager.resultListener.onResult(Dgad.DGAD_RESULT_USER_CANCEL);
				}
			}
		}
		AudioAdManager.removeLayout(manager);
		Config.playing = false;
	}
}
