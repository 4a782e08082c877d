/*
 * The game's native side for InterstitialActivityBridge's native methods (see NativeSide).
 */
package host;

import com.ironsource.movieinterstitial.cocos2dx.InterstitialActivityBridge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * No native code runs: each callback only records its name, prefixed with the bridge's class, in
 * NativeSide.
 */
@Implements(InterstitialActivityBridge.class)
public class ShadowInterstitialActivityBridge {

    @Implementation
    protected static void onPrepareSuccess() {
        NativeSide.receive("InterstitialActivityBridge.onPrepareSuccess");
    }

    @Implementation
    protected static void onStartPlaying() {
        NativeSide.receive("InterstitialActivityBridge.onStartPlaying");
    }

    @Implementation
    protected static void onFailedPlaying() {
        NativeSide.receive("InterstitialActivityBridge.onFailedPlaying");
    }

    @Implementation
    protected static void onFinishedPlaying() {
        NativeSide.receive("InterstitialActivityBridge.onFinishedPlaying");
    }

    @Implementation
    protected static void onAdClose() {
        NativeSide.receive("InterstitialActivityBridge.onAdClose");
    }
}
