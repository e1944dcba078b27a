package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads' OnUserEarnedRewardListener (not served). */
public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(com.google.android.gms.ads.rewarded.RewardItem rewardItem);
}
