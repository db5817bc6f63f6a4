/*
 * Builds the about and browser page URLs with a query giving the language, app version, device
 * model and device type.
 */
package app.util;

import android.content.Context;
import android.os.Build;

import settings.SettingsUtils;

public abstract class WebUrls {

    public static String getAboutUrl(Context context) {
        return "https://www.appsite.example/app/downloader/about.php" + getQueryParams(context);
    }

    public static String getBrowserUrl(Context context) {
        return "https://www.appsite.example/app/downloader/browser.php" + getQueryParams(context);
    }

    private static String getQueryParams(Context context) {
        // The language is lowercased, giving a query such as
        // "?locale=en&version=<version>&device=<model>-ANDROID_TV".
        return String.format(
                "?locale=%1$s&version=%2$s&device=%3$s-%4$s",
                LocaleUtils.getLanguage().toLowerCase(),
                SettingsUtils.getAppVersion(context),
                Build.MODEL,
                DeviceUtils.getDeviceType(context).toString()
        );
    }
}
