/*
 * Bridges a screen to AudioCacheService. download() stores the location and listener and starts
 * the service, and onReceive filters the service's local broadcasts down to that location before
 * forwarding them. It follows one location at a time, so a second download() replaces both the
 * location and the listener, and broadcasts for the earlier location no longer match. The receiver
 * is registered in the constructor, so every instance needs release() to unregister it.
 */
package com.ralvaza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Gets a track into the audio cache through AudioCacheService and tells its listener the local
 * path to play it from, or how the download goes: code -1 for an error, -3 for a cancel and the
 * status's ordinal for the other statuses.
 */
class Downloader extends BroadcastReceiver {

    interface DownloadListener {
        void onItemResolved(ResolvedItem resolvedItem);

        void onStatus(String message, int code);
    }

    private final Context context;
    private String uri = "";
    private DownloadListener listener;

    Downloader(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
    }

    void download(String location, DownloadListener listener) {
        this.uri = location;
        this.listener = listener;
        context.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, context, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, location));
    }

    /**
     * Stops listening, when the screen goes.
     */
    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After release() clears the listener, broadcasts still in flight are dropped here.
        if (listener == null) {
            return;
        }
        if (AudioCacheService.BROADCAST_STATUS_CHANGE.equals(intent.getAction())) {
            // Status broadcasts name the track in EXTRA_FILE, the result broadcasts in
            // EXTRA_FROM_URI; both are matched against the requested location.
            if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                // valueOf throws if the extra is missing or names no Status.
                CacheItem.Status status = CacheItem.Status.valueOf(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
                // ERROR maps to -1 and CANCELLED to -3; any other status keeps its ordinal, e.g.
                // DOWNLOADING gives 2 and DOWNLOADED 3.
                int code = status == CacheItem.Status.ERROR ? -1 : status == CacheItem.Status.CANCELLED ? -3 : status.ordinal();
                // The message is picked by ordinal, so download_statuses needs one entry per
                // Status, in declaration order.
                listener.onStatus(context.getResources().getStringArray(R.array.download_statuses)[status.ordinal()], code);
            }
        } else if (uri.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI))) {
            // Reached by both DOWNLOADED and ALREADY_IN_CACHE, each carrying the local path to
            // play.
            listener.onItemResolved(new ResolvedItem(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)));
        }
    }
}
