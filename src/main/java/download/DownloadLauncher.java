/*
 * Turns a URL into a running download and reports it through DialogActionListener. startDownload
 * first probes the URL; only a file result goes on to launch, which registers a status entry,
 * starts the download under a file name made unique and returns the new download id to the
 * listener.
 */
package download;

import androidx.fragment.app.FragmentActivity;

import app.download.DownloadHelper;
import app.download.DownloadStatusListener;
import app.util.FileUtils;
import app.util.UrlUtils;

/**
 * Starts downloads for the download dialog: probes a URL, names the file, registers the
 * download's status and hands its id to the dialog.
 */
public abstract class DownloadLauncher {

    public interface DialogActionListener {
        void onUrlSelected(String statusUuid);
        void onErrorCode(int errorCode);
        void onOpenRequested();
    }

    /**
     * Probes the URL: an error shows its code, a page is opened, a file is downloaded.
     */
    public static void startDownload(final FragmentActivity activity, final String url, final DialogActionListener listener) {
        UrlInfoFetcher.fetchUrlInfo(url, null, new UrlInfoFetcher.FetchListener() {
            @Override
            public void onError(UrlInfoFetcher.FetchResult result) {
                // An error passes on only its status code.
                listener.onErrorCode(result.getStatusCode());
            }

            @Override
            public void onFileDownload(UrlInfoFetcher.FetchResult result) {
                launchWithResult(activity, result.getUrl(), null, null, result, listener);
            }

            @Override
            public void onOpenInBrowser(UrlInfoFetcher.FetchResult result) {
                // A browser-only result and a web page both end in the same open request, with no
                // download.
                listener.onOpenRequested();
            }

            @Override
            public void onWebPage(UrlInfoFetcher.FetchResult result) {
                listener.onOpenRequested();
            }
        });
    }

    public static void launchWithResult(FragmentActivity activity, String url, String statusUuid, String userAgent, UrlInfoFetcher.FetchResult result, DialogActionListener listener) {
        // The file name comes from the probe result rather than from the URL.
        launch(activity, url, statusUuid, result.buildFileName(), listener);
    }

    public static void launchDownload(FragmentActivity activity, String url, String userAgent, String contentDisposition, String mimeType, DialogActionListener listener) {
        // Here the platform helper guesses the name from the URL, the Content-Disposition and the
        // MIME type.
        launch(activity, url, null, UrlUtils.buildFileName(url, contentDisposition, mimeType), listener);
    }

    private static void launch(FragmentActivity activity, String url, String statusUuid, String fileName, DialogActionListener listener) {
        // The status is registered before the download starts, so the registry knows its id first;
        // the listener hears the same id after the start call.
        DownloadStatusListener status = new DownloadStatusListener(activity, statusUuid, url, null);
        DownloadRegistry.getInstance().addDownload(status);
        DownloadHelper.Companion.download(activity, status.getDownloadId(), url, FileUtils.getUniqueFileName(activity, fileName));
        listener.onUrlSelected(status.getDownloadId());
    }
}
