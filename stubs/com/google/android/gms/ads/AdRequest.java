package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's ad request (no ad network runs here).
 */
public class AdRequest {
    public Object a() {
        return this;
    }
}
