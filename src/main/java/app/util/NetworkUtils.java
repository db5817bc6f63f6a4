package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public abstract class NetworkUtils {
    /**
     * True if telephony data is connected or any active network is connected.
     * isActiveNetworkConnected covers every active network type. Errors from ConnectivityManager
     * count as no network.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean isMobileDataAvailable = true;
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getDataState() != TelephonyManager.DATA_CONNECTED) {
            isMobileDataAvailable = false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        try {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        } catch (Exception ignored) {
        }
        boolean isActiveNetworkConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        return isActiveNetworkConnected || isMobileDataAvailable;
    }
}
