// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

/** Immutable snapshot of a download's state, passed to listeners. */
public final class Download {
    /**
     * The library's Download is an interface with more getters (status, url, progress).
     */
    private final int id;
    private final long downloaded;
    private final long total;

    Download(int id, long downloaded, long total) {
        this.id = id;
        this.downloaded = downloaded;
        this.total = total;
    }

    public int getId() {
        return id;
    }

    public long getDownloaded() {
        return downloaded;
    }

    /** Content length in bytes, or -1 while unknown. */
    public long getTotal() {
        return total;
    }
}
