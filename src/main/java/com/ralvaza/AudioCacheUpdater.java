/*
 * Handles only SET_DOWNLOADED. It uses the live map registered with AudioCacheService, or else
 * reads the named file, records the downloaded file and its status, and saves the whole map back
 * to that file.
 */
package com.ralvaza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a download that finished for another cache file than the current one as downloaded in
 * that file's cache, writes the file back and replies SAVED or ERROR with all extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.ralvaza.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = "com.ralvaza.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ralvaza.AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ralvaza.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.ralvaza.extra.KEY";
    private static final String EXTRA_PATH = "com.ralvaza.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply broadcast.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String action = BROADCAST_ERROR;
        try {
            // Using the registered map keeps the in-memory copy in step with the file. A missing
            // file makes load throw FileNotFoundException, which is an IOException, so the reply
            // is ERROR.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                cache = AudioCacheMap.load(getFileStreamPath(filename));
            }
            // Only the bare name is stored, because paths are rebuilt from the cache directory;
            // for example, PATH /x/audio/abc.mp3 stores abc.mp3.
            cache.setItemFileName(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
            cache.setItemFlag(key, true);
            // The status is set last, so a registered status listener sees the item already
            // flagged and named.
            cache.setItemState(key, CacheItem.Status.DOWNLOADED);
            cache.save(getFileStreamPath(filename));
            action = BROADCAST_SAVED;
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
