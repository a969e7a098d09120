/*
 * Loads a list of audio ads from the server on a background thread, filters it against the
 * device's installed packages, caches the first remaining item's audio file and tells registered
 * listeners whether loading worked. loadAudioList fills audioItems, then processAudioList drops
 * items left at state 0, reports installed packages when the server asked for it, and either
 * reuses the cached file or downloads it, ending in onLoadSuccess or onLoadFailure. isAvailable is
 * the polling entry point: it is true only for a loaded, unexpired first item, and otherwise
 * starts a fresh load when none is running. Listener callbacks are posted through handler, so they
 * run on the thread that built the manager.
 */
package ir.pelravik;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

final class AudioAdManager {
	/**
	 * Bound to the Looper of the thread that constructs the manager; every listener callback and
	 * progress tick is posted through it.
	 */
	Handler handler = new Handler();
	/**
	 * Ads from the last response in server order; after processAudioList only items marked state 1
	 * remain, and index 0 is the one cached, checked for expiry and reported.
	 */
	ArrayList<AdItem> audioItems = new ArrayList<>();
	boolean shouldReport;
	/**
	 * Set by PlaybackErrorListener; the completion listener then reports a failed result instead
	 * of success.
	 */
	boolean playbackError;
	RequestParams params;
	Activity activity;
	MediaPlayer mediaPlayer;
	RelativeLayout layout;
	HttpCache httpRequest;
	ProgressView progressView;
	int durationMs;
	/**
	 * True when the last response had a "dp" key; removeLayout then leaves the layout attached.
	 */
	boolean displayPending;
	/**
	 * Reset to 0 for each response and used as the running position given to each parsed item.
	 */
	int nextIndex = 1;
	/**
	 * Absolute path of the first item's audio file in the cache dir's .v folder, named by the MD5
	 * hex of its URL.
	 */
	String cachePath = "";
	/**
	 * When set and a load succeeds, AutoShowListener shows the audio ad; that listener clears it
	 * after any load result.
	 */
	boolean autoShow;
	boolean loaded;
	boolean reloading = false;
	/**
	 * True from loadAudioList until onLoadSuccess or onLoadFailure; it keeps isAvailable from
	 * starting a second load.
	 */
	boolean loading;
	OnAvailableAudioListener availableListener;
	OnAudioDownloadCompleteListener downloadCompleteListener;
	OnAudioDownloadCompleteListener secondDownloadListener;
	OnAudioResultListener resultListener;

	/**
	 * Shows remaining time as durationMs minus the current position, e.g. 30000 - 12000 = 18000 ms
	 * left, and reposts itself every 50 ms only while the player is playing, so it must first be
	 * posted after playback starts.
	 */
	Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			progressView.setProgress(durationMs - mediaPlayer.getCurrentPosition());
			if (mediaPlayer.isPlaying()) {
				handler.postDelayed(this, 50L);
			}
		}
	};

	/**
	 * Sends the first item's id from a new thread; any failure, including an empty list, is
	 * swallowed.
	 */
	Runnable reportCallbackTask = new Runnable() {
		@Override
		public final void run() {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					try {
						// Its own request: the shared one is the load's and the install reports'.
						HttpCache httpRequest = new HttpCache();
						httpRequest.url = "https://api.audioads.example/v3/video_callback.php";
						AdItem item = AudioAdManager.this.audioItems.get(0);
						List<NameValuePair> list = new ArrayList<>();
						list.add(new BasicNameValuePair("k", item.id));
						list.add(new BasicNameValuePair("t", "6"));
						httpRequest.params = list;
						httpRequest.useCache = false;
						httpRequest.setConnectionTimeout(10000).setSocketTimeout(10000).prefetch();
					} catch (Exception e) {
					}
				}
			}).start();
		}
	};

	/**
	 * Like reportCallbackTask but also sends Config.targetId and the host package name;
	 * PlaybackCompletionListener posts it after playback that ended with volume up.
	 */
	Runnable reportInstallTask = new Runnable() {
		@Override
		public final void run() {
			new Thread(new Runnable() {
				@Override
				public final void run() {
					try {
						// Its own request: the shared one is the load's and the install reports'.
						HttpCache httpRequest = new HttpCache();
						httpRequest.url = "https://api.audioads.example/v3/video_callback.php";
						AdItem item = AudioAdManager.this.audioItems.get(0);
						List<NameValuePair> list = new ArrayList<>();
						list.add(new BasicNameValuePair("to", Config.targetId));
						list.add(new BasicNameValuePair("k", item.id));
						list.add(new BasicNameValuePair("p", params.context.getPackageName()));
						list.add(new BasicNameValuePair("t", "7"));
						httpRequest.params = list;
						httpRequest.useCache = false;
						httpRequest.setConnectionTimeout(10000).setSocketTimeout(10000).prefetch();
					} catch (Exception e) {
					}
				}
			}).start();
		}
	};

	/**
	 * A null layout or parent throws and is ignored, so calling this twice is harmless.
	 */
	static void removeLayout(AudioAdManager manager) {
		try {
			if (!manager.displayPending) {
				((ViewGroup) manager.layout.getParent()).removeView(manager.layout);
			}
		} catch (Exception ignored) {
		}
	}

	/**
	 * Runs on the loader thread after parsing. An item with no package and version lists is kept;
	 * otherwise DeviceUtils.checkPackages decides: "0" keeps it, a result starting "-2" adds the
	 * text after its first "@" to the install list, and anything else leaves state 0 so the item
	 * is dropped.
	 */
	static void processAudioList(final AudioAdManager manager) {
		String[] packages;
		String[] version;
		ArrayList<String> installed = new ArrayList<>();
		String status;

		for (int i = 0; i < manager.audioItems.size(); ++i) {
			if (manager.audioItems.get(i).packageList == null && manager.audioItems.get(i).versionList == null) {
				manager.audioItems.get(i).state = 1;
			} else {
				// Both lists are "@"-separated and handed to checkPackages side by side.
				packages = manager.audioItems.get(i).packageList.split("@");
				version = manager.audioItems.get(i).versionList.split("@");
				status = DeviceUtils.checkPackages(manager.activity, packages, version);

				if (status.equals("0")) {
					manager.audioItems.get(i).state = 1;
				} else if (status.startsWith("-2")) {
					try {
						// A "-2" result without an "@" part throws here and is skipped.
						installed.add(status.split("@")[1]);
					} catch (Exception ignored) {
					}
				}
			}
		}
		// Duplicates are removed through a HashSet, which also drops the original order, e.g. [a,
		// b, a] becomes two names.
		HashSet<String> unique = new HashSet<>();
		unique.addAll(installed);
		installed.clear();
		installed.addAll(unique);
		// Sent only if the last response had "r" set to 1; the names go out as a JSON array
		// string.
		if (manager.shouldReport && installed.size() > 0) {
			JSONArray jArray = new JSONArray(installed);
			manager.params.reportInstall(manager.httpRequest, manager.params, jArray.toString());
		}

		ArrayList<AdItem> itemsToDelete = new ArrayList<>();
		for (AdItem item : manager.audioItems) {
			if (item.state == 0) {
				itemsToDelete.add(item);
			}
		}
		// Removed after the loop so the list isn't changed while it is being iterated.
		manager.audioItems.removeAll(itemsToDelete);
		if (manager.audioItems.size() > 0) {
			if (manager.availableListener != null) {
				manager.handler.post(new AudioAvailableNotifier(manager));
			}

			// Only the first item's audio is cached; later items stay in the list with no file.
			AdItem firstAd = manager.audioItems.get(0);
			final String filename = DeviceUtils.md5Hex(firstAd.url);
			manager.cachePath = manager.activity.getCacheDir().getAbsolutePath() + "/.v/" + filename;
			String url = firstAd.url;
			File file = new File(manager.cachePath);
			Downloader d;
			// Written in seconds under the same MD5 name when a download completes; 0 means it was
			// never stored.
			long creationTime = DeviceUtils.getPreferences(manager.activity).getLong(filename, 0);
			// Cached audio older than a week (or without a timestamp) is downloaded again.
			if (Math.abs((System.currentTimeMillis() / 1000) - creationTime) > 604800 || creationTime == 0) {
				file.delete();
			}
			// An empty file counts as missing and is replaced.
			if (!file.exists() || file.length() == 0) {
				file.delete();
				d = new Downloader();
				d.url = url;
				d.path = manager.cachePath;
				d.handler = manager.handler;
				d.callback = new Downloader.DownloadCallback() {
					@Override
					public final void onProgressUpdate(String filePath, int percent) {
					}

					// Deletes whatever was written so the next load downloads afresh instead of
					// reusing it, then reports failure.
					@Override
					public final void onError(String filePath) {
						(new File(filePath)).delete();
						manager.onLoadFailure();
					}

					@Override
					public final void onComplete() {
						// Stored in seconds, matching the age check above.
						DeviceUtils.getPreferences(manager.activity).edit().putLong(filename, System.currentTimeMillis() / 1000L).apply();
						manager.onLoadSuccess();
					}
				};
				d.executeDownload();
			} else {
				// A fresh cached file skips the network and succeeds at once, still on the loader
				// thread.
				manager.onLoadSuccess();
			}
			DeviceUtils.ensureImageCached(manager.activity, DeviceUtils.getPreferences(manager.activity), manager.handler, "audioClose", "auclbn");
		} else {
			// No item survived filtering, so listeners receive false.
			manager.onLoadFailure();
		}
	}

	/**
	 * Without an app token in the manifest nothing is initialized and no load starts, leaving
	 * activity, params and httpRequest null.
	 */
	AudioAdManager(Activity activity) {
		if (DeviceUtils.getAppToken(activity).equals("")) {
			Log.e("AdSdk", "Please put token key into manifest");
		} else {
			init(activity);
		}
	}

	/**
	 * Same as the one-argument constructor, but first stores groupId in Config.targetId, which
	 * reportInstallTask sends.
	 */
	AudioAdManager(Activity activity, String groupId) {
		Config.targetId = groupId;
		if (DeviceUtils.getAppToken(activity).equals("")) {
			Log.e("AdSdk", "Please put token key into manifest");
		} else {
			init(activity);
		}
	}

	/**
	 * Otherwise an expired first item or an empty list marks a reload, and if no load is running
	 * the list is cleared and a new load starts; this call still returns false, so callers must
	 * ask again later.
	 */
	final boolean isAvailable() {
		if (loaded && audioItems.size() > 0 && audioItems.get(0).expiresAt > System.currentTimeMillis() / 1000L && !reloading) {
			return true;
		} else {
			try {
				if (audioItems.size() > 0 && audioItems.get(0).expiresAt <= System.currentTimeMillis() / 1000L) {
					reloading = true;
				} else if (audioItems.size() == 0) {
					reloading = true;
				}
			} catch (Exception e) {
			}
			if (reloading && !loading) {
				reloading = false;
				audioItems.clear();
				loadAudioList();
			}
			return false;
		}
	}

	/**
	 * The .v and .img cache folders are created before the first load, since downloads write into
	 * them.
	 */
	private void init(Activity activity) {
		this.activity = activity;
		params = new RequestParams(activity);
		(new File(activity.getCacheDir().getAbsolutePath() + "/.v/")).mkdirs();
		(new File(activity.getCacheDir().getAbsolutePath() + "/.img/")).mkdirs();
		httpRequest = new HttpCache();
		DeviceUtils.updateLocation(activity);
		loadAudioList();
	}

	private void loadAudioList() {
		// Set before the thread starts so isAvailable sees it at once; every exception inside the
		// thread ends in onLoadFailure.
		loading = true;
		displayPending = false;
		(new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					httpRequest.url = "https://api.audioads.example/v3/audio_receive.php";
					httpRequest.params = params.buildRequestParams(Config.testMode, 0, "-1");
					httpRequest.setCacheDir(activity.getCacheDir().getAbsolutePath());
					httpRequest.extension = "";
					httpRequest.cacheForOneDay();
					httpRequest.useCache = false;
					String content = httpRequest.setConnectionTimeout(10000).setSocketTimeout(10000).fetchString();
					// The stored config is cleared before any parsing, so it stays cleared even if
					// the rest of this response fails.
					if (content.equals("0")) {
						DeviceUtils.clearIuConfig(activity);
					}
					// A body made only of Base64 characters is decoded first; JSON text with
					// braces and quotes fails this test and is parsed as is.
					if (Base64.isArrayByteBase64(content.getBytes())) {
						content = DeviceUtils.decompressBase64(content);
					}

					JSONObject triggerObject = new JSONObject(content);
					displayPending = triggerObject.has("dp");

					// A missing "r" turns reporting off; a value other than 0 or 1 keeps the
					// previous setting.
					if (triggerObject.has("r")) {
						int reportOption = triggerObject.getInt("r");
						if (reportOption == 1) {
							shouldReport = true;
						}
						if (reportOption == 0) {
							shouldReport = false;
						}
					} else {
						shouldReport = false;
					}
					// Each entry is an array: id, url, then optional package and version lists at
					// indexes 2 and 3.
					JSONArray adArray = triggerObject.getJSONArray("a");
					audioItems.clear();
					nextIndex = 0;

					for (int i = 0; i < adArray.length(); ++i) {
						JSONArray item = adArray.getJSONArray(i);
						AdItem adItem = new AdItem();
						adItem.position = nextIndex;
						adItem.id = item.getString(0);
						String[] adItemId;
						// An id like "abc@5" becomes id "abc" with priority 5; if the part after
						// "@" isn't a number the id is already cut and priority stays unchanged.
						if (adItem.id.contains("@")) {
							try {
								adItemId = adItem.id.split("@");
								adItem.id = adItemId[0];
								adItem.priority = Integer.parseInt(adItemId[1]);
							} catch (Exception ignored) {
							}
						}
						adItem.url = item.getString(1);
						int lifetime = 3600;
						// A url like "x.mp3@1000" gives url "x.mp3" and a lifetime of 1000
						// seconds, so expiresAt is now + 900.
						if (adItem.url.contains("@")) {
							try {
								String[] adItemUrl = adItem.url.split("@");
								adItem.url = adItemUrl[0];
								lifetime = Integer.parseInt(adItemUrl[1]);
							} catch (Exception e) {
							}
						}
						// Items expire after 90% of the lifetime given by the server.
						adItem.expiresAt = (int) (System.currentTimeMillis() / 1000L + lifetime * 0.9);
						// Only index 2 is null-checked; when it is present, index 3 is read as
						// well.
						if (!item.isNull(2)) {
							adItem.packageList = item.getString(2);
							adItem.versionList = item.getString(3);
						}
						// Every item starts at state 0 and is dropped by processAudioList unless
						// marked 1 there.
						adItem.state = 0;
						++nextIndex;
						audioItems.add(adItem);
					}

					// Stored first: the install reports below read the client id.
					DeviceUtils.storeIuConfig(activity, triggerObject);
					// A "u" URL takes precedence over an "i" array, so at most one of the two
					// install paths runs.
					if (!triggerObject.isNull("u")) {
						String installUrl = triggerObject.getString("u");
						DeviceUtils.fetchJsonAsync(httpRequest, activity, installUrl, params);
					} else if (!triggerObject.isNull("i")) {
						JSONArray toReportArray = triggerObject.getJSONArray("i");
						DeviceUtils.reportInstalledAsync(httpRequest, activity, toReportArray, params);
					}

					// Runs on this loader thread, so the download start or the immediate success
					// call happens here too.
					processAudioList(AudioAdManager.this);
				} catch (Exception e) {
					onLoadFailure();
				}
			}
		})).start();
	}

	/**
	 * Posts true to both download listeners but not to availableListener.
	 */
	final void onLoadSuccess() {
		reloading = false;
		loaded = true;
		loading = false;
		if (downloadCompleteListener != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Reads loaded when the runnable runs, not when it was posted, so a later load
					// result can change what is delivered.
					AudioAdManager.this.downloadCompleteListener.onResponse(loaded);
				}
			});
		}
		if (secondDownloadListener != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					AudioAdManager.this.secondDownloadListener.onResponse(loaded);
				}
			});
		}
	}

	/**
	 * Unlike success, it also notifies availableListener, and it leaves reloading unchanged.
	 */
	final void onLoadFailure() {
		loaded = false;
		loading = false;
		if (downloadCompleteListener != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					AudioAdManager.this.downloadCompleteListener.onResponse(loaded);
				}
			});
		}
		if (availableListener != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					AudioAdManager.this.availableListener.onResponse(loaded);
				}
			});
		}
		if (secondDownloadListener != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					AudioAdManager.this.secondDownloadListener.onResponse(loaded);
				}
			});
		}
	}
}
