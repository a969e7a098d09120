package ir.pelravik;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;

import static android.view.View.GONE;

final class BannerController {
    int timeoutMs = 20000;
    long showMs = 0L;
    boolean busy;
    boolean toLoadTemporaryAd;
    int failCount;
    boolean toShowDesc;
    boolean reportInst;
    Context context;
    HttpCache req;
    TextSwitcher descTextSwitcher;
    AdTextView title;
    DgadListener dgListener;
    RequestParams param;
    ImageView imageView;
    ImageView appIcon;
    LinearLayout mainLayout;
    AdItem usableAd;
    ArrayList<AdItem> adList = new ArrayList<>();
    Handler mHandler = new Handler();
    // Alternates the description between the primary and secondary text
    Runnable toRotatedesc = new Runnable() {
        @Override
        public void run() {
            if (usableAd.primaryText != null && usableAd.secondaryText != null) {
                if (toShowDesc) {
                    descTextSwitcher.setText(Html.fromHtml(usableAd.primaryText));
                } else {
                    descTextSwitcher.setText(Html.fromHtml(usableAd.secondaryText));
                }
                toShowDesc = !toShowDesc;
                mHandler.postDelayed(this, 7000);
            }
        }
    };
    AdView adView;
    LinearLayout layout;
    ProgressBar spinner;
    AdTextView text;
    LinearLayout textLayout;
    AdTextView desc;
    Runnable reqAd = new Runnable() {
        @Override
        public void run() {
            requestAd();
        }
    };
    ViewSwitcher.ViewFactory viewFactory = new ViewSwitcher.ViewFactory() {
        @SuppressLint("SetTextI18n")
        @Override
        public View makeView() {
            desc = new AdTextView(context);
            desc.setText("Description");
            desc.setTextSize(100);
            desc.setGravity(Gravity.CENTER);
            desc.setSingleLine(true);
            desc.setVisibility(GONE);
            desc.setTextColor(Color.parseColor("#555555"));
            desc.setEllipsize(null);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            desc.setLayoutParams(lp);
            return desc;

        }
    };

    BannerController(AdView adView) {
        this.adView = adView;
    }

    private void requestAd() {
        if (!AdView.disabled) {
            dgListener.AdReq();
            new Thread(new BannerFetchTask(this)).start();
        }
    }

    void chooseAd() {
        ArrayList<String> installedApps = new ArrayList<String>();
        toLoadTemporaryAd = true;
        for (int i = 0; i < adList.size(); i++) {
            if (adList.get(i).packageIds == null && adList.get(i).packageNames == null) {
                if (toLoadTemporaryAd) {
                    usableAd = adList.get(i);
                    toLoadTemporaryAd = false;
                }
            }
            if (adList.get(i).packageIds != null && adList.get(i).packageNames != null) {
                String state = DeviceUtils.checkPackages(context, adList.get(i).packageIds.split("@"), adList.get(i).packageNames.split("@"));
                if (state.equals("0") && toLoadTemporaryAd) {
                    usableAd = adList.get(i);
                    toLoadTemporaryAd = false;
                } else if (state.startsWith("-2")) {
                    try {
                        String id = state.split("@")[1];
                        installedApps.add(id);
                    } catch (Exception e) {
                    }
                }
            }
        }
        // Drop duplicate package names
        HashSet<String> hashSet = new HashSet<>();
        hashSet.addAll(installedApps);
        installedApps.clear();
        installedApps.addAll(hashSet);
        if (reportInst && installedApps.size() > 0) {
            JSONArray js = new JSONArray(installedApps);
            param.reportInstall(req, param, js.toString());
        }
        if (toLoadTemporaryAd) {
            busy = false;
            dgListener.AdFailed();
        } else {
            toLoadTemporaryAd = false;
            String path = context.getCacheDir().getAbsolutePath() + "/.img/.ad" + usableAd.id;
            if (!isInsideFolder(new File(context.getCacheDir().getAbsolutePath() + "/.img/"), new File(path))) {
                busy = false;
                dgListener.AdFailed();
                return;
            }
            String url;
            if (usableAd.url == null) {
                url = "https://api.adserver.example/v3/get_banner.php?k=" + usableAd.key;
            } else {
                url = usableAd.url;

            }
            File adCachedFile = new File(path);
            long lastFetched = DeviceUtils.getPreferences(context).getLong(usableAd.id, 0);
            // A cached banner older than a day is downloaded again
            if (Math.abs((System.currentTimeMillis() / 1000L) - lastFetched) > 86400 || lastFetched == 0) {
                adCachedFile.delete();
            }
            if (adCachedFile.exists() && adCachedFile.length() != 0) {
                try {
                    if (!Config.testMode) {
                        if (usableAd.url != null) {
                            displayAd(path);
                        } else {
                            req.url = url + "&t=2";
                            JSONArray report = req.setConnectionTimeout(timeoutMs)
                                    .setSocketTimeout(timeoutMs)
                                    .fetchJson();
                            if (report.getInt(0) == 1) {
                                displayAd(path);
                            } else {
                                busy = false;
                                dgListener.AdFailed();
                            }
                        }
                    } else {
                        displayAd(path);
                    }
                } catch (Exception e) {
                    busy = false;
                    dgListener.AdFailed();
                }
            } else {
                adCachedFile.delete();
                if (usableAd.url == null)
                    url = url + "&t=1" + (Config.testMode ? "&m" : "");

                Ion.with(context)
                        .load(url)
                        .write(new File(path))
                        .setCallback(new BannerDownloadCallback(this));
            }
        }
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void onAdClicked() {
        if (!busy) {
            showMs = System.currentTimeMillis();
            busy = true;
            mHandler.removeCallbacks(reqAd);
            mHandler.removeCallbacks(toRotatedesc);
            final AnimationSet exitAnimation = AnimationFactory.exitAnimation();
            exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout.setVisibility(GONE);
                }
            });

            layout.startAnimation(exitAnimation);
            mHandler.post(clickTask);
        }
    }

    final void initViews() {
        layout = new LinearLayout(context);
        textLayout = new LinearLayout(context);
        title = new AdTextView(context);
        descTextSwitcher = new TextSwitcher(context);
        mainLayout = new LinearLayout(context);
        text = new AdTextView(context);
        spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        imageView = new ImageView(context);
        appIcon = new ImageView(context);

        DeviceUtils.updateLocation(context);
        param = new RequestParams(context);
        usableAd = new AdItem();
        dgListener = new DgadListener() {
            @Override
            public void AdShow() {
                busy = false;
                failCount = 0;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AdView.listener != null)
                            AdView.listener.AdShow();

                    }
                });
                mHandler.removeCallbacks(reqAd);
                mHandler.postDelayed(reqAd, 60000);
            }

            @Override
            public void AdReq() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AdView.listener != null && failCount <= 1)
                            AdView.listener.AdReq();
                    }
                });
            }

            @Override
            public void AdFailed() {
                failCount++;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AdView.listener != null) AdView.listener.AdFailed();

                        if (adView.getVisibility() == View.VISIBLE) {
                            if (busy) {
                                final AnimationSet animationSet = AnimationFactory.exitAnimation();
                                animationSet.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        layout.setBackgroundColor(Color.TRANSPARENT);
                                        adView.setBackgroundColor(Color.TRANSPARENT);
                                        title.setVisibility(GONE);
                                        descTextSwitcher.setVisibility(GONE);
                                        imageView.setVisibility(GONE);
                                        layout.startAnimation(AnimationFactory.enterAnimation());
                                        text.setText("خطا");
                                        text.setPadding(10, 5, 5, 5);
                                        spinner.setVisibility(GONE);
                                        mHandler.postDelayed(reqAd, 1000);

                                    }
                                });
                                if (failCount <= 2) {
                                    mHandler.postDelayed(clickTask, 1000);
                                } else {
                                    layout.startAnimation(animationSet);
                                    mHandler.removeCallbacks(reqAd);
                                    mHandler.removeCallbacks(clickTask);
                                    mHandler.removeCallbacks(toRotatedesc);
                                }
                            } else {
                                final AnimationSet animationSet = AnimationFactory.exitAnimation();
                                animationSet.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        adView.setVisibility(GONE);
                                    }
                                });
                                layout.startAnimation(animationSet);
                                mHandler.removeCallbacks(reqAd);
                                mHandler.removeCallbacks(clickTask);
                                mHandler.removeCallbacks(toRotatedesc);
                            }

                        }
                    }
                });
            }

            @Override
            public void AdClick() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AdView.listener != null) AdView.listener.AdClick();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                layout.clearAnimation();
                            }
                        }, 500);
                        mHandler.postDelayed(reqAd, 1000);
                    }
                });
            }
        };
        new File(context.getCacheDir().getAbsolutePath() + "/.img/").mkdirs();
        adView.setVisibility(GONE);
        adView.setBackgroundColor(Color.TRANSPARENT);
        req = new HttpCache();

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestAd();
            }
        }, 500);

    }

    final void displayAd(final String path) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.VISIBLE);
                adView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAdClicked();
                    }
                });

                if (usableAd.type == 2 || usableAd.type == 4) {
                    if (layout.getVisibility() == View.VISIBLE) {
                        final AnimationSet exitAnimation = AnimationFactory.exitAnimation();
                        exitAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                text.setVisibility(GONE);
                                try {
                                    adView.setBackgroundColor(Color.TRANSPARENT);
                                } catch (Exception e) {
                                    adView.setBackgroundColor(Color.WHITE);
                                }

                                layout.startAnimation(AnimationFactory.enterAnimation());
                                showTextAd(path);
                                layout.setVisibility(View.VISIBLE);
                            }
                        });
                        adView.startAnimation(exitAnimation);
                    } else {
                        layout.startAnimation(AnimationFactory.enterAnimation());

                        layout.setVisibility(View.VISIBLE);
                        showTextAd(path);
                    }
                } else if (usableAd.type == 1 || usableAd.type == 3) {
                    try {
                        adView.setBackgroundColor(Color.TRANSPARENT);
                    } catch (Exception e) {
                        adView.setBackgroundColor(Color.WHITE);
                    }
                    if (layout.getVisibility() == View.VISIBLE) {
                        final AnimationSet exitAnimation = AnimationFactory.exitAnimation();
                        exitAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                showLayout();
                                showImageAd(path);
                            }
                        });
                        layout.startAnimation(exitAnimation);
                    } else {
                        appIcon.setVisibility(GONE);
                        layout.startAnimation(AnimationFactory.enterAnimation());
                        showLayout();
                        layout.setVisibility(View.VISIBLE);
                        showImageAd(path);
                    }
                }

            }
        });
    }

    final void showTextAd(String path) {
        try {

            Ion.with(context).load(path).noCache().withBitmap().intoImageView(appIcon);
            appIcon.setVisibility(View.VISIBLE);
            showLayout();
            adView.setBackgroundColor(Color.TRANSPARENT);
            layout.setBackgroundColor(Color.parseColor("#" + usableAd.colorHex));
        } catch (Exception e) {
            adView.setBackgroundColor(Color.WHITE);
        }
        imageView.setVisibility(GONE);
        title.setVisibility(View.VISIBLE);
        descTextSwitcher.setVisibility(View.VISIBLE);
        title.setText(Html.fromHtml(usableAd.title));
        descTextSwitcher.setText(Html.fromHtml(usableAd.primaryText));
        title.setTextColor(Color.BLACK);
        desc.setTextColor(Color.parseColor("#444444"));
        if (usableAd.primaryText.equals("")) {
            descTextSwitcher.setVisibility(GONE);
        } else {
            descTextSwitcher.setVisibility(View.VISIBLE);
        }
        dgListener.AdShow();
        mHandler.removeCallbacks(toRotatedesc);
        mHandler.postDelayed(toRotatedesc, 3000);
    }

    final void showImageAd(String path) {
        try {
            mHandler.removeCallbacks(toRotatedesc);
            imageView.setVisibility(View.VISIBLE);
            title.setVisibility(GONE);
            descTextSwitcher.setVisibility(GONE);

            Ion.with(context).load(path).noCache().withBitmap().intoImageView(imageView);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    onAdClicked();
                }
            });
            dgListener.AdShow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void showLayout() {
        spinner.setVisibility(GONE);
        layout.setVisibility(View.VISIBLE);
        textLayout.setVisibility(View.VISIBLE);
        mainLayout.setVisibility(GONE);
    }

    // Reports the click and opens the ad's target
    Runnable clickTask = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Its own request: the shared one is the fetch's and the install reports'.
                        HttpCache req = new HttpCache();
                        req.url = "https://api.adserver.example/v3/click.php";
                        req.params = param.buildInstallParams(usableAd, packageReceiver);
                        req.useCache = false;
                        final JSONArray result = req.setConnectionTimeout(timeoutMs)
                                .setSocketTimeout(timeoutMs)
                                .fetchJson();
                        Runnable openApk = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    if (!Config.testMode) {
                                        if (result.getString(0).equals("0")) {
                                            dgListener.AdFailed();
                                            return;
                                        } else if (result.getString(0).equals("empty")) {
                                            dgListener.AdClick();
                                            return;
                                        } else {
                                            browserIntent.setData(Uri.parse(result.getString(0)));
                                            if (result.getString(0).startsWith("bazaar://details?id=")) {
                                                browserIntent.setPackage("com.farsitel.bazaar");
                                            }
                                        }
                                    } else {
                                        browserIntent.setData(Uri.parse("http://adserver.example"));
                                    }
                                    context.startActivity(browserIntent);
                                    dgListener.AdClick();
                                } catch (Exception e) {
                                    dgListener.AdFailed();
                                }
                            }
                        };
                        // Keep at least one second between the click and opening the target
                        long timePassed = System.currentTimeMillis() - showMs;
                        long waitTime = 1000 - timePassed;
                        if (waitTime < 0) waitTime = 0;
                        mHandler.postDelayed(openApk, waitTime);
                    } catch (Exception e) {
                        dgListener.AdFailed();
                    }
                }
            }).start();
        }
    };
    BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            try {
                String packageName = intent.getData().toString().replace("package:", "");
                if (DeviceUtils.isPackageInstalled(context, packageName)) {
                    ArrayList<String> packages = new ArrayList<>();
                    packages.add(packageName);
                    JSONArray json = new JSONArray(packages);
                    param.reportInstall(req, param, json.toString());
                }
            } catch (Exception e) {
            }
        }
    };
}
