/*
 * Starts a file download for a status listener already held in the download registry. It points
 * the listener at a file of the given name in the download directory, builds a high-priority Fetch
 * request for that path, stores the request id on the listener and enqueues the request on the
 * activity's Fetch instance. The listener filters Fetch events by that id, so the id is set before
 * enqueue. A failed enqueue is logged and reported through the listener.
 */
package app.download

import android.app.Activity
import android.net.Uri
import app.util.FileUtils
import com.bet3.downloader.MainActivity
import logging.Logger
import com.tonyodev.fetch2.EnqueueAction
import com.tonyodev.fetch2.Error
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import download.DownloadRegistry
import java.io.File

abstract class DownloadHelper {
    companion object {
        /**
         * The activity must be a MainActivity and the uuid must map to a DownloadStatusListener in
         * the registry, or the casts throw.
         */
        fun download(
                activity: Activity,
                downloadStatusUuid: String,
                url: String,
                filename: String
        ) {
            val downloadDir = FileUtils.getDownloadDir()
            val destinationFile = File(downloadDir, filename)

            val downloadStatus = DownloadRegistry.getInstance()
                    .getDownload(downloadStatusUuid) as DownloadStatusListener
            downloadStatus.setFileUri(Uri.fromFile(destinationFile))

            DownloadRegistry.getInstance().addDownload(downloadStatus)
            val request = Request(url, destinationFile.absolutePath)
            request.priority = Priority.HIGH
            request.networkType = NetworkType.ALL
            request.enqueueAction = EnqueueAction.REPLACE_EXISTING
            downloadStatus.setDownloadId(request.id)

            val fetch = (activity as MainActivity).fetch
            fetch.enqueue(
                    request,
                    { updatedRequest -> logSuccess(updatedRequest) },
                    { error -> logErrorAndFail(downloadStatus, error) }
            )
        }

        private fun logErrorAndFail(downloadStatus: DownloadStatusListener, error: Error) {
            Logger.log("Error")
            Logger.log(error.throwable)
            // An enqueue failure is reported with the same 1000 code as an unclassified download
            // error, and the listener leaves the shared Fetch instance.
            downloadStatus.fail(1000)
            downloadStatus.unregisterListener()
        }

        private fun logSuccess(request: Request) {
            Logger.log("Success")
        }
    }
}
