// Stand-in for Google Play Billing (served by no registry reached here), written from BillingBridge's calls.
// It takes no payment and answers unpaid: its purchases are held statically, as the device's Play account is,
// empty at start; only a test's own call adds one or prices a product.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    private static final List<Purchase> purchases = new ArrayList<>();
    private static final Map<String, String> prices = new HashMap<>();
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** A test's own call: the account holds this purchase, not acknowledged. */
    public static Purchase addPurchase(String productType, String productId, int purchaseState, String purchaseToken) {
        Purchase purchase = new Purchase(productType, productId, purchaseState, purchaseToken);
        purchases.add(purchase);
        return purchase;
    }

    /** A test's own call: the store offers this product at that formatted price. */
    public static void setPrice(String productId, String formattedPrice) {
        prices.put(productId, formattedPrice);
    }

    /** A test's own call: an empty account and no prices, as at start. */
    public static void reset() {
        purchases.clear();
        prices.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Play omits products it does not sell; this stub lists each one asked for, and unpriced ones
     * have no offers.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            details.add(new ProductDetails(product.productId, product.productType, prices.get(product.productId)));
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), details);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> held = new ArrayList<>();
        for (Purchase purchase : purchases) {
            if (purchase.productType.equals(params.productType)) {
                held.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), held);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    /**
     * Play Billing shows its purchase screen and reports later; this logs the request and at once
     * reports USER_CANCELED with null purchases.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            Log.i("billing", "launchBillingFlow " + product.productDetails.getProductId() + " offerToken=" + product.offerToken);
        }
        BillingResult result = new BillingResult(BillingResponseCode.USER_CANCELED);
        listener.onPurchasesUpdated(result, null);
        return result;
    }
}
