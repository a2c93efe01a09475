// Stand-in for the Google Play Billing client (com.android.billingclient): billing is a store service that
// is not rebuilt here. Only the members the project calls; the stand-in store sells nothing and reports no
// purchase, so every caller sees an unpaid user.
package com.android.billingclient.api;

/** Response code and message of one billing call. */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    public BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
