/*
 * Joins a medium-length date in the default locale and the time in the device's time format into
 * one string. initFormats must run before formatDateTime, because both formatters start out null.
 */
package app.util;

import android.content.Context;

import java.text.DateFormat;
import java.util.Locale;

public abstract class DateTimeUtils {
    private static DateFormat dateFormat;
    private static DateFormat timeFormat;

    public static String formatDateTime(long timeInMillis) {
        return dateFormat.format(timeInMillis) + " " + timeFormat.format(timeInMillis);
    }

    public static void initFormats(Context context) {
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }
}
