// Stand-in for Google Play Billing (served by no registry reached here), written from BillingBridge's calls.
// A purchase held on the stand-in's Play account; only a test's own call adds one.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    final String productType;
    private final String productId;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String productType, String productId, int purchaseState, String purchaseToken) {
        this.productType = productType;
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
