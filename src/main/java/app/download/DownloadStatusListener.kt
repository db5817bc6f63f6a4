/*
 * Tracks one Fetch download as a DownloadItem, turning progress, completion, cancellation and
 * error events from the shared Fetch instance into calls on the item's state methods. Events for
 * other downloads are skipped by comparing download.id with the stored fetchRequestId, which
 * DownloadHelper sets after building the request. Each error is mapped to one failure code, using
 * selected HTTP statuses first and otherwise a code per Fetch error type.
 */
package app.download

import android.app.Activity
import com.bet3.downloader.MainActivity
import logging.Logger
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2core.DownloadBlock
import download.DownloadItem

/**
 * Fetch sends every download's events to every listener, so each handler checks fetchRequestId
 * first.
 * This listener registers with the activity's Fetch when it is built, and removes itself after
 * completion, cancellation, deletion, removal or error.
 */
class DownloadStatusListener(
        activity: Activity,
        uuid: String?,
        url: String,
        fetchRequestId: Int?
) : DownloadItem(url), FetchListener {

    private var activity: Activity? = activity
    /**
     * Null until setDownloadId is called, and while null no Int download id matches it, so every
     * filtered handler returns early.
     */
    private var fetchRequestId: Int? = fetchRequestId

    /**
     * A null uuid keeps the downloadId chosen by DownloadItem. Registration happens here, so the
     * listener receives events from the moment it is built, before any request id is known.
     */
    init {
        if (uuid != null) {
            this.downloadId = uuid
        }
        (activity as MainActivity).fetch.addListener(this)
    }

    fun unregisterListener() {
        (activity as MainActivity).fetch.removeListener(this)
    }

    companion object {
        private val TAG = "FetchStatus"
    }

    fun setDownloadId(downloadId: Int?) {
        this.fetchRequestId = downloadId
    }

    override fun onAdded(download: Download) {
    }

    override fun onCancelled(download: Download) {
        if (download.id != this.fetchRequestId) return
        Logger.log("onCancelled")
        cancel(activity)
        unregisterListener()
    }

    override fun onCompleted(download: Download) {
        if (download.id != this.fetchRequestId) return
        Logger.log("onCompleted")
        this.markCompleted()
        unregisterListener()

    }

    /**
     * A deletion is handled as a cancellation, so the item is cancelled and the listener removed.
     */
    override fun onDeleted(download: Download) {
        if (download.id != this.fetchRequestId) return
        onCancelled(download)
    }

    override fun onDownloadBlockUpdated(
            download: Download,
            downloadBlock: DownloadBlock,
            totalBlocks: Int
    ) {
        if (download.id != this.fetchRequestId) return
        Logger.log("onDlBlockUpdated")
    }

    override fun onError(download: Download, error: Error, e: Throwable?) {
        if (download.id != this.fetchRequestId) return
        Logger.log("onError")
        Logger.log(e)
        // Keep the HTTP status for client and server errors, otherwise report by error type
        val response = error.httpResponse
        if (response != null) {
            errorCode = response.code
        }
        // Example: a 404 response sets errorCode to 404 and fails with 404, a 500 response fails
        // with 500 through the next branch, and a 302 response falls through to the error-type
        // checks.
        if (response != null && intArrayOf(404, 401, 407, 403, 408).contains(errorCode)) {
            fail(errorCode)
        } else if (errorCode >= 500 && errorCode < 600) {
            fail(errorCode)
        } else {
            // Fetch errors are compared by their value field: unknown host gives -99, a timeout or
            // no network gives -98, file allocation or creation problems give 1001, and anything
            // else gives 1000.
            if (error.value == Error.UNKNOWN_HOST.value) {
                fail(-99)
            } else if (error.value == Error.CONNECTION_TIMED_OUT.value || error.value == Error.NO_NETWORK_CONNECTION.value) {
                fail(-98)
            } else if (error.value == Error.FILE_ALLOCATION_FAILED.value || error.value == Error.FILE_NOT_CREATED.value || error.value == Error.FILE_NOT_FOUND.value) {
                fail(1001)
            } else {
                fail(1000)
            }
        }
        unregisterListener()
    }

    override fun onPaused(download: Download) {
    }

    override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
        if (download.id != this.fetchRequestId) return
        Logger.log("onProgress")
        // Progress and start events pass the downloaded and total byte counts to the item, for
        // example 512 of 2048.
        this.updateProgress(download.downloaded, download.total)
    }

    override fun onQueued(download: Download, waitingOnNetwork: Boolean) {
        if (download.id != this.fetchRequestId) return
        Logger.log("onQueued")
    }

    override fun onRemoved(download: Download) {
        if (download.id != this.fetchRequestId) return
        Logger.log("onRemoved")
        unregisterListener()
    }

    override fun onStarted(
            download: Download,
            downloadBlocks: List<DownloadBlock>,
            totalBlocks: Int
    ) {
        if (download.id != this.fetchRequestId) return
        Logger.log("onStarted")
        this.updateProgress(download.downloaded, download.total)
    }

    override fun onWaitingNetwork(download: Download) {
        Logger.log("onWaitingNetwork")
    }
}
