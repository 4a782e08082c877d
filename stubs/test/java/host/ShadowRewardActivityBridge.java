/*
 * The game's native side for RewardActivityBridge's native methods (see NativeSide).
 */
package host;

import com.ironsource.moviereward.cocos2dx.RewardActivityBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No native code runs: each callback, onRewarded included, only records its prefixed name in
 * NativeSide and grants nothing.
 */
@Implements(RewardActivityBridge.class)
public class ShadowRewardActivityBridge {

    @Implementation
    protected static void onPrepareSuccess() {
        NativeSide.receive("RewardActivityBridge.onPrepareSuccess");
    }

    @Implementation
    protected static void onStartPlaying() {
        NativeSide.receive("RewardActivityBridge.onStartPlaying");
    }

    @Implementation
    protected static void onFailedPlaying() {
        NativeSide.receive("RewardActivityBridge.onFailedPlaying");
    }

    @Implementation
    protected static void onFinishedPlaying() {
        NativeSide.receive("RewardActivityBridge.onFinishedPlaying");
    }

    @Implementation
    protected static void onRewarded() {
        NativeSide.receive("RewardActivityBridge.onRewarded");
    }

    @Implementation
    protected static void onAdClose() {
        NativeSide.receive("RewardActivityBridge.onAdClose");
    }
}
