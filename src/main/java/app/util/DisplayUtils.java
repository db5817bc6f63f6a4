/*
 * Converts between dp and pixels, reads the screen size from an activity's default display, hides
 * the soft keyboard and tells whether the device runs in television UI mode. DeviceUtils builds
 * its TV checks on isTelevision.
 */
package app.util;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class DisplayUtils {
    public static float dpToPx(float dp, Context context) {
        // densityDpi divided by 160 gives pixels per dp, so at 480 dpi, 6 dp becomes 6 × 3 = 18
        // px.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static float pxToDp(float px, Context context) {
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static int[] getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return new int[]{size.x, size.y};
    }

    public static int getScreenHeight90Percent(Activity activity) {
        // Index 1 is the height, so a 1920-pixel screen gives 1728; the cast truncates toward
        // zero.
        return (int) (getScreenSize(activity)[1] * 0.9);
    }

    public static void hideKeyboard(Activity activity) {
        // getCurrentFocus returns null when no view has focus, and the exception that follows is
        // caught and printed rather than thrown.
        try {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void hideKeyboardFromView(Context context, View view) {
        try {
            ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not a television.
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return false;
    }
}
