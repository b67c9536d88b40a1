/*
 * IntentService that downloads one URL to one file per intent on its single worker thread,
 * streaming 8 KiB chunks and posting throttled progress. Cancels are marked in a shared concurrent
 * set from onStartCommand on the main thread, and the worker loop polls that set between reads.
 * The CANCEL intent itself also queues behind the downloads and clears the mark once they have
 * ended. Every reply is a local broadcast that copies all extras of the request, so listeners can
 * match it by FROM_URI or TO_PATH.
 */
package com.ralvaza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and reports DOWNLOADING, PROGRESS, then
 * DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry the request's extras back.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.ralvaza.FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADED = "com.ralvaza.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_DOWNLOADING = "com.ralvaza.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.ralvaza.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.ralvaza.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.ralvaza.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.ralvaza.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.ralvaza.extra.TO_PATH";
    private static final String EXTRA_ERROR_MESSAGE = "com.ralvaza.extra.ERROR_MESSAGE";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralvaza.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralvaza.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralvaza.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ralvaza.extra.TOTAL_BYTES";

    /**
     * Progress broadcasts go out at most once per this many milliseconds, however small the
     * chunks.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /* URIs whose downloads are to stop, added on the main thread and read on the worker thread */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, on the main thread, so it reaches a download that is running
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The cancel intent needs a FROM_URI, because the ConcurrentHashMap behind the set
            // rejects null keys.
            cancelled.add(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // super also queues CANCEL for the worker thread, where onHandleIntent clears the mark in
        // turn.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // Every download queued before this cancel has ended, so a later one may run again
            cancelled.remove(from);
            return;
        }
        // TO_PATH must be present; a null path makes new File throw before any broadcast is sent.
        File to = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // DOWNLOADING goes out before connecting, so listeners see it even when the request fails
        // at once.
        broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADING, intent));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            // getResponseCode sends the request; only 2xx passes, so e.g. a 404 becomes an
            // IOException and an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared: "text/html; charset=utf-8" is
            // checked as "text/html". A missing header or a missing list skips the check.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }

            // Is -1 when the server gives no length, as with a chunked body, and TOTAL_BYTES then
            // carries -1.
            long total = connection.getContentLength();
            long bytes = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(to)) {
                byte[] buffer = new byte[8192];
                int read;
                // The cancel mark is checked before each read, so a download stops only after the
                // read in progress returns; the bytes written so far stay until the check below.
                while (!cancelled.contains(from) && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytes += read;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        broadcastManager.sendBroadcast(reply(BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            // Re-checking tells a cancel from end of stream; a cancel landing after the last read
            // still counts, and the complete file is deleted.
            if (cancelled.contains(from)) {
                to.delete();
                broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, intent));
            } else {
                broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADED, intent));
            }
        } catch (IOException e) {
            // Any failure, before or during writing, removes what was written; delete on a missing
            // file just returns false.
            to.delete();
            broadcastManager.sendBroadcast(reply(BROADCAST_ERROR, intent)
                    .putExtra(EXTRA_ERROR_MESSAGE, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Copies every extra of the request into the reply, so FROM_URI, TO_PATH and the rest return
     * to listeners unchanged.
     */
    private static Intent reply(String action, Intent request) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }
}
