package com.google.android.gms.internal.ads;

import android.content.Context;

import com.google.android.gms.ads.AdLoadCallback;

/**
 * Stand-in for the ad SDK's rewarded ad loader (no ad network runs here): a load with no
 * request fails with IllegalStateException, otherwise nothing is loaded.
 */
public class hk0 {
    public hk0(Context context, String adUnitId) {
    }

    public void d(Object request, AdLoadCallback callback) {
        if (request == null) {
            throw new IllegalStateException("No ad request");
        }
    }
}
