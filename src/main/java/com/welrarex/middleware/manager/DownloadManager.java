/*
 * Runs each download as one task on the worker pool. The task resolves and checks the url, streams
 * the body into a temporary file while reporting time estimates, checks the length, then renames
 * the file into place. Whatever the outcome, every registered callback then gets onDownloadFile,
 * so each callback must filter by identifier. One callback list is shared by all downloads and may
 * change while a download runs.
 */
package com.welrarex.middleware.manager;

import android.content.Context;

import com.welrarex.middleware.http.call.HttpCall;
import com.welrarex.middleware.log.LogcatManager;
import com.welrarex.middleware.utils.ThreadPoolExecutorUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads files on a worker thread into savePath + ".tmp", renamed to savePath when complete.
 * Every registered callback hears about every download and tells them apart by identifier. A url
 * starting with "/" is resolved against the server address.
 */
public class DownloadManager {
    private static final int TIMEOUT_MS = 10000;
    private static final DownloadManager instance = new DownloadManager();
    private static Context context;
    /**
     * Copy-on-write lets running downloads iterate while callbacks are added; addIfAbsent keeps
     * one callback from being told twice.
     */
    private final CopyOnWriteArrayList<DownloadCallback> callbacks = new CopyOnWriteArrayList<>();

    public static void init(Context context) {
        // The application context is kept when there is one; otherwise the given context is kept.
        Context application = context == null ? null : context.getApplicationContext();
        DownloadManager.context = application != null ? application : context;
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public void addDownloadCallback(DownloadCallback callback) {
        if (callback != null) {
            callbacks.addIfAbsent(callback);
        }
    }

    public void downloadFile(String url, String savePath, String identifier) {
        ThreadPoolExecutorUtils.executeOnOther(() -> {
            // Even a null url or path reaches every callback, as false.
            boolean success = download(url, savePath, identifier);
            for (DownloadCallback callback : callbacks) {
                callback.onDownloadFile(success, savePath, identifier);
            }
        });
    }

    private boolean download(String url, String savePath, String identifier) {
        if (url == null || savePath == null) {
            return false;
        }
        File target = new File(savePath);
        File tmp = new File(savePath + ".tmp");
        HttpURLConnection connection = null;
        try {
            // "/files/model.mnn" becomes baseUrl() + "/files/model.mnn"; any scheme other than
            // http or https is refused before connecting.
            String address = url.startsWith("/") ? HttpCall.baseUrl() + url : url;
            String lower = address.toLowerCase();
            if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
                throw new IOException("not an http(s) url");
            }
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The request uses the default GET, and only 2xx answers are read.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status);
            }
            long total = contentLength(connection);
            File parent = tmp.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            long start = System.currentTimeMillis();
            long lastReport = start;
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Estimates come at most once a second and only when the size is known.
                    // Remaining ms = bytes left × elapsed ÷ bytes done, so 7,500,000 bytes left
                    // after 2,500,000 bytes in 5000 ms gives 15000.
                    if (total > 0 && now - lastReport >= 1000) {
                        lastReport = now;
                        long remaining = (long) ((double) (total - done) * (now - start) / done);
                        for (DownloadCallback callback : callbacks) {
                            callback.onEstimatedTimeChange(identifier, remaining);
                        }
                    }
                }
            }
            // When the size is known, a short or long body fails, so a cut connection never
            // becomes savePath; an unknown size (-1) skips this check.
            if (total >= 0 && done != total) {
                throw new IOException("incomplete: " + done + " of " + total + " bytes");
            }
            // If the first rename fails, for example because target exists, the old target is
            // deleted and the rename is tried again.
            if (!tmp.renameTo(target) && !(target.delete() && tmp.renameTo(target))) {
                throw new IOException("cannot rename to " + savePath);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            LogcatManager.printLogcat("download %s failed: %s", url, e);
            // Deleting the partial file leaves no .tmp behind; savePath itself is changed only by
            // the rename step.
            tmp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * -1 when the server did not say.
     */
    private static long contentLength(HttpURLConnection connection) {
        // A missing header makes getHeaderField return null and trim throw; that case and a
        // non-number both give -1.
        try {
            return Long.parseLong(connection.getHeaderField("Content-Length").trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public interface DownloadCallback {
        void onDownloadFile(boolean success, String savePath, String identifier);

        /**
         * time is the estimated remaining milliseconds.
         */
        void onEstimatedTimeChange(String identifier, long time);
    }
}
