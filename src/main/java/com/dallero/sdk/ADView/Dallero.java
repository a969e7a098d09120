/*
 * Public entry point kept as one process-wide instance that holds the last activity passed to
 * newInstance. showAd and loadAd check their inputs, track events and forward to the shared
 * AdProcessor. verifyToken and setToken forward to TokenManager, and the other settings go to
 * SdkSettings. newInstance must be called first, since every other method uses the stored
 * activity.
 */
package com.dallero.sdk.ADView;

import android.app.Activity;

import com.dallero.sdk.ADView.ADUtils.ADResultListener;
import com.dallero.sdk.ADView.ADUtils.AdLoadListener;
import com.dallero.sdk.ADView.ADUtils.VerifyTokenListener;
import com.dallero.sdk.core.AdProcessor;
import com.dallero.sdk.data.remote.request.TokenManager;
import com.dallero.sdk.common.ErrorHandler;
import com.dallero.sdk.common.util.EventTracker;
import com.dallero.sdk.common.util.SdkSettings;

public class Dallero {

    private static Dallero instance = null;
    private Activity mBaseActivity;

    private Dallero(){

    }

    /**
     * Synchronized so that concurrent first calls create only one instance. Each call replaces the
     * stored activity, so every holder of the instance sees the latest one.
     */
    public static synchronized Dallero newInstance(Activity activity){


        if(activity == null ){

            throw new IllegalArgumentException("activity must not null");
        }

        if (instance == null) {
            instance = new Dallero();
        }

        instance.mBaseActivity = activity;
        return instance;


    }


    public String getDalleroVersion(){
        return "2.1.15";
    }


    /**
     * Throws if no activity is stored; otherwise asks SdkSettings using the stored activity.
     */
    public boolean isInitializeDone(){


        if (instance.mBaseActivity == null){

            throw new IllegalArgumentException("activity must not null. " +
                    "create Dallero instance first and pass the appropriate activity input.");
        }

        return SdkSettings.isInitializeDone(instance.mBaseActivity);

    }




    /**
     * Tracks a request event, then passes the call to the processor; showAd always passes false
     * for replay.
     */
    private void createNewAd(String adUnitId, boolean replay, ADResultListener resultListener){

        EventTracker.trackAdRequest(instance.mBaseActivity);
        AdProcessor.getInstance(mBaseActivity).showAd(adUnitId,replay,resultListener);

    }


    public void showAd(String adUnitId ,  ADResultListener resultListener){


        if(validateInputs(mBaseActivity,adUnitId,resultListener)){
            createNewAd(adUnitId,false,resultListener);
        }


    }

    /**
     * Tracks both a load event and a request event before handing the unit to the processor's
     * loadAd.
     */
    private void loadNewAd(String adUnitId, AdLoadListener loadListener){


        EventTracker.trackAdLoad(instance.mBaseActivity);
        EventTracker.trackAdRequest(instance.mBaseActivity);
        AdProcessor.getInstance(mBaseActivity).loadAd(adUnitId,loadListener);



    }

    public void loadAd(String adUnitId,  AdLoadListener loadListener) {

        if(validateInputs(mBaseActivity,adUnitId,loadListener)){
            loadNewAd(adUnitId,loadListener);
        }

    }




    /**
     * Never returns false, because each failed check throws IllegalArgumentException. The checks
     * run in order: activity, ad unit id, listener, stored token. The token check rejects only an
     * empty stored token.
     */
    private boolean validateInputs(Activity activity, String adUnitId, Object listenerObj){


            if (activity == null ) {

                throw new IllegalArgumentException("activity must not null. check your activity parameter passed in the method.");
            }

            if(ErrorHandler.isEmpty(adUnitId)){

                throw new IllegalArgumentException("adUnitId must not null.");

            }
            if (listenerObj == null ) {

                throw new IllegalArgumentException("Listener must not null. check your listener parameter assed in the method.");
            }

            if ("".equals(SdkSettings.getToken(activity))) {

                throw new IllegalArgumentException("token not set. please use setToken() method first");
            }





        return true;
    }

    /**
     * Checks run in order: stored activity, then token (null or empty is rejected), then listener;
     * only then does TokenManager verify the token with the stored activity.
     */
    public void verifyToken(final String token,  VerifyTokenListener listener){


        if (mBaseActivity == null){
            throw new IllegalArgumentException("context must not null. check your context parameter passed in the #initialize method");
        }

        if (token == null || "".equals(token)){
            throw new IllegalArgumentException("wrong token passed. check your token parameter passed in the verifyToken() method");
        }

        if(listener == null){
            throw new IllegalArgumentException("Listener must not null. check your listener parameter assed in the verifyToken() method.");
        }
        TokenManager.verifyToken(mBaseActivity, token, listener);


    }




    //---------------------------------- dallero settings -----------------------------


    public void setToken(String token){

        // Only the exact empty string is rejected; "".equalsIgnoreCase(null) is false, so a null
        // token goes on to saveToken.
        if ("".equalsIgnoreCase(token)){

            throw new IllegalArgumentException("token must not null.");
        }
        TokenManager.saveToken(mBaseActivity,token);

    }



    /**
     * Uses the activity stored on the static instance.
     */
    public void setTestEnable(boolean value){
        SdkSettings.setTestEnable(instance.mBaseActivity,value);
    }




}
