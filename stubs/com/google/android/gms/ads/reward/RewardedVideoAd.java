// Stand-in for Google Mobile Ads' rewarded video ad (from MobileAds.getRewardedVideoAdInstance). No ad is ever
// filled: loadAd is answered with onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL), show() shows nothing.
// A reward comes only from a test's own call to rewardForTest.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd() {
    }

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** The activity that set the listener is gone: the listener is dropped. */
    public void destroy(Context context) {
        listener = null;
    }

    /**
     * Always false in this stub, so a caller that checks it before show() never shows an ad; the
     * Mobile Ads SDK returns true once an ad has loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.w("Ads", "rewarded video not shown: no ad loaded");
    }

    /** Test only (the app never calls it): the listener hears that a video was watched and rewarded. */
    public void rewardForTest(final String type, final int amount) {
        if (listener == null) return;
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem() {
            public String getType() {
                return type;
            }

            public int getAmount() {
                return amount;
            }
        });
        listener.onRewardedVideoAdClosed();
    }
}
