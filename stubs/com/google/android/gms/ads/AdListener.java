// Stand-in for Google Mobile Ads, an ad service that is not rebuilt here: only the members the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
