/*
 * The game's native side for AppActivity's native methods (see NativeSide).
 */
package host;

import android.app.Activity;

import jp.elvevio.tofusushi.AppActivity;
import jp.elvevio.tofusushi.util.SkuDetails;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * No native code runs: every native method of AppActivity, initJNIBridge included, only records
 * its name and arguments in NativeSide and returns, so nothing is done with the products,
 * purchases or photo it is given.
 */
@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {

    @Implementation
    protected void initJNIBridge(Activity activity) {
        NativeSide.receive("initJNIBridge", activity);
    }

    @Implementation
    protected static void nativeOnLowMemory() {
        NativeSide.receive("nativeOnLowMemory");
    }

    @Implementation
    protected static void nativeDidTakenPhoto(int size, byte[] bitmapdata, int selectedFilterType) {
        NativeSide.receive("nativeDidTakenPhoto", size, bitmapdata, selectedFilterType);
    }

    @Implementation
    protected static void nativeOnRequestProductsFinished(SkuDetails[] productDetails) {
        NativeSide.receive("nativeOnRequestProductsFinished", (Object) productDetails);
    }

    @Implementation
    protected static void nativeOnPurchaseFinished(boolean success, String productId) {
        NativeSide.receive("nativeOnPurchaseFinished", success, productId);
    }

    @Implementation
    protected static void nativeOnRestoreFinished(boolean success, String[] productIds) {
        NativeSide.receive("nativeOnRestoreFinished", success, productIds);
    }

    @Implementation
    protected static void nativeRegisterTransactionPurchased(String productId, String orderId, boolean doResolve) {
        NativeSide.receive("nativeRegisterTransactionPurchased", productId, orderId, doResolve);
    }

    @Implementation
    protected static void nativeRegisterSubscription(String productId, String token, boolean isStartupCheck) {
        NativeSide.receive("nativeRegisterSubscription", productId, token, isStartupCheck);
    }

    @Implementation
    protected static void nativeUnregisterSubscription() {
        NativeSide.receive("nativeUnregisterSubscription");
    }
}
