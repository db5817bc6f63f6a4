// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.DownloadBlock;

import java.util.List;

/** Receives the events of every download; all calls arrive on the main thread. */
public interface FetchListener {
    /**
     * Lacks the library's onResumed; this Fetch never fires onCancelled, onPaused, onRemoved,
     * onDeleted, onWaitingNetwork or onDownloadBlockUpdated.
     */
    void onAdded(Download download);
    void onCancelled(Download download);
    void onCompleted(Download download);
    void onDeleted(Download download);
    void onDownloadBlockUpdated(Download download, DownloadBlock downloadBlock, int totalBlocks);
    void onError(Download download, Error error, Throwable throwable);
    void onPaused(Download download);
    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);
    void onQueued(Download download, boolean waitingOnNetwork);
    void onRemoved(Download download);
    void onStarted(Download download, List<DownloadBlock> downloadBlocks, int totalBlocks);
    void onWaitingNetwork(Download download);
}
