// Stand-in for the Google Play Billing client (com.android.billingclient): billing is a store service that
// is not rebuilt here. Only the members the project calls; the stand-in store sells nothing and reports no
// purchase, so every caller sees an unpaid user.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Details of a product offered by the store. */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }
}
