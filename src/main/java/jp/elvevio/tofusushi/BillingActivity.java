/*
 * Wraps in-app billing for a Cocos2d-x activity. onCreate starts an asynchronous IabHelper setup
 * that sets mIsSetupDone, and each request method (product query, purchase, subscription, restore)
 * returns without acting until that flag is true. Each request hands one of three listeners to the
 * helper, and the listeners report outcomes through static AppActivity callbacks. Purchase results
 * arrive through onActivityResult, which must pass them to the helper for
 * mPurchaseFinishedListener to run. The last requested product id is kept so the purchase listener
 * can drop results for other products, and the static self reference lets that listener start a
 * restore.
 */
package jp.elvevio.tofusushi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import jp.elvevio.tofusushi.util.IabHelper;
import jp.elvevio.tofusushi.util.IabResult;
import jp.elvevio.tofusushi.util.Inventory;
import jp.elvevio.tofusushi.util.Purchase;
import jp.elvevio.tofusushi.util.SkuDetails;

import org.cocos2dx.lib.Cocos2dxActivity;

public class BillingActivity extends Cocos2dxActivity {
    static final String TAG = "BillingActivity";
    private static final int REQUEST_CODE_PURCHASE_NON_CONSUMABLE = 138;
    private static final int REQUEST_CODE_PURCHASE_SUBSCRIPTION = 1138;
    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private static final String east = "YOUR_PUBLIC_KEY_PART_1";
    private static final String fourth = "YOUR_PUBLIC_KEY_PART_3";
    private static final String sea = "YOUR_PUBLIC_KEY_PART_2";

    /**
     * Assigned in onCreate after billing setup has started; the purchase listener calls
     * requestRestoreBilling through it and skips the restore while it is still null.
     */
    private static BillingActivity me;

    private IabHelper mHelper;
    /**
     * Written only from the setup callback on success and cleared by tearDownBilling, so requests
     * made before setup completes or after onDestroy are refused.
     */
    private boolean mIsSetupDone = false;
    /**
     * In this class it only becomes true after a successful subscription purchase; a restore that
     * finds subscriptions does not set it.
     */
    private boolean mIsSubscriber = false;
    /**
     * Overwritten by every purchase or subscription request, so if two flows overlap only the
     * later product's result passes the check in the purchase listener.
     */
    private String mProductId;
    private String[] mProductIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupBilling();
        me = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        tearDownBilling();
    }

    private void setupBilling() {
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        DEBUG.Log("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                DEBUG.Log("Setup finished.");

                if (!result.isSuccess()) {
                    DEBUG.Log("Problem setting up In-app Billing: " + result);
                    return;
                }
                DEBUG.Log("Setup successful.");
                mIsSetupDone = true;
            }
        });
    }

    /**
     * Disposes and drops the helper and clears the setup flag, so the guard at the top of each
     * request method blocks calls made afterwards.
     */
    private void tearDownBilling() {
        if (mHelper != null) {
            mHelper.dispose();
        }

        mHelper = null;
        mIsSetupDone = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DEBUG.Log("onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The helper returns true for results of flows it launched and then invokes the purchase
        // listener; any other result is passed to the superclass.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            DEBUG.Log("not handled, so handle it ourselves");
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            DEBUG.Log("onActivityResult handled by IABUtil.");
        }
    }

    protected boolean isSubscriber() {
        return mIsSubscriber;
    }

    // Listener that's called when we finish querying the items we own
    private IabHelper.QueryInventoryFinishedListener mRestoreListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DEBUG.Log("Query inventory finished.");

            // An empty array lets a failed query still report false with a non-null product list.
            String[] restoredProducts = new String[0];
            if (result.isFailure()) {
                AppActivity.onRestoreFinished(false, restoredProducts);
                return;
            }

            DEBUG.Log("Query inventory was successful.");

            List<Purchase> purchases = inventory.getAllPurchases();
            int restoreCount = purchases.size();
            DEBUG.Log("restore count = " + restoreCount);

            // Every owned purchase is added to the list whatever its type, and each is registered
            // with the restore flag true; for example one inapp and one subs purchase give two
            // register calls and a two-element array.
            List<String> restoredProductList = new ArrayList<>();
            for (int i = 0; i < restoreCount; i++) {
                Purchase purchase = purchases.get(i);
                String productId = purchase.getSku();
                String token = purchase.getToken();
                String type = purchase.getItemType();
                DEBUG.Log("token: " + token);
                DEBUG.Log("product id: " + productId);
                DEBUG.Log("type: " + type);
                if (type == "inapp") {
                    AppActivity.requestRegisterTransactionPurchased(productId, token, true);
                } else if (type == "subs") {
                    AppActivity.requestRegisterSubscription(productId, token, true);
                }
                restoredProductList.add(productId);
            }

            AppActivity.onRestoreFinished(true, restoredProductList.toArray(new String[restoredProductList.size()]));
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            DEBUG.Log("Purchase finished: " + result + ", purchase: " + purchase);
            // Item already owned (response 7): run the restore instead
            if (result.getResponse() == 7) {
                if (me != null) {
                    me.requestRestoreBilling();
                }
                return;
            }

            // A null purchase returns here with no AppActivity callback at all, so the caller
            // hears nothing.
            if (purchase == null)
                return;

            // Check for which product
            String productId = purchase.getSku();
            // A result for any product other than the last requested one is dropped without a
            // callback.
            if (!productId.equals(mProductId)) {
                return;
            }

            if (result.isFailure()) {
                AppActivity.onPurchaseFinished(false, productId);
                return;
            }
            DEBUG.Log("Purchase successful.");

            String token = purchase.getToken();
            String type = purchase.getItemType();
            DEBUG.Log("token: " + token);
            DEBUG.Log("productId: " + productId);
            DEBUG.Log("type: " + type);
            // On success the transaction is registered with the restore flag false; a subscription
            // also marks this activity as a subscriber before onPurchaseFinished reports true.
            if (type == "inapp") {
                AppActivity.requestRegisterTransactionPurchased(productId, token, false);
            } else if (type == "subs") {
                mIsSubscriber = true;
                AppActivity.requestRegisterSubscription(productId, token, false);
            }
            AppActivity.onPurchaseFinished(true, productId);
        }
    };

    // Listener that's called when we finish querying the items
    private IabHelper.QueryInventoryFinishedListener mGetProductsListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            DEBUG.Log("Query inventory finished.");

            // A failed query returns without calling onRequestProductsFinished.
            if (result.isFailure()) {
                return;
            }

            DEBUG.Log("Query inventory was successful.");

            // Details are collected in the order of mProductIds and ids the inventory lacks are
            // skipped, so the array can be shorter than the request; three ids with one unknown
            // give two entries.
            List<SkuDetails> productList = new ArrayList<>();
            for (int i = 0; i < mProductIds.length; i++) {
                String productId = mProductIds[i];
                SkuDetails details = inventory.getSkuDetails(productId);
                if (null != details) {
                    DEBUG.Log("productId:" + productId + ", price:" + details.getPrice() + ", type:" + details.getType());
                    productList.add(details);
                } else {
                    DEBUG.Log("productId:" + productId + " not found");
                }
            }

            AppActivity.onRequestProductsFinished(productList.toArray(new SkuDetails[productList.size()]));
        }
    };

    protected void requestGetProducts(String[] productIds) {
        if (!mIsSetupDone) {
            DEBUG.LOG.d(TAG, "IAB helper is not set up");
            return;
        }
        // Stored for the listener to look up details by; a second call before the first query
        // finishes replaces it.
        mProductIds = productIds;
        List<String> skuList = new ArrayList<>();
        for (String productId : productIds) {
            skuList.add(productId);
        }
        // Passing true asks the helper to fetch SKU details for skuList along with owned
        // purchases.
        mHelper.queryInventoryAsync(true, skuList, mGetProductsListener);
    }

    protected void requestInappBilling(String productId) {
        if (!mIsSetupDone) {
            DEBUG.LOG.d(TAG, "IAB helper is not set up");
            return;
        }
        mProductId = productId;
        DEBUG.LOG.i(TAG, "request in-app billing: " + mProductId);

        mHelper.launchPurchaseFlow(this, mProductId, REQUEST_CODE_PURCHASE_NON_CONSUMABLE, mPurchaseFinishedListener);
    }

    protected void requestSubscriptionBilling(String productId) {
        if (!mIsSetupDone) {
            DEBUG.LOG.d(TAG, "IAB helper is not set up");
            return;
        }
        mProductId = productId;
        // When subscriptions are not supported this returns silently, after mProductId has already
        // been replaced.
        if (!mHelper.subscriptionsSupported())
            return;

        DEBUG.Log("request subscription billing: " + mProductId);
        // here, You need Launch Purchase Flow for Subscription Billing
        mHelper.launchSubscriptionPurchaseFlow(this, mProductId, REQUEST_CODE_PURCHASE_SUBSCRIPTION, mPurchaseFinishedListener);
    }

    protected void requestRestoreBilling() {
        DEBUG.LOG.i(TAG, "request restore");
        if (!mIsSetupDone) {
            DEBUG.LOG.d(TAG, "IAB helper is not set up");
            return;
        }
        // Queries owned purchases only; the results go to mRestoreListener.
        mHelper.queryInventoryAsync(mRestoreListener);
    }

    protected void cancelSubscription() {
        // Opens this app's store page through a market URI built from the package name; no billing
        // call is made.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "market://details?id=" + getPackageName())));
    }

}
