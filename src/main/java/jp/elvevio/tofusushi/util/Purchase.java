package jp.elvevio.tofusushi.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it in its JSON data. The item type is one of IabHelper's own
 * constants, ITEM_TYPE_INAPP or ITEM_TYPE_SUBS.
 */
public class Purchase {
    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;

    public Purchase(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mItemType = itemType;
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
        mOriginalJson = json;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + mItemType + "):" + mOriginalJson;
    }
}
