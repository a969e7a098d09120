/*
 * Stops playback when the cancel view is clicked, removes the ad layout, reports a user-cancel
 * result and clears the global playing flag.
 */
package ir.pelravik;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final AudioAdManager manager;

	CancelClickListener(AudioAdManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onClick(View view) {
		manager.mediaPlayer.stop();
		AudioAdManager.removeLayout(manager);
		if (manager.resultListener != null) {
			manager.resultListener.onResult(Dgad.DGAD_RESULT_USER_CANCEL);
		}
		Config.playing = false;
	}
}
