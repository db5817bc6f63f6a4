// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

/** A download of url into the local file path; the id is derived from both. */
public class Request {
    private final String url;
    private final String file;
    private final int id;
    public Priority priority = Priority.NORMAL;
    public NetworkType networkType = NetworkType.ALL;
    public EnqueueAction enqueueAction = EnqueueAction.REPLACE_EXISTING;

    /**
     * Lacks the library Request's headers, tag, groupId and extras.
     */
    public Request(String url, String file) {
        this.url = url;
        this.file = file;
        this.id = (url + file).hashCode();
    }

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFile() {
        return file;
    }
}
