/*
 * Sorts HTTP status codes into success, redirect and error ranges. It also decides from the URL,
 * Content-Type and Content-Disposition whether a response is a download rather than a page.
 */
package app.util;

public abstract class HttpResponseUtils {

    public static boolean isError(int responseCode) {
        // Every code from 400 up counts, so 404 and 503 are both errors.
        return responseCode >= 400;
    }

    public static boolean isRedirect(int responseCode) {
        return responseCode >= 300 && responseCode <= 399;
    }

    public static boolean isSuccess(int responseCode) {
        return responseCode >= 200 && responseCode <= 299;
    }

    public static boolean isDownloadable(String url, String contentType, String contentDisposition) {
        if (url == null) {
            return false;
        }
        // Removing "; " lets "attachment; filename=x" match as well as the compact form.
        if (contentDisposition != null && contentDisposition.replace("; ", ";")
                .contains("attachment;filename=")) {
            return true;
        }
        if (contentType != null
                && (contentType.startsWith("audio")
                || contentType.startsWith("video")
                || contentType.startsWith("image"))) {
            return true;
        }
        // Otherwise any HTTP URL whose type is not text/html is downloadable, including one with
        // no type at all.
        return UrlUtils.isHttpUrl(url) && !isHtmlContentType(contentType);
    }

    public static boolean isHtmlContentType(String contentType) {
        return contentType != null && contentType.startsWith("text/html");
    }
}
