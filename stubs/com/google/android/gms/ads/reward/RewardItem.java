// Stand-in for Google Mobile Ads' reward: its type and amount.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
