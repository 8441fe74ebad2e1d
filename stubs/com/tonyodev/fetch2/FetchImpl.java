// Stand-in for Fetch2 (com.tonyodev.fetch2), which isn't served here; holds only the members the app calls.
package com.tonyodev.fetch2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads each request over HTTP on one background thread and posts its events to the main looper. */
class FetchImpl implements Fetch {
    private final FetchConfiguration configuration;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<FetchListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Downloads live only in this in-memory list, where Fetch2 keeps them in its database, so none
     * survive a new instance or an app restart.
     */
    private final List<DownloadInfo> downloads = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "fetch2");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean closed;

    FetchImpl(FetchConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        if (closed) {
            post(() -> func2.call(Error.UNKNOWN));
            return this;
        }
        DownloadInfo download = new DownloadInfo(request);
        downloads.add(download);
        post(() -> {
            func.call(request);
            for (FetchListener listener : listeners) {
                listener.onAdded(download);
                // The waiting-on-network flag is always false here, even with no connection, where
                // Fetch2 can report a download as waiting for a network.
                listener.onQueued(download, false);
            }
        });
        executor.execute(() -> run(download));
        return this;
    }

    @Override
    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    @Override
    public Fetch removeListener(FetchListener listener) {
        listeners.remove(listener);
        return this;
    }

    @Override
    public Fetch cancelAll(Func<List<Download>> func, Func<Error> func2) {
        if (closed) {
            post(() -> func2.call(Error.UNKNOWN));
            return this;
        }
        List<Download> cancelled = cancelAll();
        // The queue runs one task at a time, so this follows the cancelled downloads' onCancelled.
        executor.execute(() -> post(() -> func.call(cancelled)));
        return this;
    }

    private List<Download> cancelAll() {
        synchronized (downloads) {
            for (DownloadInfo download : downloads) {
                download.cancelled = true;
            }
            return new ArrayList<>(downloads);
        }
    }

    @Override
    public void close() {
        closed = true;
        cancelAll();
        listeners.clear();
        executor.shutdownNow();
    }

    private boolean networkConnected() {
        ConnectivityManager manager = (ConnectivityManager) configuration.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private void run(DownloadInfo download) {
        int attempts = 0;
        while (!download.cancelled && !closed) {
            try {
                if (fetch(download)) {
                    return;
                }
                break;
            } catch (IOException e) {
                // Retries the whole fetch after a one-second sleep instead of waiting for a
                // connection to return. With autoRetryMaxAttempts 2, the third failure while
                // offline reports CONNECTION_TIMED_OUT.
                if (download.error == Error.NONE && configuration.retryOnNetworkGain && !networkConnected()
                        && attempts++ < configuration.autoRetryMaxAttempts && !download.cancelled) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interrupted) {
                        return;
                    }
                    continue;
                }
                fail(download, download.error == Error.NONE ? Error.CONNECTION_TIMED_OUT : download.error, e);
                return;
            } catch (RuntimeException e) {
                fail(download, Error.UNKNOWN, e);
                return;
            }
        }
        if (!closed) {
            post(() -> {
                for (FetchListener listener : listeners) {
                    listener.onCancelled(download);
                }
            });
        }
    }

    /** Returns false when the download was cancelled before it finished. */
    private boolean fetch(DownloadInfo download) throws IOException {
        // Only the configured downloader's open() is used. Each attempt streams the whole body
        // into a freshly truncated file, with none of the range requests, resuming or parallel
        // parts that Fetch2 offers.
        HttpURLConnection connection = configuration.httpDownloader.open(download.request);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                download.error = Error.REQUEST_NOT_SUCCESSFUL;
                throw new IOException("HTTP " + code + " for " + download.request.getUrl());
            }
            long total = connection.getContentLengthLong();
            File file = new File(download.request.getFile());
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                download.error = Error.WRITE_PERMISSION_DENIED;
                throw new IOException("Cannot create " + parent);
            }
            post(() -> {
                for (FetchListener listener : listeners) {
                    // onStarted always gets no download blocks and a count of one, since the file
                    // comes as a single stream.
                    listener.onStarted(download, Collections.<DownloadBlock>emptyList(), 1);
                }
            });
            long start = System.currentTimeMillis();
            long done = 0;
            int reported = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (download.cancelled || closed) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    download.progress = total > 0 ? (int) (done * 100 / total) : -1;
                    if (download.progress != reported) {
                        reported = download.progress;
                        long elapsed = Math.max(1, System.currentTimeMillis() - start);
                        long speed = done * 1000 / elapsed;
                        long eta = total > 0 && speed > 0 ? (total - done) * 1000 / speed : -1;
                        post(() -> {
                            for (FetchListener listener : listeners) {
                                listener.onProgress(download, eta, speed);
                            }
                        });
                    }
                }
            }
            download.progress = 100;
            post(() -> {
                for (FetchListener listener : listeners) {
                    listener.onCompleted(download);
                }
            });
            return true;

        } finally {
            connection.disconnect();
        }
    }

    private void fail(DownloadInfo download, Error error, Throwable throwable) {
        download.error = error;
        if (closed) {
            return;
        }
        post(() -> {
            for (FetchListener listener : listeners) {
                listener.onError(download, error, throwable);
            }
        });
    }

    private static class DownloadInfo implements Download {
        final Request request;
        volatile int progress;
        volatile Error error = Error.NONE;
        volatile boolean cancelled;

        DownloadInfo(Request request) {
            this.request = request;
        }

        @Override
        public int getId() {
            return request.getId();
        }

        @Override
        public int getProgress() {
            return progress;
        }

        @Override
        public Error getError() {
            return error;
        }
    }
}
