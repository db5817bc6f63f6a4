package monetization;

import android.content.Context;

/**
 * Stand-in for the ad network's choice of what Home shows (no ad network runs here): always the
 * donations panel.
 */
public abstract class AdTypeResolver {

    public enum AdType {
        AD_BANNER, AD_NATIVE, DONATIONS, NONE
    }

    public static AdType resolve(Context context) {
        return AdType.DONATIONS;
    }
}
