/*
 * Robolectric tests of the interstitial and rewarded ad bridges. Each test starts the activity and
 * initializes ads, then reads back through heard() the bridge callbacks that NativeSide recorded.
 */
package com.ironsource.mediationsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ironsource.movieinterstitial.cocos2dx.InterstitialActivityBridge;
import com.ironsource.moviereward.cocos2dx.RewardActivityBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

import host.NativeSide;
import jp.elvevio.tofusushi.AppActivity;

@RunWith(RobolectricTestRunner.class)
public class AdBridgesTest {

    private static final String INTERSTITIAL = "InterstitialActivityBridge.";
    private static final String REWARD = "RewardActivityBridge.";

    /**
     * The record is cleared after the activity is set up, so calls made during startup do not
     * count in any test.
     */
    @Before
    public void startTheAppWithAds() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        NativeSide.clear();
        activity.initializeIronsouce("app-key");
    }

    /**
     * Idling the main looper first runs any posted callbacks. The recorded names are then kept by
     * prefix, with the prefix stripped, so "RewardActivityBridge.onAdClose" becomes "onAdClose".
     */
    private static List<String> heard(String bridge) {
        shadowOf(Looper.getMainLooper()).idle();
        return NativeSide.calls().stream().map(call -> call.name)
                .filter(name -> name.startsWith(bridge)).map(name -> name.substring(bridge.length())).toList();
    }

    @Test
    public void interstitialSegmentsLoadAndPlayOnce() {
        // Each segment call sets the age on the shared segment: 6 for the U13Y call and 20 for the
        // O13Y call.
        InterstitialActivityBridge.iSSetU13YSegment();
        assertEquals(6, IronSource.sSegment.mAge);
        InterstitialActivityBridge.iSSetO13YSegment();
        assertEquals(20, IronSource.sSegment.mAge);

        InterstitialActivityBridge.initialize();
        assertEquals(List.of("onPrepareSuccess"), heard(INTERSTITIAL));
        assertTrue(InterstitialActivityBridge.isPrepared("DefaultInterstitial"));

        InterstitialActivityBridge.play("DefaultInterstitial");
        assertEquals(List.of("onPrepareSuccess", "onStartPlaying", "onAdClose"), heard(INTERSTITIAL));

        // A second play of the same placement only adds onFailedPlaying, so an interstitial plays
        // once.
        InterstitialActivityBridge.play("DefaultInterstitial");
        assertEquals(List.of("onPrepareSuccess", "onStartPlaying", "onAdClose", "onFailedPlaying"), heard(INTERSTITIAL));
    }

    @Test
    public void rewardedVideoPlaysAndRewardsThenFailsLateWithNoneAvailable() throws InterruptedException {
        RewardActivityBridge.initialize();
        assertEquals(List.of("onPrepareSuccess"), heard(REWARD));
        assertTrue(RewardActivityBridge.isPrepared("DefaultRewardedVideo"));

        RewardActivityBridge.play("DefaultRewardedVideo");
        List<String> played = heard(REWARD);
        // Five calls means onPrepareSuccess plus the four playback callbacks, checked with
        // containsAll so their order is free.
        assertEquals(5, played.size());
        assertTrue(played.containsAll(List.of("onStartPlaying", "onFinishedPlaying", "onRewarded", "onAdClose")));

        RewardActivityBridge.play("DefaultRewardedVideo");
        assertEquals(5, heard(REWARD).size());
        // At 499 ms of shadow clock, plus 200 ms of real time for other threads, the second play
        // still has not reported.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        Thread.sleep(200);
        assertEquals(5, heard(REWARD).size());
        // The failure is due once the shadow clock reaches 500 ms. The loop polls for up to 5 s of
        // real time because it arrives from another thread.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        long end = System.currentTimeMillis() + 5_000;
        while (heard(REWARD).size() == 5 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals("onFailedPlaying", heard(REWARD).get(5));
    }
}
