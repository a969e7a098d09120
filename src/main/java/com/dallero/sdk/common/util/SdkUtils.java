package com.dallero.sdk.common.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dallero.sdk.core.DalleroLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's server address and its requests, the main-thread hand-back, and small screen helpers.
 */
public final class SdkUtils {
    /** The SDK's server: every endpoint is under this address. */
    public static final String SERVER = "https://api.dallero.example/v1/";

    private SdkUtils() {
    }

    /** Back is ignored once the ad screen is closing, so one ad is never reported closed twice. */
    public static boolean canGoBack(Context context) {
        return !((Activity) context).isFinishing();
    }

    /** The ad screen's background, for Color.parseColor. */
    public static String getBackgroundColor(Context context) {
        return "#000000";
    }

    /**
     * POSTs the fields (name, value, name, value, ...) with the saved token and the test flag to
     * SERVER + path and returns the answer. Blocking: call it off the main thread. A field named
     * "token" replaces the saved one.
     */
    public static JSONObject request(Context context, String path, String... fields) throws IOException, JSONException {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("token", SdkSettings.getToken(context));
        form.put("test", SdkSettings.isTestEnable(context) ? "1" : "0");
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.put(fields[i], fields[i + 1]);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            body.append(body.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(URLEncoder.encode(field.getValue() == null ? "" : field.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, answer);
            }
            return new JSONObject(answer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    /** request() on a background thread, for reports whose answer nobody waits for. */
    public static void send(final Context context, final String path, final String... fields) {
        background(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject answer = request(context, path, fields);
                    if (answer.has("error")) {
                        DalleroLog.log(path + ": " + answer.optString("error"), Log.WARN);
                    }
                } catch (Exception e) {
                    DalleroLog.log(path + " not sent: " + e, Log.WARN);
                }
            }
        });
    }

    /** Downloads url into the SDK's cache folder, under the url's file name, and returns the file. Blocking. */
    public static File download(Context context, String url) throws IOException {
        File folder = new File(context.getCacheDir(), "dallero");
        folder.mkdirs();
        File file = new File(folder, Uri.parse(url).getLastPathSegment());
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** Runs the task on its own thread. */
    public static void background(Runnable task) {
        new Thread(task).start();
    }

    /** Runs the task on the main thread. */
    public static void onMain(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
