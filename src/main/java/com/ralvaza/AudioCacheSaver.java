/*
 * Runs on the IntentService worker thread. It looks up the map that AudioCacheService holds under
 * the file name and writes it to the private file of that name.
 */
package com.ralvaza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's file of that name, and replies SAVED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.ralvaza.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.ralvaza.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ralvaza.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_FILENAME);
        // ERROR is the default, so it covers both an unregistered name and a failed write.
        String action = BROADCAST_ERROR;
        AudioCacheMap cache = AudioCacheService.getCache(key);
        // If nothing is registered under this name there is nothing to save, and no file is
        // touched.
        if (cache != null) {
            try {
                cache.save(getFileStreamPath(key));
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
