/*
 * Flags a player error on the manager; returning false makes MediaPlayer call the completion
 * listener, which then reports failure.
 */
package ir.pelravik;

import android.media.MediaPlayer;

final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {
	final AudioAdManager manager;

	PlaybackErrorListener(AudioAdManager manager) {
		this.manager = manager;
	}

	@Override
	public final boolean onError(MediaPlayer mediaplayer, int what, int extra) {
		manager.playbackError = true;
		return false;
	}
}
