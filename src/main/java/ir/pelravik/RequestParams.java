/*
 * Builds the form parameters for ad requests and install reports from the stored config, device
 * data and the host package. When a config is stored, requests carry it as "i" plus a few plain
 * fields; otherwise buildRequestParams packs device details into a compressed Base64 JSON "d"
 * field. The device id is kept in Config after its first lookup. buildInstallParams can also
 * register a package-added receiver, and reportInstall sends the report from buildParams on its
 * own thread.
 */
package ir.pelravik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

final class RequestParams {
	Context context;
	private TelephonyManager telephonyManager;

	RequestParams(Context context) {
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Returns an empty list when no config is stored; otherwise "i" plus a compressed Base64 JSON
	 * "d" holding token, package and the report list. On any exception it returns whatever was
	 * added so far.
	 */
	final List<NameValuePair> buildParams(String reportList) {
		List<NameValuePair> params = new ArrayList<>();
		try {
			String iuConfigStr = DeviceUtils.getIuConfig(context);
			if (!iuConfigStr.equals("")) {
				params.add(new BasicNameValuePair("i", iuConfigStr));
				JSONObject data = new JSONObject();
				data.put("t", DeviceUtils.getAppToken(context));
				data.put("p", context.getPackageName());
				data.put("a", reportList);
				params.add(new BasicNameValuePair("d", DeviceUtils.compressBase64(data.toString())));
			}
		} catch (Exception ignored) {
		}
		return params;
	}

	/**
	 * Adds identifying fields only when a config is stored. For items in state 3, 4 or 5 it also
	 * registers receiver for package broadcasts, skipped while Config.receiverRegistered is set.
	 */
	final List<NameValuePair> buildInstallParams(AdItem item, BroadcastReceiver receiver) {
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		try {
			String iuConfigs = DeviceUtils.getIuConfig(context);
			if (!iuConfigs.equals("")) {
				nameValuePairs.add(new BasicNameValuePair("i", iuConfigs));
				nameValuePairs.add(new BasicNameValuePair("p", context.getPackageName()));
				nameValuePairs.add(new BasicNameValuePair("k", item.id));
			}

			if (item.state == 3 || item.state == 4 || item.state == 5) {
				if (Config.receiverRegistered) {
					return nameValuePairs;
				}
				try {
					// Unregistering first avoids a double registration; it throws when the
					// receiver wasn't registered, and that is ignored.
					context.unregisterReceiver(receiver);
				} catch (Exception ignored) {
				}
				try {
					IntentFilter filter = new IntentFilter();
					filter.addAction(Intent.ACTION_PACKAGE_ADDED);
					filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
					// Package broadcasts match a filter only when it names the "package" data
					// scheme.
					filter.addDataScheme("package");
					context.registerReceiver(receiver, filter);
					Config.receiverRegistered = true;
				} catch (Exception ignored) {
				}
			}
		} catch (Exception ignored) {
		}
		return nameValuePairs;
	}

	/**
	 * typeCall goes out as "t" (in the JSON only when nonzero), downloaded as "de" unless it is
	 * "-1", and debugEnabled adds an empty "te" flag.
	 */
	final List<NameValuePair> buildRequestParams(boolean debugEnabled, int typeCall, String downloaded) {
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		// Only JSON errors are caught here; other exceptions reach the caller.
		try {
			String iuConfig = DeviceUtils.getIuConfig(context);
			if (!iuConfig.equals("")) {
				nameValuePairs.add(new BasicNameValuePair("i", iuConfig));
				nameValuePairs.add(new BasicNameValuePair("p", context.getPackageName()));
				nameValuePairs.add(new BasicNameValuePair("t", String.valueOf(typeCall)));
			} else {
				JSONObject data = new JSONObject();
				data.put("to", DeviceUtils.getAppToken(context));
				data.put("p", context.getPackageName());
				String carrierName;

				// A cached carrier name wins. Otherwise the operator name is split on commas: one
				// or two parts are normalized and rejoined, e.g. "a,b" becomes normalized a, a
				// comma, normalized b; more parts are sent raw, and only that case is stored in
				// Config.
				if (Config.carrierName != null) {
					carrierName = Config.carrierName;
				} else {
					String[] parts = telephonyManager.getNetworkOperatorName().split(",");
					if (parts.length == 1) {
						carrierName = DeviceUtils.normalizeCarrier(parts[0]);
					} else if (parts.length == 2) {
						carrierName = DeviceUtils.normalizeCarrier(parts[0]) + "," + DeviceUtils.normalizeCarrier(parts[1]);
					} else {
						carrierName = telephonyManager.getNetworkOperatorName();
						Config.carrierName = carrierName;
					}
				}

				data.put("o", carrierName);
				data.put("b", Build.BRAND);
				data.put("m", Build.MODEL);
				data.put("s", Build.VERSION.SDK_INT);
				// 1 means the device is not a tablet.
				data.put("d", !DeviceUtils.isTablet(context) ? 1 : 0);
				String deviceId;

				// Falls back from device id to Android id to getDeviceUuid, each tried only when
				// the previous one is empty, and the result is kept in Config for later calls.
				if (Config.deviceId != null) {
					deviceId = Config.deviceId;
				} else {
					deviceId = DeviceUtils.getDeviceId(context);
					if (deviceId.equals("")) {
						deviceId = DeviceUtils.getAndroidId(context);
						if (deviceId.equals("")) {
							deviceId = DeviceUtils.getDeviceUuid(context);
						}
					}
					Config.deviceId = deviceId;
				}

				data.put("im", deviceId);
				if (typeCall != 0) {
					data.put("t", typeCall);
				}

				data.put("j", "u");
				data.put("c", DeviceUtils.getNetworkType(context));
				if (Config.location != null) {
					data.put("lo", Config.location);
				}

				nameValuePairs.add(new BasicNameValuePair("d", DeviceUtils.compressBase64(data.toString())));
			}
			if (Config.logFlag.equals("1")) {
				nameValuePairs.add(new BasicNameValuePair("l", ""));
			}
			if (!downloaded.equals("-1")) {
				nameValuePairs.add(new BasicNameValuePair("de", downloaded));
			}
			if (debugEnabled) {
				nameValuePairs.add(new BasicNameValuePair("te", ""));
			}
		} catch (JSONException ignored) {
		}
		return nameValuePairs;
	}

	/**
	 * Returns at once; building and sending happen on a new thread and any failure is dropped, so
	 * the caller never learns the outcome.
	 */
	final void reportInstall(final HttpCache httpRequest, final RequestParams params, final String reportList) {
		(new Thread(new Runnable() {
			@Override
			public final void run() {
				try {
					// Its own request: the one handed in is shared with the loader's other threads.
					HttpCache httpRequest = new HttpCache();
					httpRequest.url = "https://api.audioads.example/v3/install_report.php";
					httpRequest.params = params.buildParams(reportList);
					httpRequest.setCacheDir(context.getCacheDir().getAbsolutePath());
					httpRequest.extension = "";
					httpRequest.cacheForOneDay();
					httpRequest.useCache = false;
					httpRequest.setConnectionTimeout(10000).setSocketTimeout(10000).prefetch();
				} catch (Exception ignored) {
				}
			}
		})).start();
	}
}
