/*
 * Thin accessors over the default shared preferences, plus two checks against the platform: the
 * installed version name and whether package installs are allowed. Every preference read supplies
 * its own default, so an unset key behaves as that default; JavaScript and in-app browsing, for
 * example, both start enabled.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.preference.PreferenceManager;

import app.util.FileUtils;

/**
 * Reads and writes the settings kept in the default shared preferences (keys of
 * res/xml/preferences.xml).
 */
public abstract class SettingsUtils {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isJavascriptEnabled(Context context) {
        // setJavaScript() writes this same key, so a value set there is what this returns
        // afterwards.
        return prefs(context).getBoolean("enable_js", true);
    }

    public static void setJavaScript(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("enable_js", enabled).apply();
    }

    /**
     * Whether a web page found by a download opens in the app's own browser.
     */
    public static boolean canOpenInApp(Context context) {
        return prefs(context).getBoolean("autobrowse", true);
    }

    /**
     * Name of the old download folder below the external storage root.
     */
    public static String getDownloadFolderName(Context context) {
        // Gives "Downloader" when the key was never set.
        return prefs(context).getString("downloadfolder", "Downloader");
    }

    /**
     * The download folder as a path below the external storage root, e.g. Download/Downloader.
     */
    public static String getStorageRoot(Context context) {
        // The context argument is not read here; the name comes from
        // FileUtils.getDownloadsFolder(), so the path follows the folder that FileUtils uses
        // rather than the stored preference.
        return Environment.DIRECTORY_DOWNLOADS + "/" + FileUtils.getDownloadsFolder().getName();
    }

    public static String getAppVersion(Context context) {
        try {
            // Reads the versionName of the app's own package as the package manager records it.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Whether this app may install packages: the per-app permission from Android 8 on, the global
     * unknown-sources setting before.
     */
    public static boolean canInstallPackages(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return context.getPackageManager().canRequestPackageInstalls();
        }
        return FileUtils.isUnknownSourcesEnabled(context);
    }
}
