/*
 * Classifies the device as Amazon or not by manufacturer, and as a TV or not by UI mode, then
 * combines the two into a DeviceType and a hint string resource. It also records whether a
 * companion browser plugin package is installed, in a static flag that checkBrowserPlugin sets and
 * isBrowserPluginInstalled reads.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import logging.Logger;

import com.bet3.downloader.R;

public abstract class DeviceUtils {
    /**
     * Stays true until checkBrowserPlugin has run, so callers that read it earlier see the plugin
     * as present.
     */
    private static boolean browserPluginInstalled = true;

    public static void checkBrowserPlugin(Context context) {
        try {
            // The lookup throws NameNotFoundException when the package is absent, and the catch
            // turns that into false.
            context.getPackageManager().getPackageInfo("com.bet3.downloader.browserplugin", 0);
            browserPluginInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            browserPluginInstalled = false;
        }
        Logger.info("Checking for browser plugin: %s", browserPluginInstalled);
    }

    public static DeviceType getDeviceType(Context context) {
        boolean isAmazon = isAmazon();
        boolean isTelevision = DisplayUtils.isTelevision(context);
        // Amazon with a TV UI mode gives AMAZON_TV and Amazon otherwise gives AMAZON; other TVs
        // give ANDROID_TV and everything else gives ANDROID.
        if (isAmazon) {
            if (isTelevision) {
                return DeviceType.AMAZON_TV;
            }
            return DeviceType.AMAZON;
        } else if (isTelevision) {
            return DeviceType.ANDROID_TV;
        } else {
            return DeviceType.ANDROID;
        }
    }

    public static int getUnknownSourcesHint(Context context) {
        if (!isAmazonTv(context)) {
            return R.string.home_unknown_sources_hint_non_firetv;
        }
        // The property is read by reflection and its dots are removed before parsing. Any
        // exception from reading or parsing is swallowed, so the method still returns the FireTV
        // hint below.
        try {
            Integer.parseInt(SystemPropertiesReader.getSystemProperty("ro.build.version.fireos", "0.0.0.0").replaceAll("\\.", ""));
        } catch (Exception e) {
        }
        return R.string.home_unknown_sources_hint_firetv_5220_and_newer;
    }

    public static boolean isAmazon() {
        return Build.MANUFACTURER.equalsIgnoreCase("amazon");
    }

    public static boolean isAmazonTv(Context context) {
        return isAmazon() && DisplayUtils.isTelevision(context);
    }

    public static boolean isAndroidTv(Context context) {
        return DisplayUtils.isTelevision(context) && !isAmazon();
    }

    public static boolean isBrowserPluginInstalled() {
        return browserPluginInstalled;
    }

    public enum DeviceType {
        AMAZON_TV, ANDROID_TV, AMAZON, ANDROID;

        @Override
        public String toString() {
            switch (this) {
                case AMAZON_TV:
                    return "AMAZON_TV";
                case ANDROID_TV:
                    return "ANDROID_TV";
                case AMAZON:
                    return "AMAZON";
                case ANDROID:
                    return "ANDROID";
                default:
                    return super.toString();
            }
        }
    }
}
