/*
 * Stores per-key item fields and status, starts downloads with an optional completion intent,
 * loads and saves named cache files, and maps keys to files and files back to keys.
 */
package com.ralvaza;

import android.app.PendingIntent;

/**
 * What a bound client can do with the audio cache; implemented by AudioCacheService.
 */
public interface AudioCacheController {

    /**
     * AudioCacheMap calls onStatusChanged only when an item's status really changes, and passes
     * the item's key.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void setItemNumber(String key, int item_number);

    void setItemNumberState(String key, int item_number, CacheItem.Status state);

    void setItemState(String key, CacheItem.Status state);

    void setItemFlag(String key, boolean flag);

    boolean download(String from);

    boolean downloadItem(String from, boolean overwrite, boolean autoplay, PendingIntent onCompleted);

    String getCacheDirectory();

    void requestLoad(String key);

    void saveCache(String key);

    CacheItem getItem(String key);

    boolean isItemPresent(String key);

    boolean hasItemFile(String key);

    String getItemPath(String key);

    String getItemKey(String media);

    void cancelDownload(String key);

    boolean deleteItem(String key);
}
