/*
 * Static entry points that take the host Activity and either place a banner AdView or call the
 * Dgad class's full-screen ad, app wall or random popup. Each method logs a start line, hands its
 * work to runOnUiThread, then logs an end line. When the caller is off the UI thread,
 * runOnUiThread only queues the work, so the end line can be logged before anything appears on
 * screen. Each banner call adds a new full-screen FrameLayout over the activity content, so
 * repeated calls stack layers and banners.
 */
package com.brilalia.dgadUnity;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import ir.pelravik.AdView;
import ir.pelravik.Dgad;

public class DgadUnityPlugin
{
    /**
     * Logs at verbose level under the same "dgad" tag the other methods use, so callers' messages
     * appear alongside theirs.
     */
    public static void androidLog(String message)
    {
        Log.v("dgad", message);
    }

    public static void createBannerAds(final Activity activity)
    {

        Log.v("dgad", "start createBannerAds function");
        // Views may only be created and attached on the UI thread, and the caller may be on
        // another thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AdView adView = new AdView(activity);
                FrameLayout layout = new FrameLayout(activity);

                // A match-parent overlay is added on top of the existing content rather than
                // replacing it, giving the banner a frame to anchor in; nothing here ever removes
                // it.
                activity.addContentView(layout, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                // Wrap-content size with bottom and centre-horizontal gravity pins the banner to
                // the bottom middle of the screen.
                layout.addView(adView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
            }
        });

        Log.v("dgad", "end createBannerAds function");
    }

    /**
     * Works like the one-argument form, but position picks the edge: 0 gives the bottom, and any
     * other value, negatives included, gives the top.
     */
    public static void createBannerAds(final Activity activity, final int position)
    {
        Log.v("dgad", "start createBannerAds with position function");
        activity.runOnUiThread(new Runnable() {
            public void run() {

                final AdView adView = new AdView(activity);
                FrameLayout layout = new FrameLayout(activity);

                activity.addContentView(layout, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                if(position == 0)
                {
                    layout.addView(adView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
                }
                else
                {
                    layout.addView(adView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP | Gravity.CENTER_HORIZONTAL));
                }

            }
        });
        Log.v("dgad", "end createBannerAds with position function");
    }

    public static void showFullAd(final Activity activity)
    {
        Log.v("dgad", "start showFullAd function");

        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Exceptions from the ad call are caught inside the runnable, logged under the tag
                // and printed, and are not passed on to the caller.
                try
                {
                    Dgad.showFullAd(activity);
                }catch (Exception ex)
                {
                    Log.v("dgad", ex.toString());
                    ex.printStackTrace();
                }

            }
        });
        Log.v("dgad", "end showFullAd function");
    }

    public static void showAppWall(final Activity activity)
    {
        Log.v("dgad", "start showAppWall function");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Failures are caught and logged as in showFullAd.
                try
                {
                    Dgad.showAppWall(activity);
                }catch (Exception ex)
                {
                    Log.v("dgad", ex.toString());
                    ex.printStackTrace();
                }


            }
        });
        Log.v("dgad", "end showAppWall function");
    }

    public static void showRandomPopup(final Activity activity)
    {
        Log.v("dgad", "start showRandomPopup function");
        activity.runOnUiThread(new Runnable() {
            public void run() {

                // Failures are caught and logged as in showFullAd.
                try
                {
                    Dgad.showRandomPopup(activity);
                }catch (Exception ex)
                {
                    Log.v("dgad", ex.toString());
                    ex.printStackTrace();
                }
            }
        });
        Log.v("dgad", "end showRandomPopup function");
    }
}
