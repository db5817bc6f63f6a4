/*
 * Callback contract through which a DownloadItem reports progress, completion and errors.
 */
package download;

public interface DownloadCallback {
    public void onProgress(DownloadItem item);
    public void onFinished(DownloadItem item);
    public void onError(DownloadItem item);
}
