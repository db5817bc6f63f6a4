package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the ad SDK's error reporter (no ad network runs here): logs the error.
 */
public class eh0 {
    public static eh0 c(Context context) {
        return new eh0();
    }

    public void a(Throwable throwable, String where) {
        Log.w("Ads", where, throwable);
    }
}
