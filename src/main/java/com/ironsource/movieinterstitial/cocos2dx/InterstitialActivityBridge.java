/*
 * Connects an Android activity to the IronSource interstitial SDK and passes SDK events on to
 * native code. The constructor stores the activity in a static field, and the lifecycle methods
 * and initialize all read it, so a bridge must be constructed before initialize is called.
 * initialize, on the UI thread, requests a load and registers a delegate whose callbacks call the
 * native methods. Callers check isPrepared before play shows a placement.
 */
package com.ironsource.movieinterstitial.cocos2dx;

import android.app.Activity;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceSegment;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import jp.elvevio.tofusushi.DEBUG;

public class InterstitialActivityBridge {

    /**
     * Static so that the static initialize can reach it. It is null until the first constructor
     * runs, and each new bridge replaces it.
     */
    private static Activity mActivity;

    public InterstitialActivityBridge(Activity activity) {
        mActivity = activity;
    }
    public void onResume() {
        IronSource.onResume(mActivity);
    }
    public void onPause() {
        IronSource.onPause(mActivity);
    }
    public void onStart() {
    }
    public void onStop() {
    }
    public void onDestroy() {
    }

    /**
     * Replaces the SDK segment with a new one whose only attribute set here is age 6.
     */
    public static void iSSetU13YSegment() {
        IronSourceSegment segment = new IronSourceSegment();
        segment.setAge(6);
        IronSource.setSegment(segment);
    }

    /**
     * Same as iSSetU13YSegment, but with age 20.
     */
    public static void iSSetO13YSegment() {
        IronSourceSegment segment = new IronSourceSegment();
        segment.setAge(20);
        IronSource.setSegment(segment);
    }

    public static void initialize() {
        DEBUG.LOG.i("Bridge.java initialize");
        // Needs a constructed bridge; with mActivity still null this call throws a
        // NullPointerException.
        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                IronSource.loadInterstitial();
                IronSource.setInterstitialListener(new MovieInterDelegate());
            }
        });
    }
    public static boolean isPrepared(String placementId) {
        // Ready means an ad has loaded and the placement is not capped.
        return IronSource.isInterstitialReady() && !IronSource.isInterstitialPlacementCapped(placementId);
    }

    /**
     * Returns nothing; whether the ad opened or failed arrives later through the delegate's
     * callbacks.
     */
    public static void play(String placementId) {
        IronSource.showInterstitial(placementId);
    }

    public static native void onPrepareSuccess();
    public static native void onStartPlaying();
    public static native void onFailedPlaying();
    public static native void onFinishedPlaying();
    public static native void onAdClose();

    /**
     * Passes SDK callbacks to native calls. Ready calls onPrepareSuccess, both load failure and
     * show failure call onFailedPlaying, opened calls onStartPlaying and closed calls onAdClose.
     * Show-succeeded and clicked send nothing, and nothing in this class calls onFinishedPlaying.
     */
    private static class MovieInterDelegate implements InterstitialListener{

        public MovieInterDelegate(){}

        @Override
        public void onInterstitialAdReady() {
            onPrepareSuccess();
        }

        @Override
        public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
            onFailedPlaying();
        }

        @Override
        public void onInterstitialAdOpened() {
            onStartPlaying();
        }

        @Override
        public void onInterstitialAdClosed() {
            onAdClose();
        }

        @Override
        public void onInterstitialAdShowSucceeded() {

        }

        @Override
        public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
            onFailedPlaying();
        }

        @Override
        public void onInterstitialAdClicked() {

        }
    }
}
