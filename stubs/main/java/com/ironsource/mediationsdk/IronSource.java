/*
 * Stand-in for the IronSource mediation SDK (not served by any registry here): a plain ad network
 * with only the members this app calls. Once initialised for an ad unit it loads and shows ads by
 * calling the listeners on the UI thread; loading or showing before init, or showing with nothing
 * loaded, calls the failure callback with an IronSourceError. No placement is ever capped.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;
import java.util.EnumSet;

public class IronSource {

    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO }

    private static final int ERROR_NOT_INITIALIZED = 508;
    private static final int ERROR_NO_ADS_TO_SHOW = 509;

    private static final Handler sUiHandler = new Handler(Looper.getMainLooper());
    private static final EnumSet<AD_UNIT> sInitializedUnits = EnumSet.noneOf(AD_UNIT.class);
    static IronSourceSegment sSegment;

    private static InterstitialListener sInterstitialListener;
    private static boolean sInterstitialLoaded;
    private static RewardedVideoListener sRewardedVideoListener;
    private static boolean sRewardedVideoAvailable;

    /**
     * The app key is ignored and the units count as initialised at once; the real SDK uses the key
     * to start its initialisation over the network.
     */
    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        sInitializedUnits.addAll(Arrays.asList(adUnits));
    }

    /**
     * Empty here, as is onPause; the real SDK uses both to follow the activity's lifecycle.
     */
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void setSegment(IronSourceSegment segment) {
        sSegment = segment;
    }

    public static void setInterstitialListener(InterstitialListener listener) {
        sInterstitialListener = listener;
    }

    public static void loadInterstitial() {
        sUiHandler.post(new Runnable() {
            public void run() {
                InterstitialListener listener = sInterstitialListener;
                if (!sInitializedUnits.contains(AD_UNIT.INTERSTITIAL)) {
                    if (listener != null) {
                        listener.onInterstitialAdLoadFailed(notInitialized());
                    }
                    return;
                }
                sInterstitialLoaded = true;
                if (listener != null) {
                    listener.onInterstitialAdReady();
                }
            }
        });
    }

    public static boolean isInterstitialReady() {
        return sInterstitialLoaded;
    }

    /**
     * Always false here, as is isRewardedVideoPlacementCapped; the real SDK reports true once a
     * placement reaches its capping limit.
     */
    public static boolean isInterstitialPlacementCapped(String placementName) {
        return false;
    }

    public static void showInterstitial(String placementName) {
        final boolean loaded = sInterstitialLoaded;
        sInterstitialLoaded = false;
        sUiHandler.post(new Runnable() {
            public void run() {
                InterstitialListener listener = sInterstitialListener;
                if (listener == null) {
                    return;
                }
                if (!loaded) {
                    listener.onInterstitialAdShowFailed(noAdsToShow());
                    return;
                }
                listener.onInterstitialAdOpened();
                listener.onInterstitialAdShowSucceeded();
                listener.onInterstitialAdClosed();
            }
        });
    }

    public static void setRewardedVideoListener(final RewardedVideoListener listener) {
        sRewardedVideoListener = listener;
        if (sInitializedUnits.contains(AD_UNIT.REWARDED_VIDEO)) {
            sRewardedVideoAvailable = true;
            sUiHandler.post(new Runnable() {
                public void run() {
                    listener.onRewardedVideoAvailabilityChanged(true);
                }
            });
        }
    }

    public static boolean isRewardedVideoAvailable() {
        return sRewardedVideoAvailable;
    }

    public static boolean isRewardedVideoPlacementCapped(String placementName) {
        return false;
    }

    public static void showRewardedVideo(final String placementName) {
        final boolean available = sRewardedVideoAvailable;
        sRewardedVideoAvailable = false;
        sUiHandler.post(new Runnable() {
            public void run() {
                RewardedVideoListener listener = sRewardedVideoListener;
                if (listener == null) {
                    return;
                }
                if (!available) {
                    listener.onRewardedVideoAdShowFailed(sInitializedUnits.contains(AD_UNIT.REWARDED_VIDEO)
                            ? noAdsToShow() : notInitialized());
                    return;
                }
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoAdStarted();
                listener.onRewardedVideoAdEnded();
                listener.onRewardedVideoAdRewarded(new Placement(placementName));
                listener.onRewardedVideoAdClosed();
                listener.onRewardedVideoAvailabilityChanged(false);
            }
        });
    }

    private static IronSourceError notInitialized() {
        return new IronSourceError(ERROR_NOT_INITIALIZED, "not initialized for this ad unit");
    }

    private static IronSourceError noAdsToShow() {
        return new IronSourceError(ERROR_NO_ADS_TO_SHOW, "no ads to show");
    }
}
