/*
 * Receives WebView download requests, logs them, and starts a download through DownloadLauncher
 * behind a storage permission check. The same dialog-then-launch step appears in two places:
 * immediately when requestStoragePermissionWithCallback returns true, and from onGranted. A denial
 * only shows a short toast, and contentLength is logged but not passed on.
 */
package download;

import app.fragments.DownloadDialog;
import app.util.StoragePermissionUtils;

import android.webkit.DownloadListener;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.bet3.downloader.R;

import logging.Logger;

public class WebDownloadListener implements DownloadListener {
    private FragmentActivity host;

    public WebDownloadListener(FragmentActivity activity) {
        host = activity;
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, long contentLength) {
        Logger.debug("WebView requesting download: " + mimeType + ": " + url + ", " + contentLength + " Bytes");
        Logger.debug("User-Agent: " + userAgent);
        // In both places the download launches only if DownloadDialog.showDialog returns a dialog.
        if (StoragePermissionUtils.requestStoragePermissionWithCallback(host, new StoragePermissionUtils.PermissionCallback() {
            @Override
            public void onDenied() {
                Toast.makeText(host, R.string.toast_download_storagepermission_required, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onGranted() {
                DownloadDialog dialog = DownloadDialog.showDialog(host, url, null);
                if (dialog != null) {
                    DownloadLauncher.launchDownload(host, url, userAgent, contentDisposition, mimeType, dialog);
                }

            }
        })) {
            DownloadDialog dialog = DownloadDialog.showDialog(host, url, null);
            if (dialog != null) {
                DownloadLauncher.launchDownload(host, url, userAgent, contentDisposition, mimeType, dialog);
            }
        }

    }
}
