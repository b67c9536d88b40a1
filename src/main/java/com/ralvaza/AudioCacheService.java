package com.ralvaza;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the current AudioCacheMap and its file name, and passes load, save, download and update
 * work to sub services by intent. Their results come back as local broadcasts, which are delivered
 * on the main thread like the lifecycle callbacks.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    private static final int DEFAULT_CACHE_SIZE = 1024;

    //region Constants
    /* These actions on this service can be called from client to start/setup the service */
    public static final String ACTION_LOAD_CACHE = "com.ralvaza.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.ralvaza.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.ralvaza.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.ralvaza.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.ralvaza.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.ralvaza.AudioCache.action.DELETE";

    /* This broadcast is sent to notify the client that the status of an item has changed */
    public static final String BROADCAST_STATUS_CHANGE = "com.ralvaza.AudioCache.broadcast.STATUS_CHANGE";
    /* These broadcasts are only send from Service to client */
    public static final String BROADCAST_SAVED = "com.ralvaza.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.ralvaza.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_DOWNLOADING = "com.ralvaza.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ralvaza.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.ralvaza.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED = "com.ralvaza.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED = "com.ralvaza.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.ralvaza.AudioCache.broadcast.ERROR";
    /* These extras are used by all actions - one action needs one extra, but a extra can be used for multiple action */
    public static final String EXTRA_FILENAME = "com.ralvaza.extra.FILENAME";
    public static final String EXTRA_FILE = "com.ralvaza.extra.FILE";
    public static final String EXTRA_FROM_URI = "com.ralvaza.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ralvaza.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.ralvaza.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.ralvaza.extra.STATUS";

    /* Extras shared with the sub services */
    private static final String EXTRA_OVERWRITE = "com.ralvaza.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.ralvaza.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.ralvaza.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralvaza.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.ralvaza.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.ralvaza.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ralvaza.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralvaza.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.ralvaza.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_KEY = "com.ralvaza.extra.KEY";
    private static final String EXTRA_PATH = "com.ralvaza.extra.PATH";
    private static final String EXTRA_PROGRESS_BYTES = "com.ralvaza.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.ralvaza.extra.TOTAL_BYTES";

    /* Actions and broadcasts of the sub services */
    private static final String DOWNLOADER_ACTION_CANCEL = "com.ralvaza.FileDownloader.action.CANCEL";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.ralvaza.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.ralvaza.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.ralvaza.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.ralvaza.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.ralvaza.FileDownloader.broadcast.ERROR";
    private static final String SAVER_BROADCAST_SAVED = "com.ralvaza.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.ralvaza.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.ralvaza.AudioCacheSaver.broadcast.ERROR";
    private static final String LOADER_BROADCAST_LOADED = "com.ralvaza.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.ralvaza.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.ralvaza.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.ralvaza.AudioCacheLoader.broadcast.ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.ralvaza.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_BROADCAST_SAVED = "com.ralvaza.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.ralvaza.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.ralvaza.AudioCacheUpdater.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_cache";

    private static final String PREFS_NOTFOUND_ = "notfound_";

    private static final String SHARED_PREFS_NAME = "AudioCacheService";
    //end region Constants

    //region Internal fields

    /* Caches registered by file key */
    private static Map<String, AudioCacheMap> caches;

    //region Internal fields specific to the cache we use - either the default cache or the cache for currently started item
    private String currentFileName = "";
    private AudioCacheMap currentCache;
    private long lastSaveTime;
    private long lastChangeTime;
    //endregion Internal fields specific to the cache we use - either the default cache or the cache for currently started item

    //region Listeners and Receivers
    private NotificationManager notificationManager;
    private AudioCacheController.StatusListener listener; // Listener to be notified when an item status changes
    private AudioCacheUpdaterReceiver updaterReceiver; // BroadcastReceiver for updating after a file have been saved by sub service
    private FileDownloaderReceiver fileDownloaderReceiver; // BroadcastReceiver for getting notified on certain events by downloader
    private AudioCacheSaverReceiver saverReceiver; // used for getting notified from sub service on events
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onItemDeleted(String key, String path, boolean deleted) {
            if ( deleted ) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Any status change marks the cache dirty, so saveIfChanged and ONLY_IF_CHANGED saves
            // pick it up.
            lastChangeTime = System.currentTimeMillis(); // Update time anytime a listener is receiving an event

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(broadcast);

            if ( listener != null ) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    //endregion Listeners and Receivers

    //region Variables used for tracking active downloads
    private int pendingDownloads; // used for, count number of downloads and track if we are finish downloading and can stop foreground mode of Service
    private Set<String> mDownloadingKeys; // keys of current downloads
    //endregion Variables used for tracking active downloads

    //region Variables used for tracking save and load state
    private String savingFileName; // filename we are currently saving, set to an empty String if we not currently saving
    private String loadingFileName; // filename we are currently loading, set to an empty String if we not currently loading
    private String pendingLoadFileName = ""; // filename we should load as soon as saving have finished

    LocalBroadcastManager localBroadcastManager; // used for sending and receiving local broadcasts
    private NotificationCompat.Builder notificationBuilder;
    //endregion Variables used for tracking save and load state

    //endregion Internal fields

    //region Default cache size
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    //endregion Default cache size

    //region Foreground notifications
    /**
     * Helper method to setup notification.
     * Increments the number of pending downloads.
     * @param notification
     */
    private void startForegroundNotification(Notification notification) {
        pendingDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    //endregion Foreground notifications

    //region Cache support
    /**
     * Register a cache file with cache
     * @param key File key currently associated to this cache
     * @param cache the cache to register, or null to unregister
     */
    public static void registerCache(String key, AudioCacheMap cache) {
        // Null or empty keys are ignored. A null cache unregisters the key, and the map is created
        // on first use.
        if (key != null && key.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(key, cache);
                } else {
                    caches.remove(key);
                }
            }
        }
    }

    /**
     * Lookup the cache registered for a specific cache file.
     * @param key File key currently associated to this cache
     * @return returns the registered cache, or null otherwise.
     */
    public static AudioCacheMap getCache(String key) {
        if (key != null && key.length() > 0 && caches != null) {
            return caches.get(key);
        } else {
            return null;
        }
    }

    /**
     * We need to know if a file at some point have not been found, so we make sure we don't try loading it again.
     * @param context
     * @param key File key currently associated to this cache
     */
    private static void markFileNotFound(Context context, String key) {
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREFS_NOTFOUND_ + key, true);
                    editor.apply();
                }
            }
        }
    }
    //endregion Cache support

    //region Internal save and load logic
    private void startSaving(String key, AudioCacheMap cache) {
        // A repeated save of the key already being saved is dropped. Saving another key overwrites
        // savingFileName, and replies for the earlier key are then ignored, because the saver
        // receiver matches on savingFileName.
        if (key != null && key.length() > 0 && cache != null && !key.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            // Registered before the saver starts, because the saver intent carries only the key.
            registerCache(key, cache);
            saver.putExtra(EXTRA_FILENAME, key);
            saver.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()); // Echoed back in the saver's reply
            savingFileName = key;
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * Switch to new cache file - use existing cache or create new and switch out current
     */
    private void switchFile(String key, boolean notify) {
        // With no cache registered for key, an empty map becomes current at once and a load is
        // started; with notify true the current cache stays current instead. The loaded broadcast
        // calls back here with notify true. A registered cache that differs from the current one
        // then takes in the current entries before it replaces them.
        AudioCacheMap cache = getCache(key);
        if (cache == null) {
            if ( !notify || currentCache == null ) {
                currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(),
                        deleteListener);
            }
            currentCache.statusListener = statusListener;
            registerCache(key, currentCache);
            startLoading(key);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = statusListener;
            if ( notify && currentCache != null && cache != currentCache ) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = key;
    }

    /**
     * Start saving if cache has changed.
     */
    private void saveIfChanged() {
        if ( hasUnsavedChanges() ) {
            startSaving(currentFileName, currentCache);
        }
    }

    /**
     * @return true if the cache changed after the last save
     */
    private boolean hasUnsavedChanges() {
        // Both times come from System.currentTimeMillis. A change and a save in the same
        // millisecond count as saved, for example change 1000 and save 1000 gives false.
        return lastChangeTime > lastSaveTime;
    }
    //endregion Internal save and load logic

    //region Broadcast helpers

    /**
     * FROM_URI was found in cache its already downloaded, do not download again.
     * @param uri original URI
     * @param path path on disk for audiofile
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        /* Notify client we have entry in cache */
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ALREADY_IN_CACHE);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    //end region Broadcast helpers

    //region Helper to get or start foreground notification
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    //endregion Helper to get or start foreground notification

    /**
     * Save current cache under the given key
     */
    private void saveWithCurrentCache(String key) {
        startSaving(key, currentCache);
    }

    /**
     * Add URI to downloading keys
     * @param key Original URI for cache key
     */
    private void addDownloadingKey(String key) {
        if (mDownloadingKeys == null) {
            mDownloadingKeys = new ArraySet<>();
        }
        mDownloadingKeys.add(key);
    }

    //region Listener helpers

    /**
     * Start loading a cache set - will only load if its a different name than the one currently loading.
     * @param key
     */
    final void startLoading(String key) {
        // A load of the file already loading is not started twice. A load that has started also
        // clears a matching pending load.
        if (key != null && key.length() > 0 && !key.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, key);
            loadingFileName = key;
            startService(loader);
            if (key.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }
    //endregion Listener helpers

    //region Cache Controller Interface
    //region Cache handling

    /**
     * Set the item number of an entry in the current cache.
     * @param key Key for entry
     * @param item_number Item sub number for entry
     */
    @Override
    public void setItemNumber(final String key, int item_number) {
        // Forward to cache
        if ( currentCache != null ) { // Do not add cache entries if we have no cache to add to
            currentCache.setItemNumber(key, item_number);
        }
    }

    /**
     * Set the item number and status of an entry in the current cache.
     * @param key Key for entry
     * @param item_number Item sub number for entry
     * @param state item status
     */
    @Override
    public void setItemNumberState(final String key, int item_number, CacheItem.Status state) {
        // Forward to cache
        if ( currentCache != null ) { // Do not add cache entries if we have no cache to add to
            currentCache.setItemNumberState(key, item_number, state);
        }
    }

    /**
     * Set the status of an entry in the current cache.
     * @param key Key for entry
     * @param state item status
     */
    @Override
    public void setItemState(final String key, CacheItem.Status state) {
        // Forward to cache
        if ( currentCache != null ) { // Do not add cache entries if we have no cache to add to
            currentCache.setItemState(key, state);
        }
    }

    /**
     * Set the flag of an entry in the current cache.
     * @param key Key for entry
     * @param flag item flag
     */
    @Override
    public void setItemFlag(String key, boolean flag) {
        // Forward to cache
        if ( currentCache != null ) { // Do not add cache entries if we have no cache to add to
            currentCache.setItemFlag(key, flag);
        }
    }
    //endregion Cache handling

    //region Actions and listener supported by Service
    /**
     * Start downloading file without overwriting and without autoplay
     * @param from
     */
    @Override
    public boolean download(String from) {
        return downloadItem(from, false, false, null);
    }

    @Override
    public boolean downloadItem(String from, boolean overwrite, boolean autoplay, PendingIntent onCompleted) {
        // Already downloading this key
        if (isDownloading(from)) {
            // Repeated requests for a running download do not post a notification or count again.
            return true;
        }

        if ( currentCache != null ) {
            if ( from != null && from.length() > 0 ) {
                if (!overwrite) {
                    if (currentCache.hasItemFile(from)) {
                        String path = currentCache.getItemPath(from);
                        // An entry with a file name but no file on disk falls through and is
                        // downloaded again.
                        if (new File(path).exists()) {
                            /* Return true as user tried to download, but already in cache - notify user */
                            currentCache.setItemState(from, CacheItem.Status.READY);
                            broadcastAlreadyInCache(from, path);
                            return true;
                        }
                    }
                }

                /* Only start when the checker allows it */
                if (!ConnectivityChecker.isAvailable()) {
                    return false;
                }

                /* Show foreground notification, progress is updated from the downloader receiver */
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                /* Set status to Queued and notify client */
                currentCache.setItemState(from, CacheItem.Status.QUEUED);

                /* Create the directory for the file if it does not exists */
                File dir = new File(currentCache.getCacheDirectory());
                dir.mkdirs();

                /* Create the filename we will be using for downloading */
                String filename = currentCache.createFileName(from);

                /* Add entry to cache */
                currentCache.setItemFileName(from, filename);

                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra(EXTRA_FROM_URI, from);
                downloader.putExtra(EXTRA_TO_PATH, currentCache.getItemPath(from));
                downloader.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Echoed back in every downloader broadcast. FileDownloaderReceiver compares it
                // with currentFileName.
                downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()); // Make intent always different so it's not reused
                if ( onCompleted != null ) {
                    downloader.putExtra(EXTRA_AUTOPLAY_INTENT, onCompleted);
                }
                downloader.putExtra(EXTRA_OVERWRITE, false);

                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);
                startService(downloader);

                // Added after the downloader starts. Its DOWNLOADING broadcast adds the same key
                // again, and a set keeps it once.
                addDownloadingKey(from);
                return true;
            }
        }
        return false;
    }

    @Override
    public String getCacheDirectory() {
        if ( currentCache != null ) {
            return currentCache.getCacheDirectory();
        } else {
            return "";
        }
    }

    /**
     * Request loading a cache set to merge it into the current cache - will only load if it was not
     * marked as not found and is not the current file.
     * @param key
     */
    @Override
    public void requestLoad(String key) {
        // A key flagged not found is never loaded again here. Nothing in this class clears the
        // flag once markFileNotFound sets it.
        if (key.length() > 0) {
            /* Do not load file if we already know there is no file */
            boolean noFile = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    noFile = prefs.getBoolean(PREFS_NOTFOUND_ + key, false);
                }
            }

            if (!noFile && !key.equals(currentFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, key);
                loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loader);
            }
        }
    }

    /**
     * Order matters. The current cache is registered and saved under its old name before
     * switchFile replaces currentCache and currentFileName. With no current name yet, the default
     * cache is merged into the target instead and nothing is saved.
     */
    @Override
    public void saveCache(String key) {
        if ( key.length() > 0 ) {
            // Save current cache to current cache filename
            if ( currentCache != null ) {
                // Skip if new key is current cache
                if ( key.equals(currentFileName) ) {
                    return;
                }
                // Without a current file name, switch and merge the current cache
                if ( currentFileName == null || currentFileName.length() <= 0 ) {
                    switchFile(key, true);
                    return;
                }
                // First add current cache to global caches so it get saved on global cache list
                registerCache(currentFileName, currentCache);
                // Then lets start saving with current cache under currentfile name
                saveWithCurrentCache(currentFileName);
            }
            // Switch to a new cache,
            // or use existing cache with key as file name and start loading
            switchFile(key, false);
        }
    }

    /**
     * Get information about a file.
     * @param key
     * @return CacheItem of the current cache, or an empty item if there is no cache
     */
    @Override
    public CacheItem getItem(String key) {
        if ( currentCache != null ) {
            return currentCache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public boolean isItemPresent(String key) {
        if ( currentCache != null ) {
            return currentCache.isItemPresent(key);
        } else {
            return false;
        }
    }

    @Override
    public boolean hasItemFile(String key) {
        if ( currentCache != null ) {
            return currentCache.hasItemFile(key);
        } else {
            return false;
        }
    }

    /**
     * Get local path for a key
     * @param key
     * @return empty string if there is no cache
     */
    @Override
    public String getItemPath(String key) {
        if ( currentCache != null ) {
            return currentCache.getItemPath(key);
        } else {
            return "";
        }
    }

    @Override
    public String getItemKey(String media) {
        if ( currentCache != null ) {
            return currentCache.getItemKey(media);
        } else {
            return "";
        }
    }

    final boolean isDownloading(String key) {
        return mDownloadingKeys != null && key != null && mDownloadingKeys.contains(key);
    }

    //region Download handling
    /**
     * Try to cancel downloading a file
     * @param key
     */
    @Override
    public void cancelDownload(String key) {
        if ( currentCache != null ) {
            if ( key != null && key.length() > 0 ) {
                CacheItem.Status status = currentCache.getItemStatus(key);
                // Cancel is sent only while the item is queued or downloading. Other states need
                // no downloader call.
                if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
                    Intent intent = new Intent(DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    /* Making each intent different */
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public boolean deleteItem(String key) {
        /* We can't delete if we haven't a cache */
        if (currentCache == null) {
            return false;
        }
        if (key == null || key.length() == 0) {
            return false;
        }
        if (!currentCache.hasItemFile(key)) {
            return false;
        }

        /* Delete the physical file in background and notify */
        String path = currentCache.getItemPath(key);
        final AudioCacheMap cache = currentCache;
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
                    @Override
                    public void onDeleteFinished(boolean deleted) {
                        if ( deleted ) {
                            // Runs when the background delete finishes, maybe after onDestroy, on
                            // the cache the item was deleted from.
                            cache.setItemFlag(key, false); // Set flag to false
                            cache.setItemState(key, CacheItem.Status.READY); // Set status to ready
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                currentCache.setItemFlag(key, false);
                currentCache.setItemState(key, CacheItem.Status.READY);
            }
        }

        return true;
    }

    //endregion Download handling

    /**
     * Broadcasters to notify client of events from Service
     * @param from
     * @param path
     */
    final void broadcastDownloaded(String from, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastDeleted(String from, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, from);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcast.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcast);
    }
    //endregion Actions and listener supported by Service

    //region Lifecycle
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        /* We use this so we can interact with service over intents */
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On API 26 and later, notifications need a channel, and the foreground notification uses
        // CHANNEL_ID.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        /* Create default cache for storage */
        if ( currentCache == null || currentCache == AudioCacheMap.EMPTY ) {
            currentCache = new AudioCacheMap(defaultCacheSize(),
                    deleteListener);
        }
        currentCache.statusListener = statusListener;

        // register FileDownloaderReceiver
        if ( fileDownloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if ( fileDownloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // register a AudioCacheSaverReceiver
        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts as "" once the receiver is in place, so later equals checks compare
                // against a non-null name.
                savingFileName = "";
            }
        }
        // register a AudioCacheLoaderReceiver
        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        // register a AudioCacheUpdaterReceiver
        if ( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if ( fileDownloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is unregistered, so the SAVED reply for this save is not
        // seen by this instance.
        saveIfChanged(); // Save pending changes before going away

        if ( currentCache != null ) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        String action = intent.getAction();
        if ( action.equals(ACTION_START) ) {
            // Nothing to do
        } else if ( action.equals(ACTION_SAVE_CACHE) ) {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            // An empty or missing key falls back to currentFileName. If both are empty,
            // startSaving does nothing.
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                if (hasUnsavedChanges()) {
                    saveWithCurrentCache(key);
                }
            } else {
                saveWithCurrentCache(key);
            }
        } else if ( action.equals(ACTION_LOAD_CACHE) ) {
            String key = intent.getStringExtra(EXTRA_FILENAME);
            if ((key == null || key.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                key = currentFileName;
            }
            startLoading(key);
        } else if ( action.equals(ACTION_SET_ITEM) ) {
            // Nothing to do
        } else if ( action.equals(ACTION_DOWNLOAD) ) {
            downloadItem(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if ( action.equals(ACTION_DELETE) ) {
            deleteItem(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // After process death the service is not recreated, so unsaved changes survive only
        // through saveIfChanged in onDestroy.
        return START_NOT_STICKY; // Tell system to not recreate service if process is killed
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads handed off from another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (UPDATER_BROADCAST_SAVED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if ( play ) {
                        PendingIntent intentPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if ( intentPendingIntent != null ) {
                            try {
                                intentPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore intent
                            }
                        }
                    }

                    // Free up active download state
                    if ( isDownloading(key) ) {
                        if ( mDownloadingKeys != null ) {
                            mDownloadingKeys.remove(key);
                            if (mDownloadingKeys.isEmpty()) {
                                mDownloadingKeys = null;
                            }
                        }
                        // Broadcast downloaded file so receiver can update it's GUI
                        broadcastDownloaded(key, path);
                        // pendingDownloads is clamped at zero. The final save and stopForeground
                        // happen only when the last tracked download ends, so one of several
                        // parallel downloads finishing keeps the notification up.
                        pendingDownloads--;
                        if ( pendingDownloads <= 0 ) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast downloaded file so receiver can update it's GUI
                        broadcastDownloaded(key, path);
                    }
                }
            } else if (UPDATER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ( key != null && key.length() > 0 ) {
                    if ( isDownloading(key) ) {
                        if ( mDownloadingKeys != null ) {
                            mDownloadingKeys.remove(key);
                            if (mDownloadingKeys.isEmpty()) {
                                mDownloadingKeys = null;
                            }
                        }
                        pendingDownloads--;
                        if ( pendingDownloads <= 0 ) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if (UPDATER_BROADCAST_ERROR.equals(action)) {
                String key = intent.getStringExtra(EXTRA_KEY);
                if ( key != null && key.length() > 0 ) {
                    // If it is a active download
                    if ( isDownloading(key) ) {
                        if ( mDownloadingKeys != null ) {
                            mDownloadingKeys.remove(key);
                            if (mDownloadingKeys.isEmpty()) {
                                mDownloadingKeys = null;
                            }
                        }
                        pendingDownloads--;
                        if ( pendingDownloads <= 0 ) {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key;
            /* True if the download belongs to the current cache file */
            boolean currentCacheFile = filename != null && filename.equals(currentFileName);

            if ( DOWNLOADER_BROADCAST_DOWNLOADING.equals(action) ) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ( key != null && key.length() > 0 ) {
                    if ( currentCacheFile || currentCache.isItemPresent(key) ) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        currentCache.setItemState(key, CacheItem.Status.DOWNLOADING);
                        addDownloadingKey(key);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FROM_URI, key);
                        broadcast.putExtra(EXTRA_TO_PATH, path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ( DOWNLOADER_BROADCAST_DOWNLOADED.equals(action) ) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ( key != null && key.length() > 0 ) {
                    if ( currentCacheFile || currentCache.isItemPresent(key) ) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Mark downloaded file in current cache
                        currentCache.setItemFlag(key, true);
                        currentCache.setItemState(key, CacheItem.Status.DOWNLOADED);
                        boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        if ( play ) {
                            PendingIntent intentPendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if ( intentPendingIntent != null ) {
                                try {
                                    intentPendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignore intent
                                }
                            }
                        }

                        // Free up active download state
                        boolean activeDownload = currentCacheFile || isDownloading(key);
                        if ( mDownloadingKeys != null ) {
                            mDownloadingKeys.remove(key);
                            if (mDownloadingKeys.isEmpty()) {
                                mDownloadingKeys = null;
                            }
                        }

                        // Broadcast downloaded file so receiver can update it's GUI
                        broadcastDownloaded(key, path);

                        // Remove foreground notification
                        if ( activeDownload ) {
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    } else if ( !currentCacheFile ) {
                        // A finished download whose cache file is not the current one, and whose
                        // key the current cache lacks, goes to AudioCacheUpdater. It gets all
                        // original extras plus key and path, so autoplay and the PendingIntent
                        // travel along, and AudioCacheUpdaterReceiver does the bookkeeping on its
                        // reply.
                        // Hand the download of another cache file to the updater
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if ( filename != null && filename.length() > 0 ) {
                            if (key != null && key.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent updater = new Intent(UPDATER_ACTION_SET_DOWNLOADED, null, getApplicationContext(), AudioCacheUpdater.class);
                                    if ( intent != null ) {
                                        updater.putExtras(intent.getExtras());
                                    }
                                    updater.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                                    updater.putExtra(EXTRA_KEY, key);
                                    updater.putExtra(EXTRA_PATH, path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ( key != null && key.length() > 0 ) {
                    if ( currentCacheFile || currentCache.isItemPresent(key) ) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        String localBasename = "";
                        String localpath = intent.getStringExtra(EXTRA_TO_PATH);
                        if ( localpath != null ) {
                            localBasename = localpath;
                            int index;
                            // '/' is tried first and '\' only when there is none. For example,
                            // "/data/files/abc.mp3" gives "abc.mp3".
                            if ( ( index = localBasename.lastIndexOf('/')) >= 0 ) {
                                localBasename = localBasename.substring(index+1);
                            } else if ( ( index = localBasename.lastIndexOf('\\')) >= 0 ) {
                                localBasename = localBasename.substring(index+1);
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(localBasename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if (DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ( key != null && key.length() > 0 ) {
                    if ( currentCacheFile || currentCache.isItemPresent(key) ) {
                        currentCache.setItemState(key, CacheItem.Status.CANCELLED);
                        boolean downloading = currentCacheFile || isDownloading(key);

                        // Free up active download state
                        if ( downloading ) {
                            if ( mDownloadingKeys != null ) {
                                mDownloadingKeys.remove(key);
                                if (mDownloadingKeys.isEmpty()) {
                                    mDownloadingKeys = null;
                                }
                            }
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if (DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                key = intent.getStringExtra(EXTRA_FROM_URI);
                if ( key != null && key.length() > 0 ) {
                    if ( currentCacheFile || currentCache.isItemPresent(key) ) {
                        currentCache.setItemState(key, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            broadcast.putExtra(EXTRA_FILE, key);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        boolean downloading = currentCacheFile || isDownloading(key);

                        // Free up active download state
                        if ( downloading ) {
                            if ( mDownloadingKeys != null ) {
                                mDownloadingKeys.remove(key);
                                if (mDownloadingKeys.isEmpty()) {
                                    mDownloadingKeys = null;
                                }
                            }
                            pendingDownloads--;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String key;

            String action = intent.getAction();
            if (SAVER_BROADCAST_SAVED.equals(action)) {
                key = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for any key other than the one being saved are ignored. lastSaveTime is
                // set here, on completion, to the time the save started, so changes made while it
                // ran stay unsaved for hasUnsavedChanges.
                if ( key != null && key.equals(savingFileName)) {
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                    /* Notify client we have saved a file */
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, key);
                    localBroadcastManager.sendBroadcast(broadcast);

                    /* Reset name as we're done */
                    savingFileName = "";

                    if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if (SAVER_BROADCAST_CANCELLED.equals(action)) {
                key = intent.getStringExtra(EXTRA_FILENAME);
                if ( key != null && key.equals(savingFileName)) {
                    broadcastCancelled(key);
                    /* Reset name as we're done */
                    savingFileName = "";

                    if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }

                }
            } else if (SAVER_BROADCAST_ERROR.equals(action)) {
                key = intent.getStringExtra(EXTRA_FILENAME);
                if ( key != null && key.equals(savingFileName)) {
                    broadcastError();
                    /* Reset name as we're done */
                    savingFileName = "";

                    if ( pendingLoadFileName != null && pendingLoadFileName.length() > 0 ) {
                        startLoading(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ( LOADER_BROADCAST_LOADED.equals(action) ) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (key != null && key.length() > 0) {
                    // Merge-and-delete load, started by requestLoad. The cache registered under
                    // key takes in the current entries, becomes the current cache and is
                    // re-registered under currentFileName. The key's own file is then deleted,
                    // flagged not found and dropped from caches, so its entries survive only
                    // through the next save of currentFileName.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Add old caches entries to current cache
                        boolean existsAsCache = false;
                        if (key != null && key.length() > 0 &&
                                !key.equals(currentFileName)) {
                            AudioCacheMap cache = getCache(key);
                            if (cache != null) {
                                /* Merge old cache into current cache */
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = statusListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    /* Switch cache */
                                    currentCache = cache;
                                    /* Register for updating currentFileName */
                                    registerCache(currentFileName, currentCache);
                                }

                                /* Lookup existing file and delete it */
                                File existingFile = getFileStreamPath(key);
                                final String path = existingFile.getAbsolutePath();
                                if (existingFile.exists()) {
                                    new DeleteFileTask(new DeleteFinishedCallback(AudioCacheService.this, path)).execute(path);
                                }

                                /* Remember that the file is gone */
                                markFileNotFound(AudioCacheService.this, key);
                                /* At last remove from caches */
                                if (key != null && key.length() > 0 && caches != null) {
                                    caches.remove(key);
                                }
                                existsAsCache = true;

                            }
                        }
                        if (existsAsCache) {
                            lastChangeTime = System.currentTimeMillis();

                            /* Notify client we have loaded a file */
                            broadcastLoaded(key);
                        }
                    } else {
                        // A plain load is applied only if its key is still the current file name.
                        // A load that finishes after the service switched to another file is
                        // dropped.
                        if (key.equals(currentFileName)) {
                            switchFile(key, true);
                            if (key.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            /* Notify client we have loaded a file */
                            broadcastLoaded(key);

                            /* Reset name as we're done */
                            loadingFileName = "";
                        }
                    }
                }
            } else if (LOADER_BROADCAST_CANCELLED.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if ( key != null && key.equals(loadingFileName)) {
                    broadcastCancelled(key);
                    /* Reset name as we're done */
                    loadingFileName = "";
                }
            } else if (LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                String key = intent.getStringExtra(EXTRA_FILENAME);
                // Only merge loads record the flag, so requestLoad skips this key from then on.
                // Plain loads report an error instead.
                if ( intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) ) {
                    markFileNotFound(AudioCacheService.this, key);
                } else {
                    if ( key != null && key.equals(loadingFileName) ) {
                        broadcastError();
                        /* Reset name as we're done */
                        loadingFileName = "";
                    }
                }
            } else if (LOADER_BROADCAST_ERROR.equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                String key = intent.getStringExtra(EXTRA_FILENAME);
                if (!mergeAndDelete) {
                    if ( key != null && key.equals(loadingFileName) ) {
                        broadcastError();
                        /* Reset name as we're done */
                        loadingFileName = "";
                    }
                }
            }
        }
    }
//endregion Lifecycle
}
