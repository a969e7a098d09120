package ir.pelravik;

import android.app.Activity;

class AutoShowListener implements OnVideoDownloadCompleteListener {
	final VideoAdLoader loader;
	final Activity activity;

	AutoShowListener(VideoAdLoader loader, Activity activity) {
		this.loader = loader;
		this.activity = activity;
	}

	@Override
	public void onResponse(boolean isReady) {
		new StringBuilder("onResponse : ").append(isReady)
				.append(", autoShow : ").append(loader.autoShow)
				.append(", reloadNes : ").append(loader.needReload);
		if (isReady && loader.autoShow) {
			Dgad.showVideo(activity);
		}

		loader.autoShow = false;
		loader.progressDialog.dismiss();

	}
}
