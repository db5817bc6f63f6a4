// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

/** The HTTP status of a failed response. */
public final class HttpResponse {
    private final int code;

    public HttpResponse(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
