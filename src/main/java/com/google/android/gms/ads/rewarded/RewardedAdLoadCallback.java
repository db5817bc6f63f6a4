package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.AdLoadCallback;

/**
 * Adds no members. Used as the callback type that RewardedAdLoadTask passes to the loader.
 */
public abstract class RewardedAdLoadCallback extends AdLoadCallback {
}
