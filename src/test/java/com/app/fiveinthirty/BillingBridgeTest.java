/*
 * Drives the bridge as page JavaScript would, by calling its methods directly on a freshly built
 * activity. It checks the results in three places: the script the bridge last evaluated in the
 * WebView, the lines the stubs log under the tags "ads", "billing" and "review", and the intents
 * started on the application. Each test starts from an empty stub account with no prices.
 */
package com.app.fiveinthirty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The page's jobs on window.Android, through the bridge that LauncherActivity hands its WebView. */
@RunWith(RobolectricTestRunner.class)
public class BillingBridgeTest {
    private static final String SUBSCRIPTION = "fiveinthirty_adfree_subscription";
    private static final String LIFETIME = "fiveinthirty_adfree_lifetime";
    /**
     * Single quotes are accepted by JSONObject's parser. assertRenewed re-serializes the text, so
     * the quoting style does not matter here.
     */
    private static final String UNPRICED = "[{'id':'" + LIFETIME + "','price':''},{'id':'" + SUBSCRIPTION + "','price':''}]";
    private LauncherActivity activity;
    private BillingBridge bridge;

    @Before
    public void start() {
        // The stub keeps purchases and prices in static fields, so without this reset one test's
        // purchases would leak into the next. It runs before the activity is built, so anything
        // queried during setup sees an empty account.
        BillingClient.reset();
        activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        bridge = (BillingBridge) shadowOf(activity.webView).getJavascriptInterface("Android");
    }

    /**
     * Only the last evaluated script is kept, so call this right after the bridge call under test.
     * The comparison is by text, so the bridge's key order and spacing must equal this
     * re-serialization.
     */
    private void assertRenewed(String json) throws JSONException {
        assertEquals("window.renewPurchases(" + new JSONObject(json) + ");",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    /**
     * Log lines pile up during a test, so a test either checks the full list or compares counts
     * taken before and after a call.
     */
    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void initSendsTheProductsWithTheirPrices() throws JSONException {
        bridge.init();
        // With no price set, each product is still listed with an empty price string, lifetime
        // first.
        assertRenewed("{'products':" + UNPRICED + ",'purchases':[]}");
        BillingClient.setPrice(LIFETIME, "4,99 €");
        BillingClient.setPrice(SUBSCRIPTION, "1,99 €");
        bridge.init();
        // Only the subscription gets " / year" appended to its store price; the one-time product
        // keeps its price unchanged.
        assertRenewed("{'products':[{'id':'" + LIFETIME + "','price':'4,99 €'},"
                + "{'id':'" + SUBSCRIPTION + "','price':'1,99 € / year'}],'purchases':[]}");
    }

    @Test
    public void purchasedLifetimeIsListedAcknowledgedAndShowsNoAd() throws JSONException {
        // The states 1 and 2 passed here and below are Play Billing's PURCHASED and PENDING.
        Purchase lifetime = BillingClient.addPurchase("inapp", LIFETIME, 1, "lifetime-token");
        bridge.init();
        assertRenewed("{'products':" + UNPRICED + ",'purchases':['" + LIFETIME + "']}");
        // init acknowledged it: the stub flips the flag of the purchase whose token matches.
        assertTrue(lifetime.isAcknowledged());
        bridge.onStatusChange("playing");
        bridge.playInterstitial();
        // The log holds only the refusal, so "playing" loaded no ad either.
        assertEquals(Arrays.asList("Not playing because user has purchased ad free"), logs("ads"));
    }

    @Test
    public void pendingSubscriptionIsNeitherListedNorAdFree() throws JSONException {
        Purchase pending = BillingClient.addPurchase("subs", SUBSCRIPTION, 2, "pending-token");
        bridge.init();
        assertRenewed("{'products':" + UNPRICED + ",'purchases':[]}");
        assertFalse(pending.isAcknowledged());
        bridge.onStatusChange("playing");
        // A pending purchase does not count as ad-free, so "playing" still loads an ad.
        assertEquals(Arrays.asList("onAdLoaded"), logs("ads"));
    }

    @Test
    public void triggerPaymentLaunchesTheFlowOfAKnownProductOnly() {
        // Setting the price gives the subscription an offer, whose token the stub builds as the id
        // plus "-offer". init fetches these details before the flow can launch.
        BillingClient.setPrice(SUBSCRIPTION, "1,99 €");
        bridge.init();
        int sent = logs("webview").size();
        bridge.triggerPayment(SUBSCRIPTION);
        assertEquals(Arrays.asList("launchBillingFlow " + SUBSCRIPTION + " offerToken=" + SUBSCRIPTION + "-offer"),
                logs("billing"));
        // The stub answers the flow with USER_CANCELED through the listener, and this adds exactly
        // one "webview" log line.
        assertEquals(sent + 1, logs("webview").size());
        bridge.triggerPayment("fiveinthirty_unknown");
        // The count is unchanged, so an id outside the fetched products launches no flow.
        assertEquals(1, logs("billing").size());
    }

    @Test
    public void withNothingOwnedAnAdIsLoadedShownAndTheNextLoaded() {
        bridge.onStatusChange("playing");
        bridge.playInterstitial();
        // The expected order is: load on "playing", show on playInterstitial, then load the next
        // ad at once.
        assertEquals(Arrays.asList("onAdLoaded", "shown interstitial ca-app-pub-0000000000000000/0000000000", "onAdLoaded"),
                logs("ads"));
    }

    @Test
    public void askReviewLaunchesTheReviewFlow() {
        bridge.askReview();
        // The check uses contains, so other lines logged under "review" do not break it.
        assertTrue(logs("review").contains("launchReviewFlow"));
    }

    @Test
    public void shareLinkStartsAChooserForTheText() {
        bridge.shareLink("I solved today's five in thirty", "Five in thirty", "https://webapp.example");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Five in thirty", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I solved today's five in thirty", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
