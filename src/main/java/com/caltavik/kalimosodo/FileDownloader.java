/*
 * Downloads files one request at a time on the IntentService worker and reports each step by local
 * broadcast. onStartCommand, on the main thread, records cancel times in a concurrent map, and
 * onHandleIntent, on the worker, checks it before starting and between reads, so a cancel reaches
 * a download already running. Each result copies all of the request's extras, and its action is
 * the BROADCAST prefix plus the step name. A cancel applies only to requests stamped no later than
 * itself, and its entry is removed once used.
 */
package com.caltavik.kalimosodo;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on the IntentService worker thread, and
 * reports DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each result carries the
 * request's extras, so AUDIO_CACHE_FILENAME and the autoplay extras travel back with it. CANCEL is
 * noted in onStartCommand, on the main thread: it stops the download of FROM_URI requested at or
 * before its TIMESTAMP, running or still queued.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.caltavik.kalimosodo.FileDownloader.action.CANCEL";
    private static final String EXTRA_TIMESTAMP = "com.caltavik.kalimosodo.extra.TIMESTAMP";
    private static final String BROADCAST = "com.caltavik.kalimosodo.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Cancel times by URI. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancels.put(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, 0));
        }
        // The cancel is queued too, so the service stops only after it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancels.get(fromUri);
        // E.g. a cancel stamped 2000 stops requests stamped 1500 or 2000 but not one stamped 2500,
        // so a newer request for the same URI outlives an older cancel.
        return cancelTime != null && cancelTime >= timestamp;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing is left to do; onStartCommand already recorded the cancel.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(fromUri, timestamp)) {
            // The entry is used once, so a later request for the same URI is not affected.
            cancels.remove(fromUri);
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");

        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.caltavik.kalimosodo.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            // String.valueOf turns a missing Content-Type into "null", and parameters after ';'
            // are dropped, e.g. "audio/mpeg; charset=x" gives "audio/mpeg".
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.caltavik.kalimosodo.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }
            // An unknown length is reported as 0.
            long totalBytes = Math.max(0, connection.getContentLength());
            long bytesSoFar = 0;
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked before each write, so after a cancel at most one more buffer is read
                    // and none is written.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytesSoFar += count;
                    // lastProgress starts at 0, so the first chunk always reports; after that, at
                    // most one PROGRESS per 500 ms.
                    if (SystemClock.elapsedRealtime() - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = SystemClock.elapsedRealtime();
                        Intent progress = result(intent, "PROGRESS");
                        progress.putExtra("com.caltavik.kalimosodo.extra.PROGRESS_BYTES", bytesSoFar);
                        progress.putExtra("com.caltavik.kalimosodo.extra.TOTAL_BYTES", totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            if (cancelled) {
                // The partial file is removed on cancel, as it is after an I/O error.
                file.delete();
                cancels.remove(fromUri);
                send(intent, "CANCELLED");
            } else {
                send(intent, "DOWNLOADED");
            }
        } catch (IOException e) {
            // Also covers failures to connect or to open the output file; the partial file is
            // deleted.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so receivers match a result to its request by
        // FROM_URI, TO_PATH and their own extras.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void sendError(Intent request, String message) {
        Intent error = result(request, "ERROR");
        // The same key string as AudioService.EXTRA_ERROR_MESSAGE.
        error.putExtra("com.caltavik.kalimosodo.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
