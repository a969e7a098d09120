package ir.pelravik;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device, preference and protocol helpers shared by the loaders.
 */
final class DeviceUtils {
    /** The manifest meta-data entry that holds the app token. */
    static final String TOKEN_KEY = "dgad_token";
    /** Where the button images are fetched from, by name. */
    static final String BUTTON_URL = "https://img.adnetwork.example/btn/";
    private static final String PREFERENCES = "dgad";
    /** The client id the server hands out in "iu" and the loaders send back as "i". */
    private static final String IU_KEY = "iu";

    private DeviceUtils() {
    }

    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Config.token when set, else the manifest's meta-data entry, else "". */
    static String getAppToken(Context context) {
        if (Config.token != null) {
            return Config.token;
        }
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.getString(TOKEN_KEY) != null) {
                return metaData.getString(TOKEN_KEY);
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }

    static String getIuConfig(Context context) {
        return getPreferences(context).getString(IU_KEY, "");
    }

    static void storeIuConfig(Context context, JSONObject answer) {
        if (answer.has(IU_KEY)) {
            getPreferences(context).edit().putString(IU_KEY, answer.optString(IU_KEY)).apply();
        }
    }

    static void clearIuConfig(Context context) {
        getPreferences(context).edit().remove(IU_KEY).apply();
    }

    /** Gzips the text and encodes it in Base64, as the server expects the "d" field. */
    static String compressBase64(String text) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return "";
        }
        return new String(Base64.encodeBase64(bytes.toByteArray()));
    }

    /** Reverses compressBase64; throws when the text is not gzip in Base64. */
    static String decompressBase64(String text) throws IOException {
        InputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.decodeBase64(text.trim().getBytes())));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }

    /**
     * "0" when the ad may show. "-2@package" when one of its packages is installed at the version
     * beside it or later (a version that is not a number counts as any): the ad is left out and
     * the package may be reported as installed.
     */
    static String checkPackages(Context context, String[] packages, String[] versions) {
        for (int i = 0; i < packages.length; i++) {
            PackageInfo info = getPackageInfo(context, packages[i]);
            if (info != null && (i >= versions.length || info.versionCode >= parseVersion(versions[i]))) {
                return "-2@" + packages[i];
            }
        }
        return "0";
    }

    private static int parseVersion(String version) {
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageInfo(context, packageName) != null;
    }

    /** Fetches the package list at url on its own thread and reports the installed ones. */
    static void fetchJsonAsync(final HttpCache request, final Context context, final String url, final RequestParams params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpCache listRequest = new HttpCache();
                listRequest.url = url;
                listRequest.useCache = false;
                JSONArray packages = listRequest.setConnectionTimeout(10000).setSocketTimeout(10000).fetchJson();
                if (packages != null) {
                    reportInstalledAsync(request, context, packages, params);
                }
            }
        }).start();
    }

    /** Reports, on the report's own thread, the installed packages of the list. */
    static void reportInstalledAsync(HttpCache request, Context context, JSONArray packages, RequestParams params) {
        ArrayList<String> installed = new ArrayList<>();
        for (int i = 0; i < packages.length(); i++) {
            String packageName = packages.optString(i);
            if (isPackageInstalled(context, packageName)) {
                installed.add(packageName);
            }
        }
        if (!installed.isEmpty()) {
            params.reportInstall(request, params, new JSONArray(installed).toString());
        }
    }

    /**
     * Fetches the button image called name into the cache under key, unless it is there already.
     * The fetch runs on the caller's thread, so the image is in place when the caller builds its
     * views; the preference that records it is written on handler's thread.
     */
    static void ensureImageCached(Context context, final SharedPreferences preferences, Handler handler, final String name, final String key) {
        if (name.equals(preferences.getString(key, null)) && new File(getImagePath(context, key)).length() > 0) {
            return;
        }
        Downloader downloader = new Downloader();
        downloader.url = BUTTON_URL + name + ".png";
        downloader.path = getImagePath(context, key);
        downloader.handler = handler;
        downloader.callback = new Downloader.DownloadCallback() {
            @Override
            public void onProgressUpdate(String path, int byteReadSize) {
            }

            @Override
            public void onError(String path) {
                new File(path).delete();
            }

            @Override
            public void onComplete() {
                preferences.edit().putString(key, name).apply();
            }
        };
        downloader.run();
    }

    static String getImagePath(Context context, String key) {
        return context.getCacheDir().getAbsolutePath() + "/.img/" + key;
    }

    static String md5Hex(String text) {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    /** Keeps the last known network location in Config.location, when the app may read it. */
    static void updateLocation(Context context) {
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                Config.location = location.getLatitude() + "," + location.getLongitude();
            }
        } catch (SecurityException ignored) {
        }
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    static boolean isNetworkConnected(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        return network != null && network.isConnected();
    }

    /** The active network's type name, such as "WIFI" or "MOBILE"; "" when offline. */
    static String getNetworkType(Context context) {
        NetworkInfo network = getActiveNetwork(context);
        return network == null ? "" : network.getTypeName();
    }

    static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static String normalizeCarrier(String name) {
        return name.trim().toLowerCase(Locale.US);
    }

    /** The phone's device id; "" when the app may not read it. */
    static String getDeviceId(Context context) {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (SecurityException e) {
            return "";
        }
    }

    static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** A random id made once and kept in the preferences. */
    static String getDeviceUuid(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String id = preferences.getString("uuid", "");
        if (id.equals("")) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", id).apply();
        }
        return id;
    }
}
