/*
 * Static, stateless URL string helpers; the editor and import code first pass user text through
 * normalizeUrl, then check it with isValidUrl.
 */
package app.util;

import android.net.Uri;
import android.webkit.URLUtil;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class UrlUtils {

    /**
     * Trims the text and, with addScheme, puts http:// before a URL that has no scheme.
     */
    public static String normalizeUrl(String url, boolean addScheme) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (addScheme && !url.isEmpty() && !url.contains("://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * A URL Java can parse, with a host and no white space.
     */
    public static boolean isValidUrl(String url) {
        // The whitespace test comes first, since java.net.URL can accept spaces inside a URL.
        if (url == null || url.matches(".*\\s.*")) {
            return false;
        }
        try {
            String host = new URL(url).getHost();
            return host != null && !host.isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public static boolean isHttpUrl(String url) {
        return URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url);
    }

    public static String buildFileName(String url, String contentDisposition, String mimeType) {
        return URLUtil.guessFileName(url, contentDisposition, mimeType);
    }

    /**
     * The host, or "" when there is none.
     */
    public static String getHost(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        // Never returns null, so callers may call string methods on the result.
        return host == null ? "" : host;
    }

    /**
     * The host without a leading "www.".
     */
    public static String getDomain(String url) {
        String host = getHost(url);
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * The URL without its scheme and a trailing slash, e.g. "example.com/a" for
     * "https://example.com/a/".
     */
    public static String getDisplayUrl(String url) {
        if (url == null) {
            return "";
        }
        // Only the scheme and a single trailing slash are removed; a query or fragment stays.
        String display = url.replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        return display.endsWith("/") ? display.substring(0, display.length() - 1) : display;
    }
}
