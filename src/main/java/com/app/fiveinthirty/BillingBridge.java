/*
 * Exposes billing, ad, review and sharing calls to a WebView's JavaScript, and pushes purchase
 * state back into the page. The constructor connects a Play Billing client. When setup finishes,
 * queryAllProducts chains four async queries: subscription details, in-app details, in-app
 * purchases, then subscription purchases. Each query stores its result in a field before starting
 * the next, and only the last one runs the caller's callback. sendPurchasesToWebView reads those
 * four fields and calls window.renewPurchases, but only after init has set renewPending.
 * hasAdFreePurchase reads the same purchase fields to gate interstitial ads, so it reports false
 * until the purchase queries have returned.
 */
package com.app.fiveinthirty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingBridge {
    /**
     * Null until the first in-app purchase query returns; each response replaces the whole list
     * rather than appending to it.
     */
    private List<Purchase> inAppPurchases;
    private List<Purchase> subscriptionPurchases;
    private BillingClient billingClient;
    /**
     * Starts empty so triggerPayment and sendPurchasesToWebView can iterate before any details
     * query returns; each details response then replaces the list.
     */
    private List<ProductDetails> inAppProducts = new ArrayList<>();
    private List<ProductDetails> subscriptionProducts = new ArrayList<>();
    /**
     * Set true when setup finishes and false on disconnect; refreshPurchases starts a new
     * connection whenever this is false.
     */
    private Boolean billingReady = false;
    /**
     * Only init sets this; until then completed query chains refresh the fields but send nothing
     * to the page.
     */
    private Boolean renewPending = false;
    private PurchasesUpdatedListener purchaseUpdateListener;
    /**
     * Holds at most one loaded ad: set on load success, set to null on load failure, and replaced
     * by a fresh load after each show.
     */
    private InterstitialAd interstitialAd;
    Context context;
    private WebView webView;
    ReviewManager reviewManager;

    /**
     * The billing connection starts here, so the first setup callback may arrive before the page
     * calls init; renewPending then keeps that first chain from sending a payload.
     */
    BillingBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
        this.reviewManager = ReviewManagerFactory.create(context);
        setUpBilling();
        MobileAds.initialize(context);
    }

    /**
     * Runs on the UI thread because launching the review flow needs the Activity; context must be
     * an Activity or the cast throws ClassCastException.
     */
    @JavascriptInterface
    public void askReview() {
        ((Activity)this.context).runOnUiThread(new Runnable() {
            private void handleReviewInfo(Task<ReviewInfo> task) {
                // A failed request is only logged; the page gets no result either way.
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    Log.d("review", "Review Flow request succeeded.");
                    ReviewInfo reviewInfo = task.getResult();
                    BillingBridge.this.reviewManager.launchReviewFlow((Activity)BillingBridge.this.context, reviewInfo);
                } else {
                    // There was some problem, continue regardless of the result.
                    Log.d("review", "Review Flow request failed. Finishing.");
                }
            }
            @Override
            public void run() {
                // Requesting review info is asynchronous, so the flow is launched from the
                // completion listener, not here.
                Task<ReviewInfo> request = BillingBridge.this.reviewManager.requestReviewFlow();
                request.addOnCompleteListener((Task<ReviewInfo> task) -> handleReviewInfo(task));
            }
        });
    }

    /**
     * Called by the page when it can receive purchases; from then on every completed query chain
     * pushes a payload, starting with the one triggered here.
     */
    @JavascriptInterface
    public void init() {
        this.renewPending = true;
        refreshPurchases();
    }

    /**
     * Acknowledges only purchases whose state equals 1 and that are not yet acknowledged;
     * everything else is skipped. The response is only logged, so an unacknowledged purchase is
     * picked up again only when a later query returns it.
     */
    public void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder =
                        AcknowledgePurchaseParams
                                .newBuilder();
                acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();

                this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.i("acknowledge", billingResult.toString());
                    }
                });
            }
        }
    }

    /**
     * Builds a new client on every call, including each refreshPurchases made while disconnected;
     * the billingClient field is overwritten with it.
     */
    public void setUpBilling() {
        purchaseUpdateListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                // The purchases argument is not read; the full state is re-queried instead, and
                // that re-query also acknowledges the new purchase.
                BillingBridge.this.refreshPurchases();
            }
        };
        BillingClientStateListener clientListener = new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // billingResult is not inspected here; the flag is set as soon as setup reports
                // finished.
                BillingBridge.this.billingReady = true;
                Log.i("Billing", "SETUP COMPLETED");
                // Loads products and purchases once right after connecting, so the fields are
                // filled before the page asks for them.
                BillingBridge.this.queryAllProducts(new Callback() {
                    @Override
                    public void invoke() {
                        if (BillingBridge.this.renewPending) {
                            BillingBridge.this.sendPurchasesToWebView();
                        }
                    };
                });
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; reconnecting waits for the next refreshPurchases call.
                BillingBridge.this.billingReady = false;
            }
        };

        BillingClient.Builder builder = BillingClient.newBuilder(this.context);
        builder.setListener(purchaseUpdateListener);
        builder.enablePendingPurchases();
        this.billingClient = builder.build();
        this.billingClient.startConnection(clientListener);
    }

    /**
     * Each query starts inside the previous one's callback, so c runs only after all four
     * responses have arrived and been stored; if any response never comes back, c is not called.
     */
    public void queryAllProducts(Callback c) {
        this.querySubscriptionProductDetails(new Callback() {
            @Override
            public void invoke() {
        BillingBridge.this.queryInAppProductDetails(new Callback() {
            @Override
            public void invoke() {
                BillingBridge.this.queryInAppPurchases(new Callback() {
                    @Override
                    public void invoke() {
                        BillingBridge.this.querySubscriptionPurchases(new Callback() {
                            @Override
                            public void invoke() {
                                c.invoke();
                            }
                        });
                    }
                });

            }
        });
            }
        });
    }
    public void queryInAppPurchases(Callback c) {
        PurchasesResponseListener purchaseResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(
                    BillingResult billingResult,
                    List<Purchase> purchases) {
                // An empty response replaces the earlier list, which makes hasAdFreePurchase
                // return false for in-app items.
                BillingBridge.this.inAppPurchases = purchases;
                for (Purchase purchase : purchases) {
                    BillingBridge.this.acknowledgePurchase(purchase);
                }
                c.invoke();
            }
        };

        QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
        // "inapp" and "subs" are the Play Billing product type strings for one-time products and
        // subscriptions.
        paramsBuilder.setProductType("inapp");
        this.billingClient.queryPurchasesAsync(paramsBuilder.build(), purchaseResponseListener);
    }
    /**
     * Asks for details of the single one-time product; the returned list, possibly empty, replaces
     * inAppProducts before the chain continues.
     */
    public void queryInAppProductDetails(Callback c)
    {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId("fiveinthirty_adfree_lifetime");
        productBuilder.setProductType("inapp");
        productList.add(productBuilder.build());
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(productList);
        QueryProductDetailsParams productQueryParameters = paramsBuilder.build();
        this.billingClient.queryProductDetailsAsync(productQueryParameters, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                BillingBridge.this.inAppProducts = productDetailsList;
                c.invoke();
            }
        });

    }
    /**
     * When the page reports "playing" and no ad-free purchase is known, preloads an interstitial
     * on the UI thread so playInterstitial has one ready later. Every status, including "playing",
     * is logged.
     */
    @JavascriptInterface
    public void onStatusChange(String status) {
        if (status.equals("playing") && !hasAdFreePurchase()) {
            ((Activity)this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BillingBridge.this.loadInterstitial();
                }
            });
        }
        Log.i("onStatusChange", status);
    }
    /**
     * Stores the full subscription purchase list and acknowledges each entry before continuing the
     * chain.
     */
    public void querySubscriptionPurchases(Callback c) {
        PurchasesResponseListener purchaseResponseListener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(
                    BillingResult billingResult,
                    List<Purchase> purchases) {
                BillingBridge.this.subscriptionPurchases = purchases;
                for (Purchase purchase : purchases) {
                    BillingBridge.this.acknowledgePurchase(purchase);
                }
                c.invoke();
            }
        };

        QueryPurchasesParams.Builder paramsBuilder = QueryPurchasesParams.newBuilder();
        // This result feeds the state-filtered subscription loops in hasAdFreePurchase and
        // sendPurchasesToWebView.
        paramsBuilder.setProductType("subs");
        this.billingClient.queryPurchasesAsync(paramsBuilder.build(), purchaseResponseListener);
    }
    /**
     * Does nothing if an ad-free purchase is known or no ad has loaded yet. The interstitialAd
     * null check runs on the calling thread before the show is posted to the UI thread.
     */
    @JavascriptInterface
    public void playInterstitial() {
        if (hasAdFreePurchase()) {
            Log.i("ads", "Not playing because user has purchased ad free");
            return;
        } else {
            Log.i("play ad", "interstitial");

        }
        if (this.interstitialAd != null) {
            ((Activity)this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BillingBridge.this.interstitialAd.show((Activity) BillingBridge.this.context);
                    // Loads a replacement straight after showing; until that load completes, the
                    // field still points at the ad just shown.
                    BillingBridge.this.loadInterstitial();
                }
            });

        } else {
            Log.d("play ad", "The interstitial ad wasn't ready yet.");
        }
    }
    /**
     * Asks for details of the single subscription product; the returned list replaces
     * subscriptionProducts before the chain continues.
     */
    public void querySubscriptionProductDetails(Callback c) {
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
        productBuilder.setProductId("fiveinthirty_adfree_subscription");
        productBuilder.setProductType("subs");
        productList.add(productBuilder.build());
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        paramsBuilder.setProductList(productList);
        QueryProductDetailsParams productQueryParameters = paramsBuilder.build();
        this.billingClient.queryProductDetailsAsync(productQueryParameters, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                BillingBridge.this.subscriptionProducts = productDetailsList;
                c.invoke();
            }
        });

    }
    /**
     * Returns true if either ad-free id appears in any in-app purchase, whatever its state, or in
     * any subscription purchase whose state equals 1. A null list, meaning no query has returned
     * yet, counts as no purchase.
     */
    public boolean hasAdFreePurchase() {
        if (this.inAppPurchases != null) {
            for (Purchase purchase : this.inAppPurchases) {
                for (String id: purchase.getProducts()) {
                    if (id.equals("fiveinthirty_adfree_subscription") || id.equals("fiveinthirty_adfree_lifetime")) {
                        return true;
                    }
                }
            }
        }

        if (this.subscriptionPurchases != null) {
            for (Purchase purchase : this.subscriptionPurchases) {
                if (purchase.getPurchaseState() != 1) {
                    continue;
                }
                for (String id: purchase.getProducts()) {
                    if (id.equals("fiveinthirty_adfree_subscription") || id.equals("fiveinthirty_adfree_lifetime")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Loading is asynchronous; the field changes only in the callbacks below, and a failure sets
     * it to null so playInterstitial skips showing.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(
                this.context,
                "ca-app-pub-0000000000000000/0000000000",
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d("ads", loadAdError.toString());
                        BillingBridge.this.interstitialAd = null;
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        BillingBridge.this.interstitialAd = interstitialAd;
                        Log.i("ads", "onAdLoaded");
                    }
                });
    }
    /**
     * Opens the system chooser for a plain-text share, built from subject and text, on the UI
     * thread. NEW_TASK is needed because the start goes through the WebView's context, which
     * LauncherActivity creates from the base context rather than the Activity.
     */
    @JavascriptInterface
    public void shareLink(final String text, final String subject, String url) {


        ((Activity)this.context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");

                sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);

                // A null title leaves the chooser with its default heading.
                Intent shareIntent = Intent.createChooser(sendIntent, null);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BillingBridge.this.webView.getContext().startActivity(shareIntent);
            }
        });

    }
    /**
     * When connected, re-runs the four-query chain and sends the payload if init has been called.
     * When not connected, it starts a fresh connection, and that connection's setup callback runs
     * the same chain.
     */
    public void refreshPurchases() {
        if (this.billingReady) {
            this.queryAllProducts(new Callback() {
                @Override
                public void invoke() {
                    if (BillingBridge.this.renewPending) {
                        BillingBridge.this.sendPurchasesToWebView();
                    }
                };
            });
        } else {
            setUpBilling();
        }
    }
    /**
     * Looks up productId in the in-app list first and then the subscription list, so a
     * subscription match wins if both lists match. An unknown id, or a call made before the
     * details queries return, does nothing.
     */
    @JavascriptInterface
    public void triggerPayment(String productId) {
        ProductDetails productDetails = null;
        for (ProductDetails details : this.inAppProducts) {
            if (details.getProductId().equals(productId)) {
                productDetails = details;
            }
        }
        for (ProductDetails details : this.subscriptionProducts) {
            if (details.getProductId().equals(productId)) {
                productDetails = details;
            }
        }
        if (productDetails != null) {
            String offerToken = null;
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            // One-time products have no subscription offers, so offerToken stays null for them;
            // for subscriptions the first offer's token is used.
            if (offers != null) {
                offerToken = offers.get(0).getOfferToken();
            }
            BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder();
            builder.setProductDetails(productDetails);
            if (offerToken != null) {
                builder.setOfferToken(offerToken);
            }
            BillingFlowParams.ProductDetailsParams productDetailsParams = builder.build();
            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
            productDetailsParamsList.add(productDetailsParams);

            // Launch the billing flow
            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
            flowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
            BillingFlowParams flowParams = flowParamsBuilder.build();
            ((Activity)this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BillingBridge.this.billingClient.launchBillingFlow((Activity) BillingBridge.this.context, flowParams);
                }
            });
        }

    }
    /**
     * Builds {products: [{id, price}], purchases: [productId, ...]} from the four fields. Example:
     * one in-app purchase of fiveinthirty_adfree_lifetime, plus one subscription whose first phase
     * is formatted "$1.99", gives purchases ["fiveinthirty_adfree_lifetime"] and a subscription
     * product with price "$1.99 / year".
     */
    public void sendPurchasesToWebView() {
        try {
            JSONObject payload = new JSONObject();
            JSONArray purchases = new JSONArray();
            JSONArray products = new JSONArray();
            if (this.inAppPurchases != null) {
                for (int i = 0; i < this.inAppPurchases.size(); i++) {
                    final Purchase purchase = this.inAppPurchases.get(i);
                    for (int j = 0; j < purchase.getProducts().size(); j++) {
                        purchases.put(purchase.getProducts().get(j));
                    }
                }
            }
            if (this.subscriptionPurchases != null) {
                for (int i = 0; i < this.subscriptionPurchases.size(); i++) {
                    final Purchase purchase = this.subscriptionPurchases.get(i);
                    // Subscription purchases whose state is not 1 are left out, matching
                    // hasAdFreePurchase; in-app purchases are added regardless of state.
                    if (purchase.getPurchaseState() != 1) {
                        continue;
                    }
                    for (int j = 0; j < purchase.getProducts().size(); j++) {
                        purchases.put(purchase.getProducts().get(j));
                    }
                }
            }
            if (this.inAppProducts != null) {
                for (int i = 0; i < this.inAppProducts.size(); i++) {
                    String id = this.inAppProducts.get(i).getProductId();
                    ProductDetails.OneTimePurchaseOfferDetails offer = this.inAppProducts.get(i).getOneTimePurchaseOfferDetails();
                    // Stays empty when no one-time offer details are returned.
                    String price = "";
                    if (offer != null) {
                        price = offer.getFormattedPrice();
                    }
                    JSONObject product = new JSONObject();
                    try {
                        product.put("id", id);
                        product.put("price", price);
                        products.put(product);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (this.subscriptionProducts != null) {
                for (int i = 0; i < this.subscriptionProducts.size(); i++) {
                    String id = this.subscriptionProducts.get(i).getProductId();
                    List<ProductDetails.SubscriptionOfferDetails> offers = this.subscriptionProducts.get(i).getSubscriptionOfferDetails();
                    String price = "";
                    if (offers != null) {
                        // Takes the first offer's first pricing phase and appends a fixed " /
                        // year" label, whatever the billing period.
                        price = offers.get(0).getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice() + " / year";
                    }
                    JSONObject product = new JSONObject();
                    try {
                        product.put("id", id);
                        product.put("price", price);
                        products.put(product);
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            payload.put("products", products);
            payload.put("purchases", purchases);
            Log.i("webview", "Sending: " + payload);
            ((Activity)this.context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The JSON text is inserted directly into the script as an object literal; the
                    // script's return value is ignored.
                    BillingBridge.this.webView.evaluateJavascript("window.renewPurchases(" + String.valueOf(payload) + ");", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                }
            });
        } catch (Exception e) {
            // An exception anywhere in building the payload, including the price lookups, skips
            // the whole send.
            Log.d("webview", "Failed to send purchases");
            e.printStackTrace();
        }
    }
}
