package ir.pelravik;

import android.app.Activity;

/**
 * Shows the audio or the video ad once it has loaded, if it was asked for before it was ready.
 */
class AutoShowListener implements OnAudioDownloadCompleteListener, OnVideoDownloadCompleteListener {
	final Activity activity;
	final AudioAdManager manager;
	final VideoAdLoader loader;

	AutoShowListener(AudioAdManager manager, Activity activity) {
		this.manager = manager;
		this.loader = null;
		this.activity = activity;
	}

	AutoShowListener(VideoAdLoader loader, Activity activity) {
		this.manager = null;
		this.loader = loader;
		this.activity = activity;
	}

	@Override
	public void onResponse(boolean loaded) {
		if (loader != null) {
			onVideoResponse(loaded);
			return;
		}
		if (loaded && manager.autoShow) {
			Dgad.showAudio(activity);
		}

		manager.autoShow = false;
	}

	private void onVideoResponse(boolean isReady) {
		if (isReady && loader.autoShow) {
			Dgad.showVideo(activity);
		}

		loader.autoShow = false;
		loader.progressDialog.dismiss();

	}
}
