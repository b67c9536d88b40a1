/*
 * Loads, saves and expands a playlist on the IntentService worker thread and reports each outcome
 * as a local broadcast, recording progress as a PlaylistStatus. onHandleIntent dispatches on the
 * action to loadPlaylist, savePlaylist or the inline expand branch. Results land in the static
 * currentPlaylist, which SAVE and EXPAND take as input, so a successful LOAD, EXPAND or
 * setCurrentPlaylist must come first. Status changes go through setStatus, which also commits the
 * value to private preferences so activities can query it with readStatus and the isBusy helpers.
 * Cancel intents are caught in onStartCommand, which flags the loader and expander and stops the
 * service; onDestroy also cancels unfinished work.
 */
package com.ralvaza;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596639225_5c8c444750_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts share ACTION_PREFIX while extras use EXTRA_PREFIX, so receivers and
     * callers must use these exact constants rather than rebuilt strings.
     */
    private static final String ACTION_PREFIX = "com.ralvaza.Audioplayer_1596639225_5c8c444750.PlaylistManager." ;
    private static final String EXTRA_PREFIX = "com.ralvaza.PlaylistManager." ;
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD" ;
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE" ;
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND" ;
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL" ;
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED" ;
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED" ;
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED" ;
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED" ;
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR" ;
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME" ;
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS" ;
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID" ;
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID" ;
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID" ;
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID" ;
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING" ;
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID" ;
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS" ;
    /**
     * Name of the private preferences file; the latest status is stored there under the key
     * STATUS.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.ralvaza.Audioplayer_1596639225_5c8c444750.PlaylistManager" ;
    private static final String STATUS = "STATUS" ;
    /**
     * Volatile because it is written on the worker thread and read by onDestroy on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
    private volatile Playlist.PlaylistLoader loader ;
    private volatile Playlist.PlaylistExpander expander ;
    /**
     * Set only in onStartCommand and never cleared, so once a cancel arrives, later LOAD and
     * EXPAND intents on this instance report cancellation.
     */
    private volatile boolean cancelled ;
    /**
     * Static, so the last loaded or expanded playlist outlives a destroyed service instance for as
     * long as the process lives.
     */
    private static Playlist currentPlaylist ;
    private LocalBroadcastManager broadcastManager ;

    public Audioplayer_1596639225_5c8c444750_PlaylistManager() {
        super("Audioplayer_1596639225_5c8c444750_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above 0; an intent without this extra falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596639225_5c8c444750_PlaylistManager.class) ;
        intent.putExtra(EXTRA_FILENAME, filename) ;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;
        return intent ;
    }

    /**
     * The current status name tells receivers which operation failed; the filename and playlist id
     * are added only when known.
     */
    private void broadcastError( String filename, String playlistId) {
        Intent myBroadcastIntent = new Intent() ;
        myBroadcastIntent.setAction(BROADCAST_ERROR) ;
        myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
        myBroadcastIntent.putExtra(EXTRA_STATUS, status.name()) ;
        if (filename != null)
            myBroadcastIntent.putExtra(EXTRA_FILENAME, filename) ;
        if (playlistId != null)
            myBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId) ;
        broadcastManager.sendBroadcast(myBroadcastIntent);
    }

    private void broadcastPlaylistSaved( String filename) {
        Intent myBroadcastIntent = new Intent() ;
        myBroadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED) ;
        myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT) ;
        myBroadcastIntent.putExtra(EXTRA_FILENAME, filename) ;
        broadcastManager.sendBroadcast(myBroadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancel any operations going on in a background thread when
     * this service is stopped.
     */
    @Override
    public void onDestroy() {
        // The loader is left running while SAVING, because savePlaylist puts its saving loader in
        // this same field.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before the filename is checked, so isBusyLoading reports true
            // for the whole request.
            setStatus(PlaylistStatus.LOADING) ;
            final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS) ;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING) ;
                broadcastError(filename, null) ;
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs) ;
            // loadPlaylist also returns null when cancelled, so cancellation is checked first and
            // reported as CANCELLED_LOADING rather than as not loaded.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled()) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING) ;
                broadcastError(filename, null) ;
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent myBroadcastIntent = new Intent();
                    myBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on success, so a failed load keeps the previous
                    // playlist.
                    currentPlaylist = playlist ;
                    myBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    myBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(myBroadcastIntent);
                }
            } else {
                Intent myBroadcastIntent = new Intent();
                myBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                // ERROR_LOADING.
                myBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
                myBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(myBroadcastIntent);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING) ;
            final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING) ;
            // Copying the static field to a local keeps this branch on one playlist even if
            // setCurrentPlaylist replaces it meanwhile.
            Playlist inputPlaylist = currentPlaylist ;
            if (inputPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                broadcastError(null, null) ;
                return;
            }
            Playlist expandedPlaylist = null ;
            final String inputPlaylistId = inputPlaylist.id ;
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
            final String filename = intent.getStringExtra(EXTRA_FILENAME) ;
            // A null filename passes the empty-string test, so with the flag set savePlaylist is
            // still called and answers with ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING) ;
                broadcastError(null, inputPlaylistId) ;
                return;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    // The expander takes the id and title, copies the remaining metadata below,
                    // and builds a new playlist from the four parallel resource string arrays.
                    expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                            inputPlaylist.title) ;
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId) ;
                        String[] titles = resources.getStringArray(titlesResId) ;
                        String[] descriptions = resources.getStringArray(descriptionsResId) ;
                        String[] trackTypes = resources.getStringArray(trackTypesResId) ;
                        expander.description = inputPlaylist.description ;
                        expander.artwork = inputPlaylist.artwork ;
                        expander.artist = inputPlaylist.artist ;
                        expander.category = inputPlaylist.category ;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build() ;
                    }
                }
            }
            // A cancel handled by onStartCommand during expand() is caught here, before the result
            // is published.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, inputPlaylistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED) ;
                // AudioService is told first, and currentPlaylist is replaced before the
                // broadcast, so receivers that call getCurrentPlaylist see the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent myBroadcastIntent = new Intent();
                    myBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    myBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist ;
                    myBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(myBroadcastIntent);
                }
                // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
                // and SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING) ;
                broadcastError(null, inputPlaylistId);
            }
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, whereas onHandleIntent handles
        // intents one at a time and would only see the cancel after the current load or expand
        // ended. The intent is still queued through super, where the CANCEL branch does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true ;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED ;
            if (expander != null)
                expander.cancel() ;
            stopSelf() ;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null on cancellation, failure, staleness or a missing file; the status it leaves set
     * tells the caller which case happened.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.loader = new Playlist.PlaylistLoader() ;
        if (this.loader == null)
            return null ;
        Playlist playlist = null ;
        try {
            // The time is taken before loading and compared with the file's timestamp. For
            // example, with the one-day default of 86,400,000 ms and a file written 25 hours
            // earlier, age is 90,000,000, so the status becomes STALE; a timestamp in the future
            // makes age negative and is stale too.
            long millis = System.currentTimeMillis() ;
            this.loader.load(this, filename) ;
            if (this.loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING) ;
            if (this.loader.isCancelled() || this.loader.hasFailed())
                return playlist ;
            long age = millis - this.loader.timestamp ;
            if (maxAgeMillisecs > 0 &&
                    (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }
            playlist = this.loader.getPlaylist(this) ;
            setStatus(PlaylistStatus.FRESH) ;
            // AudioService receives only fresh playlists; stale and failed loads never reach it.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fe) {
            setStatus(PlaylistStatus.NOT_FOUND) ;
        } catch (IOException e) {
            e.printStackTrace() ;
            setStatus(PlaylistStatus.ERROR_LOADING) ;
        }
        return playlist ;
    }

    /**
     * Wraps the playlist in a new loader kept in the shared loader field, which onDestroy checks
     * against the SAVING status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(filename, null) ;
            return;
        }
        // Set again here because the expand path calls this with the status at EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist) ;
        if (loader == null)
            return;
        try {
            loader.save(this, filename) ;
            setStatus(PlaylistStatus.SAVED) ;
            broadcastPlaylistSaved(filename) ;
        } catch (IOException e) {
            e.printStackTrace() ;
            setStatus(PlaylistStatus.ERROR_SAVING) ;
            broadcastError(filename, null) ;
        }
    }

    /**
     * Each change is stored both in the field and in preferences, so other components see it
     * through readStatus.
     */
    private void setStatus( PlaylistStatus value) {
        status = value ;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String property, PlaylistStatus propertyValue) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE) ;
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit() ;
        if (editor == null)
            return;
        editor.putString(property, propertyValue.name()) ;
        // commit writes synchronously, so a readStatus right after setStatus already sees the new
        // value.
        editor.commit() ;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX ;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist ;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist ;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper parentActivity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN ;
        SharedPreferences settings = parentActivity.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE) ;
        if (settings != null) {
            if (settings.contains(STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name())) ;
            }
        }
        return status ;
    }

    static boolean isExpanding(ContextWrapper parentActivity) {
        final PlaylistStatus status = readStatus(parentActivity) ;
        return status == PlaylistStatus.EXPANDING ;
    }

    static boolean isBusyLoading(ContextWrapper parentActivity) {
        final PlaylistStatus status = readStatus(parentActivity) ;
        // EXPANDING counts as busy for both loading and saving, since an expand may end in a save.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING ;
    }

    static boolean isBusySaving(ContextWrapper parentActivity) {
        final PlaylistStatus status = readStatus(parentActivity) ;
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING ;
    }

}
