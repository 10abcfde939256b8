package com.jalriLor.v3.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the Play billing helper (see IabHelper): one purchase, read from the
 * purchase JSON the store hands back.
 */
public class Purchase {

    private final String originalJson;
    private final String sku;
    private final String token;

    public Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        originalJson = json;
        sku = o.optString("productId");
        token = o.optString("purchaseToken", o.optString("token"));
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo:" + originalJson;
    }
}
