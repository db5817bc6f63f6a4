/*
 * Wraps one rewarded ad load as a Runnable so it can run later: run builds an hk0 from the stored
 * context and ad unit id, then hands it the request's a() value and the callback.
 */
package com.google.android.gms.ads.rewarded;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import com.google.android.gms.internal.ads.eh0;
import com.google.android.gms.internal.ads.hk0;

// Loads a rewarded ad and reports an IllegalStateException instead of throwing it.
public final class RewardedAdLoadTask implements Runnable {
  /**
   * All four fields are set once in the constructor and read only by run.
   */
  public final Context context;
  public final String adUnitId;
  public final AdRequest adRequest;
  public final RewardedAdLoadCallback callback;

  public RewardedAdLoadTask(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback callback) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.adRequest = adRequest;
    this.callback = callback;
  }

  @Override
  public final void run() {
    try {
      new hk0(context, adUnitId).d(adRequest.a(), callback);
    } catch (IllegalStateException exception) {
      // Only IllegalStateException is caught and passed on with the label "RewardedAd.load"; any
      // other exception leaves run.
      eh0.c(context).a(exception, "RewardedAd.load");
    }
  }
}
