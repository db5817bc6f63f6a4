/*
 * Requests storage permissions with request code 99 and routes the user's answer to a callback
 * held in a static field. The activity must forward its onRequestPermissionsResult to this class
 * for the callback to fire.
 */
package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import logging.Logger;

public abstract class StoragePermissionUtils {
    /**
     * One callback is shared by the whole app, and each request replaces it, including with null.
     */
    private static PermissionCallback callback;

    public static boolean requestStoragePermission(Activity activity) {
        return requestStoragePermissionWithCallback(activity, null);
    }

    public static boolean requestStoragePermissionWithCallback(Activity activity, PermissionCallback permissionCallback) {
        if (activity == null) {
            return false;
        }
        // Assigned before the check, so a call that finds permission already granted still
        // replaces any earlier callback.
        callback = permissionCallback;
        if (ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                Logger.info("Should show explanation for storage permission!");
            }
            // Asks for write and read access together. True comes back only when write access was
            // already granted; false here means the answer arrives later through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 99);
            return false;
        }
        return true;
    }

    public static boolean hasStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Activity activity) {
        if (requestCode != 99) {
            return;
        }
        // Only the first result, for write access, decides. An empty array, as for a cancelled
        // request, counts as denied.
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (callback != null) {
                callback.onDenied();
            }
        } else if (callback != null) {
            callback.onGranted();
        }
    }

    public interface PermissionCallback {
        void onDenied();

        void onGranted();
    }
}
