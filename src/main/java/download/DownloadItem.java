/*
 * Tracks the state of one download and reports each change to an optional DownloadCallback. The
 * state covers the URL, target file Uri, byte counts, attempt count, error code and an integer
 * status. A caller feeds it through updateProgress and then ends it with markCompleted or fail;
 * cancel only changes the status and notifies no one. The code sets these status values: 1 on
 * creation, 2 once progress arrives, 8 when completed, 16 on failure and -1 on cancel. The static
 * helpers turn an error code plus the bytes received into a string resource id and decide whether
 * a code is retryable; UrlInfoFetcher reuses the retry check.
 */
package download;

import app.util.FileUtils;
import app.util.HttpResponseUtils;
import app.util.NetworkUtils;
import app.util.StoragePermissionUtils;
import logging.Logger;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.bet3.downloader.R;

import java.io.File;
import java.util.UUID;

public abstract class DownloadItem {
    protected DownloadCallback callback;
    protected int errorCode;
    protected Uri fileUri;
    protected String url;
    protected int status;
    protected int attempts;
    protected long totalBytes;
    protected long downloadedBytes;
    protected String downloadId;

    /**
     * Picks a message through nested checks on the code, and some codes also consult live device
     * state, so the same code can yield different strings. Example: 503 matches no explicit case,
     * reaches the default branch and falls in 500–599, giving the 5xx server error string; 600
     * would give the unknown string.
     */
    public static int getErrorResId(int code, long bytesDownloaded, Activity activity)
    {
        if (code == -99)
            return R.string.error_download_unknown_host;
        else if (code == -98) {
            // A -98 code splits on whether any byte arrived: 0 bytes gives the no-connection
            // message, while anything more gives the connection-lost message.
            if (bytesDownloaded <= 0L)
                return R.string.error_download_no_connection;
            else
                return R.string.error_download_connection_lost;
        } else if (code == 401)
            return R.string.error_download_401;
        else if (code == 403)
            return R.string.error_download_403;
        else if (code == 404) {
            return R.string.error_download_404;
        } else if (code == 407) {
            // A 407 code shares the 401 message.
            return R.string.error_download_401;
        } else if (code == 408) {
            return R.string.error_download_408;
        } else if (code == 1000) {
            // A 1000 code is reported as a connectivity problem only when the network is down at
            // the moment of this call; otherwise it is unknown.
            if (!NetworkUtils.isNetworkAvailable(activity))
                if (bytesDownloaded <= 0L)
                    return R.string.error_download_no_connection;
                else
                    return R.string.error_download_connection_lost;
            return R.string.error_download_unknown;
        } else {
            // A 1001 code skips the switch and reaches the storage permission check at the end,
            // the same outcome as 1007 to 1009.
            if (code != 1001) {
                if (code == 1002) {
                    return R.string.error_download_unknown;
                }

                // A 1003 code has no case, and since it is below 500 it falls to the unknown
                // message.
                switch (code) {
                    case 1004:
                    case 1005:
                    case 1006:
                        return R.string.error_download_unknown;
                    case 1007:
                    case 1008:
                    case 1009:
                        // With storage permission held, the failure is blamed on file creation;
                        // without it, on the missing permission.
                        if (StoragePermissionUtils.hasStoragePermission(activity))
                            return R.string.error_download_filecreation;
                        else
                            return R.string.error_download_storagepermission;
                    default:
                        if (code >= 500 && code < 600)
                            return R.string.error_download_5xx_general_server_error;
                        else
                            return R.string.error_download_unknown;
                }
            }

            if (StoragePermissionUtils.hasStoragePermission(activity))
                return R.string.error_download_filecreation;
            else
                return R.string.error_download_storagepermission;
        }
    }

    /**
     * Codes -99 (set by UrlInfoFetcher on an unknown host) and -98 are always retryable; any other
     * code counts only if HttpResponseUtils.isError accepts it.
     */
    public static boolean isRetryableError(int code) {
        return code == -99 || code == -98 || HttpResponseUtils.isError(code);
    }

    /**
     * A new item starts with status 1, no attempts and no bytes, and it gets a random UUID that
     * DownloadRegistry uses as its key; callback, fileUri and errorCode stay unset until the
     * setters or fail are called.
     */
    public DownloadItem(String url)
    {
        status = 1;
        attempts = 0;
        totalBytes = 0L;
        downloadedBytes = 0L;
        downloadId = UUID.randomUUID().toString();
        this.url = url;
    }

    public void cancel(Context context)
    {
        Logger.debug("cancel()");
        // Only the status changes here: no callback fires, and this method stops no transfer.
        status = -1;
    }

    public void fail(int code)
    {
        // A cancelled item keeps -1, so isCancelled stays true, but the code is still stored and
        // onError still fires.
        if (!isCancelled())
            status = 16;
        errorCode = code;
        if (callback != null)
            callback.onError(this);
    }

    public boolean hasFailed()
    {
        return status == 16;
    }

    /**
     * Passes downloadedBytes along, so a -98 error reads differently before and after the first
     * progress update.
     */
    public int getErrorMessage(Activity activity)
    {
        return getErrorResId(errorCode, downloadedBytes, activity);
    }

    public File getFile()
    {
        if (fileUri == null) {
            return null;
        } else {
            // Builds the File from the Uri's path component alone; the scheme and authority are
            // ignored.
            return new File(fileUri.getPath());
        }
    }

    public String getProgressText()
    {
        // Text appears only once a total above one byte is known; with an unknown total the result
        // is "".
        if (totalBytes > 1L)
            return FileUtils.formatFileSize(downloadedBytes) + "/" + FileUtils.formatFileSize(totalBytes);
        else
            return "";
    }

    public int getProgress()
    {
        long total = totalBytes;
        if (total > 0L) {
            long downloaded = downloadedBytes;
            if (downloaded >= 0L) {
                // Example: 512 of 2048 bytes gives 51200 / 2048 = 25. Values outside 0–100, such
                // as 3000 of 2000 giving 150, are reported as 0.
                int percent = (int)(100L * downloaded / total);
                if (percent >= 0 && percent <= 100)
                    return percent;
                else
                    return 0;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public String getDownloadId()
    {
        return downloadId;
    }

    public int getStatus()
    {
        return status;
    }

    public boolean isCancelled()
    {
        return status == -1;
    }

    public void markCompleted()
    {
        // Overwrites any earlier status, including -1 or 16, before notifying onFinished.
        status = 8;
        if (callback != null)
            callback.onFinished(this);
    }

    public void setCallback(DownloadCallback newCallback)
    {
        callback = newCallback;
    }

    public void setAttempts(int count)
    {
        attempts = count;
    }

    public void setFileUri(Uri uri)
    {
        fileUri = uri;
    }

    public void setUrl(String newUrl)
    {
        url = newUrl;
    }

    public void updateProgress(long downloaded, long total)
    {
        // A non-positive total, as when the size is unknown, drops the whole update: neither count
        // is stored and the status stays as it was.
        if (total <= 0L) {
            return;
        } else {
            totalBytes = total;
            downloadedBytes = downloaded;
            // A failed or cancelled item keeps its status and gets no onProgress call.
            if (hasFailed() || isCancelled()) {
                return;
            } else {
                status = 2;
                if (callback != null)
                    callback.onProgress(this);
                return;
            }
        }
    }
}
