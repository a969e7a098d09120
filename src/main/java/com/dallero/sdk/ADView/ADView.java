/*
 * Full-screen activity that shows one ad object from the launching intent, either as a video panel
 * or as an image web layout. onCreate turns on immersive mode, asks for coarse location on API 23
 * and up, builds a RelativeLayout root, reads the ad object and marks it shown; setData then picks
 * the panel by ad type. The lifecycle callbacks pause and resume the video and write its position
 * and state to the shared AdDatabase video report table. The back key reports the close through
 * the shared AdProcessor and TokenManager. currentState records which panel is showing and chooses
 * the back-key path.
 */
package com.dallero.sdk.ADView;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.View.Image.WebLayout;
import com.dallero.sdk.View.Video.VideoView;
import com.dallero.sdk.View.ExitDialog;
import com.dallero.sdk.View.helper.ViewHelper;
import com.dallero.sdk.core.AdProcessor;
import com.dallero.sdk.core.DalleroLog;
import com.dallero.sdk.data.model.AdObject;
import com.dallero.sdk.data.remote.request.TokenManager;
import com.dallero.sdk.common.AdDatabase;
import com.dallero.sdk.common.ErrorHandler;
import com.dallero.sdk.common.util.EventTracker;
import com.dallero.sdk.common.util.SdkUtils;

public class ADView extends Activity {
    /**
     * Keys for the intent's nested "bundle" extra and for saved instance state; the ad object and
     * close-flag keys are used in both places.
     */
    private static final String KEY_AD_OBJECT = "KEY_AD_OBJECT";
    private static final String KEY_ORIENTATION = "ORIENTATION";
    private static final String KEY_AD_TYPE = "AD_TYPE";
    private static final String KEY_CLOSE_ENABLE = "closeEnable";
    private static final String TAG = "ADView";
    private static final String KEY_RESULT_LISTENER = "resultListener";

    /**
     * Values of currentState: the video panel, an image shown on its own, and an image that
     * replaces the video panel. Until setData runs, currentState stays 0.
     */
    private static final int STATE_VIDEO = 1;
    private static final int STATE_IMAGE_ALONE = 2;
    private static final int STATE_IMAGE_RELATIVE = 3;
    private boolean onConfigChange = false;


    private RelativeLayout mRootView;
    private WebLayout webLayout;
    private Activity mActivity;
    private VideoView adVideo;
    private int currentState = 0;
    private int lastPosition = 0;
    /**
     * isStopped and isPaused record how the video was paused, so onResume knows whether it must
     * also reset the report state.
     */
    private boolean isStopped = false;
    private boolean isPaused = false;
    private boolean isCloseEnable;
    private boolean mIsFirstTime = false;
    /**
     * Fade-in duration in milliseconds, used when the image layout replaces the video.
     */
    private int animationTime = 700;
    private AdDatabase sqLiteDB;
    private int mAdType;
    private int mOrientation;
    private AdObject mAdObject;
    private  AdProcessor mainProcessor;

    /**
     * Needs the intent to carry the "bundle" extra, because the close flag is read from it without
     * a check. If the ad object is null, orientation and type keep their earlier values.
     * initFullImagePanel and the permission callback call this again, so it overwrites values that
     * onRestoreInstanceState restored.
     */
    private void getAdObject() {

        Bundle bundle = getIntent().getBundleExtra("bundle");
        mAdObject = getMyObject();
        isCloseEnable = bundle.getBoolean(KEY_CLOSE_ENABLE);
        if (mAdObject != null) {
            mOrientation = mAdObject.getOrientation();
            mAdType = mAdObject.getAdType();
        }
    }

    /**
     * setup receives the close flag and the processor, so getAdObject must run before this.
     */
    private void initFullVideoPanel() {

        currentState = STATE_VIDEO;
        adVideo = new VideoView(ADView.this);
        adVideo.setup(mAdObject,isCloseEnable,mainProcessor);
        mRootView.addView(adVideo);
    }


    private void setData() {
        // ad type 1 is a video ad, everything else is shown as an image
        if (mAdType == 1) {
            mIsFirstTime = false;
            initFullVideoPanel();
        } else {
            mIsFirstTime = true;
            initFullImagePanel(true, true);
        }
    }

    private void setOrientation(int mOrientation) {
        setData();

    }


    /**
     * Returns null when the "bundle" extra is missing or has no ad object under KEY_AD_OBJECT.
     */
    public AdObject getMyObject() {
        Intent startIntent = getIntent();
        Bundle bundle = startIntent.getBundleExtra("bundle");
        AdObject myObject = null;
        if (bundle != null){

            myObject = bundle.getParcelable(KEY_AD_OBJECT);
        }

        return myObject;
    }



    /**
     * Reloads the intent values first, then shows the image in one of two ways chosen by
     * withOpacity; withTransition only reaches setCompleted on the replace-video path.
     */
    public void initFullImagePanel(boolean withOpacity, boolean withTransition) {
        getAdObject();
        // Stand-alone image: dims the root with translucent black, reuses the processor's prepared
        // web layout or builds a new one, and tracks a Display event.
        if (withOpacity) {
            mRootView.setBackgroundColor(Color.parseColor("#77000000"));
            currentState = STATE_IMAGE_ALONE;

            webLayout = mainProcessor.getWebLayout();

             if (webLayout == null ){
                 webLayout = new WebLayout(ADView.this,mOrientation,mAdObject,mainProcessor);
             }
            webLayout.setParentActivity(this);
            webLayout.animate().alpha(1);
            // A view can have only one parent, so a reused layout still attached elsewhere must be
            // detached before it is added here.
            if (webLayout.getParent() != null){
                ((ViewGroup)webLayout.getParent()).removeView(webLayout);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            mRootView.addView(webLayout, params);
            EventTracker.trackEvent(this, "Display");

        } else {
            // Replace-video path: this path never adds webLayout to the root, so it relies on
            // initWebLayout having done so. It fades the layout in and removes adVideo, which must
            // be set.
            currentState = STATE_IMAGE_RELATIVE;
            if (webLayout == null) {
                webLayout = new WebLayout(ADView.this,mOrientation,mAdObject,mainProcessor);
            }
            webLayout.setCompleted(withTransition);
            webLayout.setParentActivity(this);
            webLayout.setVisibility(View.VISIBLE);
            webLayout.animate().alpha(1).setDuration(animationTime);
            mRootView.removeView(adVideo);
            adVideo.setVisibility(View.GONE);
        }
        webLayout.requestFocus();

        // An orientation of 0 from the ad object is replaced by the one the web layout reports.
        if (mOrientation == 0) {
            mOrientation = webLayout.getOrientation();
        }
    }


    /**
     * Adds a new web layout that is invisible and fully transparent, ready for
     * initFullImagePanel(false, ...) to fade it in. It replaces any earlier webLayout reference.
     */
    public void initWebLayout() {
        getAdObject();
        webLayout = new WebLayout(ADView.this,mOrientation,mAdObject,mainProcessor);
        webLayout.setParentActivity(this);
        webLayout.animate().alpha(0);
        mRootView.addView(webLayout);
        webLayout.setVisibility(View.INVISIBLE);
        if (mOrientation == 0) {
            mOrientation = webLayout.getOrientation();
        }
    }




    /**
     * From API 19, hides the status and navigation bars with sticky immersive flags, and sets them
     * again whenever the fullscreen bit is cleared.
     */
    public void  makeFullScreen(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {

                    // A cleared fullscreen bit means the bars came back, so the full flag set is
                    // applied again.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                    {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                    }
                }
            });
        }

        // Reads the primary system language from the locale list on API 24 and up, and from the
        // single locale field below that.
        String lang;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            lang = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage();
        }else{
            lang = Resources.getSystem().getConfiguration().locale.getLanguage();
        }



        // From API 17, a system language of "fa" or an RTL decor view forces a left-to-right
        // layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
            if ( lang.equals("fa") || getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ){
                getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            }

        }
    }

    /**
     * Nothing happens unless SdkUtils.canGoBack allows it. During a video, back acts only when the
     * ad unit enables the exit dialog, and is ignored otherwise. For an image, it reports the
     * close, tells the listener which kind of close it was, and finishes.
     */
    @Override
    public void onBackPressed() {
        if (SdkUtils.canGoBack(this))
        {
            if (currentState == STATE_VIDEO) {
                DalleroLog.debug("adUnit->" + mainProcessor.getAdUnit().toString(), Log.DEBUG);

                if (mainProcessor.getAdUnit().isExitDialogEnabled()) {
                    // Calling onPause directly pauses the video and saves its position while the
                    // dialog is up; cancel or dismiss then calls onResume to continue.
                    onPause();
                    final ExitDialog exitDialog = new ExitDialog(ADView.this);
                    exitDialog.show();
                    exitDialog.setOnExitClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            exitDialog.dismiss();
                            // Exit finishes the activity, then writes state 1 with code 400 to the
                            // video report, notifies the listener and reports the close.
                            ADView.super.onBackPressed();
                            sqLiteDB.getVideoReportTable().updateState(mainProcessor.getAdUnitId(), 1, 400);
                            mainProcessor.notifyResult(ADResultListener.ADResult.adVideoClosedOnView, mAdObject.getResultExtras());
                            TokenManager.reportAdClosed(ADView.this, mainProcessor.getAdUnitId());
                        }
                    });

                    exitDialog.setOnCancelClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // hide does not fire the dismiss listener, so onResume runs only once
                            // here.
                            exitDialog.hide();
                            onResume();

                        }
                    });
                    // dismiss, including the one the exit button calls, also leads to onResume.
                    exitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onResume();
                        }
                    });
                }
            } else{
                TokenManager.reportAdClosed(this, mainProcessor.getAdUnitId());
                // Image alone reports an image close; the image that replaced the video reports a
                // video closed after full view.
                if(currentState == STATE_IMAGE_ALONE){
                    mainProcessor.notifyResult(ADResultListener.ADResult.adImageClosed, mAdObject.getResultExtras());
                }else {
                    mainProcessor.notifyResult(ADResultListener.ADResult.adVideoClosedAfterFulView, mAdObject.getResultExtras());
                }
                super.onBackPressed();
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
          // While this flag is set, onPause neither pauses the video nor saves its position; that
          // pause clears it.
          onConfigChange = true;
        if (webLayout != null)
            webLayout.refreshLayout();
    }

    /**
     * The order matters. The processor and database must exist before panels and callbacks use
     * them. The root must exist before setOrientation adds a panel. markShown dereferences
     * mAdObject, so the intent must carry an ad object.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        makeFullScreen();
        mainProcessor = AdProcessor.getInstance(this) ;
        sqLiteDB = AdDatabase.getInstance(this);


        // On API 23 and up, coarse location is requested with code 100 if not yet granted. A
        // support library without checkSelfPermission throws NoSuchMethodError, which is logged
        // and reported; other exceptions are logged and reported too, and onCreate carries on.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] permissionRequested = {
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, permissionRequested, 100);
                }

            }
        } catch (NoSuchMethodError e) {
            DalleroLog.log("<<<------ Exception on Ad : Error 20100 ------>>>", Log.WARN);
            DalleroLog.log("Your support-v4 library does not have \"checkSelfPermission method\".  you should use at least version \"23.0.0\" of the support library.", Log.WARN);
            ErrorHandler.reportError(this, e);
        } catch (Exception ex) {
            DalleroLog.log("<<<------ Exception on Ad : Error 15100 ------>>>", Log.WARN);
            ErrorHandler.reportException(this, ex, "AdView", "onCreate");
        }

        mRootView = new RelativeLayout(mActivity);
        mRootView.setBackgroundColor(Color.parseColor(SdkUtils.getBackgroundColor(this)));

        setContentView(mRootView);

        getAdObject();
        setOrientation(mOrientation);
        sqLiteDB.getAdTable().markShown(mAdObject.getAdId());
    }

    /**
     * Releases the video player before teardown, then clears the processor's ad-showing flag.
     */
    @Override
    protected void onDestroy() {
        DalleroLog.debug("onDestroy", Log.DEBUG);
        if (adVideo != null)
            adVideo.release();
        super.onDestroy();

        mainProcessor.setAdShowing(false);

    }

    /**
     * Pauses the video and stores the position from ViewHelper.getLastPosition, parsed as an int,
     * unless a configuration change just happened; in that case the flag is only cleared. A
     * position string that is not an integer throws NumberFormatException.
     */
    @Override
    protected void onPause() {
        super.onPause();
        DalleroLog.debug("On Paused", Log.DEBUG);
        if (adVideo != null){
            if (!onConfigChange) {
                DalleroLog.info("ad video is not null");
                isPaused = true;
                 adVideo.pause();
                 sqLiteDB.getVideoReportTable().updatePosition(mainProcessor.getAdUnitId(), Integer.parseInt(ViewHelper.getLastPosition(this)));
            }
            onConfigChange = false;
        }

    }

    /**
     * Reloads the intent values after the permission dialog; the grant result is not checked, so a
     * refusal changes nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getAdObject();
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restored values replace those from the intent, and setData builds the panel again in
        // place of the one onCreate built.
        if (savedInstanceState != null) {
            mAdObject = savedInstanceState.getParcelable(KEY_AD_OBJECT);
            mOrientation = savedInstanceState.getInt(KEY_ORIENTATION);
            mAdType = savedInstanceState.getInt(KEY_AD_TYPE);
            isCloseEnable = savedInstanceState.getBoolean(KEY_CLOSE_ENABLE);
            // The old player is released before removeAllViews detaches it.
            if (adVideo != null)
                adVideo.release();
            mRootView.removeAllViews();
            setData();
        }

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive flags are applied again on each resume, as in onCreate.
        makeFullScreen();
        DalleroLog.debug("onResume", Log.DEBUG);
        if (adVideo != null) {
            // A stop takes precedence over a pause. After onStop the report state is reset while
            // the video has not ended.
            if (isStopped) {
                isStopped = false;
                adVideo.resume();
                // Writes state 0, code 0 only while the video has not reached
                // VideoView.STATE_ENDED, replacing the state 1, code 200 that onStop wrote.
                if (adVideo.getVideoState() < VideoView.STATE_ENDED)
                    sqLiteDB.getVideoReportTable().updateState(mainProcessor.getAdUnitId(), 0, 0);
            } else if (isPaused) {
                isPaused = false;
                adVideo.resume();
            }
        }
    }



    /**
     * Saves the four values that onRestoreInstanceState reads back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        outstate.putParcelable(KEY_AD_OBJECT, mAdObject);
        outstate.putInt(KEY_ORIENTATION, mOrientation);
        outstate.putInt(KEY_AD_TYPE, mAdType);
        outstate.putBoolean(KEY_CLOSE_ENABLE, isCloseEnable);
        super.onSaveInstanceState(outstate);
    }

    /**
     * Marks the stop for onResume and pauses the video. If the video has neither ended nor
     * finished, it writes state 1 with code 200 and submits the report at once. The processor's
     * showing flag is cleared on every stop, with or without a video.
     */
    @Override
    protected void onStop() {
        super.onStop();
        DalleroLog.debug("On Stopped", Log.DEBUG);
        isStopped = true;
        if (adVideo != null) {
            adVideo.pause();

            if (adVideo.getVideoState() < VideoView.STATE_ENDED && !adVideo.isFinished()) {
                sqLiteDB.getVideoReportTable().updateState(mainProcessor.getAdUnitId(), 1, 200);
                sqLiteDB.getVideoReportTable().submitReport(mainProcessor.getAdUnitId());
            }
        }
        DalleroLog.debug("OnStop", Log.DEBUG);
        mainProcessor.setAdShowing(false);
    }

    /**
     * Whenever the window regains focus on API 19 and up, the immersive flags from makeFullScreen
     * are applied again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT  && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        }
    }

}
