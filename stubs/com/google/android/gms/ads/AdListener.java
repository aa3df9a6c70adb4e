// Stand-in for Google Mobile Ads' listener. Here no ad is ever filled, so only onAdFailedToLoad is heard.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
