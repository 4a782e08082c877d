/*
 * Connects an AppActivity to the IronSource rewarded-video SDK and passes its events on to native
 * methods. The constructor stores the activity statically for the lifecycle calls, for initialize
 * and for the listener callbacks, so it must run first. initialize registers the listener on the
 * UI thread, isPrepared checks availability and capping, and play shows a placement. The reward
 * callback is posted to the GL thread; show failure hops through the GL thread onto a short-lived
 * background thread; the other callbacks call native methods directly on the thread that delivers
 * them.
 */
package com.ironsource.moviereward.cocos2dx;

import android.os.Handler;
import android.os.HandlerThread;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import jp.elvevio.tofusushi.AppActivity;
import jp.elvevio.tofusushi.DEBUG;

public class RewardActivityBridge {

    private static final String TAG = "tofusushi";
    /**
     * Static and shared with MovieRewardDelegate, which needs it for runOnGLThread. It is null
     * until a bridge is constructed.
     */
    private static AppActivity mActivity;

    public RewardActivityBridge(AppActivity activity) {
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
     * Only registers the listener and, unlike InterstitialActivityBridge.initialize, requests no
     * load; readiness is then reported through onRewardedVideoAvailabilityChanged.
     */
    public static void initialize() {

        DEBUG.LOG.i(TAG,  "initialize() start");

        mActivity.runOnUiThread(new Runnable(){
            @Override
            public void run() {

                DEBUG.LOG.i(TAG,  "setRewardedVideoListener( MovieRewardDelegate)");

                IronSource.setRewardedVideoListener(new MovieRewardDelegate());
            }
        });
    }
    public static boolean isPrepared(String placementID) {
        // Ready means a video is available and the placement is not capped.
        return IronSource.isRewardedVideoAvailable() && !IronSource.isRewardedVideoPlacementCapped(placementID);
    }
    public static void play(String placementID) {
        // Returns nothing; start, end, reward, failure and close arrive later as delegate
        // callbacks.
        IronSource.showRewardedVideo(placementID);
    }
    public static native void onPrepareSuccess();
    public static native void onStartPlaying();
    public static native void onFailedPlaying();
    public static native void onFinishedPlaying();
    public static native void onRewarded();
    public static native void onAdClose();

    // for reward
    private static class MovieRewardDelegate implements RewardedVideoListener {

        public MovieRewardDelegate(){}
        /**
         * Opening is only logged; onStartPlaying is sent from onRewardedVideoAdStarted instead.
         */
        @Override
        public void onRewardedVideoAdOpened() {

            DEBUG.LOG.i(TAG,  "onRewardedVideoAdOpened() start");

        }

        @Override
        public void onRewardedVideoAdClosed() {

            DEBUG.LOG.i(TAG,  "onRewardedVideoAdClosed() start");

            onAdClose();
        }

        @Override
        public void onRewardedVideoAvailabilityChanged(boolean available) {
            DEBUG.LOG.i(TAG,  "onRewardedVideoAvailabilityChanged() start");
            // Only a change to available is reported. A change to unavailable sends nothing, so
            // native code learns of it only by calling isPrepared.
            if(available) {
                onPrepareSuccess();
            }
        }

        @Override
        public void onRewardedVideoAdStarted() {

            DEBUG.LOG.i(TAG,  "onRewardedVideoAdStarted() start");

            onStartPlaying();
        }

        @Override
        public void onRewardedVideoAdEnded() {
            DEBUG.LOG.i(TAG,  "onRewardedVideoAdEnded() start");
            // Marks only the end of playback; the reward comes separately through
            // onRewardedVideoAdRewarded, so finishing is not itself a grant.
            onFinishedPlaying();
        }

        @Override
        public void onRewardedVideoAdRewarded(Placement placement) {
            DEBUG.LOG.i(TAG,  "onRewardedVideoAdRewarded() start");
            // Posted so that native onRewarded runs on the GL thread, not on the thread the SDK
            // delivered this callback on.
            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    onRewarded();
                }
            });
        }

        @Override
        public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {

            DEBUG.LOG.i(TAG,  "onRewardedVideoAdShowFailed() start");

            mActivity.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The failure report is delayed by 500 ms on a new background thread, so
                    // onFailedPlaying runs on that thread rather than on the GL thread it was
                    // posted from. The thread quits once it has reported.
                    final HandlerThread handlerThread = new HandlerThread("handleaderror");
                    // Each failure starts its own thread: two failures in a row start two threads,
                    // and each reports once after 500 ms and then quits.
                    handlerThread.start();
                    Handler handler = new Handler(handlerThread.getLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            onFailedPlaying();
                            handlerThread.quit();
                        }
                    }, 500);
                }
            });
        }

        @Override
        public void onRewardedVideoAdClicked(Placement placement) {
            // A click is only logged; no native method is called.
            DEBUG.LOG.i(TAG,  "onRewardedVideoAdClicked() start");
        }
    }
}
