package u2;

import android.content.Context;

import c2.f_2;

import com.google.android.gms.internal.ads.eh0;
import com.google.android.gms.internal.ads.hk0;

// Loads a rewarded ad and reports an IllegalStateException instead of throwing it.
public final class d_2 implements Runnable {
  /**
   * All four fields are set once in the constructor and read only by run.
   */
  public final Context e;
  public final String f;
  public final f_2 g;
  public final c_2 h;

  public d_2(Context context, String adUnitId, f_2 adRequest, c_2 callback) {
    this.e = context;
    this.f = adUnitId;
    this.g = adRequest;
    this.h = callback;
  }

  @Override
  public final void run() {
    Context context = this.e;
    String adUnitId = this.f;
    f_2 adRequest = this.g;
    c_2 callback = this.h;
    try {
      new hk0(context, adUnitId).d(adRequest.a(), callback);
    } catch (IllegalStateException exception) {
      eh0.c(context).a(exception, "RewardedAd.load");
    }
  }
}
