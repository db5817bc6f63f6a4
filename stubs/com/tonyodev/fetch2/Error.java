// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

/**
 * A download error. The constants are the kinds; the engine reports a concrete failure as a copy
 * of its kind (same value) carrying the HTTP response and/or the exception.
 */
public final class Error {
    public static final Error UNKNOWN = new Error(-1);
    public static final Error HTTP_ERROR = new Error(1);
    public static final Error UNKNOWN_HOST = new Error(2);
    public static final Error CONNECTION_TIMED_OUT = new Error(3);
    public static final Error NO_NETWORK_CONNECTION = new Error(4);
    public static final Error FILE_ALLOCATION_FAILED = new Error(5);
    public static final Error FILE_NOT_CREATED = new Error(6);
    public static final Error FILE_NOT_FOUND = new Error(7);

    private final int value;
    private final HttpResponse httpResponse;
    private final Throwable throwable;

    private Error(int value) {
        this(value, null, null);
    }

    private Error(int value, HttpResponse httpResponse, Throwable throwable) {
        this.value = value;
        this.httpResponse = httpResponse;
        this.throwable = throwable;
    }

    /** A concrete error of this kind. */
    Error with(HttpResponse response, Throwable cause) {
        return new Error(value, response, cause);
    }

    public int getValue() {
        return value;
    }

    /** The failed response, or null when none arrived. */
    public HttpResponse getHttpResponse() {
        return httpResponse;
    }

    /** The exception behind the error, or null. */
    public Throwable getThrowable() {
        return throwable;
    }
}
