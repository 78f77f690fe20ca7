// Stand-in for Google Mobile Ads (served by no registry reached here): no ad network is reached.
// initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context) {
    }
}
