/*
 * Drives the store's billing service over its binder interface. startSetup binds the service, and
 * once it connects, checks in-app and subscription support; the service it stores is then used by
 * the purchase and inventory methods. launchPurchaseFlow records the request code, item type and
 * listener of one pending flow. handleActivityResult matches that record, clears it, parses the
 * returned data and verifies its signature. queryInventoryAsync runs its queries on a worker
 * thread, fills an Inventory and posts the result to the main looper. dispose unbinds the service
 * and drops the pending flow.
 */
package jp.elvevio.tofusushi.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's billing service (API version 3): binds it, lists owned purchases and
 * product details, and runs purchase flows. A purchase counts only when the store's signature of
 * its data verifies against the app's public key.
 */
public class IabHelper {
    /**
     * Item types sent to the store with each query or buy request, and kept on each Purchase built
     * from its answer.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    // The store's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * The helper also uses this code itself when the service cannot be bound or is not connected.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Helper codes are negative so they cannot clash with the store's codes; IabResult treats
     * anything but 0 as failure.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    /**
     * Binding uses this action restricted to the store's package, so a service from any other
     * package is not bound.
     */
    private static final String SERVICE_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String STORE_PACKAGE = "com.android.vending";

    // Keys of the store's bundles and intents
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    /**
     * Keys the store uses in the bundles and intents it returns; a missing RESPONSE_CODE is read
     * as 0 throughout.
     */
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Inventory results are posted through this handler, so listeners run on the main thread even
     * though the queries run on a worker.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Gates logDebug only and is off by default; failed verifications are silent unless it is
     * turned on.
     */
    private boolean mDebugLog = false;

    /**
     * Null until onServiceConnected runs; cleared again on disconnect or dispose.
     */
    private IInAppBillingService mService;
    /**
     * Stored only when bindService accepted the connection, so dispose never unbinds a connection
     * that was never bound.
     */
    private ServiceConnection mServiceConn;
    /**
     * Written by checkBillingSupport and read by the inventory worker thread. It stays false when
     * the in-app check fails, so subscription queries are then skipped.
     */
    private boolean mSubscriptionsSupported = false;

    // The purchase flow that waits for its activity result
    private int mRequestCode;
    /**
     * Given to the Purchase built from the result, so the purchase keeps the type it was bought
     * as.
     */
    private String mPurchasingItemType;
    /**
     * Non-null marks a flow waiting for its result; it is cleared before reporting, so a second
     * result with the same code returns false.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The application context is kept rather than the caller's, so binding and unbinding use one
     * context that outlives any activity.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service. The listener hears, on the UI thread, whether the store is there
     * and supports in-app products; subscription support is noted for subscriptionsSupported().
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The connection reports setup only after the binder arrives, because the support checks
        // need the service interface.
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // The support checks are binder calls made on the thread that delivers
                // onServiceConnected, which for bound services is the main thread.
                listener.onIabSetupFinished(checkBillingSupport());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service is dropped here; mServiceConn stays, so dispose still unbinds.
                mService = null;
            }
        };
        Intent intent = new Intent(SERVICE_ACTION).setPackage(STORE_PACKAGE);
        // bindService returns false when nothing in the store package answers the action. The
        // listener then hears code 3 at once and mServiceConn stays null.
        if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = conn;
        } else {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupport() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            String packageName = mContext.getPackageName();
            // In-app support decides whether setup succeeds; any non-zero answer is passed on as
            // the result's code.
            int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "In-app billing is not supported.");
            }
            // Subscription support is asked second and only recorded, so a store without it still
            // gives a successful setup.
            mSubscriptionsSupported =
                    mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
        }
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    /**
     * Dropping the pending listener makes any later activity result for that flow return false
     * from handleActivityResult.
     */
    public void dispose() {
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Starts the store's purchase screen for result with requestCode. A buy intent that the store
     * refuses goes straight to the listener with the store's response and no purchase.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
            OnIabPurchaseFinishedListener listener) {
        try {
            // The last argument is the developer payload, sent empty here.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, "");
            // A bundle without a response code counts as success, and the buy intent is then read
            // from it.
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // The flow is recorded before the screen starts, so the result can be matched by
            // request code.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            // The result reaches the activity's onActivityResult, which has to hand it to
            // handleActivityResult for the listener to hear.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            // getBuyIntent threw before any flow state was recorded, so there is nothing to clear
            // here.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    /**
     * Takes the purchase screen's result. Returns false for a request code that no pending flow
     * launched; otherwise reports to that flow's listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing listener covers results after dispose, after the flow has already reported, or
        // when no flow was ever launched.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Clearing before the callback lets the listener start a new flow without that flow's
        // record being wiped afterwards.
        mPurchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled."), null);
            return true;
        }
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // The store's code rides in the result intent. It is checked even when resultCode is
        // RESULT_OK, since the store can report a failure that way.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
            // For example, RESULT_OK with code 7 reports 7, while an unexpected resultCode with
            // code 0 reports -1002.
            int failure = response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
            listener.onIabPurchaseFinished(new IabResult(failure, "Purchase failed."), null);
            return true;
        }
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        Purchase purchase;
        try {
            // Parsing comes before verification so that a failed signature can still name the sku
            // and return the parsed purchase. A data extra that is absent or lacks productId ends
            // as a bad response with no purchase.
            purchase = new Purchase(mPurchasingItemType, purchaseData);
        } catch (JSONException | NullPointerException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            return true;
        }
        // The verification failure reports the purchase too; callers must check the result, not
        // only whether a purchase is there.
        if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                    "Signature verification failed for sku " + purchase.getSku()), purchase);
            return true;
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Off the UI thread, lists the owned purchases of both types whose signatures verify and,
     * when querySkuDetails is set, the details of moreSkus. The listener hears on the UI thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // The service is read once on the calling thread, and the worker keeps using that
        // reference even if the field changes meanwhile.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                try {
                    // Steps run in order, and each one runs only if the previous one succeeded:
                    // owned in-app items, owned subscriptions, in-app details, then subscription
                    // details. The last result reached is what gets reported.
                    result = queryPurchases(service, inventory, ITEM_TYPE_INAPP);
                    if (result.isSuccess() && mSubscriptionsSupported) {
                        result = queryPurchases(service, inventory, ITEM_TYPE_SUBS);
                    }
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(service, inventory, ITEM_TYPE_INAPP, moreSkus);
                        if (result.isSuccess() && mSubscriptionsSupported) {
                            result = querySkuDetails(service, inventory, ITEM_TYPE_SUBS, moreSkus);
                        }
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // On any failure the partly filled inventory is dropped and the listener receives
                // null.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                mUiHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInventory);
                    }
                });
            }
        }, "IabHelper inventory").start();
    }

    private IabResult queryPurchases(IInAppBillingService service, Inventory inventory, String itemType)
            throws RemoteException, JSONException {
        // A null continuation token asks for the first page of owned items, and only that page is
        // read here.
        Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), itemType, null);
        int response = owned.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
        // Both lists are required; a bundle missing either fails the whole query as a bad
        // response.
        if (dataList == null || signatureList == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() is incomplete.");
        }
        // Data and signatures pair up by index. An entry that fails verification is skipped and
        // logged, and the query still succeeds.
        for (int i = 0; i < dataList.size(); i++) {
            if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
                // A verified entry that is not valid JSON with a productId throws JSONException,
                // which fails the whole inventory query.
                inventory.addPurchase(new Purchase(itemType, dataList.get(i)));
            } else {
                logDebug("Signature verification failed: " + dataList.get(i));
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(IInAppBillingService service, Inventory inventory, String itemType,
            List<String> skus) throws RemoteException, JSONException {
        // With no skus the store is not asked at all, and the step counts as a success.
        if (skus == null || skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No product to query.");
        }
        Bundle query = new Bundle();
        // The list is copied because the bundle takes an ArrayList.
        query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
        int response = details.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error querying product details.");
        }
        ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
        if (detailsList == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getSkuDetails() is incomplete.");
        }
        // Inventory keys details by sku, so a repeated productId keeps the later entry.
        for (String json : detailsList) {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details received.");
    }

    /**
     * True when signature is the store's SHA1withRSA signature of signedData under the app's
     * public key. A key that does not decode verifies nothing.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded from the Base64 text on each call, and the signature is decoded
            // with the same Base64 flags.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException | NullPointerException e) {
            logDebug("Purchase not verified: " + e);
            return false;
        }
    }

    /**
     * Used only for verification failures; nothing is logged unless enableDebugLogging(true) was
     * called.
     */
    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
