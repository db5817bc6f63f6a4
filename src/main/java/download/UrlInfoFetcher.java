/*
 * Probes a URL off the main thread to decide how the app should treat it. fetchUrlInfo attaches
 * the WebView's cookies for that URL and hands off to fetchUrlInfoWithCookies, which runs one
 * AsyncTask. Its background step issues the request and packs the status, content type,
 * Content-Disposition and final URL into a FetchResult. Its post-execute step then routes that
 * result to at most one FetchListener method. On API 21 and below, a HEAD request goes through
 * HttpURLConnection, with received cookies saved and redirects followed by starting a fresh fetch;
 * newer versions send a plain OkHttp request.
 */
package download;

import app.util.HttpResponseUtils;
import app.util.UrlUtils;

import android.os.AsyncTask;
import android.os.Build;
import android.webkit.CookieManager;

import logging.Logger;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;

public abstract class UrlInfoFetcher {
    public static void fetchUrlInfo(String url, String userAgent, FetchListener listener)
    {
        // Cookies come from the WebView CookieManager for this exact URL; when none are stored the
        // value is null and no Cookie header is sent.
        fetchUrlInfoWithCookies(url, userAgent, CookieManager.getInstance().getCookie(url), listener);
    }

    public static void fetchUrlInfoWithCookies(final String url, final String userAgent, final String cookies, final FetchListener listener)
    {
        Logger.debug("New call: %s", url);
        Logger.debug("UserAgent: %s", userAgent);
        Logger.debug("cookies present: %s", cookies != null);
        (new AsyncTask<String, Void, FetchResult>() {

            // address starts as the requested URL and is replaced by the URL that the connection
            // or response reports, which becomes FetchResult.url.
            protected FetchResult fetchInfo(String... urls) {
                String address = urls[0];
                Logger.debug("AddressString %s", address);
                Logger.debug("Cookies present: %s", cookies != null);
                String mimeType = null;
                String contentDisposition = null;
                // responseCode stays 0 when no response is read, and that 0 is what a FetchResult
                // carries after any failure other than an unknown host.
                int responseCode = 0;

                if (Build.VERSION.SDK_INT <= 21) {
                    HttpURLConnection connection = null;
                    try {
                        connection = (HttpURLConnection)(new URL(address)).openConnection();
                        connection.setRequestMethod("HEAD");
                        if (cookies != null) {
                            connection.addRequestProperty("Cookie", cookies);
                        }

                        if (userAgent != null) {
                            connection.addRequestProperty("User-Agent", userAgent);
                        }

                        responseCode = connection.getResponseCode();
                        // Only a success response contributes mimeType and Content-Disposition;
                        // other codes leave both null.
                        if (HttpResponseUtils.isSuccess(responseCode)) {
                            Logger.debug("Url after connecting: %s", connection.getURL());
                            connection.getURL().toString();
                            mimeType = connection.getContentType();
                            if (mimeType != null) {
                                // drop parameters such as "; charset=..."
                                int separatorIndex = mimeType.indexOf(';');
                                if (separatorIndex != -1) {
                                    mimeType = mimeType.substring(0, separatorIndex);
                                }
                            }
                            contentDisposition = connection.getHeaderField("Content-Disposition");
                            storeCookies(connection);
                        } else {
                            Logger.debug("Non-200 response code: %s", responseCode);
                            Logger.error(connection.getResponseMessage());
                            storeCookies(connection);
                            // A redirect is handled by a brand-new fetch of the normalized
                            // Location, which re-reads cookies from CookieManager (including those
                            // just stored) and reports to the same listener. Returning null makes
                            // this task's post-execute step do nothing. Example: a 302 becomes two
                            // tasks, and only the second one calls the listener.
                            if (HttpResponseUtils.isRedirect(responseCode)) {
                                String location = connection.getHeaderField("Location");
                                Logger.debug("Redirect to: %s", location);
                                UrlInfoFetcher.fetchUrlInfo(UrlUtils.normalizeUrl(location, true), userAgent, listener);
                                return null;
                            }
                        }

                        if (connection.getURL() != null) {
                            address = connection.getURL().toString();
                        }
                    } catch (IOException e) {
                        Logger.error("Download failed: %s", e.toString());
                        Logger.error("Response code: %s", responseCode);
                        // Only an unknown host gets a special code, -99, which DownloadItem treats
                        // as retryable; other I/O errors keep whatever code was read, or 0 if none
                        // was.
                        if (e instanceof UnknownHostException) {
                            responseCode = -99;
                        }

                        if (connection != null) {
                            connection.disconnect();
                        }
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } else {
                    // Request.Builder defaults to GET, and try-with-resources closes the response.
                    // OkHttp follows redirects by default, so response.request().url() gives the
                    // final address. Content-Type is kept whole on this path, parameters included,
                    // and any exception is printed and leaves code 0 with the original address.
                    OkHttpClient client = new OkHttpClient();
                    Request.Builder builder = new Request.Builder().url(address);
                    if (cookies != null) {
                        builder.header("Cookie", cookies);
                    }
                    if (userAgent != null) {
                        builder.header("User-Agent", userAgent);
                    }
                    Request request = builder.build();
                    try (Response response = client.newCall(request).execute()) {
                        contentDisposition = response.header("Content-Disposition");
                        responseCode = response.code();
                        mimeType = response.header("Content-Type");
                        if (response.request().url() != null) {
                            address = response.request().url().toString();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Logger.debug("MimeType %s", mimeType);
                Logger.debug("Content-Disposition %s", contentDisposition);
                FetchResult result = new FetchResult();
                result.statusCode = responseCode;
                result.mimeType = mimeType;
                result.contentDisposition = contentDisposition;
                result.url = address;
                return result;
            }

            // Parses the Set-Cookie header into cookies and stores each in CookieManager under the
            // url given to fetchUrlInfoWithCookies, not under the address after redirects.
            private void storeCookies(HttpURLConnection connection) {
                String setCookieHeader = connection.getHeaderField("Set-Cookie");
                if (setCookieHeader != null) {
                    Logger.debug("Received cookies");
                    Iterator<HttpCookie> cookieIterator = HttpCookie.parse(setCookieHeader).iterator();

                    while(cookieIterator.hasNext()) {
                        HttpCookie cookie = cookieIterator.next();
                        CookieManager.getInstance().setCookie(url, cookie.toString());
                    }
                }

            }

            // The order settles overlaps: a retryable status wins over an HTML type, which wins
            // over a downloadable one, and anything else goes to onOpenInBrowser. Example: status
            // -99 goes to onError even though mimeType is null. A null result or a null listener
            // notifies nothing.
            protected void notifyListener(FetchResult result) {
                if (result == null) {
                    return;
                }

                if (listener != null) {
                    if (result.isRetryable()) {
                        listener.onError(result);
                    } else if (result.isWebPage()) {
                        listener.onWebPage(result);
                    } else if (result.isFileDownload()) {
                        listener.onFileDownload(result);
                    } else {
                        listener.onOpenInBrowser(result);
                    }
                }

            }

            // AsyncTask runs this on the main thread, so listener callbacks may touch the UI.
            @Override
            protected void onPostExecute(FetchResult result) {
                notifyListener(result);
            }

            // Runs on a background thread; the single argument is the url passed to execute.
            @Override
            protected FetchResult doInBackground(String... urls) {
                return fetchInfo(urls);
            }
        }).execute(new String[]{url});
    }
    public static interface FetchListener {
        void onError(FetchResult result);
        void onFileDownload(FetchResult result);
        void onOpenInBrowser(FetchResult result);
        void onWebPage(FetchResult result);
    }

    /**
     * Routes the three non-error outcomes to one onResult method and leaves onError for the
     * subclass to implement.
     */
    public static abstract class FetchListenerAdapter implements FetchListener {
        @Override
        public void onFileDownload(FetchResult result) {
            onResult(result);
        }

        public abstract void onResult(FetchResult result);

        @Override
        public void onOpenInBrowser(FetchResult result) {
            onResult(result);
        }

        @Override
        public void onWebPage(FetchResult result) {
            onResult(result);
        }
    }

    /**
     * The fields are package-private and set only by fetchInfo; a statusCode of 0 means no
     * response was read.
     */
    public static class FetchResult {
        String contentDisposition = null;
        String mimeType = null;
        int statusCode = 0;
        String url = null;

        public String buildFileName() {
            return UrlUtils.buildFileName(url, contentDisposition, mimeType);
        }

        public String getContentDisposition() {
            return contentDisposition;
        }

        public String getMimeType() {
            return mimeType;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public String getUrl() {
            return url;
        }

        public boolean isFileDownload() {
            return HttpResponseUtils.isDownloadable(url, mimeType, contentDisposition);
        }

        public boolean isRetryable() {
            return DownloadItem.isRetryableError(statusCode);
        }

        public boolean isWebPage() {
            return HttpResponseUtils.isHtmlContentType(mimeType);
        }
    }
}
