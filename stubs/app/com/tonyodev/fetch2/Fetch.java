package com.tonyodev.fetch2;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.Gson;
import com.tonyodev.fetch2core.Func;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Stand-in for Fetch2's download manager (Fetch2 is not served here). Fetches each request over
 * HTTP into its file on a pool of the configured size, reports to the listeners on the main
 * thread, and keeps its records in the namespace's preferences so that they outlive a restart.
 * Resume starts the transfer again from the first byte.
 */
public class Fetch {

    public static class Impl {
        public static Fetch getInstance(FetchConfiguration configuration) {
            return new Fetch(configuration);
        }
    }

    private final FetchConfiguration configuration;
    private final ExecutorService pool;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences store;
    private final Gson gson = new Gson();
    private final Set<FetchListener> listeners = new LinkedHashSet<>();
    private final Map<Integer, Download> downloads = new LinkedHashMap<>();

    private Fetch(FetchConfiguration configuration) {
        this.configuration = configuration;
        pool = Executors.newFixedThreadPool(configuration.concurrentLimit);
        store = configuration.context.getSharedPreferences("fetch_" + configuration.namespace, 0);
        for (Download download : gson.fromJson(store.getString("downloads", "[]"), Download[].class)) {
            // A transfer cut off by the last exit waits for a resume.
            if (download.status == Status.QUEUED || download.status == Status.DOWNLOADING) {
                download.status = Status.PAUSED;
            }
            downloads.put(download.id, download);
        }
    }

    public Fetch addListener(FetchListener listener) {
        listeners.add(listener);
        return this;
    }

    /** Fails through func2 when the file is already being downloaded or can't be created. */
    public Fetch enqueue(Request request, Func<Request> func, Func<Error> func2) {
        // The id here hashes only the file path, so two URLs aimed at one file share an id;
        // Fetch2's Request derives its id from both the URL and the file.
        request.id = request.file.hashCode();
        Download old = downloads.get(request.id);
        if (old != null && Arrays.asList(Status.QUEUED, Status.DOWNLOADING, Status.PAUSED).contains(old.status)) {
            func2.call(Error.ALREADY_DOWNLOADING);
            return this;
        }
        try {
            File file = new File(request.file);
            if (!file.exists() && !file.createNewFile()) {
                throw new IOException(request.file);
            }
        } catch (IOException e) {
            func2.call(Error.FILE_NOT_CREATED);
            return this;
        }
        Download download = new Download(request.id, request.url, request.file);
        downloads.put(download.id, download);
        func.call(request);
        report(download, FetchListener::onAdded);
        download.status = Status.QUEUED;
        report(download, (listener, d) -> listener.onQueued(d, false));
        start(download);
        return this;
    }

    public Fetch pause(int id) {
        Download download = downloads.get(id);
        if (download != null && change(download, download.attempt, Status.PAUSED, Status.QUEUED, Status.DOWNLOADING)) {
            report(download, FetchListener::onPaused);
        }
        return this;
    }

    public Fetch resume(int id) {
        Download download = downloads.get(id);
        if (download != null && change(download, download.attempt, Status.QUEUED, Status.PAUSED)) {
            report(download, FetchListener::onResumed);
            start(download);
        }
        return this;
    }

    /** Stops the transfer and forgets the download; its file stays. */
    public Fetch remove(int id) {
        Download download = downloads.remove(id);
        if (download != null) {
            synchronized (this) {
                download.status = Status.REMOVED;
            }
            report(download, FetchListener::onRemoved);
        }
        return this;
    }

    private void start(Download download) {
        final int attempt;
        synchronized (this) {
            attempt = ++download.attempt;
        }
        pool.execute(() -> transfer(download, attempt));
    }

    /** Moves the download to status to when it is in one of from and still on this attempt. */
    private synchronized boolean change(Download download, int attempt, Status to, Status... from) {
        if (download.attempt != attempt || !Arrays.asList(from).contains(download.status)) {
            return false;
        }
        download.status = to;
        return true;
    }

    private void transfer(Download download, int attempt) {
        try {
            if (!change(download, attempt, Status.DOWNLOADING, Status.QUEUED)) {
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(download.url).openConnection();
            if (connection.getResponseCode() / 100 != 2) {
                if (change(download, attempt, Status.FAILED, Status.DOWNLOADING)) {
                    report(download, (listener, d) -> listener.onError(d, Error.HTTP_ERROR, null));
                }
                return;
            }
            long total = connection.getContentLengthLong();
            long started = SystemClock.elapsedRealtime();
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(download.file)) {
                byte[] buffer = new byte[8192];
                for (int n; download.attempt == attempt && download.status == Status.DOWNLOADING && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    int progress = total > 0 ? (int) (done * 100 / total) : -1;
                    if (progress != download.progress) {
                        download.progress = progress;
                        long perSecond = done * 1000 / Math.max(1, SystemClock.elapsedRealtime() - started);
                        long eta = total > 0 && perSecond > 0 ? (total - done) * 1000 / perSecond : -1;
                        report(download, (listener, d) -> listener.onProgress(d, eta, perSecond));
                    }
                }
            }
            if (change(download, attempt, Status.COMPLETED, Status.DOWNLOADING)) {
                download.progress = 100;
                report(download, FetchListener::onCompleted);
            }
        } catch (IOException e) {
            if (change(download, attempt, Status.FAILED, Status.DOWNLOADING)) {
                report(download, (listener, d) -> listener.onError(d, Error.CONNECTION_FAILED, e));
            }
        }
    }

    /** Hands a copy of the download as it is now to the notification and the listeners, on the main thread. */
    private void report(Download download, BiConsumer<FetchListener, Download> event) {
        Download snapshot = download.copy();
        mainHandler.post(() -> {
            // Progress that arrives after a pause or removal is stale; progress alone is not stored.
            if (snapshot.status == Status.DOWNLOADING && download.status != Status.DOWNLOADING) {
                return;
            }
            if (snapshot.status != Status.DOWNLOADING) {
                store.edit().putString("downloads", gson.toJson(downloads.values())).apply();
            }
            if (configuration.notificationManager != null) {
                configuration.notificationManager.post(snapshot);
            }
            for (FetchListener listener : new ArrayList<>(listeners)) {
                event.accept(listener, snapshot);
            }
        });
    }
}
