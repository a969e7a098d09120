/*
 * Fetches an ad list from a remote endpoint on a background thread, keeps only the ads whose
 * package checks pass, and shows them either as a full-screen dialog or inside a caller-supplied
 * image view. showPopup parses the response into AdItem entries, trims them to the server's
 * maximum, caches their images, and posts the layout build and displayPopup to the UI handler.
 * Clicks go through clickRunnable, which calls the click endpoint and opens the returned URI. The
 * internal PopupListener keeps the loading, shown and Config.popupActive flags in step and
 * forwards each event to the static globalListener on the handler's thread.
 */
package ir.pelravik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

final class AdPopupManager {
    /** Listener notified of popup events.**/
    static PopupListener globalListener;

    /** Whether landscape banners are requested.**/
    boolean landscape;


    /** Whether an ad has been loaded and is ready to show.**/
    boolean loading;

    /** This statement is true for popup mode*/
    boolean dialogMode;

    /**
     * Receives true once an ad is ready when the popup is not in dialog mode, or false from
     * AdFailed; set by show() and cleared by showPlacement().
     */
    OnFullAdLoadResultListener loadListener;

    /** Whether the ad is currently shown.**/
    boolean shown;

    /**
     * True when the caller passed an ImageView to show the ad in. In that case no Dialog is
     * created, and Config.popupActive is not set while loading or showing.
     */
    boolean hasCustomView;

    /** The popup layout.**/
    LinearLayout popupLayout;

    /** The activity.**/
    Activity activity;

    /** The screen density.**/
    float density;

    /** Ads array.**/
    ArrayList<AdItem> ads = new ArrayList<AdItem>();

    /** Internal listener handling popup events.**/
    PopupListener listener;
    /** UI thread handler. **/
    Handler handler = new Handler();
    /** The next slot id.**/
    int nextSlot = 1;
    /** Whether clicks are enabled.**/
    boolean clickable = true;
    /** The maximum count of show elements.**/
    int maxItems;
    /** The placement id.**/
    int placement = 0;
    /** The adapter common request params.**/
    RequestParams adApi;
    /** HTTP request helper.**/
    HttpCache httpRequest;

    /** The template mode.**/
    boolean templateMode;

    /** The install-report status.**/
    boolean reportInstalls;

    /**
     * Full-size image for the first ad in template mode; buildPopupLayout creates it, or it is
     * replaced by customView when a custom view is used.
     */
    ImageView primaryImage;

    /** The body dialog.**/
    Dialog dialog;

    /**
     * Set from the ten-string design array fetched when the response has a "de" key, in the order
     * header, footer, title template, label text, label colour, background, border, title colour,
     * description colour, divider. Colour values are parsed with a leading "#" added, so they must
     * be hex colour digits without the hash.
     */
    String headerText;
    String footerText;
    String titleTemplate;
    String adLabelText;
    String adLabelColor;
    String backgroundColor;
    String borderColor;
    String titleColor;
    String descColor;
    String dividerColor;

    /** The clicked item for AdClick.**/
    AdItem clickedItem;
    /**
     * The caller's ImageView from the last showPopup call, or null for the dialog popup.
     */
    ImageView customView;
    /** Reports newly installed packages.**/
    BroadcastReceiver packageReceiver = new BroadcastReceiver() {

        // Runs for package broadcasts registered through buildInstallParams in the click flow. The
        // package name is the intent data with its "package:" prefix removed, so "package:com.x"
        // becomes "com.x". When that package is installed, it is reported as a one-element JSON
        // array such as ["com.x"]. Any exception, including missing intent data, is swallowed.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String packageName = intent.getData().toString()
                        .replace("package:", "");
                if (DeviceUtils
                        .isPackageInstalled(context, packageName)) {
                    ArrayList<String> list = new ArrayList<String>();
                    list.add(packageName);
                    JSONArray array = new JSONArray(list);
                    adApi.reportInstall(httpRequest, adApi, array.toString());
                }
            } catch (Exception e) {
            }
        }
    };
    /**
     * Paint used only to measure text; measureTextSizes creates it, so scaleTextSize must not run
     * before that.
     */
    private Paint textPaint;
    /**
     * Text sizes computed by measureTextSizes so that the longest title or description fits the
     * screen width; buildItemView applies them to each card.
     */
    private float titleTextSize;
    private float subTextSize;
    /**
     * Returns the text size at which str would be pixel pixels wide. It measures str at size 48
     * and scales linearly. For example, if str is 540 px wide at size 48 and pixel is 1080, the
     * result is 48 * 1080 / 540 = 96.
     */
    private float scaleTextSize(float pixel, String str) {
        final int TEST_TXT_SIZE = 48;
        textPaint.setTextSize(TEST_TXT_SIZE);
        Rect bounds = new Rect();
        textPaint.getTextBounds(str, 0, str.length(), bounds);
        return TEST_TXT_SIZE * pixel / bounds.width();
    }
    /**
     * In template mode, displayPopup does nothing while this is true. It becomes true when an
     * image download starts and false once an image is cached or has arrived, so the popup waits
     * for its image.
     */
    boolean imageReady = true;
    /**
     * Sets up request parameters, the HTTP helper and the image cache directory. The Handler is
     * bound to the looper of the thread that calls this constructor, so every posted runnable runs
     * there.
     */
    @SuppressLint("DefaultLocale")
    AdPopupManager(Activity act) {
        activity = act;
        DeviceUtils.updateLocation(act);
        adApi = new RequestParams(act);
        density = 1.0f;
        // Ad images are cached under the cache directory's ".img" folder; the later file paths
        // assume this folder exists.
        new File(act.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
        httpRequest = new HttpCache();
        // The internal listener changes state synchronously on the caller's thread, then forwards
        // to globalListener through the handler. globalListener is read when the runnable runs,
        // not when the event fires.
        listener = new PopupListener() {

            @Override
            public void AdShow() {
                loading = false;
                shown = true;
                // A popup counts as active only for the dialog form; custom-view ads leave the
                // flag false so that they never block other requests.
                Config.popupActive = !hasCustomView;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (globalListener != null) {
                            globalListener.AdShow();
                        }
                    }
                });

            }

            @Override
            public void AdReq() {
                shown = false;
                loading = false;
                // Marks a request as in flight; showPopup uses the active flag to refuse a second
                // dialog request while this one runs.
                Config.popupActive = !hasCustomView;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (globalListener != null) {
                            globalListener.AdReq();
                        }
                    }
                });
            }

            @Override
            public void AdFailed() {
                loading = false;
                shown = false;
                // Clearing popupLayout stops the cached-layout shortcut in showPopup from reusing
                // a failed popup.
                Config.popupActive = false;
                popupLayout = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may not exist, for example in custom-view mode or when the
                        // failure came before displayPopup, so the dismiss error is ignored.
                        try {
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                        // globalListener hears a failure only in dialog mode; a non-dialog caller
                        // learns of it through loadListener with false.
                        if (globalListener != null && dialogMode)
                            globalListener.AdFailed();
                        if (loadListener != null)
                            loadListener.onResult(false);
                    }
                });
            }

            @Override
            public void AdClick() {
                loading = false;
                shown = false;
                Config.popupActive = false;
                // A click ends the ad: the layout is dropped, so the next showPopup fetches a new
                // one instead of reusing it.
                popupLayout = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Dismissing the dialog also fires its dismiss listener, which calls
                            // AdCancel, so a click may be followed by a cancel event.
                            dialog.dismiss();
                        } catch (Exception e) {
                        }
                        if (globalListener != null)
                            globalListener.AdClick();
                    }
                });
            }

            @Override
            public void AdCancel() {
                loading = false;
                Config.popupActive = false;
                popupLayout = null;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (globalListener != null) {
                            globalListener.AdCancel();
                        }
                    }
                });
            }
        };
    }


    /**
     * Shows or preloads the ad for placement 2. forPortrait picks portrait or landscape banners,
     * and clickEnable gates every click handler. loadResultListener is told when the ad is ready
     * or has failed.
     */
    void show(Activity act, boolean dialog, final ImageView view, boolean forPortrait, OnFullAdLoadResultListener loadResultListener, boolean clickEnable) {
        landscape = !forPortrait;
        clickable = clickEnable;
        loadListener = loadResultListener;

        showPopup(act, 2, dialog, view);
    }

    /**
     * Requests a dialog popup for the given placement. The banner orientation follows the
     * activity's current configuration, and no load listener is used.
     */
    void showPlacement(Activity act, int placementId) {
        int ori = act.getResources().getConfiguration().orientation;
        landscape = ori == Configuration.ORIENTATION_LANDSCAPE;
        loadListener = null;

        showPopup(act, placementId, true, null);
    }


    /**
     * Starts a full fetch and display cycle, or reuses an ad that has already loaded. All network
     * work runs on a new thread, and views are created or changed only inside handler.post
     * runnables. The dialog argument hides the field of the same name inside this method, but it
     * is copied into dialogMode.
     */
    private void showPopup(Activity act, int placementId, boolean dialog, final ImageView view) {

        hasCustomView = view != null;
        customView = view;

        // The caller's view acts as the click target for the first ad. Each call replaces its
        // previous listener.
        if (customView != null) {
            customView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    // Clicks are ignored until AdShow has set shown.
                    if (!shown)
                        return;
                    final AdItem item = ads.get(0);
                    if (shown) {
                        clickedItem = item;
                        // An item is clickable only when it has an altKey and clicks are enabled;
                        // otherwise the click does nothing.
                        if (clickedItem.altKey == null || !clickable) {
                            return;
                        }
                        // In list mode, the clicked card hides its title, description and rating
                        // and shows a status message. Every card is disabled, so a second click
                        // cannot start another request while this one runs.
                        if(!templateMode) {
                            AdTextView sub1 = (AdTextView) popupLayout.findViewById(item.slot + 44);
                            sub1.setVisibility(View.GONE);
                            AdTextView aTag = (AdTextView) popupLayout.findViewById(item.slot + 77);
                            aTag.setVisibility(View.GONE);
                            RatingBar bar = (RatingBar) popupLayout.findViewById(item.slot + 88);
                            bar.setVisibility(View.GONE);
                            TextView status = (TextView) popupLayout.findViewById(item.slot + 66);
                            status.setVisibility(View.VISIBLE);
                            status.setText("در حال انتقال . . .");
                            for (AdItem ai : ads) {
                                LinearLayout otherLayout = (LinearLayout) popupLayout.findViewById(ai.slot + 55);
                                otherLayout.setEnabled(false);
                            }
                        }
                        handler.post(clickRunnable);
                    }
                }
            });
        }

        dialogMode = dialog;
        // Shortcut for placement 2 when an earlier call has already loaded an ad and kept its
        // layout. A non-dialog caller is told again that the ad is ready, and a dialog caller gets
        // the stored layout shown at once, with no new request.
        if (loading && popupLayout != null && ads.size() > 0 && placementId == 2) {
            if (!dialogMode) {
                if (loadListener != null)
                    loadListener.onResult(true);
            } else {
                displayPopup(popupLayout);
            }
            return;
        }

        loading = false;
        // Only one dialog popup may load or show at a time. A request with a custom view is never
        // blocked by this flag.
        if (Config.popupActive && !hasCustomView) {
            return;
        }
        activity = act;
        placement = placementId;
        listener.AdReq();
        // The background thread owns parsing and the ads list. Any exception anywhere in it, such
        // as a missing key, a malformed array or a null field, ends in AdFailed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    templateMode = false;
                    httpRequest.url = "https://api.adnetwork.example/v3/appwall_receive.php";
                    // The extra parameter tells the server whether a custom view is used and
                    // whether clicks are enabled, joined by "@", for example "true@false".
                    httpRequest.params = adApi.buildRequestParams(Config.testMode, placement, hasCustomView + "@" + clickable);
                    httpRequest.setCacheDir(activity.getCacheDir().getAbsolutePath());
                    httpRequest.extension = "";
                    httpRequest.cacheForOneDay();
                    httpRequest.useCache = false;
                    String result = httpRequest.setConnectionTimeout(10000)
                            .setSocketTimeout(10000).fetchString();

                    // A literal "0" response clears the stored config. Parsing then continues, so
                    // the JSON parse that follows will normally fail and report AdFailed.
                    if (result.equals("0")) {
                        DeviceUtils.clearIuConfig(activity);
                    }

                    // The response may be Base64-encoded.
                    if (Base64.isArrayByteBase64(result.getBytes()))
                        result = DeviceUtils.decompressBase64(result);

                    JSONObject json = new JSONObject(result);
                    // The design array is fetched with the cache turned on, unlike the main
                    // request, so repeated popups can reuse it. It must hold at least ten strings,
                    // or getString throws and the load fails.
                    if (json.has("de")) {
                        HttpCache designRequest = new HttpCache();
                        designRequest.url = json.getString("de");
                        designRequest.setCacheDir(activity.getCacheDir().getAbsolutePath());
                        designRequest.extension = "";
                        designRequest.cacheForOneDay();
                        designRequest.useCache = true;
                        JSONArray list = designRequest.setConnectionTimeout(10000)
                                .setSocketTimeout(10000).fetchJson();
                        headerText = list.getString(0);
                        footerText = list.getString(1);
                        titleTemplate = list.getString(2);
                        adLabelText = list.getString(3);
                        adLabelColor = list.getString(4);
                        backgroundColor = list.getString(5);
                        borderColor = list.getString(6);
                        titleColor = list.getString(7);
                        descColor = list.getString(8);
                        dividerColor = list.getString(9);
                    }
                    // Template mode depends only on whether the "t" key is present, not on its
                    // value. It changes how each ad row is read and how the popup is drawn.
                    templateMode = json.has("t");

                    // "m" is required; without it the parse throws and the load fails. It caps how
                    // many ads remain after filtering.
                    maxItems = json.getInt("m");
                    // Install-report flag.
                    if (json.has("r")) {
                        // Only 1 or 0 change the flag. Any other value leaves the setting from the
                        // previous load unchanged.
                        int temp = json.getInt("r");
                        if (temp == 1)
                            reportInstalls = true;
                        if (temp == 0)
                            reportInstalls = false;
                    } else {
                        reportInstalls = false;
                    }

                    JSONArray array = json.getJSONArray("a");
                    // Each load rebuilds the list with slots numbered from 1 in server order. View
                    // ids are derived from these slots, so they must stay unique and stable while
                    // the layout exists.
                    ads.clear();
                    nextSlot = 1;
                    for (int i = 0; i < array.length(); i++) {
                        JSONArray l = array.getJSONArray(i);

                        final AdItem item = new AdItem();
                        item.slot = nextSlot;
                        item.id = l.getString(0);
                        item.imageUrl = null;
                        // An id of the form "id@image" is split, so "42@img" gives id "42" and
                        // imageUrl "img". The imageUrl is then used as the download source instead
                        // of the banner endpoint.
                        if (item.id.contains("@")) {
                            try {
                                String[] splits = item.id.split("@");
                                item.id = splits[0];
                                item.imageUrl = splits[1];
                            } catch (Exception e) {
                            }
                        }
                        item.bannerKey = l.getString(1);
                        // Only the part before "@" is kept as the banner key, and altKey is
                        // cleared.
                        if (item.bannerKey.contains("@")) {
                            try {
                                item.bannerKey = item.bannerKey
                                        .split("@")[0];
                                item.altKey = null;
                            } catch (Exception e) {
                            }

                        }
                        // Row layout in list mode is id, key, title, description, primary,
                        // secondary, then an optional rating. In template mode it is id, key,
                        // primary, secondary, rating and flags, with no title or description.
                        if (!templateMode) {
                            item.title = l.getString(2);
                            item.description = l.getString(3);

                            item.primaryParam = l.getString(4);
                            item.secondaryParam = l.getString(5);
                            if (!l.isNull(6))
                                item.rating = l.getInt(6);
                            else
                                item.rating = 0;
                        } else {
                            item.primaryParam = l.getString(2);
                            item.secondaryParam = l.getString(3);

                            item.rating = l.getInt(4);
                            item.flags = l.getInt(5);
                        }
                        // State 0 means the ad has not passed the package check yet; the filter
                        // below removes every ad still at 0.
                        item.state = 0;

                        nextSlot++;
                        ads.add(item);
                    }
                    // Stored first: the install reports below read the client id.
                    DeviceUtils.storeIuConfig(activity, json);
                    if (!json.isNull("u")) {
                        String url = json.getString("u");
                        DeviceUtils.fetchJsonAsync(httpRequest, activity, url, adApi);
                    } else if (!json.isNull("i")) {
                        JSONArray list = json.getJSONArray("i");
                        DeviceUtils.reportInstalledAsync(httpRequest, activity, list, adApi);
                    }

                    ArrayList<String> report = new ArrayList<String>();
                    for (int i = 0; i < ads.size(); i++) {
                        // Ads with neither parameter skip the check and are kept, by being marked
                        // state 1.
                        if (ads.get(i).primaryParam == null
                                && ads.get(i).secondaryParam == null) {
                            ads.get(i).state = 1;
                            continue;
                        }

                        // Both parameter strings hold "@"-separated lists that checkPackages tests
                        // together. A result of "0" keeps the ad. A result such as "-2@name" adds
                        // "name" to the install report, and the ad stays at state 0, so it is
                        // dropped.
                        String[] primaries = ads.get(i).primaryParam
                                .split("@");
                        String[] seconds = ads.get(i).secondaryParam
                                .split("@");
                        String rst = DeviceUtils.checkPackages(activity,
                                primaries, seconds);

                        if (rst.equals("0"))
                            ads.get(i).state = 1;
                        else if (rst.startsWith("-2")) {
                            try {
                                report.add(rst.split("@")[1]);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Passing through a HashSet removes duplicate names, so each package is
                    // reported once; the order of the list is not kept.
                    Set<String> hs = new HashSet<String>();
                    hs.addAll(report);
                    report.clear();
                    report.addAll(hs);
                    if (reportInstalls) {
                        if (report.size() > 0) {
                            JSONArray packageList = new JSONArray(report);
                            adApi.reportInstall(httpRequest, adApi,
                                    packageList.toString());
                        }
                    }

                    ArrayList<AdItem> unavailable = new ArrayList<AdItem>();
                    for (AdItem it : ads) {
                        if (it.state == 0)
                            unavailable.add(it);
                    }
                    // Trimming keeps the first maxItems ads in server order. For example, with 5
                    // ads and maxItems 3, the loop removes index 4, then index 3.
                    ads.removeAll(unavailable);
                    if (ads.size() > maxItems)
                        for (int m = ads.size() - 1; m > (maxItems - 1); m--)
                            ads.remove(m);

                    // Text sizes are needed only for the list cards, and they must be set before
                    // buildItemView runs on the UI thread.
                    if (!templateMode)
                        measureTextSizes();

                    // Cache the ad images.
                    if (ads.size() > 0) {
                        // The close-button image is cached before the layout is built, because
                        // buildPopupLayout decodes it from its stored path.
                        DeviceUtils.ensureImageCached(activity, DeviceUtils.getPreferences(activity),
                                handler, "fullClose", "fuclbn");
                        // The layout is built on the UI thread, so popupLayout may still be null
                        // while this loop runs. In that case the cached-image branches skip the
                        // view update, and buildPopupLayout or buildItemView load the cached file
                        // themselves.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                popupLayout = buildPopupLayout();
                            }
                        });
                        for (int i = 0; i < ads.size(); i++) {
                            AdItem item = ads.get(i);
                            // The cache file is named after the ad id. Landscape template banners
                            // get a separate file, so switching orientation never reuses the wrong
                            // image.
                            String fileName = activity.getCacheDir()
                                    .getAbsolutePath() + "/.img/.ad" + item.id;
                            String url = (item.imageUrl == null)
                                    ? "https://api.adnetwork.example/v3/get_banner.php" + "?k=" + item.bannerKey
                                    : item.imageUrl;
                            if (item.imageUrl == null) {
                                if (landscape && item.rating == 1 && templateMode) {
                                    fileName += "LANDSCAPE";
                                    url += "&l";
                                }
                                if (!dialogMode) {
                                    url += "&dc";
                                }
                            }

                            File cachedImage = new File(fileName);
                            // Download times are stored in preferences in seconds, keyed by ad id.
                            // A missing time (0) or one more than 86400 seconds from now deletes
                            // the file. For example, a time of 1000 with a current time of 90000
                            // gives a difference of 89000, which is over one day, so the image is
                            // downloaded again.
                            long fileDate = DeviceUtils.getPreferences(activity)
                                    .getLong(item.id, 0);
                            // Cached images expire after one day.
                            if (Math.abs(((System.currentTimeMillis() / 1000) - fileDate)) > 60 * 60 * 24
                                    || (fileDate == 0)) {
                                cachedImage.delete();
                            }
                            if (cachedImage.exists() && cachedImage.length() != 0) {
                                // Image already cached.
                                if (!templateMode) {
                                    imageReady = false;
                                    if (popupLayout != null) {
                                        try {
                                            RoundedImageView imageView = (RoundedImageView) popupLayout.findViewById(item.slot + 22);
                                            ir.a.b.j.a(activity).a(fileName).b().f().b(imageView);
                                            imageView.setVisibility(View.VISIBLE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                } else {
                                    try {
                                        JSONArray banner = null;
                                        // For banner-endpoint ads, a JSON status request must
                                        // return 1 before the cached image is used. Ads with their
                                        // own imageUrl skip this check.
                                        if (item.imageUrl == null) {
                                            httpRequest.url = url
                                                    + "&t=2"
                                                    + ((Config.testMode) ? "&m&w"
                                                    : "");
                                            banner = httpRequest
                                                    .setConnectionTimeout(10000)
                                                    .setSocketTimeout(10000)
                                                    .fetchJson();
                                        }
                                        if (item.imageUrl != null
                                                || banner.getInt(0) == 1) {
                                            final String imageFile = fileName;
                                            imageReady = false;
                                            if (popupLayout != null) {

                                                // With a custom view, the image goes into the
                                                // caller's view on the UI thread. Without one, it
                                                // goes into primaryImage directly from this
                                                // background thread.
                                                if (dialogMode
                                                        && hasCustomView) {
                                                    handler.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            primaryImage = customView;
                                                            loadImageInto(primaryImage, imageFile);
                                                        }
                                                    });
                                                } else if (dialogMode) {
                                                    loadImageInto(primaryImage, imageFile);
                                                }
                                            }
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            } else {
                                // An empty or expired file is removed and the image is requested
                                // again. imageReady becomes true, so in template mode displayPopup
                                // waits until onResponse runs.
                                cachedImage.delete();
                                imageReady = true;
                                if (item.imageUrl == null) {
                                    url += "&t=1"
                                            + ((Config.testMode) ? "&m&w" : "");
                                }
                                ir.a.b.j.a(activity).a(url).a(new ir.a.b.f.g() {
                                    @Override
                                    public void a(String url, ir.a.b.b.c.d.a result) {
                                    }
                                }).b(new File(fileName)).a(new ir.a.b.f.m() {
                                    @Override
                                    public void onFailure(String url, Exception e) {
                                    }

                                    // On success, the time in seconds is recorded so the expiry
                                    // check above can apply. A list card just receives its image.
                                    // In template mode, imageReady is cleared and displayPopup is
                                    // called again, so the popup appears once its image exists.
                                    @Override
                                    public void onResponse(
                                            File response) {
                                        // Remember when the image was cached.
                                        DeviceUtils
                                                .getPreferences(activity)
                                                .edit()
                                                .putLong(
                                                        item.id,
                                                        System.currentTimeMillis() / 1000).commit();
                                        // Show the image that has just arrived.
                                        if (popupLayout == null) {
                                            return;
                                        }
                                        if (!templateMode) {
                                            loadImageInto((ImageView) popupLayout.findViewById(item.slot + 22), response.getAbsolutePath());
                                            return;
                                        }
                                        imageReady = false;
                                        if (!hasCustomView) {
                                            loadImageInto(primaryImage, response.getAbsolutePath());
                                        }
                                        displayPopup(popupLayout);
                                    }
                                });
                            }
                            // Template mode shows only the first ad, so no image beyond the first
                            // is cached.
                            if (templateMode)
                                break;
                        }
                        // Posted after the layout-building runnable, so on the same handler it
                        // runs with popupLayout already set. In template mode it returns early
                        // while the image is still downloading.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                displayPopup(popupLayout);
                            }
                        });
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The footer is shown only when the design supplied a footer name
                                // other than the text "null"; the image is read from the ad image
                                // cache under that name.
                                if (footerText != null && !footerText.equalsIgnoreCase("null")) {
                                    RoundedImageView footerView = (RoundedImageView) popupLayout.findViewById(-54);
                                    ir.a.b.j.a(activity).a(activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + footerText).b().f().b(footerView);
                                    footerView.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    } else {
                        listener.AdFailed();
                    }
                } catch (final Exception ex) {
                    listener.AdFailed();
                }
            }
        }).start();

    }

    /**
     * Builds strings of "A" as long as the longest title and the longest description, and scales
     * each to the screen width. For example, titles of lengths 5 and 12 are measured as a
     * twelve-letter string.
     */
    private void measureTextSizes() {
        int max1 = 0;
        int max2 = 0;
        for (int i = 0; i < ads.size(); i++) {
            max1 = Math.max(ads.get(i).title.length(), max1);
            max2 = Math.max(ads.get(i).description.length(), max2);
        }
        textPaint = new Paint();
        String temp = "";
        while (temp.length() < max1)
            temp += "A";
        titleTextSize = scaleTextSize(
                DeviceUtils.getScreenWidth(activity), temp);
        temp = "";
        while (temp.length() < max2)
            temp += "A";
        subTextSize = scaleTextSize(
                DeviceUtils.getScreenWidth(activity), temp);
    }

    /**
     * Posted by the click handlers. It marks the clicked item as clicked (6 in template mode, 5
     * otherwise), calls the click endpoint on a new thread, and opens the result on the handler
     * thread, because startActivity and listener events must not run on the network thread.
     */
    final Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        if (clickedItem == null) {
                            listener.AdFailed();
                            return;
                        }
                        clickedItem.state = (templateMode) ? 6 : 5;
                        httpRequest.url = "https://api.adnetwork.example/v3/click.php";
                        httpRequest.params = adApi.buildInstallParams(clickedItem, packageReceiver);
                        httpRequest.useCache = false;
                        final JSONArray response = httpRequest.setConnectionTimeout(10000)
                                .setSocketTimeout(10000).fetchJson();
                        // The first element of the response decides the outcome: "0" fails,
                        // "empty" counts as a click without opening anything, and any other value
                        // is opened as a URI. In test mode a fixed URI is opened instead.
                        Runnable openIntentRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // NEW_TASK and BROWSABLE let the URI open in an external app
                                    // even though the call is made from the ad's context.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                    if (!Config.testMode) {
                                        if (response.getString(0).equals("0")) {
                                            listener.AdFailed();
                                            return;
                                        } else if (response.getString(0)
                                                .equals("empty")) {
                                            listener.AdClick();
                                            return;
                                        }
                                        intent.setData(Uri.parse(response.getString(0)));
                                        // URIs with this store prefix are sent to one store app
                                        // package; if that app is missing, startActivity throws
                                        // and AdFailed is reported.
                                        if (response.getString(0)
                                                .startsWith("bazaar://details?id=")) {
                                            intent.setPackage("com.farsitel.bazaar");
                                        }
                                    } else {
                                        intent.setData(Uri.parse("http://adnetwork.example"));
                                    }
                                    activity.startActivity(intent);
                                    listener.AdClick();
                                } catch (Exception ex2) {
                                    listener.AdFailed();
                                }
                            }
                        };
                        handler.post(openIntentRunnable);
                    } catch (final Exception ex) {
                        listener.AdFailed();
                    }
                }
            }).start();
        }
    };

    /**
     * Makes a loaded ad visible, or only reports readiness. It sets loading, which the showPopup
     * shortcut depends on, and ends with AdShow in dialog mode. In template mode it does nothing
     * until imageReady has been cleared, so it may be called several times before it takes effect.
     */
    void displayPopup(final View view) {
        try {
            if (templateMode && imageReady) {
                return;
            }
            loading = true;
            if (!dialogMode) {
                if (loadListener != null)
                    loadListener.onResult(true);
            } else {
                if (templateMode && hasCustomView) {
                    // With a custom view in template mode, a background banner-status request is
                    // sent when the ad is shown; its response is not used.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String url = "https://api.adnetwork.example/v2/get_banner.php" + "?t=2&k=" + ads.get(0).bannerKey;
                            httpRequest.url = url
                                    + ((Config.testMode) ? "&m" : "");
                            httpRequest.useCache = false;
                            httpRequest.setConnectionTimeout(10000)
                                    .setSocketTimeout(10000).fetchJson();
                        }
                    }).start();
                }

                if (!hasCustomView) {
                    // The dialog takes 87% of the display width and 90% of its height. For
                    // example, a 1080x1920 display gives a 939x1728 window.
                    density = activity.getResources().getDisplayMetrics().density;
                    WindowManager wm = (WindowManager) activity
                            .getSystemService(Context.WINDOW_SERVICE);
                    Display display = wm.getDefaultDisplay();
                    @SuppressWarnings("deprecation")
                    int width = display.getWidth();
                    @SuppressWarnings("deprecation")
                    int height = display.getHeight();

                    dialog = new Dialog(activity,
                            android.R.style.Theme_Translucent_NoTitleBar);
                    dialog.setContentView(view);
                    dialog.getWindow().setLayout(
                            (int) (width * 0.87),
                            (int) (height * 0.9));
                    dialog.show();
                    // Closing the dialog by any means, including the close button and the click
                    // path, reports AdCancel.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.AdCancel();
                        }
                    });
                } else {
                    // For a custom view, the first ad's cached image is loaded into the caller's
                    // view. The file name follows the same landscape rule used when the image was
                    // cached.
                    String fileName = activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + ads.get(0).id;
                    if (landscape && ads.get(0).rating == 1)
                        fileName += "LANDSCAPE";
                    File cFile = new File(fileName);
                    if (cFile.exists()) {

                        final String imagePath = fileName;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadImageInto(customView, imagePath);
                            }
                        });
                    }
                }
                listener.AdShow();
            }
        } catch (Exception ex2) {
            listener.AdFailed();
        }
    }

    /**
     * The popup's content: the close image, then in template mode the first ad's image, else a
     * header and a card per ad, then the footer image (shown once the footer is known).
     */
    private LinearLayout buildPopupLayout() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);

        ImageView closeView = new ImageView(activity);
        // The close image is decoded from the file cached earlier under its key; clicking it
        // dismisses the dialog, which reports AdCancel.
        closeView.setImageBitmap(BitmapFactory.decodeFile(DeviceUtils.getImagePath(activity, "fuclbn")));
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(closeView);

        if (templateMode) {
            primaryImage = new ImageView(activity);
            String fileName = activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + ads.get(0).id;
            if (landscape && ads.get(0).rating == 1)
                fileName += "LANDSCAPE";
            // The image is loaded only if it is already cached. Otherwise the download callback
            // fills primaryImage once the file arrives.
            if (new File(fileName).exists())
                loadImageInto(primaryImage, fileName);
            primaryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedItem = ads.get(0);
                    // In template mode the first ad is clicked directly, under the same shown,
                    // altKey and clickable checks as the list cards.
                    if (shown && clickedItem.altKey != null && clickable)
                        handler.post(clickRunnable);
                }
            });
            layout.addView(primaryImage, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            TextView header = new TextView(activity);
            header.setText(headerText);
            header.setGravity(Gravity.CENTER);
            header.setTextColor(Color.parseColor("#" + titleColor));
            layout.addView(header);
            for (AdItem item : ads)
                layout.addView(buildItemView(item.slot));
        }

        RoundedImageView footerView = new RoundedImageView(activity);
        // The footer is found later by this fixed negative id, which cannot clash with the
        // positive slot-based ids of the cards.
        footerView.setId(-54);
        footerView.setVisibility(View.GONE);
        layout.addView(footerView);
        return layout;
    }

    /**
     * Passes the path to the shared chained call for the view and then makes the view visible. Any
     * exception is printed and ignored.
     */
    final void loadImageInto(ImageView imageView, String imagePath) {
        try {
            ir.a.b.j.a(activity).a(imagePath).b().f().b(imageView);
            imageView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("RtlHardcoded")
    LinearLayout buildItemView(int slot) {
        LinearLayout itemLayout;
        try {
            AdItem temp = null;
            for (AdItem ad : ads) {
                if (ad.slot == slot) {
                    temp = ad;
                    break;
                }
            }
            if (temp == null)
                return null;
            final AdItem item = temp;

            // Build card item view.
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0);
            // Slot 0 gets a shorter row weight of 0.16; every other slot gets 0.21. Margins are in
            // dp, multiplied by density: 10 and 5 at density 2 become 20 and 10 px.
            if (slot == 0) {
                rowParams.weight = 0.16f;
            } else {
                rowParams.weight = 0.21f;
            }
            rowParams.setMargins((int) (10 * density), (int) (5 * density),
                    (int) (10 * density), (int) (5 * density));

            itemLayout = new LinearLayout(activity);
            itemLayout.setLayoutParams(rowParams);
            itemLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            // Row clicks repeat the custom-view click logic for this card's item: they mark the
            // item as clicked, swap its text for the status line and disable every row.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    if(!shown) return;
                    if (shown) {
                        clickedItem = item;
                        if (clickedItem.altKey == null || !clickable) {
                            return;
                        }
                        if (!templateMode) {
                            AdTextView sub1 = (AdTextView) popupLayout.findViewById(item.slot + 44);
                            sub1.setVisibility(View.GONE);
                            AdTextView aTag = (AdTextView) popupLayout.findViewById(item.slot + 77);
                            aTag.setVisibility(View.GONE);
                            RatingBar bar = (RatingBar) popupLayout.findViewById(item.slot + 88);
                            bar.setVisibility(View.GONE);
                            TextView status = (TextView) popupLayout.findViewById(item.slot + 66);
                            status.setVisibility(View.VISIBLE);
                            status.setText("در حال انتقال . . .");
                            for (AdItem ai : ads) {
                                LinearLayout otherLayout = (LinearLayout) popupLayout.findViewById(ai.slot + 55);
                                otherLayout.setEnabled(false);
                            }
                        }
                        handler.post(clickRunnable);
                    }
                }
            });

            LinearLayout layoutContext = new LinearLayout(activity);
            layoutContext.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            layoutContext.setOrientation(LinearLayout.HORIZONTAL);

            RoundedImageView boxImg = new RoundedImageView(activity);
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            boxParams.setMargins((int) (density * 5), (int) (density * 5),
                    (int) (density * 5), (int) (density * 5));
            boxParams.weight = 0.25f;
            boxImg.setLayoutParams(boxParams);
            boxImg.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            boxImg.setCornerRadius(10.0f);
            boxImg.setId(slot + 22);

            ProgressBar progress = new ProgressBar(activity, null,
                    android.R.attr.progressBarStyleSmall);
            progress.setId(slot + 33);
            LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            progressParams.setMargins((int) (density * 5), (int) (density * 5),
                    (int) (density * 5), (int) (density * 5));
            progressParams.weight = 0.25f;
            progress.setLayoutParams(progressParams);
            // The progress spinner gets an id but starts hidden; its id is not looked up again
            // anywhere.
            progress.setVisibility(View.GONE);

            final String fileName = activity.getCacheDir().getAbsolutePath() + "/.img/.ad" + item.id;
            // A cached image is shown when the card is built; otherwise the download callback in
            // showPopup fills this view, which it finds by slot + 22.
            if (new File(fileName).exists()) {
                ir.a.b.j.a(activity).a(fileName).b().f().b(boxImg);
            }

            LinearLayout boxText = new LinearLayout(activity);
            LinearLayout.LayoutParams boxParams2 = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            boxParams2.setMargins((int) (density * 3), (int) (density * 3),
                    (int) (density * 3), (int) (density * 3));
            boxParams2.weight = 0.6f;
            boxText.setLayoutParams(boxParams2);

            boxText.setOrientation(LinearLayout.VERTICAL);
            boxText.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            boxText.setPadding((int) (density * 5), 0, (int) (density * 5), 0);

            AdTextView aTag = new AdTextView(activity);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0);
            linearParams.weight = 0.4f;
            aTag.setLayoutParams(linearParams);
            aTag.setSingleLine();
            // The title stays on one line without ellipsis; titleTextSize was scaled so that the
            // longest title fits the screen width.
            aTag.setTextSize(titleTextSize);
            aTag.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            aTag.setText(item.title);
            aTag.setEllipsize(null);
            aTag.setTextColor(Color.parseColor("#" + titleColor));
            aTag.setId(slot + 77);

            AdTextView sub = new AdTextView(activity);
            LinearLayout.LayoutParams linearParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0);
            linearParams2.weight = 0.30f;
            sub.setLayoutParams(linearParams2);
            sub.setMaxLines(2);
            sub.setTextColor(Color.parseColor("#" + descColor));
            sub.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            sub.setText(item.description);
            // The description uses the description-based size enlarged by 30%, and is limited to
            // two lines.
            sub.setTextSize(subTextSize * 1.3f);
            sub.setId(slot + 44);
            if (sub.getMaxLines() == 1) {
                sub.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                sub.setFocusable(true);
                sub.setFocusableInTouchMode(true);
                sub.setSelected(true);
                sub.setHorizontallyScrolling(true);
            }

            TextView sub2 = new TextView(activity);
            LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0);
            statusParams.weight = 0.33f;
            sub2.setLayoutParams(statusParams);
            sub2.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            sub2.setId(slot + 66);
            sub2.setTextColor(Color.parseColor("#" + titleColor));
            // Hidden status line that a click shows in place of the title, description and rating.
            sub2.setVisibility(View.GONE);

            RatingBar ratBar = new RatingBar(activity, null,
                    android.R.attr.ratingBarStyleSmall);
            ratBar.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    0,
                    0.3f));
            // A rating of 0 hides the bar. Any other value is divided by ten, so 45 shows as 4.5
            // stars.
            if (item.rating == 0) {
                ratBar.setVisibility(View.GONE);
            } else {
                ratBar.setRating((float) item.rating / 10);
            }
            ratBar.setId(slot + 88);

            boxText.addView(aTag);
            boxText.addView(sub);
            boxText.addView(sub2);
            boxText.addView(ratBar);

            TextView divider = new TextView(activity);
            divider.setLayoutParams(new LinearLayout.LayoutParams(2, ViewGroup.LayoutParams.MATCH_PARENT));
            divider.setBackgroundColor(Color.parseColor(("#" + dividerColor)));

            ImageView downloadButton = new ImageView(activity);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            btnParams.weight = 0.15f;
            downloadButton.setLayoutParams(btnParams);
            downloadButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ir.a.b.j.a(activity).a("https://img.adnetwork.example/appwall/download.png").b().f().b(downloadButton);

            // Children are added in this order: download button, divider, text block, image,
            // progress. Together with right gravity this fixes the card's visual order.
            layoutContext.addView(downloadButton);
            layoutContext.addView(divider);
            layoutContext.addView(boxText);
            layoutContext.addView(boxImg);
            layoutContext.addView(progress);

            itemLayout.addView(layoutContext);
            itemLayout.setId(slot + 55);

            // The card background uses the design colours with rounded corners and a 2-pixel
            // border; any colour string that cannot be parsed throws and leaves an empty card.
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(Color.parseColor("#" + backgroundColor));
            drawable.setCornerRadius(5.0f);
            drawable.setStroke(2, Color.parseColor("#" + borderColor));
            itemLayout.setBackgroundDrawable(drawable);
            return itemLayout;
        } catch (Exception e) {
            itemLayout = new LinearLayout(activity);
        }
        return itemLayout;
    }

}
