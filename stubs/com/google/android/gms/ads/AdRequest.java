// Stand-in for Google Mobile Ads (served by no registry reached here): no ad network is reached.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
