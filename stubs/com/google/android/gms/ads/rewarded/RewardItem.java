package com.google.android.gms.ads.rewarded;

/** Stand-in for Google Mobile Ads' RewardItem (not served): the reward a watched ad earns. */
public interface RewardItem {
}
