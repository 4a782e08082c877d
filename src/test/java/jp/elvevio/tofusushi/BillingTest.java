/*
 * Robolectric tests of the billing path from AppActivity's requests to the native callbacks, using
 * FakePlayStore or a paid subclass of it. awaitCall waits until a callback is recorded, and
 * assertNoCall checks that none arrived. The last test drives IabHelper directly to check how
 * activity results are matched to a pending purchase flow.
 */
package jp.elvevio.tofusushi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import host.FakePlayStore;
import host.NativeSide;
import jp.elvevio.tofusushi.util.IabHelper;
import jp.elvevio.tofusushi.util.SkuDetails;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    /** A store that, in these tests alone, is paid: it owns what is bought and answers with its signed purchase. */
    private static class PaidPlayStore extends FakePlayStore {
        PaidPlayStore() {
            // Built on the shared catalogue, so the same skus exist as in the other tests.
            super(Host.CATALOGUE);
        }

        @Override
        public Instrumentation.ActivityResult answerPurchaseScreen(Intent screen) {
            String sku = screen.getStringExtra("sku");
            String purchase = json("productId", sku, "purchaseToken", "token-" + sku, "orderId", "order-" + sku);
            // The purchase is recorded as owned before answering, so buying the same sku again
            // finds it owned.
            mOwnedPurchases.put(sku, purchase);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent()
                    .putExtra("RESPONSE_CODE", RESULT_OK)
                    .putExtra("INAPP_PURCHASE_DATA", purchase)
                    .putExtra("INAPP_DATA_SIGNATURE", sign(purchase)));
        }
    }

    private static NativeSide.Call awaitCall(String name) {
        // Idles until at least one call of that name exists, then returns the first such call.
        Host.idleUntil(() -> !NativeSide.calls(name).isEmpty());
        return NativeSide.calls(name).get(0);
    }

    /** Lets any pending work finish, then nothing more must have reached the game. */
    private static void assertNoCall(String... names) throws InterruptedException {
        // The real sleep gives the inventory worker thread time to post, and idling then runs
        // whatever it posted.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), NativeSide.calls(names));
    }

    @Test
    public void productListGivesTheDetailsOfKnownIds() {
        AppActivity activity = Host.start(new FakePlayStore(Host.CATALOGUE));

        // One unknown id sits between two known ones; the result must hold only the two known
        // products, in request order.
        activity.requestProducts(new String[] {"sushi_pack_1", "unknown_pack", "sushi_pack_2"});

        SkuDetails[] details = (SkuDetails[]) awaitCall("nativeOnRequestProductsFinished").args[0];
        assertEquals(2, details.length);
        assertEquals("¥120", details[0].getPrice());
        assertEquals("¥360", details[1].getPrice());
        assertEquals("inapp", details[1].getType());
    }

    @Test
    public void unpaidPurchaseEndsWithoutAReport() throws InterruptedException {
        FakePlayStore store = new FakePlayStore(Host.CATALOGUE);
        AppActivity activity = Host.start(store);

        activity.requestPurchase("sushi_pack_1");

        // The test expects 138 back from playing the purchase screen. After that, no purchase,
        // transaction or restore callback may arrive.
        assertEquals(138, Host.playPurchaseScreen(activity, store));
        assertNoCall("nativeOnPurchaseFinished", "nativeRegisterTransactionPurchased", "nativeOnRestoreFinished");
    }

    @Test
    public void paidPurchaseFailsVerificationAndAnOwnedItemRunsARestore() {
        PaidPlayStore store = new PaidPlayStore();
        AppActivity activity = Host.start(store);

        activity.requestPurchase("sushi_pack_1");
        Host.playPurchaseScreen(activity, store);

        NativeSide.Call finished = awaitCall("nativeOnPurchaseFinished");
        // The store's answer is signed, yet the purchase is reported as failed for the bought sku,
        // and no transaction is registered.
        assertEquals(false, finished.args[0]);
        assertEquals("sushi_pack_1", finished.args[1]);
        assertEquals(List.of(), NativeSide.calls("nativeRegisterTransactionPurchased"));

        // Now owned: the store answers 7 and the app restores, where the unverified purchase is left out.
        activity.requestPurchase("sushi_pack_1");
        NativeSide.Call restored = awaitCall("nativeOnRestoreFinished");
        assertEquals(true, restored.args[0]);
        // The restore succeeds but lists no ids, because the owned purchase does not pass
        // verification.
        assertArrayEquals(new String[0], (String[]) restored.args[1]);
    }

    @Test
    public void restoreReportsSuccessWithVerifiedOwnedIds() {
        AppActivity activity = Host.start(new FakePlayStore(Host.CATALOGUE));

        activity.requestRestore();

        NativeSide.Call restored = awaitCall("nativeOnRestoreFinished");
        assertEquals(true, restored.args[0]);
        // With nothing verified as owned, a restore still succeeds with an empty id list.
        assertArrayEquals(new String[0], (String[]) restored.args[1]);
    }

    @Test
    public void failedRestoreQueryReportsFailure() {
        AppActivity activity = Host.start(new FakePlayStore(Host.CATALOGUE) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                // Every owned-items query answers 6, so the inventory query fails at its first
                // step.
                return response(6);
            }
        });

        activity.requestRestore();

        NativeSide.Call restored = awaitCall("nativeOnRestoreFinished");
        assertEquals(false, restored.args[0]);
        // A failed restore reports false with an empty list, never a null array.
        assertArrayEquals(new String[0], (String[]) restored.args[1]);
    }

    @Test
    public void subscriptionLaunchesItsScreenAndCancelOpensTheStorePage() {
        FakePlayStore store = new FakePlayStore(Host.CATALOGUE);
        AppActivity activity = Host.start(store);

        activity.requestSubscriptionBilling("manabipack2_subscription_1");
        // Subscriptions start their screen with request code 1138.
        assertEquals(1138, shadowOf(activity).getLastIntentSenderRequest().requestCode);

        activity.cancelSubscription();
        Intent storePage = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, storePage.getAction());
        // Cancelling a subscription opens the app's store page instead of calling the billing
        // service.
        assertEquals(Uri.parse("market://details?id=jp.elvevio.tofusushi"), storePage.getData());
    }

    @Test
    public void requestsBeforeSetupHasFinishedAreDropped() throws InterruptedException {
        Host.installDevice(new FakePlayStore(Host.CATALOGUE));
        // Only create() runs here, so the requests below are made before start and resume.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).create();

        controller.get().requestProducts(new String[] {"sushi_pack_1"});
        controller.get().requestRestore();
        controller.start().resume().visible();

        // Those early requests must not be answered later, once setup completes.
        assertNoCall("nativeOnRequestProductsFinished", "nativeOnRestoreFinished");
    }

    @Test
    public void withNoBillingServiceSetupFailsAndRequestsAreDropped() throws InterruptedException {
        // No store is installed in this test, so binding fails and setup reports the service as
        // unavailable.
        NativeSide.clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        activity.requestProducts(new String[] {"sushi_pack_1"});
        activity.requestPurchase("sushi_pack_1");
        activity.requestRestore();

        // No purchase screen may be started when billing never set up.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertNoCall("nativeOnRequestProductsFinished", "nativeOnRestoreFinished", "nativeOnPurchaseFinished");
    }

    @Test
    public void activityResultsThatNoPurchaseFlowLaunchedAreNotHandled() {
        FakePlayStore store = new FakePlayStore(Host.CATALOGUE);
        Host.installDevice(store);
        IabHelper helper = new IabHelper(RuntimeEnvironment.getApplication(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
        helper.startSetup(result -> { });
        shadowOf(Looper.getMainLooper()).idle();
        // Before any flow is launched, the helper claims no result.
        assertFalse(helper.handleActivityResult(138, Activity.RESULT_CANCELED, null));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper.launchPurchaseFlow(activity, "sushi_pack_1", 138, (result, purchase) -> { });
        // Only the launched request code is handled, and only once. Code 139 is ignored, the first
        // 138 is handled as a cancel, and a repeated 138 is ignored because the flow was cleared.
        assertFalse(helper.handleActivityResult(139, Activity.RESULT_CANCELED, null));
        assertTrue(helper.handleActivityResult(138, Activity.RESULT_CANCELED, null));
        assertFalse(helper.handleActivityResult(138, Activity.RESULT_CANCELED, null));
    }
}
