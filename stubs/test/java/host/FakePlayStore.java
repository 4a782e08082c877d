/*
 * Stand-in for the Play Store's billing service on the device (test scope). Its catalogue is given
 * when it is made. It answers billing support, product details for known ids, buy intents and
 * owned purchases. Its purchase screen answers unpaid: the user leaves without paying, and so
 * nothing is ever owned. Purchases it lists are signed with its own key pair, which the app's
 * public key does not match.
 */
package host;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps everything in memory: the catalogue by sku, and owned purchases that nothing in this class
 * adds to, so the queries answer from the given products alone.
 */
public class FakePlayStore extends IInAppBillingService.Stub {

    public static final ComponentName COMPONENT =
            new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
    private static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";

    protected static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public static final class Product {
        final String sku;
        final String type;
        final String price;

        public Product(String sku, String type, String price) {
            this.sku = sku;
            this.type = type;
            this.price = price;
        }
    }

    private final Map<String, Product> mCatalogue = new LinkedHashMap<>();
    /** Purchase data by sku. */
    protected final Map<String, String> mOwnedPurchases = new LinkedHashMap<>();
    private final KeyPair mKeyPair;

    public FakePlayStore(Product... catalogue) {
        for (Product product : catalogue) {
            mCatalogue.put(product.sku, product);
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            mKeyPair = generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean known = "inapp".equals(type) || "subs".equals(type);
        return apiVersion >= 3 && known ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            Product product = mCatalogue.get(sku);
            if (product != null && product.type.equals(type)) {
                // Only productId, type and price go into each entry, while the real store's
                // details also carry title, description and price_amount_micros.
                details.add(json("productId", sku, "type", type, "price", product.price));
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Product product = mCatalogue.get(sku);
        if (product == null || !product.type.equals(type)) {
            return response(RESULT_ITEM_UNAVAILABLE);
        }
        if (mOwnedPurchases.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        // The screen's intent carries no developerPayload; the real store keeps the payload and
        // returns it inside the purchase data.
        Intent screen = new Intent(PURCHASE_SCREEN).setPackage(COMPONENT.getPackageName())
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("type", type);
        Bundle answer = response(RESULT_OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // continuationToken is ignored and every match comes in one answer, with no
        // INAPP_PURCHASE_ITEM_LIST or INAPP_CONTINUATION_TOKEN, keys the real store adds.
        for (Map.Entry<String, String> owned : mOwnedPurchases.entrySet()) {
            if (mCatalogue.get(owned.getKey()).type.equals(type)) {
                data.add(owned.getValue());
                signatures.add(sign(owned.getValue()));
            }
        }
        Bundle answer = response(RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** What the purchase screen started from a buy intent gives back: the user leaves without paying. */
    public Instrumentation.ActivityResult answerPurchaseScreen(Intent screen) {
        return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", RESULT_USER_CANCELED));
    }

    /** The store's SHA1withRSA signature of data, with its own key pair, in Base64. */
    protected String sign(String data) {
        try {
            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(mKeyPair.getPrivate());
            signer.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String json(String... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                object.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
