// Stand-in for Google Mobile Ads (served by no registry reached here): no ad network is reached.
// load answers a stand-in ad for that ad unit; show displays nothing and logs (tag "ads") that it was shown.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class InterstitialAd {
    private final String adUnitId;

    private InterstitialAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // Never fails and answers at once, unlike the real load.
        callback.onAdLoaded(new InterstitialAd(adUnitId));
    }

    public void show(Activity activity) {
        Log.i("ads", "shown interstitial " + adUnitId);
    }
}
