// Stand-in for Google Play Billing (served by no registry reached here), written from BillingBridge's calls.
package com.android.billingclient.api;

public class BillingResult {
    final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode;
    }
}
