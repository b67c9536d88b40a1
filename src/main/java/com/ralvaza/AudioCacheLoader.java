/*
 * Runs on the IntentService worker thread, one request at a time. It parses the named private file
 * into a map, hands the map to AudioCacheService.registerCache, then replies through the local
 * broadcast manager.
 */
package com.ralvaza;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's cache file named FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name. Replies LOADED, FILE_NOT_FOUND or ERROR with the request's
 * extras, so the file name and MERGE_AND_DELETE go back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.ralvaza.extra.FILENAME";
    private static final String BROADCAST_LOADED = "com.ralvaza.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.ralvaza.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.ralvaza.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String key = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            // getFileStreamPath resolves the name inside the app's private files directory, and
            // registration happens only if the whole file parsed.
            AudioCacheService.registerCache(key, AudioCacheMap.load(getFileStreamPath(key)));
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // FileNotFoundException extends IOException, so its catch must come first, since Java
            // rejects a subclass catch placed after its superclass.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        // putExtras copies every extra of the request, so a receiver can match the reply to the
        // file it asked for.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
