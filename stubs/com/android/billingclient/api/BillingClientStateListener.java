// Stand-in for Google Play Billing (served by no registry reached here), written from BillingBridge's calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
