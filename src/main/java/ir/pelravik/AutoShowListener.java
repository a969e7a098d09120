package ir.pelravik;

import android.app.Activity;

class AutoShowListener implements OnAudioDownloadCompleteListener {
	final Activity activity;
	final AudioAdManager manager;

	AutoShowListener(AudioAdManager manager, Activity activity) {
		this.manager = manager;
		this.activity = activity;
	}

	@Override
	public void onResponse(boolean loaded) {
		new StringBuilder("onResponse : ").append(loaded).append(", autoShow : ").append(manager.autoShow).append(", reloadNes : ").append(manager.reloading);
		if (loaded && manager.autoShow) {
			Dgad.showAudio(activity);
		}

		manager.autoShow = false;
	}
}
