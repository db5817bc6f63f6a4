package com.google.android.gms.ads;

/**
 * Stand-in for the ad SDK's load callback type (no ad network runs here).
 */
public abstract class AdLoadCallback {
}
