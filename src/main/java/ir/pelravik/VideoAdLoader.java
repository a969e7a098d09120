/*
 * Fetches a list of video ads from a remote endpoint on a background thread, filters them with a
 * package check, and caches the first ad's media on disk before signalling readiness. The
 * constructor calls init, which builds the shared HttpCache, RequestParams and cache folders and
 * then starts fetchVideos. fetchVideos parses the JSON into AdItem entries and hands the first one
 * to loadMedia, whose download callbacks end in notifySuccess or notifyFailure. Those two set the
 * ready and loading flags and post listener callbacks through a Handler. isReady reads these flags
 * and the first ad's expiry, and starts a new fetch when the list is empty or stale.
 */
package ir.pelravik;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

final class VideoAdLoader {
    /**
     * Parsed ads in response order; after fetchVideos filters the list, loadMedia loads only entry
     * 0 and isReady checks only entry 0.
     */
    ArrayList<AdItem> videos = new ArrayList<>();
    /**
     * Path of the cached media for entry 0; in the new format loadMedia points it at the
     * downloaded image instead of a video.
     */
    String videoPath = "";
    /**
     * Path of the cached slide image in the old format, or "0" when that download failed and
     * loading still reported success.
     */
    String imagePath = "";
    ProgressDialog progressDialog;
    OnVideoResultListener resultListener;
    OnVideoDownloadCompleteListener downloadListener;
    OnAvailableVideoListener availableListener;
    OnVideoDownloadCompleteListener completeListener;
    HttpCache request;
    RequestParams videoStore;
    /**
     * Taken from the "mob" key of the latest response; reset to null at the start of each fetch,
     * so a response without the key leaves no value from an earlier fetch.
     */
    String nextVideoUrl;
    boolean autoShow;
    /**
     * Set from the "r" key; it gates the install report sent after the package check.
     */
    boolean hasReport;
    /**
     * True when the response has a "p" key; this switches both the per-entry parsing in
     * fetchVideos and the download path in loadMedia.
     */
    boolean newFormat;
    Activity activity;
    /**
     * Set by notifySuccess and cleared by notifyFailure; isReady also requires a non-empty list
     * with a first ad that has not expired.
     */
    boolean ready;
    boolean needReload = false;
    /**
     * True from the start of fetchVideos until notifySuccess or notifyFailure runs; isReady starts
     * no other fetch while it is set.
     */
    boolean loading;

    boolean skipExitPrompt = false;
    String exitMessage = "آیا می خواهید از این صفحه خارج شوید؟";
    /**
     * Posts to the Looper of the thread that constructs the loader; every listener callback in
     * this class goes through it.
     */
    private Handler handler = new Handler();
    /**
     * Source of AdItem.position; fetchVideos resets it to 0, so ads are numbered by their index in
     * the response.
     */
    int nextId = 1;

    /**
     * With an empty app token only an error is logged and init is skipped, so activity, request
     * and the other shared fields stay null and no fetch starts.
     */
    VideoAdLoader(Activity activity) {
        if (DeviceUtils.getAppToken(activity).equals("")) {
            Log.e("DGAD", "Please put token key into manifest");
        } else {
            init(activity);
        }
    }

    /**
     * Config.token is assigned before the same empty-token check as the other constructor.
     */
    VideoAdLoader(Activity activity, String token) {
        Config.token = token;
        if (DeviceUtils.getAppToken(activity).equals("")) {
            Log.e("DGAD", "Please put token key into manifest");
        } else {
            init(activity);
        }
    }

    /**
     * Returns the readiness computed before the reload check, so a call that finds the list empty
     * or expired returns false and, unless a fetch is already running, clears the list and starts
     * a new fetch as a side effect.
     */
    final boolean isReady() {
        boolean isReady = ready
                && videos.size() > 0
                && videos.get(0).expireTime > System.currentTimeMillis() / 1000
                && !needReload;
        try {
            // Times are whole epoch seconds, matching expireTime from fetchVideos; an ad whose
            // expireTime equals the current second already counts as stale.
            if (videos.size() > 0 && videos.get(0).expireTime <= System.currentTimeMillis() / 1000)
                needReload = true;
            else if (videos.size() == 0) needReload = true;
        } catch (Exception ignored) {
        }
        // needReload is cleared before fetching so the flag does not trigger a repeat; loading,
        // set synchronously in fetchVideos, then blocks new fetches until this one finishes.
        if (needReload && !loading) {
            needReload = false;
            videos.clear();
            fetchVideos();
        }

        return isReady;
    }

    /**
     * A null message keeps the current exitMessage, so only the skip flag changes.
     */
    final void setExitPrompt(boolean skip, String message) {
        skipExitPrompt = skip;
        if (message != null) exitMessage = message;
    }

    /**
     * The shared fields must exist before fetchVideos runs, because its worker thread reads
     * activity, request and videoStore.
     */
    private void init(Activity activity) {
        this.activity = activity;
        progressDialog = new ProgressDialog(activity);
        videoStore = new RequestParams(activity);

        // Cache folders for videos and images
        File videoDir = new File(activity.getCacheDir().getAbsolutePath() + "/.v/");
        // These are the .v and .img folders that loadMedia writes into; the result of mkdirs is
        // not checked.
        videoDir.mkdirs();
        File imgDir = new File(activity.getCacheDir().getAbsolutePath() + "/.img/");
        imgDir.mkdirs();

        request = new HttpCache();
        DeviceUtils.updateLocation(activity);
        fetchVideos();
    }

    private void fetchVideos() {
        nextVideoUrl = null;
        // Set on the calling thread before the worker starts, so an isReady call made right
        // afterwards already sees a fetch in progress.
        loading = true;
        // Network access, parsing, the package checks and the first loadMedia call all run on this
        // thread; an exception anywhere in it ends in notifyFailure.
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    request.url = "https://api.adnetwork.example/v3/video_receive.php";

                    request.params = videoStore.buildRequestParams(Config.testMode, 0, "-1");
                    request.setCacheDir(activity.getCacheDir().getAbsolutePath());
                    request.extension = "";
                    request.cacheForOneDay();
                    request.useCache = false;
                    String jsonText = request
                            .setConnectionTimeout(10000)
                            .setSocketTimeout(10000).fetchString();

                    // A bare "0" response clears the stored config, but the text still goes on to
                    // parsing, and if it is not a JSON object the exception leads to
                    // notifyFailure.
                    if (jsonText.equals("0")) DeviceUtils.clearIuConfig(activity);
                    // Text made only of Base64 alphabet bytes is treated as compressed and
                    // decoded; plain JSON contains braces and quotes, so it is parsed unchanged.
                    if (Base64.isArrayByteBase64(jsonText.getBytes()))
                        jsonText = DeviceUtils.decompressBase64(jsonText);
                    JSONObject jsonRoot = new JSONObject(jsonText);

                    // Check report flag
                    if (jsonRoot.has("r")) {
                        // Only 1 and 0 change hasReport, so any other value keeps the value from
                        // the previous fetch, while a missing key clears it.
                        int r = jsonRoot.getInt("r");
                        if (r == 1) hasReport = true;
                        if (r == 0) hasReport = false;
                    } else hasReport = false;

                    newFormat = jsonRoot.has("p");

                    if (jsonRoot.has("mob"))
                        nextVideoUrl = jsonRoot.getString("mob");

                    JSONArray videoList = jsonRoot.getJSONArray("a");

                    videos.clear();
                    nextId = 0;
                    for (int i = 0; i < videoList.length(); i++) {
                        JSONArray videoMetadata = videoList.getJSONArray(i);

                        AdItem newVideo = new AdItem();
                        newVideo.position = nextId;
                        newVideo.creativeId = videoMetadata.getString(0);

                        // split off the value after '@'
                        if (newVideo.creativeId.contains("@")) {
                            // For "abc@12" the id becomes "abc" and 12 goes to showResultSecond,
                            // or "12" to textColorHex in the new format; s[0] is assigned first,
                            // so a bad number still leaves the trimmed id.
                            try {
                                String[] s = newVideo.creativeId.split("@");
                                newVideo.creativeId = s[0];

                                if (newFormat)
                                    newVideo.textColorHex = s[1];
                                else
                                    newVideo.showResultSecond = Integer.parseInt(s[1]);

                            } catch (Exception ignored) {
                            }
                        }

                        newVideo.mediaUrl = videoMetadata.getString(1);

                        // Expiry
                        int addSecond = 3600;
                        // A suffix after '@' gives the lifetime in seconds; if it is absent or
                        // fails to parse, 3600 is kept, though the URL has already been trimmed.
                        if (newVideo.mediaUrl.contains("@")) {
                            try {
                                String[] s = newVideo.mediaUrl.split("@");
                                newVideo.mediaUrl = s[0];
                                addSecond = Integer.parseInt(s[1]);
                            } catch (Exception ignored) {
                            }
                        }

                        // Only 90% of the lifetime is used: the default 3600 gives now + 3240
                        // seconds, and "@7200" gives now + 6480.
                        newVideo.expireTime = (int) (System.currentTimeMillis() / 1000 + addSecond * 0.9);


                        // New-format entries hold packages and links at indexes 2 and 3;
                        // old-format entries hold a click URL at 2 with an optional "@package"
                        // suffix, then packages and links at 3 and 4.
                        if (newFormat) {
                            if (!videoMetadata.isNull(2)) {
                                newVideo.packages = videoMetadata.getString(2);
                                newVideo.links = videoMetadata.getString(3);
                            }
                        } else {
                            newVideo.url = videoMetadata.getString(2);

                            // split off the value after '@'
                            if (newVideo.url.contains("@")) {
                                try {
                                    String[] s = newVideo.url.split("@");
                                    newVideo.url = s[0];
                                    newVideo.packageName = s[1];
                                } catch (Exception ignored) {
                                }
                            }

                            if (!videoMetadata.isNull(3)) {
                                newVideo.packages = videoMetadata.getString(3);
                                newVideo.links = videoMetadata.getString(4);
                            }
                        }
                        // State 0 marks an ad that is not yet accepted; the package check below
                        // sets 1 on ads to keep, and every entry still at 0 is removed afterwards.
                        newVideo.state = 0;
                        nextId++;

                        videos.add(newVideo);
                    }

                    // Stored first: the install reports below read the client id.
                    DeviceUtils.storeIuConfig(activity, jsonRoot);
                    // Start asynchronous tasks
                    if (!jsonRoot.isNull("u")) {
                        // Only one of these tasks runs: a non-null "u" takes precedence over "i".
                        String appsUrl = jsonRoot.getString("u");
                        DeviceUtils.fetchJsonAsync(request, activity, appsUrl, videoStore);
                    } else if (!jsonRoot.isNull("i")) {
                        final JSONArray clientList = jsonRoot.getJSONArray("i");
                        DeviceUtils.reportInstalledAsync(request, activity, clientList, videoStore);
                    }

                    // Check the packages of each ad
                    ArrayList<AdItem> availableVideos = videos;
                    // availableVideos is the same list object as videos, so the state changes and
                    // removals below act on videos directly.
                    ArrayList<String> installed = new ArrayList<>();
                    String[] notInstallLinks;
                    String[] notInstallPackages;
                    String checkMode;
                    for (int i = 0; i < availableVideos.size(); i++) {
                        // Ads with neither packages nor links are kept unconditionally; the others
                        // depend on the checkPackages result.
                        if (availableVideos.get(i).packages != null || availableVideos.get(i).links != null) {
                            notInstallPackages = availableVideos.get(i).packages.split("@");
                            notInstallLinks = availableVideos.get(i).links.split("@");
                            checkMode = DeviceUtils.checkPackages(activity, notInstallPackages, notInstallLinks);

                            // A "0" result keeps the ad; a result starting with "-2" records the
                            // segment after the first '@' as installed and leaves the ad at state
                            // 0, as any other result does, so the ad is removed below.
                            if (checkMode.equals("0")) availableVideos.get(i).state = 1;
                            else if (checkMode.startsWith("-2")) {
                                try {
                                    installed.add(checkMode.split("@")[1]);
                                } catch (Exception ignored) {
                                }
                            }
                        } else {
                            availableVideos.get(i).state = 1;
                        }
                    }
                    // Remove duplicate entries
                    HashSet<String> unique = new HashSet<>();
                    // The pass through a HashSet collapses packages reported by several ads into
                    // one entry, but it does not keep their order.
                    unique.addAll(installed);
                    installed.clear();
                    installed.addAll(unique);
                    // Report the installed packages
                    if (hasReport && installed.size() > 0) {
                        // This report is sent only when the server asked for reports and at least
                        // one package was collected.
                        final JSONArray jArray = new JSONArray(installed);
                        videoStore.reportInstall(request, videoStore, jArray.toString());
                    }
                    // Drop ads whose state is still 0
                    ArrayList<AdItem> tempVideos = new ArrayList<>();
                    // Matches are collected first and removed with a single removeAll, because
                    // removing inside the for-each loop would throw
                    // ConcurrentModificationException.
                    for (AdItem item : availableVideos) {
                        if (item.state == 0) tempVideos.add(item);
                    }
                    availableVideos.removeAll(tempVideos);

                    // availableListener hears about success as soon as one ad survives filtering,
                    // before any media is cached; notifySuccess does not call it again.
                    if (availableVideos.size() > 0) {
                        if (availableListener != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    availableListener.onResponse(true);
                                }
                            });
                        }
                        // Type 1 starts with the first ad's main media and runs on this worker
                        // thread, so the cache lookup and the download setup stay off the
                        // handler's thread.
                        loadMedia(1);
                        // The four button images are requested only when at least one ad is kept.
                        DeviceUtils.ensureImageCached(activity, DeviceUtils.getPreferences(activity), handler, "close", "clbn");
                        DeviceUtils.ensureImageCached(activity, DeviceUtils.getPreferences(activity), handler, "reload", "rlbn");
                        DeviceUtils.ensureImageCached(activity, DeviceUtils.getPreferences(activity), handler, "mute", "mubn");
                        DeviceUtils.ensureImageCached(activity, DeviceUtils.getPreferences(activity), handler, "sound", "subn");
                    } else {
                        notifyFailure();
                    }
                } catch (Exception e) {
                    // Network errors, JSON errors and a missing or malformed "a" array all end up
                    // here.
                    notifyFailure();
                }
            }
        }).start();
    }

    /**
     * Always works on videos.get(0), so it may run only after fetchVideos has left at least one
     * ad; type 1 is the main media and type 2 the old format's slide image, and the new format
     * ignores type.
     */
    final void loadMedia(int type) {
        AdItem video = videos.get(0);

        if (newFormat) {
            try {
                HttpCache metadataRequest = new HttpCache();
                metadataRequest.url = video.mediaUrl;
                metadataRequest.setCacheDir(activity.getCacheDir().getAbsolutePath());
                metadataRequest.extension = "";
                metadataRequest.cacheForOneDay();
                metadataRequest.useCache = true;
                JSONArray videoMetadata = metadataRequest
                        .setConnectionTimeout(10000)
                        .setSocketTimeout(10000).fetchJson();

                final ArrayList<VideoPart> videoParts = new ArrayList<>();

                // main image and icon
                video.imageUrl = videoMetadata.getString(0);
                video.introText = videoMetadata.getString(1);
                // remaining entries are parts separated by '|'
                for (int i = 2; i < videoMetadata.length(); i++) {
                    VideoPart videoPart = new VideoPart();
                    // The metadata array holds the image URL at 0 and the intro text at 1; each
                    // later string is split on '|' (escaped, because split takes a regex), so
                    // "Q|A|B" gives text "Q" and answers ["A", "B"].
                    String[] details = videoMetadata.getString(i).split("\\|");

                    // Because i starts at 2, the first part gets index 3.
                    videoPart.index = 1 + i;
                    videoPart.text = details[0];
                    videoPart.answers = new String[details.length - 1];
                    System.arraycopy(details, 1, videoPart.answers, 0, details.length - 1);

                    videoParts.add(videoPart);
                }

                videos.get(0).questions = videoParts;

                // The file name is the MD5 of the image URL, and the same hash keys the saved-time
                // preference; videoPath is reused to point at this image.
                final String cacheKey = DeviceUtils.md5Hex(video.imageUrl);
                videoPath = activity.getCacheDir().getAbsolutePath() + "/.img/" + cacheKey;
                String downUrl = video.imageUrl;

                File fl = new File(videoPath);

                // The stored value is the save time in epoch seconds; because of Math.abs, a time
                // more than 604800 seconds in the future also counts as stale.
                long lastCheckTime = DeviceUtils.getPreferences(activity).getLong(cacheKey, 0);
                // Drop the cached file if it was saved more than a week ago or never
                if (Math.abs((System.currentTimeMillis() / 1000) - lastCheckTime) > 604800 || lastCheckTime == 0) {
                    fl.delete();
                }

                // A zero-length file counts as missing and is downloaded again.
                if (fl.exists() && fl.length() != 0) {
                    notifySuccess();
                } else {
                    fl.delete();
                    Downloader downloader = new Downloader();
                    downloader.url = downUrl;
                    downloader.path = videoPath;
                    downloader.handler = handler;
                    downloader.callback = new Downloader.DownloadCallback() {
                        @Override
                        public final void onError(String filePath) {
                            // The partial file is deleted so a later existence check cannot accept
                            // it.
                            new File(filePath).delete();
                            notifyFailure();
                        }

                        @Override
                        public final void onComplete() {
                            // The save time is written only after a complete download, and it
                            // restarts the seven-day freshness window.
                            DeviceUtils.getPreferences(activity).edit()
                                    .putLong(cacheKey, System.currentTimeMillis() / 1000).apply();

                            notifySuccess();
                        }

                        @Override
                        public final void onProgressUpdate(String url, int byteReadSize) {
                        }

                    };
                    downloader.executeDownload();
                }
            } catch (Exception e) {
                notifyFailure();
            }
        } else {
            // The slide image uses the media URL with "slide" appended, both as its download URL
            // and as the hashed text, so the video and its image get different cache keys.
            final String cacheKey = DeviceUtils.md5Hex(video.mediaUrl + (type == 1 ? "" : "slide"));
            String path;
            if (type == 1) {
                this.videoPath = activity.getCacheDir().getAbsolutePath() + "/.v/" + cacheKey;
                path = this.videoPath;
            } else {
                imagePath = activity.getCacheDir().getAbsolutePath() + "/.img/" + cacheKey;
                path = imagePath;
            }
            String downUrl = video.mediaUrl + (type == 1 ? "" : "slide");

            File fl = new File(path);
            long lastCheckTime = DeviceUtils.getPreferences(activity).getLong(cacheKey, 0);
            // Drop the cached file if it was saved more than a week ago or never
            if (Math.abs((System.currentTimeMillis() / 1000) - lastCheckTime) > 604800 || lastCheckTime == 0) {
                fl.delete();
            }

            // A fresh cached video chains straight to the slide step; success is reported only
            // after the type 2 step finishes.
            if (fl.exists() && fl.length() != 0) {
                if (type == 1) {
                    loadMedia(2);
                    return;
                }
                notifySuccess();
            } else {
                fl.delete();
                Downloader downloader = new Downloader();
                downloader.url = downUrl;
                downloader.path = path;
                downloader.handler = handler;
                downloader.callback = new Downloader.DownloadCallback() {

                    @Override
                    public final void onError(String filePath) {
                        new File(filePath).delete();
                        // A failed slide download does not fail the load: imagePath becomes "0"
                        // and success is still reported, whereas a failed video download fails the
                        // whole load.
                        if (type == 2) {
                            imagePath = "0";
                            notifySuccess();
                        } else {
                            notifyFailure();
                        }
                    }

                    @Override
                    public final void onComplete() {
                        DeviceUtils.getPreferences(activity).edit()
                                .putLong(cacheKey, System.currentTimeMillis() / 1000).apply();

                        if (type == 1) {
                            loadMedia(2);
                        } else {
                            notifySuccess();
                        }
                    }

                    @Override
                    public final void onProgressUpdate(String url, int byteReadSize) {
                    }

                };
                downloader.executeDownload();
            }
        }
    }

    /**
     * needReload is cleared so isReady does not refetch at once; the listeners read the ready
     * field when their runnable runs on the handler's thread, not when it is posted.
     */
    final void notifySuccess() {
        needReload = false;
        ready = true;
        loading = false;

        if (downloadListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    downloadListener.onResponse(ready);
                }
            });

        }

        if (completeListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    completeListener.onResponse(ready);
                }
            });

        }
    }

    /**
     * Unlike notifySuccess, this also calls availableListener, so after an early true from
     * fetchVideos that listener can still receive false when media loading fails.
     */
    final void notifyFailure() {
        ready = false;
        loading = false;

        if (downloadListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    downloadListener.onResponse(ready);
                }
            });
        }

        if (availableListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    availableListener.onResponse(ready);
                }
            });

        }

        if (completeListener != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    completeListener.onResponse(ready);
                }
            });

        }
    }
}
