// Small stand-in for the Fetch 2 download library, written for this project.
package com.tonyodev.fetch2;

import android.os.Handler;
import android.os.Looper;

import com.tonyodev.fetch2core.DownloadBlock;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads requests one at a time over HTTP(S) on a worker thread and reports every event to
 * every listener on the main thread.
 */
public class Fetch {
    /**
     * Only enqueue and listener registration exist. The library's Fetch is an interface obtained
     * through Fetch.Impl.getInstance, and its pause, resume, cancel, remove and delete calls have
     * no counterpart here.
     */
    private static final int TIMEOUT_MS = 15000;
    private static final int MAX_REDIRECTS = 5;
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<FetchListener> listeners = new ArrayList<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fetch-worker");
        thread.setDaemon(true);
        return thread;
    });

    private interface Event {
        void fire(FetchListener listener);
    }

    public void addListener(FetchListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(FetchListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /** Queues the request; onSuccess or onError is called on the main thread. */
    public void enqueue(final Request request, final Func<Request> onSuccess, final Func<Error> onError) {
        // The library's enqueue returns the Fetch so calls can be chained; this one returns
        // nothing.
        try {
            if (request == null || request.getUrl() == null || request.getFile() == null) {
                throw new IllegalArgumentException("Request, url and file are required");
            }
            new URL(request.getUrl());
        } catch (Exception e) {
            final Error error = Error.UNKNOWN.with(null, e);
            if (onError != null) {
                handler.post(() -> onError.call(error));
            }
            return;
        }
        final Download queued = new Download(request.getId(), 0, -1);
        handler.post(() -> {
            if (onSuccess != null) {
                onSuccess.call(request);
            }
            for (FetchListener listener : snapshot()) {
                listener.onAdded(queued);
                listener.onQueued(queued, false);
            }
        });
        executor.execute(() -> run(request));
    }

    private List<FetchListener> snapshot() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    private void post(final Event event) {
        handler.post(() -> {
            for (FetchListener listener : snapshot()) {
                event.fire(listener);
            }
        });
    }

    private void fail(final Download download, Error kind, HttpResponse response, final Throwable cause) {
        final Error error = kind.with(response, cause);
        post(listener -> listener.onError(download, error, cause));
    }

    /**
     * Reads only the request's id, url and file. Priority, networkType and enqueueAction are
     * ignored, so requests run in enqueue order on any network and the file is always overwritten
     * from the start, whereas the library acts on these fields.
     */
    private void run(Request request) {
        final int id = request.getId();
        File file = new File(request.getFile());
        HttpURLConnection connection = null;
        boolean responded = false;
        long total = -1;
        long done = 0;
        try {
            connection = open(request.getUrl());
            int code = connection.getResponseCode();
            responded = true;
            if (code >= 400) {
                fail(new Download(id, 0, -1), Error.HTTP_ERROR, new HttpResponse(code), null);
                return;
            }
            total = connection.getContentLengthLong();
            final Download started = new Download(id, 0, total);
            post(listener -> listener.onStarted(started, Collections.<DownloadBlock>emptyList(), 1));
            OutputStream out;
            try {
                File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create directory " + parent);
                }
                out = new FileOutputStream(file, false);
            } catch (IOException e) {
                fail(started, Error.FILE_NOT_CREATED, null, e);
                return;
            }
            long start = System.currentTimeMillis();
            long lastReport = start;
            byte[] buffer = new byte[16 * 1024];
            try (OutputStream o = out; InputStream in = connection.getInputStream()) {
                for (int count; (count = in.read(buffer)) != -1; ) {
                    o.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        progress(new Download(id, done, total), now - start);
                    }
                }
            } catch (Exception e) {
                file.delete();
                throw e;
            }
            final Download finished = new Download(id, done, total >= 0 ? total : done);
            progress(finished, System.currentTimeMillis() - start);
            post(listener -> listener.onCompleted(finished));
        } catch (Exception e) {
            Error kind = Error.UNKNOWN;
            if (e instanceof UnknownHostException) {
                kind = Error.UNKNOWN_HOST;
            } else if (e instanceof SocketTimeoutException) {
                kind = Error.CONNECTION_TIMED_OUT;
            } else if (e instanceof IOException && !responded) {
                kind = Error.NO_NETWORK_CONNECTION;
            }
            fail(new Download(id, done, total), kind, null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(final Download download, long elapsedMs) {
        final long speed = download.getDownloaded() * 1000 / Math.max(1, elapsedMs);
        long remaining = download.getTotal() - download.getDownloaded();
        final long eta = download.getTotal() >= 0 && speed > 0 ? remaining * 1000 / speed : -1;
        post(listener -> listener.onProgress(download, eta, speed));
    }

    /** Connects with GET, following redirects (also between http and https). */
    private static HttpURLConnection open(String url) throws IOException {
        URL current = new URL(url);
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            URLConnection opened = current.openConnection();
            if (!(opened instanceof HttpURLConnection)) {
                throw new IllegalStateException("Not an HTTP url: " + current);
            }
            HttpURLConnection connection = (HttpURLConnection) opened;
            connection.setRequestMethod("GET");
            connection.setInstanceFollowRedirects(true);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            boolean redirect = code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
            if (!redirect || location == null) {
                return connection;
            }
            connection.disconnect();
            current = new URL(current, location);
        }
        throw new IllegalStateException("Too many redirects: " + url);
    }
}
