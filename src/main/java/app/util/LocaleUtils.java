/*
 * Compares the default locale's currency code with EUR, and reads the default locale's language
 * code.
 */
package app.util;

import java.util.Currency;
import java.util.Locale;

public abstract class LocaleUtils {
    public static boolean isEuroLocale() {
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode()
                .equals(Currency.getInstance("EUR").getCurrencyCode());
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
