/*
 * Reads one product's details from the store's JSON string, keeping productId, type, price and the
 * raw text.
 */
package jp.elvevio.tofusushi.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store lists them, read from the store's JSON.
 */
public class SkuDetails {
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final String mJson;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // productId is required, so a missing one throws JSONException; type and price fall back
        // to empty strings.
        mSku = o.getString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mJson = json;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
