/*
 * Steers WebView navigation and only logs page start, finish and error events. The request
 * overload of shouldOverrideUrlLoading logs headers and defers to WebViewClient, which hands the
 * URL to the string overload where the decision is made. That overload refuses invalid URLs,
 * refuses everything while locked, and otherwise normalizes the URL. On Amazon TV devices it never
 * lets the WebView navigate by itself: it probes the URL with UrlInfoFetcher, then either opens a
 * DownloadDialog and starts the download or loads the resolved URL back into the same WebView.
 */
package download;

import app.fragments.DownloadDialog;
import app.util.DeviceUtils;
import app.util.UrlUtils;

import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.util.Iterator;
import java.util.Map;

import logging.Logger;

public abstract class DownloadWebViewClient extends WebViewClient {
    FragmentActivity host;
    WebView webView;
    /**
     * While true, the string overload refuses every navigation.
     */
    boolean locked = false;

    public DownloadWebViewClient(WebView view, final FragmentActivity activity) {
        webView = view;
        host = activity;
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.debug("Page finished: %s", url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Logger.debug("Page started: %s", url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        Logger.debug("WebView error: %s", error.toString());
    }

    /**
     * Only logs the request headers; super makes the decision and in WebViewClient passes the URL
     * on to the string overload below.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Logger.debug("WebView should override request?");
        if (request.getRequestHeaders() != null) {
            Iterator<Map.Entry<String, String>> headerIterator = request.getRequestHeaders().entrySet().iterator();

            while(headerIterator.hasNext()) {
                Map.Entry<String, String> header = headerIterator.next();
                Logger.debug("RequestHeader " + header.getKey() + ": " + header.getValue());
            }
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        Logger.debug("WebView should override url? %s", url);
        // The checks run in a fixed order: an invalid URL is refused before the lock is consulted,
        // and the lock is consulted before any device-specific handling. Returning true means the
        // WebView does not navigate itself.
        if (!UrlUtils.isValidUrl(url)) {
            Logger.warning("Blocked url loading (no valid url): %s", url);
            return true;
        } else if (locked) {
            Logger.debug("Locked");
            return true;
        } else if (DeviceUtils.isAmazonTv(host)) {
            // Whether or not normalization changed the URL, targetUrl ends up as its normalized
            // form.
            String fixedUrl = UrlUtils.normalizeUrl(url, true);
            String targetUrl = url;
            if (!url.equals(fixedUrl)) {
                targetUrl = fixedUrl;
            }

            // The probe runs asynchronously, so true is returned at once and the WebView stays put
            // until a listener callback acts.
            UrlInfoFetcher.fetchUrlInfo(targetUrl, webView.getSettings().getUserAgentString(), new UrlInfoFetcher.FetchListener() {
                @Override
                public void onFileDownload(UrlInfoFetcher.FetchResult result) {
                    DownloadDialog dialog = DownloadDialog.showDialog(host, result.getUrl(), null);
                    // A null dialog means none was shown, and then no download is launched.
                    if (dialog != null) {
                        DownloadLauncher.launchWithResult(host, result.getUrl(), null, webView.getSettings().getUserAgentString(), result, dialog);
                    }

                }

                @Override
                public void onOpenInBrowser(UrlInfoFetcher.FetchResult result) {
                    // Non-download outcomes, errors included, load the URL the fetcher reports,
                    // which after redirects may differ from targetUrl.
                    loadUrl(result.getUrl());
                }

                @Override
                public void onWebPage(UrlInfoFetcher.FetchResult result) {
                    loadUrl(result.getUrl());
                }

                @Override
                public void onError(UrlInfoFetcher.FetchResult result) {
                    loadUrl(result.getUrl());
                }
            });
            return true;
        } else {
            // Elsewhere, only URLs that normalizeUrl changes are reloaded; unchanged ones load normally.
            String fixedUrl = UrlUtils.normalizeUrl(url, true);
            if (!url.equals(fixedUrl)) {
                loadUrl(fixedUrl);
                return true;
            } else {
                return false;
            }
        }
    }
}
